/*
 * Covers reading, listing, selecting, updating and removing Items through ACT, with users, roles
 * and the Booking kind created through the base class helpers. The asserted ids follow from a
 * fresh datastore in each test: users count from 10001, roles from 20001. The names helper turns a
 * result array into space-separated key values, so expected orders read as plain words. Where the
 * order ACT returns is not the point of a check, results go through sortByKey first.
 */
package com.cyroro.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyroro.act.example.GdoSysUsers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ItemTest extends ActTestBase
{
    private static String names(Item[] oItems)
    {
        StringBuilder oSB = new StringBuilder();
        for (Item oItem : oItems)
        {
            // The key value is the UserID for users and the Name for bookings.
            oSB.append(oItem.getGekKeyValue()).append(' ');
        }
        return oSB.toString().trim();
    }

    @Test
    public void viewItemReadsByIdAndFailsOnAMissingOne() throws Exception
    {
        user("alice", "Alice");
        assertEquals("Alice", ((GdoSysUsers) oACT.viewItem(USERS, 10001).oItem).getName());
        assertEquals("alice", oACT.readItemForUpdate(USERS, 10001).oItem.getGekKeyValue());
        // A missing id comes back as a FAIL with a + message, not as an exception.
        ACT.Status oS = oACT.readItemForUpdate(USERS, 10009);
        assertTrue(oS.isFAIL());
        assertTrue(oS.sMsgs[0].startsWith("+GetItem failed"));
    }

    @Test
    public void viewItemByKeyFindsOneFailsOnNoneAndThrowsOnTwo() throws Exception
    {
        user("alice", "Alice");
        assertEquals(10001, oACT.viewItemByKey(USERS, "alice").oItem.getGekID());
        assertTrue(oACT.viewItemByKey(USERS, "nobody").isFAIL());
        // createRecord accepts a second user with the same key value; only the key lookup then
        // objects, and it does so by throwing rather than by returning a Status.
        user("alice", "Alice again");
        try
        {
            oACT.viewItemByKey(USERS, "alice");
            fail("duplicate key not caught");
        }
        catch (ACT.FatalException e)
        {
            assertTrue(e.getMessage().startsWith("Duplicate key on file for alice"));
        }
    }

    @Test
    public void listsItemsByKindIdsAndProperty() throws Exception
    {
        user("alice", "Alice");
        user("bob", "Bob");
        user("carol", "Bob");
        role("admin");
        assertEquals(3, oACT.viewItems(USERS).oItems.length);
        assertEquals("[10001, 10002, 10003]", java.util.Arrays.toString((int[]) oACT.getItemIDs(USERS).oObj));
        // An id with no item, here 10009, is skipped rather than failing the whole list.
        assertEquals("alice carol",
                names(ACT.sortByKey(oACT.viewItemsByIDList(USERS, new int[] { 10001, 10003, 10009 }).oItems)));
        // The id list may also be passed as a List.
        assertEquals("bob", names(oACT.viewItemsByIDList(USERS, ACT.asList(new int[] { 10002 })).oItems));
        // Lists every user whose Name property equals Bob, whatever its key.
        assertEquals("bob carol", names(ACT.sortByKey(oACT.viewItemsByKey(USERS, "Name", "Bob").oItems)));
    }

    @Test
    public void viewSelectedItemsMatchesWholeValuesCaseInsensitively() throws Exception
    {
        user("alice", "Alice");
        user("albert", "Albert");
        user("bob", "Bob");
        // % matches any run of characters and case is ignored, so AL% finds both alice and albert.
        assertEquals("alice albert", names(oACT.viewSelectedItems(USERS, new String[][] { { "Name", "AL%" } }).oItems));
        // Without a wildcard the pattern must equal the whole value, so lice matches nothing.
        assertEquals("", names(oACT.viewSelectedItems(USERS, new String[][] { { "Name", "lice" } }).oItems));
        assertEquals("alice", names(oACT.viewSelectedItems(USERS, new String[][] { { "Name", "%LI%" } }).oItems));
        // every pattern must match, and a missing property matches none
        assertEquals("albert", names(oACT.viewSelectedItems(USERS,
                new String[][] { { "Name", "a%" }, { "UserID", "%t" } }).oItems));
        // Nick is not a property of any user, so even % matches no one.
        assertEquals("", names(oACT.viewSelectedItems(USERS, new String[][] { { "Nick", "%" } }).oItems));
    }

    @Test
    public void viewSelectedItemsFiltersAndSorts() throws Exception
    {
        user("alice", "Alice");
        user("bob", "Bob");
        user("carol", "Carol");
        // The sort string names a property and a direction.
        assertEquals("carol bob alice", names(oACT.viewSelectedItems(USERS, "Name desc").oItems));
        // The names all differ, so ascending Name decides the order on its own and the second key
        // never comes into play.
        assertEquals("alice bob carol", names(oACT.viewSelectedItems(USERS, "Name asc, UserID dsc").oItems));
        // koGE keeps items whose Name sorts at or above Bob: bob and carol.
        ACT.Filter[] oFs = { new ACT.Filter("Name", ACT.FOP.koGE, "Bob") };
        assertEquals("carol bob", names(oACT.viewSelectedItems(USERS, oFs, "Name desc").oItems));
        // Filter and pattern together: at or above Bob and starting with b leaves only bob.
        assertEquals("bob", names(oACT.viewSelectedItems(USERS, oFs, new String[][] { { "Name", "b%" } }).oItems));
        assertEquals("carol bob",
                names(oACT.viewSelectedItems(USERS, new String[][] { { "Name", "%o%" } }, "Name desc").oItems));
        assertEquals("alice", names(oACT.viewSelectedItems(USERS,
                new ACT.Filter[] { new ACT.Filter("Name", ACT.FOP.koLT, "Bob") }).oItems));
    }

    @Test
    public void viewItemsByDateTakesStartExclusiveStopInclusive() throws Exception
    {
        for (int nTS = 100; nTS <= 300; nTS += 100)
        {
            GdoSysUsers oUser = new GdoSysUsers();
            oUser.setUserID("u" + nTS);
            // Creation times set before the create are kept: offsets of 100, 200 and 300 seconds
            // after koBaseTS.
            oUser.setGekCreateTS(ACT.getDateTS(nTS));
            oACT.createRecord(oUser);
        }
        // Start 100 is exclusive and stop 300 inclusive, so u100 drops out, and createTS desc puts
        // u300 first.
        assertEquals("u300 u200", names(oACT.viewItemsByDate(USERS, "createTS", 100, 300, "createTS desc").oItems));
    }

    private void booking(String sName, int nStart, int nStop) throws Exception
    {
        Booking oB = new Booking();
        oB.setName(sName);
        // The start day goes in the high 32 bits and the stop day in the low ones, so 10 to 20
        // becomes 10 * 2^32 + 20.
        oB.setSpan(((long) nStart << 32) + nStop);
        oACT.createRecord(oB);
    }

    @Test
    public void viewItemsByDateRangeSpanKeepsItemsSpanningTheRange() throws Exception
    {
        booking("exact", 10, 20);
        booking("wide", 5, 30);
        booking("late", 12, 25);
        booking("short", 5, 15);
        // For 10 to 20 an item must start at or before 10 and stop at or after 20: late starts at
        // 12 and short stops at 15, so both drop out.
        assertEquals("exact wide",
                names(ACT.sortByKey(oACT.viewItemsByDateRangeSpan(Booking.class, "Span", 10, 20, null).oItems)));
        // a one-day range keeps the items that start on that day and stop after it
        assertEquals("exact wide late short",
                names(ACT.sortByKey(oACT.viewItemsByDateRangeSpan(Booking.class, "Span", 12, 12, null).oItems)));
    }

    @Test
    public void updateItemStoresChangesAndTrapsAStaleCopy() throws Exception
    {
        user("alice", "Alice");
        // Two copies read before any change carry the same timestamp.
        GdoSysUsers oCopy = (GdoSysUsers) oACT.readItemForUpdate(USERS, 10001).oItem;
        GdoSysUsers oStale = (GdoSysUsers) oACT.readItemForUpdate(USERS, 10001).oItem;
        oCopy.setName("Alicia");
        // Pause so the timestamp this update stores differs from the one the stale copy still
        // holds.
        Thread.sleep(5);
        // The second argument is the timestamp the caller read; it still matches the stored one,
        // so the update goes through.
        assertTrue(oACT.updateItem(oCopy, oCopy.getGekRawUTS()).isGOOD());
        assertEquals("Alicia", ((GdoSysUsers) oACT.viewItem(USERS, 10001).oItem).getName());

        oStale.setName("Stale");
        ACT.Status oS = oACT.updateItem(oStale, oStale.getGekRawUTS());
        // The stale copy's timestamp no longer matches the stored one, so the update is a TRAP and
        // the stored name stays Alicia.
        assertEquals(ACT.ksTRAP, oS.nStatus);
        assertTrue(oS.oTrap.getMessage().startsWith("Stale update"));
        assertEquals("Alicia", ((GdoSysUsers) oACT.viewItem(USERS, 10001).oItem).getName());
    }

    @Test
    public void removeAndDeleteItemDropTheEntity() throws Exception
    {
        user("alice", "Alice");
        user("bob", "Bob");
        // removeItem and deleteItem both drop the entity by kind and id.
        assertTrue(oACT.removeItem(USERS, 10001).isGOOD());
        assertTrue(oACT.deleteItem(USERS, 10002).isGOOD());
        assertTrue(oACT.viewItem(USERS, 10001).isFAIL());
        assertEquals(0, oACT.viewItems(USERS).oItems.length);
    }

    @Test
    public void listenersAreToldAndRegisterReturnsThePreviousOne() throws Exception
    {
        final List<Object> oSeen = new ArrayList<Object>();
        ACT.UpdateListener oUL = new ACT.UpdateListener()
        {
            public void invalidate(Class oCls)
            {
                oSeen.add("class " + oCls.getSimpleName());
            }

            public void invalidate(Item oItem)
            {
                oSeen.add("item " + oItem.getGekID());
            }

            public void invalidate(ACT.LinkControlRecord oLCR)
            {
                oSeen.add("lcr");
            }
        };
        ACT.ReadListener oRL = new ACT.ReadListener()
        {
            public void reference(Class oCls)
            {
                oSeen.add("read " + oCls.getSimpleName());
            }

            public void reference(ACT.LinkControlRecord oLCR)
            {
                oSeen.add("read lcr");
            }
        };
        // setUp registered null listeners, so there is no previous listener to return.
        assertNull(oACT.register(oUL));
        assertNull(oACT.register(oRL));
        user("alice", "Alice");
        oACT.viewItems(USERS);
        oACT.removeItem(USERS, 10001);
        // The create reports the item, viewItems reports a read of the kind, and removeItem
        // invalidates the whole kind rather than the one item.
        assertEquals("[item 10001, read GdoSysUsers, class GdoSysUsers]", oSeen.toString());
        // Registering null hands back the listener in place and clears it, as setUp does before
        // each test.
        assertSame(oUL, oACT.register((ACT.UpdateListener) null));
        assertSame(oRL, oACT.register((ACT.ReadListener) null));
    }
}
