/*
 * Checks the control record that ACT keeps for its GEKs: formatting it again, assigning a GEK to a
 * kind that has one, reading the record back, and the per-kind id sequences that createRecord,
 * formatSeq and resetItemSequence hand out. Every test runs on the record ActTestBase has already
 * formatted with users, roles and Booking, in that order.
 */
package com.cyroro.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyroro.act.example.GdoSysRoles;
import com.cyroro.act.example.GdoSysUsers;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.KeyFactory;

import org.junit.Test;

public class ControlRecordTest extends ActTestBase
{
    @Test
    public void formatControlRecordWarnsWhenItExists() throws Exception
    {
        // setUp already formatted the record, so a second format only warns.
        ACT.Status oS = oACT.formatControlRecord();
        assertTrue(oS.isWARN());
        assertTrue(oS.sMsgs[1].startsWith("+ControlRecord exists"));
    }

    @Test
    public void assignGEKsIgnoresAClassThatHasOne() throws Exception
    {
        // Users already hold index 0, so the request stays GOOD but is ignored, and the GEK count
        // stays at 3.
        ACT.Status oS = oACT.assignControlRecordGEKs(new String[] { USERS.getName() });
        assertTrue(oS.isGOOD());
        assertEquals("+GEK for " + USERS.getName() + "already exists at IX=0. Request ignored", oS.sMsgs[1]);
        assertEquals(3, ((ACT.GdoEntityKind[]) oACT.viewGEKs().oObj).length);
    }

    @Test
    public void viewControlRecordListsGEKsUnderAKeyThatReadsTheRecord() throws Exception
    {
        user("alice", "Alice");
        ACT.Status oS = oACT.viewControlRecord();
        assertTrue(oS.isGOOD());
        assertEquals(4, oS.sMsgs.length);
        // After one user the users row shows 1 in the third field and 10001 as its last id;
        // untouched roles show 0 and 20000, one below their first id.
        assertEquals("0;" + USERS.getName() + ";1;1;9999;-1;10001;", oS.sMsgs[1]);
        assertEquals("1;" + ROLES.getName() + ";0;2;9999;-1;20000;", oS.sMsgs[2]);

        // The first message ends with the record's datastore key as a string; reading that entity
        // directly shows ID 1.
        String sKey = oS.sMsgs[0].substring(oS.sMsgs[0].indexOf("GaeKey=") + 7);
        Entity oE = DatastoreServiceFactory.getDatastoreService().get(KeyFactory.stringToKey(sKey));
        assertEquals(1L, oE.getProperty("ID"));
    }

    @Test
    public void createRecordHandsOutSequencedIdsPerKind() throws Exception
    {
        assertEquals(10001, user("alice", "Alice").getGekID());
        assertEquals(10002, user("bob", "Bob").getGekID());
        // Each kind counts on its own: the first role is 20001 however many users exist.
        assertEquals(20001, role("admin").getGekID());
        GdoSysUsers oStored = (GdoSysUsers) oACT.viewItem(USERS, 10002).oItem;
        assertEquals("bob", oStored.getUserID());
        assertTrue(oStored.getGekRawUTS() > 0);
        assertTrue(oStored.getGekCreateTS().after(ACT.getDateTS(0)));
    }

    @Test
    public void createRecordTrapsAClassWithoutGEK() throws Exception
    {
        // The anonymous subclass is a class of its own with no GEK entry, so the create comes back
        // as TRAP.
        ACT.Status oS = oACT.createRecord(new GdoSysRoles()
        {
        });
        assertEquals(ACT.ksTRAP, oS.nStatus);
        assertTrue(oS.oTrap.getMessage().contains("has no GEK entry"));
    }

    @Test
    public void formatSeqLaysOutIdsByPrefixAndDupSeq() throws Exception
    {
        // With dup seq 0 the id is prefix times 10000 plus the sequence: roles have prefix 2, so
        // 42 gives 20042.
        assertEquals(20042, ACT.formatSeq(new GdoSysRoles(), 42));
        // A non-zero dup seq moves the prefix up to the millions and puts the dup seq in the
        // ten-thousands: 2000000 + 30000 + 42 = 2030042.
        assertEquals(2 * 1000000 + 3 * 10000 + 42, ACT.formatSeq(new GdoSysRoles()
        {
            public int getGekDupSeq()
            {
                return 3;
            }
        }, 42));
        try
        {
            // The sequence must stay below 10000, the width the layout leaves it.
            ACT.formatSeq(new GdoSysRoles(), 10000);
            fail("range not checked");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage().startsWith("Sequence Range exceeded"));
        }
    }

    @Test
    public void resetItemSequenceDeletesItemsAndRestartsIds() throws Exception
    {
        user("alice", "Alice");
        user("bob", "Bob");
        role("admin");
        // Only the users kind is reset: roles keep their item and their sequence, so the next role
        // is 20002 while the next user is 10001 again.
        ACT.Status oS = oACT.resetItemSequence(new Class[] { USERS });
        assertTrue(oS.isGOOD());
        assertEquals("Removed 2 Items of class GdoSysUsers", oS.sMsgs[0]);
        assertEquals(0, oACT.viewItems(USERS).oItems.length);
        assertEquals(1, oACT.viewItems(ROLES).oItems.length);
        assertEquals(10001, user("carol", "Carol").getGekID());
        assertEquals(20002, role("guest").getGekID());
    }

    @Test
    public void pmfIsTheTransactionsOptionalFactory() throws Exception
    {
        assertEquals("DataNucleus", PMF.get().getProperties().get("VendorName"));
        assertEquals("transactions-optional", PMF.get().getProperties().get("datanucleus.name"));
        assertTrue(PMF.get().getNontransactionalRead());
    }
}
