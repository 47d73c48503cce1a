package com.cyroro.act;

import com.cyroro.act.example.ExampleItem;
import com.google.appengine.api.datastore.Entity;

/**
 * Test Item kind keyed by Name, with a date-range property Span (start in the high 32 bits, stop in the low ones).
 */
public class Booking extends ExampleItem
{
    private static final long serialVersionUID = 1L;

    private long mSpan;

    public int getGekIdPref()
    {
        return 3;
    }

    public String getGekKeyField()
    {
        return "Name";
    }

    public String getGekDesc()
    {
        return "Bookings";
    }

    public String getName()
    {
        return getGekKeyValue();
    }

    public void setName(String sName)
    {
        setGekKeyValue(sName);
    }

    public long getSpan()
    {
        return mSpan;
    }

    public void setSpan(long mSpan)
    {
        this.mSpan = mSpan;
    }

    protected void writeProperties(Entity oE)
    {
        oE.setProperty("Span", mSpan);
    }

    protected void readProperties(Entity oE)
    {
        mSpan = (Long) oE.getProperty("Span");
    }
}
