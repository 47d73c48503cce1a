package com.cyroro.act.example;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.KeyFactory;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;

/**
 * What the example's Item kinds share: id layout, GEK index, timestamps, key field and their Entity form.
 */
public abstract class ExampleItem implements Item
{
    private static final long serialVersionUID = 1L;

    /**
     * ids of a kind run from its prefix * 10000 + 1 to its prefix * 10000 + 9999, no dup seq
     */
    static final int knMaxId = 9999;
    static final int knDupSeq = -1;

    /**
     * GEK index of each Item class, -1 until ACT sets it; static, as ACT.primeGEKs sets it on a throw-away instance
     */
    private static final Map<Class, Integer> oGekIndexes = new HashMap<Class, Integer>();

    private int nGekID;

    /**
     * create timestamp as an ACT offset; 0 (ACT.getDateTS(0)) until created
     */
    private int nCreateTS;

    /**
     * raw update timestamp in milliseconds, 0 until written; stored as entity property updateTS
     */
    private long mUpdateTS;

    private boolean bGekReadOnly;

    private String sGekKeyValue;

    /**
     * writes the kind's properties other than the key field, each under its bean name
     */
    protected abstract void writeProperties(Entity oE);

    /**
     * reads the properties written by writeProperties
     */
    protected abstract void readProperties(Entity oE);

    protected void setGekKeyValue(String sKeyValue)
    {
        sGekKeyValue = sKeyValue;
    }

    public int getGekMaxId()
    {
        return knMaxId;
    }

    public int getGekDupSeq()
    {
        return knDupSeq;
    }

    public int getGekOwner()
    {
        return 0; // no owner
    }

    public int getGekIndex()
    {
        Integer oIndex = oGekIndexes.get(getClass());
        return oIndex == null ? -1 : oIndex;
    }

    public Item setGekIndex(int nIndex)
    {
        oGekIndexes.put(getClass(), nIndex);
        return this;
    }

    public Date getGekCreateTS()
    {
        return ACT.getDateTS(nCreateTS);
    }

    public Item setGekCreateTS(Date oCreateDate)
    {
        nCreateTS = ACT.getOffsetTS(oCreateDate);
        return this;
    }

    public Date getGekUpdateTS()
    {
        return new Date(mUpdateTS);
    }

    public long getGekRawUTS()
    {
        return mUpdateTS;
    }

    public Item setGekUpdateTS(Date oUpdateDate)
    {
        mUpdateTS = oUpdateDate.getTime();
        return this;
    }

    public void setGekID(int nID)
    {
        nGekID = nID;
    }

    public int getGekID()
    {
        return nGekID;
    }

    public String getGekKeyValue()
    {
        return sGekKeyValue;
    }

    /**
     * the sequence number the id was formatted from
     */
    public int formatGekSeq() throws Exception
    {
        return nGekID % (knMaxId + 1);
    }

    public boolean isGekReadOnly()
    {
        return bGekReadOnly;
    }

    public void setGekReadOnly(boolean bGekReadOnly)
    {
        this.bGekReadOnly = bGekReadOnly;
    }

    public void gekUpdateValues(Item oItem)
    {
        ExampleItem oSrc = (ExampleItem) oItem;
        nGekID = oSrc.nGekID;
        nCreateTS = oSrc.nCreateTS;
        mUpdateTS = oSrc.mUpdateTS;
        sGekKeyValue = oSrc.sGekKeyValue;
        readProperties(oSrc.beanProperties());
    }

    public Item populateItem(Entity oEntity)
    {
        populateItemKeys(oEntity);
        nCreateTS = ((Number) oEntity.getProperty("createTS")).intValue();
        mUpdateTS = (Long) oEntity.getProperty("updateTS");
        readProperties(oEntity);
        return this;
    }

    public Item populateItemKeys(Entity oEntity)
    {
        nGekID = (int) oEntity.getKey().getId();
        sGekKeyValue = (String) oEntity.getProperty(getGekKeyField());
        return this;
    }

    public Entity populateEntity()
    {
        Entity oE = new Entity(KeyFactory.createKey(getClass().getName(), nGekID));
        oE.setPropertiesFrom(beanProperties());
        oE.setProperty("createTS", nCreateTS);
        oE.setProperty("updateTS", mUpdateTS);
        return oE;
    }

    public long getGekAdlerSum()
    {
        Adler32 oSum = new Adler32();
        for (Object oVal : new TreeMap<String, Object>(beanProperties().getProperties()).values())
        {
            oSum.update(String.valueOf(oVal).getBytes(StandardCharsets.UTF_8));
        }
        return oSum.getValue();
    }

    /**
     * the bean properties, key field included, on an Entity without a key
     */
    private Entity beanProperties()
    {
        Entity oE = new Entity(getClass().getName());
        oE.setProperty(getGekKeyField(), sGekKeyValue);
        writeProperties(oE);
        return oE;
    }
}
