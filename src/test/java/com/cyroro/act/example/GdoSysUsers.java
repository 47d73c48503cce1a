/*
 * Defines a user Item kind keyed by UserID through the shared key field, with Name and Admin as
 * its own entity properties. Prefix 1 gives it ids from 10001 to 19999, a range apart from the
 * role kind's.
 */
package com.cyroro.act.example;

import com.google.appengine.api.datastore.Entity;

/**
 * Example Item kind: a user of the system, keyed by UserID.
 */
public class GdoSysUsers extends ExampleItem
{
    private static final long serialVersionUID = 1L;

    private String sName;
    private boolean bAdmin;

    public int getGekIdPref()
    {
        return 1;
    }

    public String getGekKeyField()
    {
        return "UserID";
    }

    public String getGekDesc()
    {
        return "System users";
    }

    public String getUserID()
    {
        return getGekKeyValue();
    }

    public void setUserID(String sUserID)
    {
        setGekKeyValue(sUserID);
    }

    public String getName()
    {
        return sName;
    }

    public void setName(String sName)
    {
        this.sName = sName;
    }

    public boolean getAdmin()
    {
        return bAdmin;
    }

    public void setAdmin(boolean bAdmin)
    {
        this.bAdmin = bAdmin;
    }

    protected void writeProperties(Entity oE)
    {
        oE.setProperty("Name", sName);
        oE.setProperty("Admin", bAdmin);
    }

    protected void readProperties(Entity oE)
    {
        sName = (String) oE.getProperty("Name");
        // Admin is cast straight to Boolean and unboxed, so an entity without the property throws
        // NullPointerException here.
        bAdmin = (Boolean) oE.getProperty("Admin");
    }
}
