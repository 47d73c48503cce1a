package com.cyroro.act;

import static org.junit.Assert.assertTrue;

import com.cyroro.act.example.GdoSysRoles;
import com.cyroro.act.example.GdoSysUsers;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import org.junit.After;
import org.junit.Before;

/**
 * A fresh in-memory local datastore for each test, formatted with the same kinds in the same order, as ACT's static
 * GEK cache and the Items' static GEK indexes need.
 */
public abstract class ActTestBase
{
    static final Class USERS = GdoSysUsers.class;
    static final Class ROLES = GdoSysRoles.class;

    private final LocalServiceTestHelper oHelper = new LocalServiceTestHelper(
            new LocalDatastoreServiceTestConfig().setNoStorage(true));

    final ACT oACT = ACT.getACT();

    @Before
    public void setUpDatastore() throws Exception
    {
        oHelper.setUp();
        oACT.formatControlRecord();
        String[] sKinds = new String[]
        {
            USERS.getName(), ROLES.getName(), Booking.class.getName()
        };
        for (String sKind : sKinds)
        {
            // the static index outlives the last datastore: look the kind up in this one
            ((Item) Class.forName(sKind).newInstance()).setGekIndex(-1);
        }
        oACT.assignControlRecordGEKs(sKinds);
        oACT.register((ACT.UpdateListener) null);
        oACT.register((ACT.ReadListener) null);
    }

    @After
    public void tearDownDatastore()
    {
        oHelper.tearDown();
    }

    GdoSysUsers user(String sUserID, String sName) throws Exception
    {
        GdoSysUsers oUser = new GdoSysUsers();
        oUser.setUserID(sUserID);
        oUser.setName(sName);
        assertTrue(oACT.createRecord(oUser).isGOOD());
        return oUser;
    }

    GdoSysRoles role(String sRole) throws Exception
    {
        GdoSysRoles oRole = new GdoSysRoles();
        oRole.setRole(sRole);
        assertTrue(oACT.createRecord(oRole).isGOOD());
        return oRole;
    }
}
