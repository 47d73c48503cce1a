/*
 * Tests ACT's link tables: how allocLinkTable sets one up for a parent kind, a child kind and a
 * relation id, how modifyLinks adds, removes and resets links, and how getLinks, getParentLinks
 * and leftJoin read them back. A table is either multi-why, with relation 0 in its link id and a
 * why on each link, or single-why, where the relation in the id is the only why allowed. A link is
 * a parent id, a child id and a why, with an optional string key and who text, and the show helper
 * prints each as parent.child.why, followed by the key and the who when set. Each test starts with
 * no link table.
 */
package com.cyroro.act;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.KeyFactory;

import org.junit.Test;

public class LinkTest extends ActTestBase
{
    /** users to roles, multi-why, link id 65536 */
    private final ACT.LinkReq oMulti = new ACT.LinkReq(USERS, ROLES, (short) 0);

    /** users to roles, single-why with relation 7, link id 65543 */
    private final ACT.LinkReq oSingle = new ACT.LinkReq(USERS, ROLES, (short) 7);

    /**
     * Builds a link to add; remove turns the same link into a removal request.
     */
    private static ACT.Link link(int nPar, int nKid, int nWhy)
    {
        ACT.Link oL = new ACT.Link();
        oL.nParent = nPar;
        oL.nChild = nKid;
        oL.nWhy = (short) nWhy;
        return oL;
    }

    private static ACT.Link remove(ACT.Link oL)
    {
        oL.bRemove = true;
        return oL;
    }

    private static String show(ACT.Link[] oLinks)
    {
        StringBuilder oSB = new StringBuilder();
        for (ACT.Link oL : oLinks)
        {
            oSB.append(oL.nParent + "." + oL.nChild + "." + oL.nWhy + (oL.sStrKey == null ? "" : "." + oL.sStrKey)
                    + (oL.sWho == null ? "" : "." + oL.sWho) + " ");
        }
        return oSB.toString().trim();
    }

    /**
     * Attaches the links to the request and applies them all in one modifyLinks call.
     */
    private ACT.Status modify(ACT.LinkReq oLR, ACT.Link... oLinks) throws Exception
    {
        oLR.oLinks = oLinks;
        return oACT.modifyLinks(oLR);
    }

    private ACT.LinkControlRecord lcr(long mLinkID) throws Exception
    {
        return (ACT.LinkControlRecord) oACT.loadLinkControlRecord(mLinkID).oObj;
    }

    @Test
    public void allocLinkTableAppliesSingleAndMultiWhyRules() throws Exception
    {
        // The four flags pick the optional columns: here relation ids, who strings and create
        // timestamps, but no string keys.
        ACT.Status oS = oACT.allocLinkTable(oMulti, true, true, true, false);
        assertTrue(oS.isGOOD());
        assertEquals("LinkControlRecord LCR[GdoSysUsers.GdoSysRoles.0] created", oS.sMsgs[0]);
        ACT.LinkTable oLT = lcr(65536).oLT;
        assertTrue(oLT.nRelIDs != null && oLT.sWhoStrs != null && oLT.nCreateTSs != null && oLT.sStrKeys == null);

        assertTrue(oACT.allocLinkTable(oSingle, false, false, false, false).isGOOD());
        // Allocating the same table a second time is a TRAP.
        assertEquals(ACT.ksTRAP, oACT.allocLinkTable(oSingle, false, false, false, false).nStatus);
        // A single-why table needs a non-zero relation id, so roles to users with 0 fails.
        oS = oACT.allocLinkTable(new ACT.LinkReq(ROLES, USERS, (short) 0), false, false, false, false);
        assertTrue(oS.isFAIL());
        // A multi-why table, in turn, needs relation 0 in its id.
        oS = oACT.allocLinkTable(new ACT.LinkReq(ROLES, USERS, (short) 3), true, false, false, false);
        assertTrue(oS.sMsgs[0].startsWith("+RelationID in Index must be 0"));

        // a stored table that cannot be read is not replaced by an empty one
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        // Plants a stored table at 131072, the id that users to Booking with relation 0 gets,
        // holding a blob that does not deserialize.
        Entity oE = new Entity(KeyFactory.createKey(ACT.LinkControlRecord.class.getName(), 131072));
        oE.setProperty("Date", 1L);
        oE.setProperty("LinkTable", new Blob(new byte[] { 1, 2, 3 }));
        oDS.put(oE);
        try
        {
            // Allocating over it must throw, and the check after the catch shows the stored blob
            // is left as it was.
            oACT.allocLinkTable(new ACT.LinkReq(USERS, Booking.class, (short) 0), true, false, false, false);
            fail("an unreadable table was taken as missing");
        }
        catch (Exception e)
        {
        }
        assertEquals(oE.getProperty("LinkTable"), oDS.get(oE.getKey()).getProperty("LinkTable"));
    }

    @Test
    public void modifyLinksAddsRemovesAndWarnsWhenNothingChanges() throws Exception
    {
        oACT.allocLinkTable(oMulti, true, false, false, false);
        ACT.Link oL = link(10001, 20001, 5);
        assertTrue(modify(oMulti, oL).isGOOD());
        // Each link carries its own outcome message.
        assertEquals("Link 10001.20001.5 added", oL.sMsg);

        ACT.Status oS = modify(oMulti, oL = link(10001, 20001, 5));
        assertTrue(oS.isWARN());
        // Adding a link that already exists changes nothing, so the Status only warns and the
        // link's own message tells why.
        assertArrayEquals(new String[] { "+No changes were made" }, oS.sMsgs);
        assertEquals("+Link 10001.20001.5 already exists", oL.sMsg);

        // Removing a link that is not there warns as well.
        assertTrue(modify(oMulti, oL = remove(link(10001, 20002, 5))).isWARN());
        assertEquals("+Link 10001.20002.5 does not exist", oL.sMsg);
        assertTrue(modify(oMulti, remove(link(10001, 20001, 5))).isGOOD());
        assertEquals(0, oACT.getLinks(oMulti).length);
    }

    @Test
    public void modifyLinksRefusesWhysThatDoNotFitTheTable() throws Exception
    {
        oACT.allocLinkTable(oMulti, true, false, false, false);
        try
        {
            // A 0 why in a batch for a multi-why table throws, and the check below shows that the
            // valid first link was not stored either.
            modify(oMulti, link(10001, 20001, 5), link(10001, 20002, 0));
            fail("0 why taken by a multi-why table");
        }
        catch (Exception e)
        {
            assertEquals("Cannot use 0 Why on multi-whyed LinkTable", e.getMessage());
        }
        assertEquals(0, oACT.getLinks(oMulti).length);

        oACT.allocLinkTable(oSingle, false, false, false, false);
        // A single-why table takes its own relation 7 or 0 and stores both as 0.
        assertTrue(modify(oSingle, link(10001, 20001, 7), link(10002, 20001, 0)).isGOOD());
        assertEquals("10001.20001.0 10002.20001.0", show(oACT.getLinks(oSingle)));
        try
        {
            // Any other why throws.
            modify(oSingle, link(10003, 20001, 3));
            fail("foreign why taken by a single-why table");
        }
        catch (Exception e)
        {
            assertEquals("Cannot use non-zero Why on single-whyed LinkTable", e.getMessage());
        }
    }

    @Test
    public void stringKeysTellEqualPairsApart() throws Exception
    {
        oACT.allocLinkTable(oSingle, false, false, false, true);
        ACT.Link oA = link(10001, 20001, 0);
        oA.sStrKey = "a";
        ACT.Link oB = link(10001, 20001, 0);
        oB.sStrKey = "b";
        // With string keys, two links with the same parent, child and why are stored as distinct
        // links.
        assertTrue(modify(oSingle, oA, oB).isGOOD());
        assertEquals("10001.20001.0.a 10001.20001.0.b", show(oACT.getLinks(oSingle)));
        ACT.Link oAgain = link(10001, 20001, 0);
        oAgain.sStrKey = "a";
        // The same key again is a duplicate and only warns.
        assertTrue(modify(oSingle, oAgain).isWARN());
        assertTrue(modify(oSingle, remove(oA)).isGOOD());
        assertEquals("10001.20001.0.b", show(oACT.getLinks(oSingle)));
    }

    @Test
    public void insertAndRemoveKeepEveryColumnSorted() throws Exception
    {
        oACT.allocLinkTable(oMulti, true, true, false, false);
        ACT.Link[] oLinks = { link(10002, 20001, 1), link(10001, 20002, 1), link(10001, 20001, 2), link(10001, 20001, 1) };
        for (int i = 0; i < oLinks.length; i++)
        {
            oLinks[i].sWho = "w" + i;
        }
        // The four links go in out of order, each with its own who text.
        modify(oMulti, oLinks);
        // They come back sorted by parent, then child, then why, and the w numbers show each who
        // text stayed with its link.
        assertEquals("10001.20001.1.w3 10001.20001.2.w2 10001.20002.1.w1 10002.20001.1.w0", show(oACT.getLinks(oMulti)));
        modify(oMulti, remove(link(10001, 20001, 2)));
        assertEquals("10001.20001.1.w3 10001.20002.1.w1 10002.20001.1.w0", show(oACT.getLinks(oMulti)));
    }

    @Test
    public void resetEmptiesTheTable() throws Exception
    {
        oACT.allocLinkTable(oMulti, true, false, false, false);
        modify(oMulti, link(10001, 20001, 1), link(10002, 20001, 1));
        // A null link list with the reset flag empties table 65536.
        assertTrue(oACT.modifyLinks(65536, null, true).isGOOD());
        assertEquals(0, oACT.getLinks(oMulti).length);
        // Resetting a table that is already empty only warns.
        assertTrue(oACT.modifyLinks(65536, null, true).isWARN());
    }

    @Test
    public void getLinksSelectsByParentChildAndRelation() throws Exception
    {
        // Before allocation there is no table, and getLinks returns null.
        assertNull(oACT.getLinks(oMulti));
        oACT.allocLinkTable(oMulti, true, false, false, false);
        modify(oMulti, link(10001, 20001, 1), link(10001, 20002, 2), link(10002, 20001, 2), link(10003, 20002, 1));
        ACT.LinkControlRecord oLCR = lcr(65536);
        assertEquals(4, oACT.getLinks(oLCR).length);
        // A parent id list selects the links of parents 10001 and 10003.
        assertEquals("10001.20001.1 10001.20002.2 10003.20002.1",
                show(oACT.getLinks(oLCR, new int[] { 10001, 10003 }, null)));
        // A relation list narrows them further; 9 matches nothing and does no harm.
        assertEquals("10001.20002.2 10002.20001.2",
                show(oACT.getLinks(oLCR, new int[] { 10001, 10002 }, new int[] { 2, 9 })));
        // With a single int array the values are taken as relation ids.
        assertEquals("10001.20001.1 10003.20002.1", show(oACT.getLinks(oLCR, new int[] { 1, 9 })));
        // A lone 0 as the relation list returns every link.
        assertEquals(4, oACT.getLinks(oLCR, new int[] { 0 }).length);
        // getParentLinks selects by child id instead.
        assertEquals("10001.20001.1 10002.20001.2", show(oACT.getParentLinks(oLCR, new int[] { 20001 })));
        assertEquals("10002.20001.2", show(oACT.getParentLinks(oLCR, new int[] { 20001 }, new int[] { 2, 9 })));
        try
        {
            // On this multi-why table a one-element relation list of 2 throws, while the
            // two-element list above passes.
            oACT.getParentLinks(oLCR, new int[] { 20001 }, new int[] { 2 });
            fail("a single relation id must be the table's own");
        }
        catch (Exception e)
        {
            assertEquals("Invalid LinkID for single-why table", e.getMessage());
        }
        // Only the allocated table is listed among the stored link table keys.
        assertArrayEquals(new Object[] { 65536L }, (Object[]) oACT.getLinkTableKeys().oObj);
        // The single-why table was never allocated in this test, so loading it fails and returns
        // no record.
        ACT.Status oS = oACT.loadLinkControlRecord(65543);
        assertTrue(oS.isFAIL());
        assertNull(oS.oObj);
    }

    @Test
    public void leftJoinKeepsParentsWithoutLinkedChild() throws Exception
    {
        Item[] oPars = { user("alice", "Alice"), user("bob", "Bob"), user("carol", "Carol") };
        Item[] oKids = { role("admin"), role("guest") };
        oACT.allocLinkTable(oMulti, true, false, false, false);
        // Carol's link points to 20009, a child that is not among the given roles.
        modify(oMulti, link(10001, 20001, 1), link(10002, 20002, 2), link(10003, 20009, 1));

        ACT.Status oS = oACT.leftJoin(oMulti, oPars, oKids);
        // Every parent is returned, but only alice and bob find their child.
        assertEquals("Returned Items=3 Joined=2", oS.sMsgs[0]);
        assertEquals(20001, oS.oJoins[0].oChild.getGekID());
        assertEquals(20002, oS.oJoins[1].oChild.getGekID());
        // A parent whose child is missing keeps both the child and the link null.
        assertNull(oS.oJoins[2].oChild);
        assertNull(oS.oJoins[2].oLink);

        // With relation 1 only links with that why join, so bob's why 2 link does not.
        oS = oACT.leftJoin(oMulti, oPars, oKids, 1);
        assertEquals("Returned Items=3 Joined=1", oS.sMsgs[0]);
        assertNull(oS.oJoins[1].oChild);
        // No table exists for roles to users with relation 1, so the join fails.
        assertTrue(oACT.leftJoin(new ACT.LinkReq(ROLES, USERS, (short) 1), oKids, oPars).isFAIL());
    }
}
