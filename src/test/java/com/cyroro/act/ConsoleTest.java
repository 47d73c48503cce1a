/*
 * Drives each console screen through ExampleConsole.request with the example driver and checks
 * fragments of the returned HTML. Where a screen changes data, the test then checks the stored
 * result through ACT directly. Every test starts from the fresh datastore that ActTestBase
 * formats, so users get ids from 10001, roles from 20001, and the users-to-roles table with
 * relation 0 gets link id 65536. Two helpers build that table through the lnk.alloc screen and add
 * one link through modifyLinks, so the link screens can be tested without going through the item
 * screens.
 */
package com.cyroro.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyroro.act.example.ExampleConsole;
import com.cyroro.act.example.ExampleDriver;
import com.cyroro.act.example.GdoSysUsers;

import org.junit.Test;

/**
 * The console screens, run as the example console runs them: one request line each through the example's driver.
 */
public class ConsoleTest extends ActTestBase
{
    /**
     * Request suffix naming the users kind; screens that act on one kind take it as cls.
     */
    private static final String CLS = "&cls=com.cyroro.act.example.GdoSysUsers";
    /**
     * Status marker of a page whose action succeeded; other codes appear in the same place, as the
     * stale update and missing ParID checks show.
     */
    private static final String GOOD = "Status=<b>GOOD</b>";

    /**
     * Driver with demo mode off; the demo check builds its own driver with true.
     */
    private final ExampleDriver oAD = new ExampleDriver(false);

    private String req(String sRequest)
    {
        return ExampleConsole.request(oAD, sRequest);
    }

    private void assertHas(String sPart, String sPage)
    {
        assertTrue("no " + sPart + " in " + sPage, sPage.contains(sPart));
    }

    private void multiWhyTable()
    {
        // RelID=0 with RelIDs=on asks for a users-to-roles table that keeps a relation id on each
        // link, which comes out as link id 65536.
        assertHas(GOOD, req("op=lnk.alloc&par=" + USERS.getName() + "&kid=" + ROLES.getName() + "&RelID=0&RelIDs=on"));
    }

    private void multiWhyTableWithALink() throws Exception
    {
        multiWhyTable();
        // The link goes in through modifyLinks by link id rather than through a screen, and needs
        // no stored items: 10001 and 20001 are just the first ids the two kinds would hand out.
        ACT.Link oL = new ACT.Link();
        oL.nParent = 10001;
        oL.nChild = 20001;
        oL.nWhy = 5;
        assertTrue(oACT.modifyLinks(65536, new ACT.Link[] { oL }).isGOOD());
    }

    @Test
    public void controlRecordScreenTablesTheGEKs()
    {
        String sPage = req("op=ctl.view");
        assertHas("<table class=act-control-record", sPage);
        // Row for GEK index 0, the users kind, as a freshly formatted record shows it before any
        // user exists.
        assertHas("<td>0</td><td>" + USERS.getName() + "</td><td>0</td><td>1</td><td>9999</td>", sPage);
    }

    @Test
    public void entityViewLinksEachKindAndDemoModeHidesUsers()
    {
        String sPage = req("op=ent.view");
        assertHas("?op=ent.list" + CLS, sPage);
        assertHas("?op=ent.reset" + CLS, sPage);
        assertHas("?op=ent.reset.all", sPage);
        // Demo mode must hide the users kind and every Reset link while still listing roles.
        String sDemo = ExampleConsole.request(new ExampleDriver(true), "?op=ent.view");
        assertHas("?op=ent.list&cls=" + ROLES.getName(), sDemo);
        assertFalse(sDemo.contains("GdoSysUsers"));
        assertFalse(sDemo.contains("Reset"));
    }

    @Test
    public void itemCreatedFromTheFormShowsUpInTheList()
    {
        // On the create form the key field's input is named with a leading *, and the create
        // request below sends it that way.
        assertHas("<input name=*UserID type=text", req("op=ent.form" + CLS));
        // The later list showing alice at gid 10001 shows that this cancelled create used up no
        // id.
        assertHas("Cancelled at user request", req("op=ent.create" + CLS + "&action=Cancel"));
        String sPage = req("op=ent.create" + CLS + "&*UserID=alice&Name=Alice+Smith&Admin=true");
        assertHas(GOOD + "<br>Creating", sPage);
        // After a create the page offers the create form again.
        assertHas("value='ent.create'", sPage);
        sPage = req("op=ent.list" + CLS);
        // The list links each item to its edit screen by gid; alice is the first user, so 10001.
        assertHas("?op=ent.edit" + CLS + "&h=" + ExampleDriver.class.getName() + "&gid=10001", sPage);
        assertHas("<td title='alice'>alice</td>", sPage);
        assertHas("<td title='Alice Smith'>Alice Smith</td>", sPage);
    }

    @Test
    public void editAndUpdateChangeTheStoredItemOnceOnly() throws Exception
    {
        // The stored raw timestamp is what the edit form carries in its hidden ts field and what
        // ent.update is sent back.
        long mTS = user("alice", "Alice Smith of the Long Name").getGekRawUTS();
        String sEdit = req("op=ent.edit" + CLS + "&gid=10001");
        assertHas("<input name=ts  type=hidden value='" + mTS + "'>", sEdit);
        assertHas("name=Name size=60 value='Alice Smith of the Long Name'>", sEdit);
        // Pause so the timestamp written by the update can differ from the one alice was created
        // with; repeating the same request must then be refused.
        Thread.sleep(5);
        String sUpdate = "op=ent.update" + CLS + "&gid=10001&ts=" + mTS + "&UserID=alice&Name=Alicia&Admin=true";
        assertHas(GOOD, req(sUpdate));
        GdoSysUsers oUser = (GdoSysUsers) oACT.viewItem(USERS, 10001).oItem;
        assertEquals("Alicia", oUser.getName());
        assertTrue(oUser.getAdmin());
        // Sending the old ts again fails as a stale update, raised as an exception and shown as
        // TRAP.
        assertHas("Status=<b>TRAP</b><br><span style='color:red;'>java.lang.Exception: Stale update", req(sUpdate));
        Thread.sleep(5);
        // an unchecked Admin checkbox sends no parameter
        assertHas(GOOD, req("op=ent.update" + CLS + "&gid=10001&ts=" + oUser.getGekRawUTS() + "&UserID=alice&Name=Alicia"));
        // Admin is back to false, so an update without the Admin parameter stores false.
        assertFalse(((GdoSysUsers) oACT.viewItem(USERS, 10001).oItem).getAdmin());
        // Cancel needs neither cls nor gid.
        assertHas("Cancelled at user request", req("op=ent.update&action=Cancel"));
    }

    @Test
    public void deleteRemovesTheItem() throws Exception
    {
        user("alice", "Alice");
        // The delete page names the kind and gid it removed.
        assertHas(GOOD + "<br>Delete " + USERS.getName() + " key=10001 executed", req("op=ent.delete" + CLS + "&gid=10001"));
        assertEquals(0, oACT.viewItems(USERS).oItems.length);
    }

    @Test
    public void resetEmptiesOneKindOrAll() throws Exception
    {
        user("alice", "Alice");
        role("admin");
        String sPage = req("op=ent.reset" + CLS);
        // Resetting one kind leaves the roles in place, and the page still offers the reset of all
        // kinds.
        assertHas("Removed 1 Items of class GdoSysUsers", sPage);
        assertHas("?op=ent.reset.all", sPage);
        assertEquals(1, oACT.viewItems(ROLES).oItems.length);
        assertHas("Removed 1 Items of class GdoSysRoles", req("op=ent.reset.all"));
        // ent.reset.all restarts the roles sequence, so the next role gets 20001 again.
        assertEquals(20001, role("guest").getGekID());
    }

    @Test
    public void linkTableIsDefinedFromTheForm()
    {
        String sForm = req("op=lnk.form");
        assertHas("value='lnk.alloc'", sForm);
        assertHas("<option value='" + USERS.getName() + "' selected>GdoSysUsers</option>", sForm);
        // With RelID=7 and StrKey=on the new table is named by its two kinds and relation 7.
        String sPage = req("op=lnk.alloc&par=" + USERS.getName() + "&kid=" + ROLES.getName() + "&RelID=7&StrKey=on");
        assertHas("LinkControlRecord LCR[GdoSysUsers.GdoSysRoles.7] created", sPage);
        assertHas("value='lnk.alloc'", sPage);
    }

    @Test
    public void linkTablesOverviewShowsEachTableAndItsColumns() throws Exception
    {
        multiWhyTableWithALink();
        // The row names table 65536 by its kinds and relation 0; the remaining cells are those the
        // screen shows for a table made with RelIDs=on alone and holding one link.
        assertHas("<td>65536</td><td>GdoSysUsers.GdoSysRoles.0</td><td>1</td><td>false</td><td>false</td><td>true</td>"
                + "<td>false</td>", req("op=lnk.view"));
    }

    @Test
    public void linkIsInsertedFromTheAddForm() throws Exception
    {
        user("alice", "Alice");
        role("admin");
        multiWhyTable();
        String sForm = req("op=lnk.add&lid=65536");
        // The add form offers each stored user as a ParID radio button next to a free RelID field.
        assertHas("<input type=radio value=10001 name=ParID>", sForm);
        assertHas("<input name=RelID type=text", sForm);
        assertHas("msg=Link 10001.20001.5 added stat=0", req("op=lnk.insert&lid=65536&ParID=10001&KidID=20001&RelID=5"));
        // The insert reaches the stored table, which now has one parent entry.
        assertEquals(1, ((ACT.LinkControlRecord) oACT.loadLinkControlRecord(65536).oObj).oLT.nParGids.length);
        // A request without ParID is refused as FAIL.
        assertHas("Status=<b>FAIL</b><br><span style='color:red;'>No ParID selected", req("op=lnk.insert&lid=65536&KidID=20001"));
    }

    @Test
    public void linksAreListedAndARemovedOneIsGone() throws Exception
    {
        multiWhyTableWithALink();
        // Remove link as the list screen builds it, carrying the driver class and the link's
        // parent, child and why.
        String sRemove = "?op=lnk.remove&lid=65536&h=" + ExampleDriver.class.getName() + "&par=10001&kid=20001&why=5";
        assertHas(sRemove, req("op=lnk.list&lid=65536"));
        String sPage = req(sRemove);
        assertHas("msg=Link 10001.20001.5 removed stat=0", sPage);
        // The page shown after the removal lists no link left to remove.
        assertFalse(sPage.contains("op=lnk.remove"));
    }

    @Test
    public void linkTableResetDropsItsLinks() throws Exception
    {
        multiWhyTableWithALink();
        assertHas("LinkTable reset", req("op=lnk.reset&lid=65536"));
        // The table still loads after the reset, but with no parent entries.
        assertEquals(0, ((ACT.LinkControlRecord) oACT.loadLinkControlRecord(65536).oObj).oLT.nParGids.length);
    }

    @Test
    public void pmfScreenShowsTheFactory()
    {
        String sPage = req("op=pmf.view");
        // The screen reports properties of the persistence manager factory that PMF provides.
        assertHas(GOOD + "<br>PMF Property Display complete<br>", sPage);
        assertHas("VendorName=DataNucleus<br>", sPage);
        assertHas("NonTransactionalRead=true<br>", sPage);
    }
}
