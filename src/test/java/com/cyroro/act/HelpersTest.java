/*
 * Exercises ACT's static helpers, namely serialization, list and array conversion, sorting, offset
 * timestamps, link ids and Status, plus the id-to-class lookups that rely on the GEKs ActTestBase
 * set up.
 */
package com.cyroro.act;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.appengine.api.datastore.Blob;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class HelpersTest extends ActTestBase
{
    @Test
    public void serializationRoundTripsAndBlobFailuresGiveNull() throws Exception
    {
        ArrayList oLst = ACT.asList(new String[] { "a", "b" });
        assertEquals(oLst, ACT.deserializeObject(ACT.serializeObject(oLst)));
        assertEquals(oLst, ACT.deserializeFromBlob(ACT.serializeToBlob(oLst)));
        // A null object gives a null Blob, and bytes that do not deserialize give null instead of
        // an exception.
        assertNull(ACT.serializeToBlob(null));
        assertNull(ACT.deserializeFromBlob(new Blob(new byte[] { 1, 2, 3 })));
    }

    @Test
    public void listAndArrayHelpersConvertBothWays() throws Exception
    {
        assertEquals("a,b", ACT.strList(ACT.asList(new String[] { "a", "b" })));
        // A null list prints as NULL, while a null element inside an array prints as null.
        assertEquals("NULL", ACT.strList(null, ";"));
        assertEquals("x;null", ACT.strArray(new Object[] { "x", null }, ";"));
        assertEquals("1975,1436,89", ACT.strArray(ACT.asInts("1975,1436,89")));
        // An empty string gives an empty array, not an array with one zero.
        assertEquals(0, ACT.asInts("").length);
        assertArrayEquals(new int[] { 4, 5 }, ACT.asInts(ACT.asList(new int[] { 4, 5 })));
        Item[] oItems = { user("b", "B"), user("a", "A"), user("c", "C") };
        // Moving b's id past the others shows that sortByKey orders by GEK id, not by key value:
        // descending with true, ascending by default.
        oItems[1].setGekID(10009);
        assertEquals("10009,10003,10001", ACT.strArray(ids(ACT.sortByKey(oItems, true))));
        assertEquals("10001,10003,10009", ACT.strArray(ids(ACT.sortByKey(oItems))));
        assertEquals(USERS.getName() + "[10001,UserID=b]", ACT.itemToString(oItems[0]));
    }

    private static int[] ids(Item[] oItems)
    {
        int[] nIDs = new int[oItems.length];
        for (int i = 0; i < oItems.length; i++)
        {
            nIDs[i] = oItems[i].getGekID();
        }
        return nIDs;
    }

    @Test
    public void offsetTimestampsRoundTripToTheSecondReadUnsigned()
    {
        Date oDate = new Date(ACT.koBaseTS + 123456789L);
        // The offset is whole seconds after koBaseTS: 123456789 ms becomes 123456, and the 789 ms
        // are lost on the way back.
        assertEquals(123456, ACT.getOffsetTS(oDate));
        assertEquals(ACT.koBaseTS + 123456000L, ACT.getDateTS(ACT.getOffsetTS(oDate)).getTime());
        Date oLate = new Date(ACT.koBaseTS + 3000000000000L);
        // 3000000000000 ms is 3000000000 seconds, past the int range, so the offset goes negative;
        // getDateTS still gives back the same date by reading it as unsigned.
        assertTrue(ACT.getOffsetTS(oLate) < 0);
        assertEquals(oLate, ACT.getDateTS(ACT.getOffsetTS(oLate)));
    }

    @Test
    public void linkIdsShowTheirClassesAndRelation() throws Exception
    {
        long mLinkID = oACT.makeLinkID(new ACT.LinkReq(USERS, ROLES, (short) 7));
        // Users have GEK index 0 and roles index 1; 65543 is 1 * 65536 + 7, which showLinkKey
        // splits back into 0.1.7.
        assertEquals(65543L, mLinkID);
        assertEquals("0.1.7", ACT.showLinkKey(mLinkID));
        assertEquals("LCR[GdoSysUsers.GdoSysRoles.7]", ACT.picLCR(mLinkID));
        assertSame(USERS, oACT.getParLinkClass(mLinkID));
        assertSame(ROLES, oACT.getKidLinkClass(mLinkID));
        long mVarID = oACT.makeLinkID(new ACT.LinkReq(ACT.Variable.class, Booking.class, (short) 1));
        assertEquals("Variable.Booking.1", ACT.strLCR(mVarID));
        assertSame(ACT.Variable.class, oACT.getParLinkClass(mVarID));
        // Booking is GEK index 2, the third kind formatted in setUp.
        assertSame(Booking.class, ACT.getGekClass(2));
    }

    @Test
    public void statusOnlyMovesToAWorseCodeAndKeepsItsMessages()
    {
        ACT.Status oS = new ACT.Status();
        oS.msg("first");
        // warn raises the code and good cannot lower it again, so the Status stays WARN.
        oS.warn();
        oS.good();
        assertTrue(oS.isWARN());
        assertArrayEquals(new String[] { "first" }, oS.sMsgs);
        // fail replaces the earlier messages with its own, marked by a leading *.
        oS.fail("second");
        assertTrue(oS.isFAIL());
        assertArrayEquals(new String[] { "*second" }, oS.sMsgs);
        assertEquals("<div class=act.status>ACT.Status=<b>FAIL</b><br>*second<br></div>", oS.emitStatus());
    }
}
