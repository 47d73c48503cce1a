/*
 * Defines a role Item kind keyed by its name through the shared Role key field, with Level as its
 * one extra entity property. Prefix 2 gives it ids from 20001 to 29999.
 */
package com.cyroro.act.example;

import com.google.appengine.api.datastore.Entity;

/**
 * Example Item kind: a role, keyed by its name, with a level.
 */
public class GdoSysRoles extends ExampleItem
{
    private static final long serialVersionUID = 1L;

    private int nLevel;

    public int getGekIdPref()
    {
        return 2;
    }

    public String getGekKeyField()
    {
        return "Role";
    }

    public String getGekDesc()
    {
        return "System roles";
    }

    public String getRole()
    {
        return getGekKeyValue();
    }

    public void setRole(String sRole)
    {
        setGekKeyValue(sRole);
    }

    public int getLevel()
    {
        return nLevel;
    }

    public void setLevel(int nLevel)
    {
        this.nLevel = nLevel;
    }

    protected void writeProperties(Entity oE)
    {
        oE.setProperty("Level", nLevel);
    }

    protected void readProperties(Entity oE)
    {
        // Level is read as a Number and narrowed with intValue, because the datastore may return
        // the stored int as a Long.
        nLevel = ((Number) oE.getProperty("Level")).intValue();
    }
}
