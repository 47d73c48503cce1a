/*
 * Runs the admin console against a datastore held in memory by the App Engine test helper. main
 * builds an ExampleDriver, prints the status of formatting the control record and then of
 * assigning GEKs to the driver's two Item kinds, and then answers each line of standard input with
 * request, adding a blank line after each answer. request loads the line into the driver's
 * parameters, picks a screen method by the op parameter and returns the status that screen emits.
 * The helper is torn down in finally even when startup throws.
 */
package com.cyroro.act.example;

import com.cyroro.act.ACT;
import com.cyroro.act.ACT.Status;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Example admin console on App Engine's local in-memory datastore: one request a line from standard input, each
 * answered with the status and HTML of the screen its op names. Start with the argument "demo" for demo mode.
 */
public final class ExampleConsole
{
    private ExampleConsole()
    {
    }

    public static void main(String[] sArgs) throws Exception
    {
        // With setNoStorage(true), the datastore keeps nothing on disk, so each run starts with an
        // empty datastore.
        LocalServiceTestHelper oHelper = new LocalServiceTestHelper(
                new LocalDatastoreServiceTestConfig().setNoStorage(true));
        // setUp has to run before the driver or ACT touches the datastore, and the finally block's
        // tearDown matches it.
        oHelper.setUp();
        try
        {
            // Only an exact first argument "demo" turns on demo mode, in which canUpdate returns
            // false. With no arguments, the length check stops sArgs[0] from being read.
            ExampleDriver oAD = new ExampleDriver(sArgs.length > 0 && "demo".equals(sArgs[0]));
            ACT oACT = oAD.getACT();
            System.out.println(oAD.emitStatus(oACT.formatControlRecord()));
            System.out.println(oAD.emitStatus(oACT.assignControlRecordGEKs(oAD.getItemSet())));
            System.out.println();

            BufferedReader oIn = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String sLine;
            // readLine returns null at the end of input, such as a closed pipe, and that ends the
            // loop.
            while ((sLine = oIn.readLine()) != null)
            {
                System.out.println(request(oAD, sLine));
                System.out.println();
            }
        }
        finally
        {
            oHelper.tearDown();
        }
    }

    /**
     * runs the screen that the request's op names and returns its emitted status, or one line for an unknown op or
     * an exception
     */
    public static String request(ExampleDriver oAD, String sRequest)
    {
        try
        {
            // setRequest clears the previous line's parameters first, so no parameter carries over
            // from one request to the next.
            oAD.setRequest(sRequest);
            // A line without op gives "", which falls to the default branch and answers "Unknown
            // op: ".
            String sOp = oAD.getReqParm("op", "");
            Status oS;
            switch (sOp)
            {
                case "ctl.view": oS = oAD.viewCurrentControlRecord(); break;
                case "ent.view": oS = oAD.entityView(); break;
                case "ent.form": oS = oAD.entityCreateForm(); break;
                case "ent.create": oS = oAD.entityCreate(); break;
                case "ent.list": oS = oAD.entityList(); break;
                case "ent.edit": oS = oAD.entityEdit(); break;
                case "ent.update": oS = oAD.entityUpdate(); break;
                case "ent.delete": oS = oAD.entityDelete(); break;
                case "ent.reset": oS = oAD.entityReset(); break;
                case "ent.reset.all": oS = oAD.entityResetAll(); break;
                case "lnk.form": oS = oAD.formLinkTable(); break;
                case "lnk.alloc": oS = oAD.allocLinkTable(); break;
                case "lnk.view": oS = oAD.viewLinkTables(); break;
                case "lnk.add": oS = oAD.addLinkEntries(); break;
                case "lnk.insert": oS = oAD.insertLinkEntry(); break;
                case "lnk.list": oS = oAD.viewLinks(); break;
                case "lnk.remove": oS = oAD.removeLinkEntry(); break;
                case "lnk.reset": oS = oAD.resetLinkTable(); break;
                case "pmf.view": oS = oAD.pmfProperties(); break;
                default: return "Unknown op: " + sOp;
            }
            return oAD.emitStatus(oS);
        }
        catch (Exception e)
        {
            // Any exception from parsing, a screen or emitStatus becomes a single line, so main
            // keeps reading. For example, a malformed percent escape in the request makes
            // URLDecoder throw IllegalArgumentException, and the answer reads "EXCEPTION:
            // java.lang.IllegalArgumentException: ...".
            return "EXCEPTION: " + e;
        }
    }
}
