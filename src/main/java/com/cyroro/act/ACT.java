package com.cyroro.act;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Google App Engine Datastore access layer: Items, the ControlRecord holding the entity kinds (GEKs) and the link tables.
 */
public final class ACT
{

    /**
     * single instance
     */
    private static ACT oACT;

    /**
     * listener for updates done through ACT
     */
    UpdateListener oUL;

    /**
     * listener for reads done through ACT
     */
    ReadListener oRL;

    /**
     * Base of the offset timestamps, in milliseconds since 1 Jan 1970.
     */
    public static final long koBaseTS = 1261404170350L + 2500L;

    /**
     * ACT Status object returned by most ACT calls.
     * <p>
     * nStatus is one of ksGOOD, ksWARN, ksFAIL or ksTRAP; it can be checked with isGOOD(), isWARN() and isFAIL().
     * Feedback messages are collected in sMsgs. A status only ever moves to a worse value when it is finalized.
     */
    public static class Status
    {
        /**
         * object returned by the call, if any
         */
        public Object oObj;

        /**
         * Items returned by the call, if any
         */
        public Item[] oItems;

        /**
         * Joins returned by leftJoin()
         */
        public Join[] oJoins;

        /**
         * exception caught or raised during ACT processing
         */
        public Exception oTrap;

        /**
         * The final return status code
         * <p>
         * Set to one of these values: ACT.ksGOOD, ACT.ksWARN, ACT.ksFAIL, ACT.ksTRAP. If it is ksTRAP the exception is
         * returned in oTrap
         */
        public int nStatus = -1;

        /**
         * messages returned to caller on this Status. Warnings start with '+', failures with '*'.
         */
        public String[] sMsgs;

        /**
         * last message of a previous Status, for callers accumulating messages
         */
        public String sPriorMsg;

        /**
         * Item returned by the call, if any
         */
        public Item oItem;

        public long mKey;

        /**
         * messages collected until the status is finalized
         */
        private ArrayList oLst;

        /**
         * is this status GOOD?
         * 
         * @return return true if good
         */
        public boolean isGOOD()
        {
            if (nStatus == ACT.ksGOOD)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        public boolean isFAIL()
        {

            if (nStatus == ACT.ksFAIL)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        public boolean isWARN()
        {
            if (nStatus == ACT.ksWARN)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * fails this status with a message
         * @param sMsg
         * @return 
         */
        public Status fail(String sMsg)
        {

            // The "*" prefix marks the message as a failure.
            msg("*" + sMsg);
            return fail();

        }

        /**
         * display this Status object as an HTML fragment
         * @return 
         */
        public String emitStatus()
        {
            StringBuffer oSB = new StringBuffer();
            oSB.append("<div class=act.status>");
            String[] sNames = new String[]
            {
                "?", "GOOD", "WARN", "FAIL", "TRAP"
            };

            // nStatus -1 (never finalized) maps to "?", and ksTRAP 3 maps to index 4. sMsgs is
            // only set by finalStatus, so this must be called on a finalized Status.
            oSB.append("ACT.Status=<b>" + sNames[nStatus + 1] + "</b><br>");

            int iMax = sMsgs.length;
            for (int i = 0; i < iMax; i++)
            {
                oSB.append(sMsgs[i] + "<br>");
            }
            if (oTrap != null)
            {
                oSB.append("EXCEPTION:" + oTrap + "<br>");

            }

            oSB.append("</div>");
            return oSB.toString();

        }

        /**
         * append message to message collector
         * @param sMsg 
         */
        void msg(String sMsg)
        {
            if (oLst == null)
            {
                oLst = new ArrayList();
            }

            oLst.add(sMsg); // append
        }

        void setStatus(int nStatus)
        {
            // Sets the code directly, even to a better one. A later finalize can only raise it.
            this.nStatus = nStatus;
        }

        Status finalStatus(int nStatus)
        {
            // The status only moves to a worse code: finalizing GOOD after WARN keeps WARN.
            // nStatus starts at -1, so the first finalize always sets it.
            if (this.nStatus < nStatus)
            {
                this.nStatus = nStatus;
            }
            if (oLst == null)
            {
                // Messages of an earlier finalize stay until a new msg() list replaces them.
                if (sMsgs == null)
                {
                    sMsgs = new String[0];
                }
            }
            else
            {
                sMsgs = (String[]) oLst.toArray(new String[oLst.size()]);
                // Messages are moved into sMsgs and the collector is cleared. A later msg() starts
                // a new list that replaces sMsgs at the next finalize.
                oLst = null;
            }
            return this;
        }

        Status status() // return status, at least GOOD
        {
            return good();
        }

        Status good() // return GOOD status
        {
            return finalStatus(ksGOOD);
        }

        Status warn() // return WARN status
        {
            return finalStatus(ksWARN);
        }

        Status fail() // return FAIL status
        {
            return finalStatus(ksFAIL);
        }

        Status trap(Exception oTrap) // return TRAP( internal exception ) status
        {
            msg("*" + oTrap);
            this.oTrap = oTrap;
            return finalStatus(ACT.ksTRAP);
        }

        Status trap(String sTrapMsg) throws Exception // throw Exception
        {
            // Unlike trap(Exception), this sets TRAP directly and throws. The message stays in the
            // collector and sMsgs is not filled.
            oTrap = new Exception(sTrapMsg);
            msg("*" + oTrap);
            nStatus = ACT.ksTRAP;
            throw oTrap;
        }

    }

    /**
     * Filter operators mapped onto the datastore's FilterOperator.
     */
    public enum FOP
    {

        koEQ(Query.FilterOperator.EQUAL),
        koNE(Query.FilterOperator.NOT_EQUAL),
        koGT(Query.FilterOperator.GREATER_THAN),
        koGE(Query.FilterOperator.GREATER_THAN_OR_EQUAL),
        koLT(Query.FilterOperator.LESS_THAN),
        koLE(Query.FilterOperator.LESS_THAN_OR_EQUAL);

        private final Query.FilterOperator nOP;

        FOP(Query.FilterOperator nOP)
        {
            this.nOP = nOP;

        }

        Query.FilterOperator valueOf()
        {
            return nOP;
        }
    }

    public static class StaleItemException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public StaleItemException(String sMsg)
        {
            super(sMsg);
        }
    }

    public static class DuplicateKeyException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public DuplicateKeyException(String sMsg)
        {
            super(sMsg);
        }
    }

    public static class FatalException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public FatalException(String sMsg)
        {
            super(sMsg);
        }
    }

    public static class LostControlRecord extends Exception
    {
        private static final long serialVersionUID = 1L;

        public LostControlRecord(String sMsg)
        {
            super(sMsg);
        }
    }

    public static class LostLinkControlRecord extends Exception
    {
        private static final long serialVersionUID = 1L;

        public LostLinkControlRecord(String sMsg)
        {
            super(sMsg);
        }
    }

    /**
     * Filter condition descriptor
     * <p>
     * Describes a condition for filtering data on an Item property. The operand is either a String or a long; use the
     * matching constructor, like<br>
     * <code>new Filter( "Type", FOP.koEQ, "Allocated" );</code>
     */
    public static class Filter
    {

        private String sField;
        private FOP nOP;
        private String sValue;
        private long nValue;

        /**
         * construct Filter condition descriptor for a String operand
         * 
         * @param sField name of the Item property
         * @param nOP comparison operator
         * @param sValue operand
         */
        public Filter(String sField, FOP nOP, String sValue)
        {
            this.sField = sField;
            this.nOP = nOP;
            this.sValue = sValue;
        }

        /**
         * construct Filter condition descriptor for a long operand
         * 
         * @param sField name of the Item property
         * @param nOP comparison operator
         * @param nValue operand
         */
        public Filter(String sField, FOP nOP, long nValue)
        {
            this.sField = sField;
            this.nOP = nOP;
            this.nValue = nValue;
        }

        /**
         * adds this filter to a query
         * @param oQ 
         * @throws java.lang.Exception 
         */
        void addTo(Query oQ) throws Exception
        {
            // A null String operand cannot be told from the long form. It is sent as the long
            // nValue, which is then 0.
            if (sValue == null)
            {
                oQ.addFilter(sField, nOP.valueOf(), nValue);
            }
            else
            {
                oQ.addFilter(sField, nOP.valueOf(), sValue);
            }
        }

    }

    /**
     * describes Google Datastore Item class properties ('GEK' entity kind data)
     */
    public static class GdoEntityKind implements Serializable
    {

        /**
         * Fixed, so stored GEK blobs keep deserializing after the class is recompiled.
         */
        private static final long serialVersionUID = -9179459991084188554L;

        /**
         * java class name of Item object
         */
        String sClass;

        /**
         * last used sequence number. Incremented with each call to createRecord(), reset by resetItemSequence()
         */
        int nLastSeq;

        /**
         * ID Prefix
         */
        int nIdPref;

        /**
         * maximum id for Item type
         */
        int nMaxId;

        /**
         * duplication sequence, -1 if not used
         */
        int nDupSeq;

        public GdoEntityKind()
        {

        }

        public GdoEntityKind(Item oItem, int nPos)
        {
            sClass = oItem.getClass().getName();
            nLastSeq = 0;
            nIdPref = oItem.getGekIdPref();
            nMaxId = oItem.getGekMaxId();
            nDupSeq = oItem.getGekDupSeq();
            // Also records the new position through the Item.
            oItem.setGekIndex(nPos);

        }

        //end of GdoEntityKind
    }

    public static class ControlRecord
    {

        private long mID = 1; // single control record
        private Blob oPendItem;
        private Date oDate;
        private int nUpdates;
        private GdoEntityKind[] oGEKs;

        public ControlRecord()
        {

        }

        public ControlRecord(Entity oE, boolean bForUpdate)
        {

            // The casts expect properties written by populate(). A missing Date or Updates
            // property throws.
            mID = (Long) oE.getProperty("ID");
            oDate = new Date((Long) oE.getProperty("Date"));
            nUpdates = ((Long) oE.getProperty("Updates")).intValue();
            oPendItem = (Blob) oE.getProperty("PendItem");

            try
            {
                oGEKs = (GdoEntityKind[]) deserializeObject(((Blob) oE.getProperty("GEKs")).getBytes());
            }

            catch (Exception e)
            {
                // A GEK blob that cannot be read leaves oGEKs null.
                System.err.println("Cannot deserialize GEKs:" + e);
            }

        }

        void createCR(DatastoreService oDS) throws Exception
        {

            Entity oE = new Entity(getKey());
            populate(oE);
            oDS.put(oE);

        }

        /**
         * increments the update count and writes the control record to the datastore
         * @param oDS 
         * @throws java.lang.Exception 
         */
        void updateCR(DatastoreService oDS) throws Exception
        {

            // Counts every write of the record after it is created.
            nUpdates++;

            Entity oE = new Entity(getKey());
            populate(oE);
            oDS.put(oE);

        }

        static Key getKey() throws Exception
        {
            // Fixed id 1: every caller reads and writes the one entity.
            Key oKey = KeyFactory.createKey(ControlRecord.class.getName(), 1);

            return oKey;
        }

        void populate(Entity oE) throws Exception
        {

            oE.setProperty("ID", new Long(mID));
            // Date is always the time of writing, not oDate.
            oE.setProperty("Date", new Long(new java.util.Date().getTime()));
            oE.setProperty("Updates", new Long(nUpdates));
            if (oPendItem != null)
            {
                oE.setProperty("PendItem", oPendItem);
            }

            // The GEK array is stored as one serialized blob.
            oE.setProperty("GEKs", new Blob(ACT.serializeObject(oGEKs)));

        }

        //end of ControlRecord
    }

    /**
     * datastore record holding the LinkTable of one parent class / child class / relation combination
     */
    public static class LinkControlRecord implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private Long mLinkID;
        private java.util.Date oDate;
        LinkTable oLT; // contains list of link properties

        public LinkControlRecord()
        {

        }

        private static Key getKey(long mKey)
        {

            return KeyFactory.createKey(LinkControlRecord.class.getName(), mKey);

        }

        private static LinkControlRecord populate(Entity oE) throws Exception
        {
            LinkControlRecord oLCR = new LinkControlRecord();
            // The link id is the entity key's id, not a stored property.
            oLCR.mLinkID = oE.getKey().getId();
            oLCR.oDate = new Date((Long) oE.getProperty("Date"));
            oLCR.oLT = (LinkTable) deserializeObject(((Blob) oE.getProperty("LinkTable")).getBytes());
            return oLCR;

        }

        private void updateLCR(DatastoreService oDS)
                throws Exception
        {

            // Writes a complete new entity under the link id, replacing the stored one.
            Entity oE = new Entity(getKey(mLinkID));

            oDate = new java.util.Date();
            oE.setProperty("Date", new Long(oDate.getTime()));

            oE.setProperty("LinkTable", new Blob(ACT.serializeObject(oLT)));

            oDS.put(oE);
        }

        //end of LinkControlRecord
    }

    /**
     * Internal storage of links as parallel arrays, sorted by parent, child and relation id. The whole table is stored
     * serialized in its LinkControlRecord. Optional columns are null when not used.
     */
    public static class LinkTable implements Serializable
    {

        /**
         * Fixed, so stored link tables keep deserializing after the class is recompiled.
         */
        private static final long serialVersionUID = -9179459991084188777L;

        /**
         * All columns in use have the same length. Entries are kept in ascending parent, child,
         * then why order.
         */
        int[] nParGids; // parent id
        int[] nKidGids; // child id
        short[] nRelIDs; // relation id, multi-why tables only
        String[] sStrKeys; // keyed by string
        String[] sWhoStrs; // who created
        int[] nCreateTSs; // timestamp on create, if used

        //end of LinkTable
    }

    /**
     * Link between a parent and a child Item. Fields not used are zero.
     */
    public static class Link
    {

        public boolean bRemove = false;
        public String sMsg;
        public int nStatus;
        public int nParent; // Parent
        public int nChild; // Child
        public short nWhy; // relation id
        public String sStrKey; // Key column
        public String sWho; // who created
        /**
         * Offset seconds since koBaseTS; see getDateTS.
         */
        public int CreateTS; // timestamp of creation

        //end of Link
    }

    /**
     * Names a link table by parent class, child class and relation id. Variable may stand in for
     * either class.
     */
    public static class LinkReq
    {
        public Class oParClass;
        public Class oKidClass;
        public short nRelID;
        public Link[] oLinks;

        public LinkReq()
        {

        }

        public LinkReq(Class oParClass, Class oKidClass, short nRelID)
        {
            this.oParClass = oParClass;
            this.oKidClass = oKidClass;
            this.nRelID = nRelID;
        }

        //end of LinkReq
    }

    /**
     * entry returned from ACT.leftJoin( )
     */
    public static class Join
    {
        public Item oParent;
        public Item oChild;
        public Link oLink;
        public String sType;
        public Object oObj;
    }

    /**
     * placeholder class for a variable parent or child in a LinkReq
     */
    public static class Variable
    {

    }

    /**
     * comparator arranging Links by child id
     */

    public static class SortLinksByChild implements Serializable, java.util.Comparator
    {

        private static final long serialVersionUID = 1L;

        public int compare(Object o1, Object o2)
        {

            Link oL1 = (Link) o1;
            Link oL2 = (Link) o2;

            // Orders by child only, so links with the same child compare equal.
            if (oL1.nChild < oL2.nChild) return -1;
            if (oL1.nChild > oL2.nChild) return 1;
            return 0;
        }
    }

    /**
     * returns the single ACT instance, creating it on first use
     * @return 
     */
    public static ACT getACT()
    {
        // Created lazily on the first call.
        if (oACT != null) return oACT;
        oACT = new ACT();
        return oACT;

    }

    /**
     * indicates if the ACT instance exists
     * @return 
     */
    public boolean canUseACT()
    {
        if (oACT != null) return true;
        return false;
    }

    /**
     * @param oUL 
     * @return 
     */
    public UpdateListener register(UpdateListener oUL)
    {
        // Returns the listener registered before, null the first time, so a caller can put it back.
        UpdateListener oCurUL = this.oUL;
        this.oUL = oUL;
        return oCurUL;
    }

    /**
     * @param oRL 
     * @return 
     */
    public ReadListener register(ReadListener oRL)
    {
        ReadListener oCurRL = this.oRL;
        this.oRL = oRL;
        return oCurRL;
    }

    // constants for return codes in Status.nStatus

    /**
     * successful
     */
    public static final int ksGOOD = 0;

    /**
     * passing, with warnings
     */
    public static final int ksWARN = 1;

    /**
     * not successful
     */
    public static final int ksFAIL = 2;

    /**
     * exception thrown by method
     */
    public static final int ksTRAP = 3;

    /**
     * GEK index used for a Variable class in link ids
     */
    public static final short kvVarVal = 4095;

    /**
     * Log a message to the console log.
     * @param sMsg 
     */
    public static void log(String sMsg)
    {
        System.out.println(sMsg);
        return;

    }

    /**
     * shorthand for creating an Exception with the given message
     * @param sMsg 
     * @return 
     */
    static Exception e(String sMsg)
    {

        return new Exception(sMsg);

    }

    /**
     * returns the GAE key string for the class name and id
     * @param oCls 
     * @param nGekID 
     * @return 
     */
    public static String getGaeKeyString(Class oCls, int nGekID)
    {
        // The full class name is the kind every entity is stored under.
        Key oKey = KeyFactory.createKey(oCls.getName(), nGekID);

        String sKey = KeyFactory.keyToString(oKey);
        return sKey;

    }

    /**
     * converts an offset timestamp into a Date
     * 
     * @param nOffsetTS seconds since koBaseTS, read as unsigned
     * @return the java date object
     */
    public static Date getDateTS(int nOffsetTS)
    {

        // masking the long value prevents sign extension
        Date oDate = new Date(ACT.koBaseTS + ((long) nOffsetTS & 0xFFFFFFFFL) * 1000);
        // The offset is read as unsigned. For example, nOffsetTS -1 becomes 4294967295 seconds
        // after koBaseTS rather than one second before it.
        return oDate;
    }

    /**
     * converts a Date into an offset timestamp
     * 
     * @param oDate the date
     * @return seconds since koBaseTS
     */
    public static int getOffsetTS(Date oDate)
    {
        long lVal = oDate.getTime();
        long lDif = lVal - ACT.koBaseTS;
        lDif = lDif / 1000; // convert to seconds
        // The cast keeps the low 32 bits, and getDateTS reads them back unsigned. Dates up to
        // about 136 years after koBaseTS therefore survive the round trip. The division truncates
        // toward zero, so 2999 ms after the base gives 2.
        int nLid = (int) lDif;

        return nLid;
    }

    /**
     * calculate the Datastore ID of an Item from its sequence number
     * <p>
     * Combines the ID prefix, the duplication sequence ( if used ) and the sequence number.
     * 
     * @param oItem object whose Key is being calculated
     * @param nSeq sequence number 1..n for this Entity Kind
     * @return the calculated ID
     * @throws java.lang.Exception if the sequence exceeds the maximum id
     */
    public static int formatSeq(Item oItem, int nSeq) throws Exception
    {

        // Worked example with nIdPref 3 and nMaxId 9999. Without duplication, sequence 42 gives 3
        // * 10000 + 42 = 30042. With nDupSeq 2 the prefix block is 100 times wider, giving 3 *
        // 1000000 + 2 * 10000 + 42 = 3020042. Ids of different prefixes and dup seqs stay apart
        // only while nSeq is at most nMaxId and nDupSeq is within 0..99. All arithmetic is int, so
        // nIdPref * (nMaxId + 1) * 100 must stay below 2^31.
        int nMaxId = oItem.getGekMaxId();
        int nDupSeq = oItem.getGekDupSeq();
        int nIdPref = oItem.getGekIdPref();

        // Only the upper bound is checked. Sequences start at 1 because createRecord increments
        // nLastSeq before using it.
        if (nSeq > nMaxId) // test for allocation constraint
        {
            throw new Exception("Sequence Range exceeded for " + oItem.getClass().getName() + " seq=" + nSeq);
        }

        // no duplication sequence in use
        if (nDupSeq == -1)
        {
            return nIdPref * (nMaxId + 1) + nSeq;
        }

        // duplicate sequencing case: prefix range is split by dup seq

        return ((nIdPref * ((nMaxId + 1) * 100)) + ((nDupSeq) * (nMaxId + 1)) + nSeq);

    }

    /**
     * build Item to string
     * <p>
     * Displays an Item object in the format<br>
     * <code>class[id,keyfield=keyvalue]</code>
     * 
     * @param oItem Item object
     * @return 
     */
    public static String itemToString(Item oItem)
    {

        StringBuffer oSB = new StringBuffer();

        oSB.append(oItem.getClass().getName());

        oSB.append("[");

        int nSeq = oItem.getGekID();
        oSB.append(nSeq);

        // append key field only if defined
        if (oItem.getGekKeyField() != null)
        {

            oSB.append("," + oItem.getGekKeyField() + "=" + oItem.getGekKeyValue());

        }
        oSB.append("]");

        return oSB.toString();
    }

    /**
     * read ControlRecord, null if not found
     * 
     * @param oDS 
     * @return 
     * @throws Exception 
     */
    static ControlRecord readControlrecord(DatastoreService oDS)
            throws Exception
    {

        return readControlrecord(oDS, false);
    }

    static ControlRecord readControlrecord(DatastoreService oDS, boolean bForUpdate)
            throws Exception
    {

        Key oKey = ControlRecord.getKey();

        try
        {

            Entity oE = oDS.get(oKey);

            return new ControlRecord(oE, bForUpdate);

        }
        catch (EntityNotFoundException e)
        {
            return null;
        }

    }

    /**
     * Administrator function creating the initial ControlRecord. Does nothing ( WARN ) if it already exists.
     * @return 
     * @throws java.lang.Exception 
     */
    public Status formatControlRecord()
            throws Exception
    {

        Status oS = new Status();
        oS.msg("Creating Act.Control Record");

        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        Transaction oTX = oDS.beginTransaction();
        try
        {
            ControlRecord oCR = readControlrecord(oDS);

            if (oCR == null)
            {
                oS.msg("Formatting ACT.ControlRecord");
                oCR = new ControlRecord();
                oCR.oGEKs = new GdoEntityKind[0];
                oCR.oDate = new java.util.Date();
                oS.msg("ControlRecord created ts=" + oCR.oDate);
                oCR.createCR(oDS);
                // Commits only when the record was created. Otherwise the finally block rolls
                // back.
                oTX.commit();
            }
            else
            {
                // An existing record is left as is and reported with WARN.
                oS.setStatus(ACT.ksWARN);
                oS.msg("+ControlRecord exists. Not Created. ts=" + oCR.oDate);

            }
        }
        finally
        {
            if (oTX.isActive())
            {
                oTX.rollback();

            }
        }

        return oS.status();

    }

    /**
     * assign GEKs for the named Item classes to the ControlRecord
     * @param oItemStrs 
     * @return 
     * @throws java.lang.Exception 
     */
    public Status assignControlRecordGEKs(String[] oItemStrs)
            throws Exception
    {
        Status oS = new Status();
        oS.msg("Assign ACT.ControlRecord GEKs");

        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        Transaction oTX = oDS.beginTransaction();
        try
        {
            ControlRecord oCR = readControlrecord(oDS);
            if (oCR == null)
            {
                // trap returns normally, and the finally block rolls back the open transaction.
                return oS.trap(e("ACT.ControlRecord read failed")); // end of processing

            }
            Class oCls;
            Item oItem;
            int nGekCount;
            int iMax = oItemStrs.length;

            for (int i = 0; i < iMax; i++)
            {

                oCls = Class.forName(oItemStrs[i]);
                // Each named class needs a public no-argument constructor.
                oItem = (Item) oCls.newInstance();
                nGekCount = oCR.oGEKs.length;

                // bCreate true appends a GEK when the class has none. A grown array is how a new
                // entry is recognised.
                getGEK(oCR, oItem, true);
                if (oCR.oGEKs.length != nGekCount)
                {
                    oS.msg("Created GEK for " + oItem.getClass().getName()
                            + " IX=" + oItem.getGekIndex());
                }
                else
                {
                    oS.msg("+GEK for " + oItem.getClass().getName()
                            + "already exists at IX=" + oItem.getGekIndex()
                            + ". Request ignored");

                }
            }
            // Written even when every class already had a GEK, which still counts as an update.
            oCR.updateCR(oDS);

            oTX.commit();
            // The GEK cache takes the new GEKs at once.
            primeGEKs(oCR.oGEKs);

        }
        finally
        {

            if (oTX.isActive())
            {
                oTX.rollback();

            }

        }

        return oS.status();

    }

    /**
     * Administrator function to view the ControlRecord and its GEKs
     * 
     * @return 
     * @throws java.lang.Exception 
     */
    public Status viewControlRecord()
            throws Exception
    {

        Status oS = new Status();
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        ControlRecord oCR = readControlrecord(oDS);
        if (oCR == null)
        {
            oS.msg("*Create failed. Could not read Control Record");
            return oS.fail(); // end of processing

        }
        oS.msg("ControlRecord Date=" + oCR.oDate
                + " GEKs=" + oCR.oGEKs.length
                + " GaeKey=" + getGaeKeyString(ControlRecord.class, 1));

        int iMax = oCR.oGEKs.length;

        for (int i = 0; i < iMax; i++)
        {
            StringBuffer oSB = new StringBuffer();

            GdoEntityKind oGEK = oCR.oGEKs[i];

            oSB.append("" + i + ";");
            oSB.append(oGEK.sClass + ";");
            oSB.append(oGEK.nLastSeq + ";");
            oSB.append(oGEK.nIdPref + ";");
            oSB.append(oGEK.nMaxId + ";");
            oSB.append(oGEK.nDupSeq + ";");
            // Every GEK class must still be loadable and instantiable.
            Item oItem = (Item) Class.forName(oGEK.sClass).newInstance();
            // The last id handed out for the kind. With nLastSeq 0 this is the base of the prefix
            // block.
            oSB.append(ACT.formatSeq(oItem, oGEK.nLastSeq) + ";");
            oS.msg(oSB.toString());
        }

        return oS.status();

    }

    /**
     * remove ( delete Entity ) Item of the given class and id
     * <p>
     * <b>Warning! This method is for administrative use only.</b>
     * @param oCls 
     * @param nGekID 
     * @return 
     * @throws java.lang.Exception 
     */
    public Status removeItem(Class oCls, int nGekID)
            throws Exception
    {

        Status oS = new Status();
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        Key oKey;
        java.util.ArrayList oLst;

        // The key uses the full class name, which is the kind the Items are stored under.
        oKey = KeyFactory.createKey(oCls.getName(), nGekID);

        oLst = new java.util.ArrayList();
        oLst.add(oKey);

        oDS.delete(oLst);
        oS.msg("Delete " + oCls.getName() + " key=" + nGekID + " executed");

        if (this.oUL != null)
        {
            // The whole class is invalidated, since no Item instance is at hand.
            this.oUL.invalidate(oCls);
        }

        return oS.status();

    }

    /**
     * delete all Items and reset indexer sequence for the set of named classes
     * @param oClss 
     * @return 
     * @throws java.lang.Exception 
     */
    public Status resetItemSequence(Class[] oClss)
            throws Exception
    {

        Status oS = new Status();
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        Query oQ;
        java.util.ArrayList oLst;

        int iMax = oClss.length;
        for (int i = 0; i < iMax; i++)
        {
            Class oCls = oClss[i];

            oQ = new Query(oCls.getName()).setKeysOnly();

            oLst = new java.util.ArrayList();
            for (Entity oE : oDS.prepare(oQ).asIterable())
            {

                oLst.add(oE.getKey());
            }

            if (oLst.size() > 0)
            {
                // Deletion runs class by class, outside any transaction.
                oDS.delete(oLst);
                oS.msg("Removed " + oLst.size() + " Items of class " + oCls.getSimpleName());
            }
            else
            {
                oS.msg("+There were no Items to reset for class " + oCls.getSimpleName());
            }
        }

        ControlRecord oCR = readControlrecord(oDS);

        // Items are already deleted when the ControlRecord is checked. A missing record leaves
        // them deleted with the counters unchanged.
        if (oCR == null)
        {
            oS.msg("*CR Update failed. Could not read Control Record");
            return oS.fail(); // end of processing

        }
        for (int i = 0; i < iMax; i++)
        {
            Class oCls = oClss[i];
            Item oItem = (Item) oCls.newInstance();
            // Throws for a class without a GEK, after its Items were deleted.
            GdoEntityKind oGEK = getGEK(oCR, oItem, false);
            oGEK.nLastSeq = 0; // reset counter

            if (this.oUL != null)
            {
                this.oUL.invalidate(oCls);
            }
        }

        // All counters return to 0 in one ControlRecord write, so the next createRecord for these
        // classes uses sequence 1.
        oCR.updateCR(oDS);
        oS.msg("ControlRecord GEK sequence updated for " + oClss.length + " Item class(es)");

        return oS.status();

    }

    /**
     * view GEKs currently assigned this database
     * <p>
     * Returns the GdoEntityKind array of the ControlRecord via <code>oObj</code>.
     * @return 
     * @throws java.lang.Exception 
     */
    public Status viewGEKs()
            throws Exception
    {

        Status oS = new Status();

        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        ControlRecord oCR = readControlrecord(oDS);
        if (oCR == null)
        {
            oS.msg("*viewGEKs failed. Could not read Control Record");
            return oS.fail(); // end of processing

        }

        oS.oObj = oCR.oGEKs;
        return oS.status();

    }

    /**
     * get array of all Items of the specified class
     * <p>
     * Reads all items of given class type and returns an array of the Items. Suggest avoiding this method except for very
     * small collections.
     * @param oCls 
     * @return 
     * @throws java.lang.Exception 
     */
    public Status viewItems(Class oCls)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oCls);
        }

        Status oS = new Status();
        Query oQ;
        Item oItem;

        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();

        oQ = new Query(oCls.getName());

        java.util.ArrayList oLst = new java.util.ArrayList();
        for (Entity oE : oDS.prepare(oQ).asIterable())
        {

            oItem = (Item) oCls.newInstance();
            oLst.add(oItem.populateItem(oE));

        }

        oS.oItems = (Item[]) oLst.toArray(new Item[oLst.size()]);
        return oS.status();

    }

    /**
     * get array of all IDs of items of the specified type
     * 
     * @param oCls 
     * @return 
     * @throws java.lang.Exception 
     */
    public Status getItemIDs(Class oCls)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oCls);
        }

        Status oS = new Status();
        Query oQ;

        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();

        oQ = new Query(oCls.getName()).setKeysOnly();

        java.util.ArrayList oLst = new java.util.ArrayList();
        for (Entity oE : oDS.prepare(oQ).asIterable())
        {

            // Key ids are longs narrowed to int, matching the int ids from formatSeq.
            oLst.add(new Integer((int) oE.getKey().getId()));
        }

        int[] oInts = new int[oLst.size()];
        int iMax = oLst.size();
        for (int i = 0; i < iMax; i++)
        {
            oInts[i] = (Integer) oLst.get(i);
        }

        oS.oObj = oInts;

        return oS.status();

    }

    /**
     * view Item having the key <code>nGekID</code>
     * <p>
     * Fails with a warning message if there is no such Item.
     * 
     * @param oCls 
     * @param nGekID 
     * @return 
     * @throws Exception 
     */
    public Status viewItem(Class oCls, int nGekID)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oCls);
        }
        Status oS = new Status();
        Key oKey;
        Item oItem;
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();

        oKey = KeyFactory.createKey(oCls.getName(), nGekID);

        try
        {
            Entity oE = oDS.get(oKey);
            oItem = (Item) oCls.newInstance();
            oS.oItem = oItem.populateItem(oE);

        }
        catch (EntityNotFoundException e)
        {
            // Not found gives FAIL with a "+" warning-style message.
            oS.msg("+GetItem failed. Could not locate Item GekID=" + nGekID);
            return oS.fail(); // end of processing

        }

        return oS.status();

    }

    /**
     * view Item by its key field
     * <p>
     * Reads the Item whose key field ( getGekKeyField() ) equals sKey. Throws if more than one Item has that key.
     * @param oCls 
     * @param sKey 
     * @return 
     * @throws java.lang.Exception 
     */
    public Status viewItemByKey(Class oCls, String sKey)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oCls);
        }
        Status oS = new Status();
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        Query oQ;
        Item oItem = (Item) oCls.newInstance();

        if (oItem.getGekKeyField() == null)
        {
            throw new FatalException("No KeyField defined for " + oItem.getClass().getName());
        }
        if (sKey == null)
        {
            throw new FatalException("No Key value for query");
        }

        oQ = new Query(oCls.getName()).addFilter(oItem.getGekKeyField(), Query.FilterOperator.EQUAL, sKey);

        // Every match is read, so a second match on the key is caught.
        for (Entity oE : oDS.prepare(oQ).asIterable())
        {
            // run though iterator to trap duplicates
            if (oS.oItem != null)
            {
                throw new FatalException("Duplicate key on file for "
                        + sKey
                        + " Item=" + oItem.getClass().getName()
                        + " FirstKey=" + oS.oItem.getGekID()
                        + " SecondKey=" + oE.getKey().getId());
            }
            oS.oItem = oItem.populateItem(oE);
        }

        if (oS.oItem == null)
        {
            oS.msg("+viewItemByKey failed. Lost "
                    + oCls.getName() + " "
                    + oItem.getGekKeyField() + "=" + sKey);
            return oS.fail(); // end of processing

        }

        return oS.status();

    }

    /**
     * view items whose date range property spans the given range
     * <p>
     * The date range property is a long holding the start in the high 32 bits and the stop in the low 32 bits. The
     * datastore query narrows the set, the span test is done locally.
     * @param oCls 
     * @param sDateRangeFld 
     * @param nStart 
     * @param nStop 
     * @param sOrderBy 
     * @return 
     * @throws Exception 
     */
    public Status viewItemsByDateRangeSpan(Class oCls,
            String sDateRangeFld,
            int nStart, int nStop,
            String sOrderBy)
            throws Exception
    {
        // The bounds are packed like the property, with the value in the high 32 bits. The start
        // bound takes the largest low half, so every item starting at or before nStart passes,
        // whatever its stop: nStart 100 gives 100 * 2^32 + 2^32 - 1 = 433791696895. The stop bound
        // takes the largest low half too, so no item starting at nStop is shut out by its stop.
        long mMinDate = ((long) nStart << 32) + 0xFFFFFFFFL;
        long mMaxDate = ((long) nStop << 32) + 0xFFFFFFFFL;

        // do initial filter to get small subset on server, filter locally
        ACT.Filter[] oFs =
        {
            new Filter(sDateRangeFld, ACT.FOP.koLE, mMinDate),
            new Filter(sDateRangeFld, FOP.koLE, mMaxDate),};

        // Server side keeps values up to the packed bounds: items starting at or before nStart. The
        // span test below decides.
        ACT.Status oS = viewSelectedItems(oCls, oFs, sOrderBy);

        // A non-GOOD result is returned unfiltered.
        if (!oS.isGOOD())
        {
            return oS;
        }

        ArrayList oLst = new ArrayList();

        Method oGetter;
        // The getter is found by name as "get" plus the field, and it must return primitive long.
        oGetter = oCls.getMethod("get" + sDateRangeFld);
        if (!oGetter.getReturnType().getName().equals(long.class.getName()))
        {
            throw e("Invalid DateRangeFld. Expect " + long.class.getName() + " return, have " + oGetter.getReturnType().getName());
        }

        Item oItem;
        Long oDateRange;
        int nItemStart;
        int nItemStop;
        int iMax = oS.oItems.length;

        for (int i = 0; i < iMax; i++)
        {

            oItem = oS.oItems[i];

            oDateRange = (Long) oGetter.invoke(oItem);

            // span within -->
            nItemStart = (int) (oDateRange >> 32);
            // The cast to int keeps the low 32 bits, the stop.
            nItemStop = (int) (oDateRange & 0xFFFFFFFF);

            // An item spans the range when it starts at or before nStart and stops at or after
            // nStop.
            if (nItemStart <= nStart && nItemStop >= nStop)
            {
                oLst.add(oItem);
            }

        }

        oS.oItems = (Item[]) oLst.toArray(new Item[oLst.size()]);

        return oS;

    }

    /**
     * view Items having timestamps beteween certain dates
     * 
     * @param oCls 
     * @param sDateFld 
     * @param nStart 
     * @param nStop 
     * @param sOrderBy 
     * @return 
     * @throws Exception 
     */
    public Status viewItemsByDate(Class oCls, String sDateFld, int nStart, int nStop, String sOrderBy)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oCls);
        }

        // nStart is exclusive and nStop inclusive. The int bounds use the long Filter form.
        ACT.Filter[] oFs =
        {
            new Filter(sDateFld, FOP.koGT, nStart),
            new Filter(sDateFld, FOP.koLE, nStop),};

        ACT.Status oS = viewSelectedItems(oCls, oFs, sOrderBy);

        return oS;

    }

    /**
     * retrieve Items of the specified class given only their Gek ID list
     * <p>
     * Uses the GAE batch get by key.
     * 
     * @param oCls 
     * @param oIDs 
     * @return 
     * @throws Exception 
     */
    public Status viewItemsByIDList(Class oCls, int[] oIDs)
            throws Exception
    {
        // build a arraylist of the values
        ArrayList oLst = new ArrayList();
        for (int nID : oIDs)
        {
            oLst.add(new Long(nID));
        }
        return viewItemsByIDList(oCls, oLst);
    }

    public Status viewItemsByIDList(Class oCls, ArrayList oLstIDs)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oCls);
        }

        Status oS = new Status();
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();

        ArrayList<Key> oLst = new java.util.ArrayList<Key>();

        int iMax = oLstIDs.size();
        for (int i = 0; i < iMax; i++)
        {
            // Elements must be Long. asList(int[]) builds such a list.
            oLst.add(KeyFactory.createKey(oCls.getName(), (Long) oLstIDs.get(i)));
        }

        Item oItem;
        Entity oE;
        Map<Key, Entity> oMap = oDS.get(oLst);
        int n = 0;
        // The map holds only the entities found, so missing ids shorten the result. The order
        // follows the map's iteration, not oLstIDs.
        Item[] oItems = new Item[oMap.size()];
        Iterator oI = oMap.entrySet().iterator();
        while (oI.hasNext())
        {
            Map.Entry oEntry = (Map.Entry) oI.next();
            oE = (Entity) oEntry.getValue();
            oItem = (Item) oCls.newInstance();
            oItems[n++] = oItem.populateItem(oE);

        }

        oS.oItems = oItems;

        return oS.status();

    }

    /**
     * view items whose property sKeyName equals sKeyValue
     * <p>
     * The list is returned in the order received from the datastore.
     * @param oCls 
     * @param sKeyName 
     * @param sKeyValue 
     * @return 
     * @throws Exception 
     */
    public Status viewItemsByKey(Class oCls, String sKeyName, String sKeyValue)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oCls);
        }

        Status oS = new Status();
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        Query oQ;

        oQ = new Query(oCls.getName()).addFilter(sKeyName, Query.FilterOperator.EQUAL, sKeyValue);

        Item oItem;
        java.util.ArrayList oLst = new java.util.ArrayList();

        for (Entity oE : oDS.prepare(oQ).asIterable())
        {

            oItem = (Item) oCls.newInstance();
            oLst.add(oItem.populateItem(oE));

        }

        oS.oItems = (Item[]) oLst.toArray(new Item[oLst.size()]);

        return oS.status();

    }

    /**
     * Read an Item for the purpose of updating it
     * @param oCls 
     * @param nGekID 
     * @return 
     * @throws java.lang.Exception 
     */
    public Status readItemForUpdate(Class oCls, int nGekID)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oCls);
        }

        // viewItem references oCls again, so the ReadListener is notified twice.
        return viewItem(oCls, nGekID);
    }

    /**
     * update Item in the datastore
     * <p>
     * Returns TRAP if the stored updateTS differs from nUpdateTS ( the Item was updated elsewhere ).
     *
     * @param oUpdItem
     * @param nUpdateTS update timestamp the Item was read with
     * @return
     * @throws Exception
     */
    public Status updateItem(Item oUpdItem, long nUpdateTS)
            throws Exception
    {

        Status oS = new Status();
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        Transaction oTX = oDS.beginTransaction();

        try
        {
            // An Item without an id has no stored entity to compare with.
            if (oUpdItem.getGekID() == 0)
            {
                throw new FatalException("No GekID field on Item");
            }
            Key oKey;
            oKey = KeyFactory.createKey(oUpdItem.getClass().getName(), oUpdItem.getGekID());
            // Throws EntityNotFoundException if the Item was removed. The finally block rolls
            // back.
            Entity oE = oDS.get(oKey);
            Long oLong = (Long) oE.getProperty("updateTS");
            // Optimistic check: the stored updateTS must still be the one the Item was read with.
            // An entity without updateTS skips the check. oLong is unboxed for the comparison, so
            // values are compared, not references.
            if (oLong != null && oLong != nUpdateTS)
            {
                // Rolled back here because trap() returns normally. The finally block then finds
                // the transaction inactive.
                oTX.rollback();
                return oS.trap(e("Stale update. Class="
                        + oUpdItem.getClass()
                        + " GekID=" + oUpdItem.getGekID()
                        + " updated elsewhere"));
            }
            // Stamped before populateEntity() so the entity written carries the new time. A copy
            // read before this update then fails the check above.
            oUpdItem.setGekUpdateTS(new java.util.Date());
            oE = oUpdItem.populateEntity();
            oDS.put(oE);

            oTX.commit();

            if (this.oUL != null)
            {
                // The listener is told only after commit, so it never invalidates for a write that
                // was rolled back.
                this.oUL.invalidate(oUpdItem);
            }

        }
        finally
        {

            if (oTX.isActive())
            {
                oTX.rollback();

            }

        }

        return oS.status();

    }

    /**
     * deletes the Item; same as removeItem()
     * @param oCls 
     * @param nGekID 
     * @return 
     * @throws java.lang.Exception 
     */
    public Status deleteItem(Class oCls, int nGekID)
            throws Exception
    {
        return removeItem(oCls, nGekID);
    }

    /**
     * create a new Item in the datastore
     * <p>
     * The next sequence number is taken from the ControlRecord and committed in a first transaction; the Item is then
     * stored with the resulting ID in a second one. A failure after the first commit leaves an unused sequence number.
     *
     * @param oItem
     * @return
     * @throws Exception
     */
    public Status createRecord(Item oItem)
            throws Exception
    {
        Status oS = new Status();
        oS.msg("Creating " + oItem.getClass().getName());
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();

        Transaction oTX = oDS.beginTransaction();

        try
        {
            // Read inside the first transaction, so two concurrent creators cannot both commit the
            // same nLastSeq. All Item kinds share this one ControlRecord entity.
            ControlRecord oCR = readControlrecord(oDS);
            java.util.Date oNow = new java.util.Date();

            if (oCR == null)
            {
                return oS.trap(new LostControlRecord("createRecord")); // end of processing

            }
            // bCreate is false, so an Item class without a GEK throws here. The catch below turns
            // that into a TRAP status.
            GdoEntityKind oGEK = getGEK(oCR, oItem, false);

            oGEK.nLastSeq++; // assign ID and increment by 1

            int nThisSeq = oGEK.nLastSeq;

            // update only ControlRecord first
            oCR.updateCR(oDS);

            oTX.commit(); // release the sequence so others can update immediately

            // A new transaction starts here and the sequence number is already committed. A
            // failure below leaves a gap in the ids.
            oTX = oDS.beginTransaction();

            oItem.setGekID(ACT.formatSeq(oItem, nThisSeq));
            // keep a given create date, otherwise set now
            if (oItem.getGekCreateTS().getTime() == ACT.getDateTS(0).getTime())
            {
                // A create date equal to getDateTS(0), koBaseTS itself, counts as not given. It is
                // replaced with the same time used for the update timestamp.
                oItem.setGekCreateTS(oNow);
            }
            // A raw update timestamp of 0 means none was set. A given one is kept.
            if (oItem.getGekRawUTS() == 0)
            {
                oItem.setGekUpdateTS(oNow);
            }

            Entity oE = oItem.populateEntity();
            oDS.put(oE);

            oTX.commit();

            // notify update listener if set
            if (this.oUL != null)
            {
                this.oUL.invalidate(oItem);
            }

        }
        catch (Exception e)
        {
            // Any exception in either transaction comes back as a TRAP status instead of being
            // thrown. The finally block still rolls back whichever transaction is open.
            return oS.trap(e);
        }
        finally
        {
            if (oTX.isActive())
            {
                oTX.rollback();

            }

        }

        return oS.status();

    }


    /**
     * view all Items of the class, sorted by sOrderBy
     * 
     * @param oCls 
     * @param sOrderBy 
     * @throws java.lang.Exception 
     */
    public Status viewSelectedItems(Class oCls, String sOrderBy)
            throws Exception
    {

        return viewSelectedItems(oCls, null, null, sOrderBy);

    }

    /**
     * view Items filtered by case-insensitive like patterns ( '%' is the wildcard ), given as pairs { property, pattern }
     **/
    public Status viewSelectedItems(Class oCls, String[][] sLikes)
            throws Exception
    {

        return viewSelectedItems(oCls, null, sLikes, null);

    }

    public Status viewSelectedItems(Class oCls, Filter[] oFilters)
            throws Exception
    {

        return viewSelectedItems(oCls, oFilters, null, null);
    }

    public Status viewSelectedItems(Class oCls, Filter[] oFilters, String[][] sLikes)
            throws Exception
    {

        return viewSelectedItems(oCls, oFilters, sLikes, null);

    }

    public Status viewSelectedItems(Class oCls, Filter[] oFilters, String sOrderBy)
            throws Exception
    {

        return viewSelectedItems(oCls, oFilters, null, sOrderBy);

    }

    public Status viewSelectedItems(Class oCls, String[][] sLikes, String sOrderBy)
            throws Exception
    {

        return viewSelectedItems(oCls, null, sLikes, sOrderBy);

    }

    // order by list: "field asc|dsc|desc, ..."
    Pattern oOrderByPattern = java.util.regex.Pattern.compile(" *([a-zA-Z][a-zA-Z0-9_]*) +(asc|dsc|desc) *(,)?");

    /**
     * view Items matching the filters and like patterns, sorted by sOrderBy. At most 1000 entities are read.
     */
    public Status viewSelectedItems(Class oCls, Filter[] oFilters, String[][] sLikes, String sOrderBy)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oCls);
        }

        Status oS = new Status();
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        Query oQ;

        oQ = new Query(oCls.getName());

        if (oFilters != null)
        {

            for (Filter oF : oFilters)
            {
                oF.addTo(oQ);
            }
        }

        if (sOrderBy != null)
        {

            // Example: "name asc, created desc" adds two sorts. find() skips text that does not
            // match, so a misspelt part is ignored.
            Matcher oM = oOrderByPattern.matcher(sOrderBy);
            char cDir;

            while (oM.find())
            {
                // Only the first letter decides: "a" is ascending, and "d" (dsc or desc) is
                // descending.
                cDir = oM.group(2).charAt(0);
                oQ.addSort(
                        oM.group(1),
                        (cDir == 'a' ? Query.SortDirection.ASCENDING : Query.SortDirection.DESCENDING));
            }

        }

        // The 1000 limit applies before the like filter, so the patterns only see the first 1000
        // entities.
        List<Entity> oLst = oDS.prepare(oQ).asList(FetchOptions.Builder.withLimit(1000));
        if (sLikes != null)
        {
            oLst = executeLikesFilter(sLikes, oLst);
        }

        Item[] oItems = new Item[oLst.size()];

        int iMax = oLst.size();
        for (int i = 0; i < iMax; i++)
        {
            Entity oE = oLst.get(i);
            oItems[i] = (Item) oCls.newInstance();
            oItems[i].populateItem(oE);
        }
        oS.oItems = oItems;

        return oS.status();

    }

    /**
     * create new Link Table
     * <p>
     * Fails if the parent or child class has no GEK, or if the LinkControlRecord already exists.
     *
     * @param oLR
     * @param bWhy
     * @param bWho
     * @param bCreateTS
     * @param bStrKey
     * @return
     * @throws java.lang.Exception
     */
    public Status allocLinkTable(LinkReq oLR, boolean bWhy, boolean bWho, boolean bCreateTS, boolean bStrKey)
            throws Exception
    {

        Status oS = new Status();
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();

        short nRelIDs = oLR.nRelID;

        // Multi-why mode: the why column carries the relation, so the table's id takes 0. A
        // non-zero one in the request draws a warning and is reset.
        if (nRelIDs != 0 && bWhy == true)
        {
            oS.msg("+RelationID in Index must be 0 if Why column active  (Multi-Why mode)");
            nRelIDs = 0;
            oLR = new LinkReq(oLR.oParClass, oLR.oKidClass, nRelIDs);
        }
        // Single-why mode: the relation exists only in the link id, so it must be non-zero.
        if (nRelIDs == 0 && bWhy == false)
        {
            return oS.fail("RelationID in Index must not be 0 if Why column inactive (Single-Why mode)");
        }

        Key oKey;
        long mKey = makeLinkID(oLR);
        LinkControlRecord oLCR = null;

        Transaction oTX = oDS.beginTransaction();
        try
        {

            // Only a missing entity counts as not found. Any other failure of the read is thrown,
            // so an existing table is never replaced by an empty one.
            try
            {
                oKey = LinkControlRecord.getKey(mKey);
                Entity oE = oDS.get(oKey);
                if (oE != null)
                {
                    oLCR = LinkControlRecord.populate(oE);
                }
            }
            catch (EntityNotFoundException e)
            {
            } // not found
            if (oLCR != null)
            {
                // An existing table is never replaced. This returns TRAP, and the transaction
                // rolls back.
                return oS.trap(e("LinkControlRecord " + ACT.picLCR(oLCR) + " exists"));

            }

            LinkTable oLT = new LinkTable();
            oLT.nParGids = new int[0];
            oLT.nKidGids = new int[0];
            // Only the chosen optional columns are created. A null column means unused throughout
            // the table code.
            if (bWhy)
            {
                oLT.nRelIDs = new short[0];
            }
            if (bWho)
            {
                oLT.sWhoStrs = new String[0];
            }
            if (bCreateTS)
            {
                oLT.nCreateTSs = new int[0];
            }
            if (bStrKey)
            {
                oLT.sStrKeys = new String[0];
            }

            oLCR = new LinkControlRecord();
            oLCR.mLinkID = mKey;
            oLCR.oDate = new java.util.Date();
            oLCR.oLT = oLT;
            oLCR.updateLCR(oDS);

            if (this.oUL != null)
            {
                // The listener is told before commit.
                this.oUL.invalidate(oLCR);
            }

            oTX.commit();
        }
        finally
        {
            if (oTX.isActive())
            {
                oTX.rollback();
            }
        }
        oS.msg("LinkControlRecord " + picLCR(oLCR) + " created");

        return oS.good();

    }

    /**
     * returns array of all Link objects for the requested link, null if the LinkControlRecord does not exist
     * @param oLR 
     * @return 
     * @throws Exception 
     */
    public Link[] getLinks(LinkReq oLR)
            throws Exception
    {
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();

        long mLinkID = makeLinkID(oLR);

        Status oS = loadLinkControlRecord(mLinkID, oDS);
        // null, rather than an empty array, means the table does not exist.
        if (oS.oObj == null)
        {
            return null;
        } // indicates doesn't exist

        LinkControlRecord oLCR = (LinkControlRecord) oS.oObj;

        return getLinks(oLCR);

    }

    /**
     * return links from entire LCR
     * @param oLCR 
     * @return 
     * @throws Exception 
     */
    public Link[] getLinks(LinkControlRecord oLCR)
            throws Exception
    {

        if (this.oRL != null)
        {
            this.oRL.reference(oLCR);
        }

        Link[] oLinks = new Link[oLCR.oLT.nParGids.length];
        int iMax = oLCR.oLT.nParGids.length;
        for (int i = 0; i < iMax; i++)
        {
            oLinks[i] = makeLink(oLCR.oLT, i);
        }

        return oLinks;
    }

    /**
     * returns the links of the given parents, optionally restricted to the given relation ids
     * @param oLCR 
     * @param nParIDs 
     * @param nLinkIDs 
     * @return 
     * @throws Exception 
     */
    public Link[] getLinks(LinkControlRecord oLCR, int[] nParIDs, int[] nLinkIDs)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oLCR);
        }

        int nLinkID;
        // A single relation id must equal the one carried in the link id. It is then dropped, so
        // every link of the requested parents matches.
        if (nLinkIDs != null && nLinkIDs.length == 1)
        {
            // a single relation id must be the table's own
            nLinkID = this.getRelID(oLCR.mLinkID);
            if (nLinkID != nLinkIDs[0])
            {
                throw e("Invalid LinkID for single-why table");
            }
            nLinkIDs = null;

        }

        // Largest requested parent id, used to stop the scan early. It stays -1 for an empty
        // nParIDs.
        int nMaxParID = -1;
        int iMax = nParIDs.length;
        for (int i = 0; i < iMax; i++)
        {
            if (nParIDs[i] > nMaxParID)
            {
                nMaxParID = nParIDs[i];
            }
        }

        java.util.ArrayList<Link> oLst = new java.util.ArrayList<Link>();
        LinkTable oLT = oLCR.oLT;

        iMax = oLT.nParGids.length;
        for (int i = 0; i < iMax; i++)
        {
            int nParGid = oLT.nParGids[i];
            // table is sorted by parent
            if (nParGid > nMaxParID && nMaxParID > 0)
            {
                // Relies on the table being sorted by parent. The early stop is skipped when every
                // requested id is 0 or negative.
                break;
            }

            int jMax = nParIDs.length;
            // A link is added once for each entry of nParIDs equal to its parent. Repeated parent
            // ids therefore return the link repeatedly.
            for (int j = 0; j < jMax; j++)
            {
                boolean bHit = false;
                if (nParIDs[j] == nParGid)
                {
                    if (nLinkIDs != null)
                    {
                        if (oLT.nRelIDs == null)
                        {
                            throw e("No RelIDs stored, cannot match");
                        }
                        nLinkID = oLT.nRelIDs[i];
                        int kMax = nLinkIDs.length;
                        for (int k = 0; k < kMax; k++)
                        {
                            if (nLinkIDs[k] == nLinkID)
                            {
                                bHit = true;
                                break;
                            }
                        }
                    }
                    else
                    {
                        bHit = true;
                    }
                }
                if (bHit)
                {
                    oLst.add(makeLink(oLT, i));
                }
            }
        }

        Link[] oLinks = oLst.toArray(new Link[oLst.size()]);

        return oLinks;

    }

    /**
     * returns the links of the given children
     * @param oLCR 
     * @param nKidIDs 
     * @return 
     * @throws Exception 
     */
    public Link[] getParentLinks(LinkControlRecord oLCR, int[] nKidIDs)
            throws Exception
    {
        // null relation ids: every link of the children.
        return getParentLinks(oLCR, nKidIDs, null);
    }

    /**
     * returns the links of the given children, optionally restricted to the given relation ids
     */
    public Link[] getParentLinks(LinkControlRecord oLCR, int[] nKidIDs, int[] nLinkIDs)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oLCR);
        }

        if (nLinkIDs != null && nLinkIDs.length == 1)
        {
            // a single relation id must be the table's own
            if (this.getRelID(oLCR.mLinkID) != nLinkIDs[0])
            {
                throw e("Invalid LinkID for single-why table");
            }
            nLinkIDs = null;
        }

        ArrayList<Link> oLst = new java.util.ArrayList<Link>();
        LinkTable oLT = oLCR.oLT;
        // Children are not in sorted order, so every entry is scanned.
        int iMax = oLT.nParGids.length;
        for (int i = 0; i < iMax; i++)
        {

            int nKidGid = oLT.nKidGids[i];

            boolean bHit = false;
            int jMax = nKidIDs.length;
            for (int j = 0; j < jMax; j++)
            {
                if (nKidGid == nKidIDs[j])
                {

                    if (nLinkIDs == null)
                    {
                        bHit = true;
                        break;
                    }
                    else
                    {
                        int kMax = nLinkIDs.length;
                        for (int k = 0; k < kMax; k++)
                        {

                            if (nLinkIDs[k] == oLT.nRelIDs[i])
                            {
                                bHit = true;
                                break;
                            }
                        }
                    }
                }

            }

            if (bHit)
            {
                oLst.add(makeLink(oLT, i));
            }
        }

        Link[] oLinks = oLst.toArray(new Link[oLst.size()]);

        return oLinks;

    }

    /**
     * returns the links having one of the given relation ids, all links if nLinkIDs is null
     * @param oLCR 
     * @param nLinkIDs 
     * @return 
     * @throws Exception 
     */
    public Link[] getLinks(LinkControlRecord oLCR, int[] nLinkIDs)
            throws Exception
    {
        if (this.oRL != null)
        {
            this.oRL.reference(oLCR);
        }

        int nLinkID;
        if (nLinkIDs != null && nLinkIDs.length == 1)
        {
            // a single relation id must be the table's own
            if (this.getRelID(oLCR.mLinkID) != nLinkIDs[0])
            {
                throw e("Invalid LinkID for single-why table");
            }
            nLinkIDs = null;
        }

        ArrayList<Link> oLst = new java.util.ArrayList<Link>();
        LinkTable oLT = oLCR.oLT;
        int iMax = oLT.nParGids.length;
        for (int i = 0; i < iMax; i++)
        {
            boolean bHit = false;
            if (nLinkIDs != null)
            {
                if (oLT.nRelIDs == null)
                {
                    throw e("No RelIDs stored, cannot match");
                }
                nLinkID = oLT.nRelIDs[i];
                int kMax = nLinkIDs.length;
                for (int k = 0; k < kMax; k++)
                {
                    if (nLinkIDs[k] == nLinkID)
                    {
                        bHit = true;
                        break;
                    }
                }

            }
            else
            {
                bHit = true;
            }
            if (bHit)
            {
                oLst.add(makeLink(oLT, i));
            }

        }

        Link[] oLinks = oLst.toArray(new Link[oLst.size()]);

        return oLinks;

    }

    /*
         loads the links of the requested link table into oLR.oLinks, restricted to the given relation ids if not null
     */
    private Status getLinks(LinkReq oLR, int[] nLinkIDs)
            throws Exception
    {
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();

        long mLinkID = makeLinkID(oLR);

        Status oS = loadLinkControlRecord(mLinkID, oDS);
        if (oS.oObj == null)
        {
            return oS;
        } // indicates doesn't exist

        LinkControlRecord oLCR = (LinkControlRecord) oS.oObj;
        LinkTable oLT = oLCR.oLT;

        if (this.oRL != null)
        {
            this.oRL.reference(oLCR);
        }

        int nLinkID;
        java.util.ArrayList<Link> oLst = new java.util.ArrayList<Link>();
        int iMax = oLT.nParGids.length;
        for (int i = 0; i < iMax; i++)
        {
            boolean bHit = false;
            if (nLinkIDs != null)
            {
                if (oLT.nRelIDs == null)
                {
                    // Filtering by relation needs the why column.
                    return oS.trap(e("No RelIDs stored, cannot match"));
                }
                nLinkID = oLT.nRelIDs[i];
                int kMax = nLinkIDs.length;
                for (int k = 0; k < kMax; k++)
                {
                    if (nLinkIDs[k] == nLinkID)
                    {
                        bHit = true;
                        break;
                    }
                }
            }
            else
            {
                bHit = true;
            }
            if (bHit)
            {
                oLst.add(makeLink(oLT, i));
            }

        }

        oLR.oLinks = oLst.toArray(new Link[oLst.size()]);

        return oS.good();

    }

    /*
         populate Link instance 
     */
    private Link makeLink(LinkTable oLT, int nIX)
    {
        Link oL = new Link();

        oL.nParent = oLT.nParGids[ nIX];
        oL.nChild = oLT.nKidGids[ nIX];
        if (oLT.nRelIDs != null)
        {
            oL.nWhy = oLT.nRelIDs[ nIX];
        }
        if (oLT.sWhoStrs != null)
        {
            oL.sWho = oLT.sWhoStrs[ nIX];
        }
        if (oLT.sStrKeys != null)
        {
            oL.sStrKey = oLT.sStrKeys[ nIX];
        }
        if (oLT.nCreateTSs != null)
        {
            oL.CreateTS = oLT.nCreateTSs[ nIX];
        }

        return oL;
    }


    /**
     * returns the ids of all LinkControlRecords in oObj
     * 
     * @return 
     * @throws Exception 
     */
    public Status getLinkTableKeys()
            throws Exception
    {

        Status oS = new Status();
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        Query oQ;

        oQ = new Query(LinkControlRecord.class.getName());
        java.util.ArrayList oLst = new java.util.ArrayList();
        for (Entity oE : oDS.prepare(oQ).asIterable())
        {
            // The full link ids as built by makeLinkID, as Long.
            oLst.add(new Long(oE.getKey().getId()));
        }

        oS.oObj = oLst.toArray(new Object[oLst.size()]);
        return oS.good();

    }

    /**
     * add / remove links of the link request in its link table
     * <p>
     * Each Link gets its own message and status.
     *
     * @param oLR
     * @return
     * @throws Exception
     */
    public Status modifyLinks(LinkReq oLR)
            throws Exception
    {
        long mKey = makeLinkID(oLR);
        return modifyLinks(mKey, oLR.oLinks);
    }

    public Status modifyLinks(long mLinkID, Link[] oLinks)
            throws Exception
    {

        return modifyLinks(mLinkID, oLinks, false);

    }

    public Status modifyLinks(long mLinkID, Link[] oLinks, boolean bReset)
            throws Exception
    {
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        // The read and the write back share one transaction, so a concurrent change of the same
        // table makes the commit fail instead of being overwritten.
        Transaction oTX = oDS.beginTransaction();
        try
        {
            Status oS = loadLinkControlRecord(mLinkID, oDS);

            if (oS.oObj == null)
            {
                return oS;
            } // indicates doesnt exist

            LinkControlRecord oLCR = (LinkControlRecord) oS.oObj;
            LinkTable oLT = oLCR.oLT;

            // Relation id carried in the link id, used to check inserts into single-why tables.
            int nRelID = getRelID(mLinkID);

            boolean bChanges = false;

            // A null link list with bReset true clears the table. Otherwise each Link is checked
            // against the table and gets its own sMsg and nStatus.
            if (oLinks != null || !bReset)
            {
                int iMax = oLinks == null ? 0 : oLinks.length;
                for (int i = 0; i < iMax; i++)
                {
                    Link oL = oLinks[i];
                    String sMsgPref = "Link " + oLinks[i].nParent + "." + oLinks[i].nChild + "." + oLinks[i].nWhy;
                    if (oLT.sStrKeys != null)
                    {
                        sMsgPref += "." + oLinks[i].sStrKey;
                    }

                    // findLink matches parent, child, why and, if the column exists, string key. The
                    // same pair may exist under different whys or keys.
                    int nLinkIX = findLink(oLT, oL);
                    if (nLinkIX != -1)
                    { // already linked

                        if (oLinks[i].bRemove)
                        {
                            removeLink(oLT, nLinkIX);
                            oLinks[i].sMsg = sMsgPref + " removed";
                            oLinks[i].nStatus = ksGOOD;
                            bChanges = true;
                        }
                        else
                        {
                            oLinks[i].sMsg = "+" + sMsgPref + " already exists";
                            oLinks[i].nStatus = ksWARN;

                        }
                    }
                    else // not linked yet
                    {
                        if (oLinks[i].bRemove)
                        {
                            oLinks[i].sMsg = "+" + sMsgPref + " does not exist";
                            oLinks[i].nStatus = ksWARN;
                            continue;
                        }

                        // for insert check if used correctly
                        if (oLinks[i].nWhy == 0)
                        {
                            // Multi-why tables need a non-zero why on every insert.
                            if (oLT.nRelIDs != null)
                            {
                                // trap(String) throws, so the table is not written and links handled
                                // earlier in this batch are not stored either.
                                return oS.trap("Cannot use 0 Why on multi-whyed LinkTable");
                            }
                        }
                        else
                        {
                            // Single-why tables accept 0 or the table's own relation id. The why is
                            // not stored, since there is no nRelIDs column.
                            if (oLT.nRelIDs == null && nRelID != oLinks[i].nWhy)
                            {
                                return oS.trap("Cannot use non-zero Why on single-whyed LinkTable");
                            }
                        }

                        insertLink(oLT, oL);
                        oLinks[i].sMsg = sMsgPref + " added";
                        oLinks[i].nStatus = ksGOOD;
                        bChanges = true;

                    }
                }
            } // null link list with reset clears the table
            else if (oLT.nParGids.length > 0)
            {

                bChanges = true;

                oLT.nParGids = new int[0];
                oLT.nKidGids = new int[0];
                if (oLT.nRelIDs != null)
                {
                    oLT.nRelIDs = new short[0];
                }
                if (oLT.sStrKeys != null)
                {
                    oLT.sStrKeys = new String[0];
                }
                if (oLT.sWhoStrs != null)
                {
                    oLT.sWhoStrs = new String[0];
                }
                if (oLT.nCreateTSs != null)
                {
                    oLT.nCreateTSs = new int[0];
                }
            }

            if (bChanges)
            {
                // The whole LinkTable is written back as one entity from the copy loaded above, in the
                // transaction of the read.
                oLCR.updateLCR(oDS);
                // notify update listener if set
                if (this.oUL != null)
                {
                    this.oUL.invalidate(oLCR);
                }
            }
            else
            {
                oS.msg("+No changes were made");
                // No change gives WARN. oObj still returns the loaded record.
                oS.warn();
            }
            oTX.commit();
            oS.oObj = oLCR;
            return oS.status();
        }
        finally
        {
            if (oTX.isActive())
            {
                oTX.rollback();
            }
        }

    }

    /**
     * returns a LinkControlRecord for the link on the database
     *
     * @param mLinkID
     * @return
     * @throws Exception
     */
    public Status loadLinkControlRecord(long mLinkID)
            throws Exception
    {
        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        return loadLinkControlRecord(mLinkID, oDS);
    }

    /**
     * returns a LinkControlRecord for the link on the database in oObj; FAIL with oObj null if not found
     * @param mLinkID 
     * @param oDS 
     * @return 
     * @throws Exception 
     */
    private Status loadLinkControlRecord(long mLinkID, DatastoreService oDS)
            throws Exception
    {
        Status oS = new Status();

        LinkControlRecord oLCR = null;
        try
        {
            Key oKey = LinkControlRecord.getKey(mLinkID);

            Entity oE = oDS.get(oKey);
            if (oE != null)
            {
                oLCR = LinkControlRecord.populate(oE);
            }

        }
        catch (Exception e)
        {
        } // not found

        // Any exception while reading, not only a missing entity, ends as oObj null and FAIL.
        oS.oObj = oLCR;
        if (oS.oObj == null)
        {
            oS.msg(
                    "+loadLinkControlRecord. Could not locate LinkControlRecord LinkID="
                    + ACT.showLinkKey(mLinkID) + " "
                    + mLinkID);
            return oS.fail(); // end of processing

        }

        return oS.status();

    }

    /**
     * joins parent Items with their children using the links of the link request
     * <p>
     * Returns one Join per parent in oJoins; oChild and oLink are null when the parent has no linked child among oKids.
     * @param oLR 
     * @param oPars 
     * @param oKids 
     * @return 
     * @throws Exception 
     */
    public Status leftJoin(LinkReq oLR, Item[] oPars, Item[] oKids)
            throws Exception
    {

        // A null relation id list means all links of the table.
        return leftJoin(oLR, oPars, oKids, null);

    }

    public Status leftJoin(LinkReq oLR, Item[] oPars, Item[] oKids, int nLinkID)
            throws Exception
    {

        return leftJoin(oLR, oPars, oKids, new int[]
        {
            nLinkID
        });

    }

    Status leftJoin(LinkReq oLR, Item[] oPars, Item[] oKids, int[] nLinkIDs)
            throws Exception
    {

        // Only null or exactly one relation id is accepted.
        if (nLinkIDs != null && nLinkIDs.length != 1)
        {
            throw e("Must have 1 LinkID for multi-why mode. Have=" + nLinkIDs.length);

        }

        // A missing link table comes back as FAIL and is returned as is.
        Status oS = this.getLinks(oLR, nLinkIDs);
        if (!oS.isGOOD())
        {
            return oS;

        }

        // build hashmap of all Kids/links so can be efficiently joined

        HashMap oMap = new HashMap();

        if (oKids != null)
        {
            int iMax = oKids.length;
            for (int i = 0; i < iMax; i++)
            {
                // The "Kid." and "Link." prefixes keep child and link keys apart in the one map.
                oMap.put("Kid." + oKids[i].getGekID(), oKids[i]);
            }
        }

        int iMax = oLR.oLinks.length;
        for (int i = 0; i < iMax; i++)
        { // save links that join to kids

            Link oLink = oLR.oLinks[i];
            // Links whose child is not among oKids are dropped, so their parent ends up without a
            // link.
            if (oMap.get("Kid." + oLink.nChild) != null)
            {
                // One link per parent: a later link in table order replaces an earlier one.
                oMap.put("Link." + oLink.nParent, oLink);
            }

        }

        // build return from parents as joins

        Join oJ;
        // One Join per parent, in oPars order, whether joined or not.
        Join[] oJoins = new Join[oPars.length];
        int nJoins = 0;
        iMax = oPars.length;
        for (int i = 0; i < iMax; i++)
        {
            oJ = new Join();
            oJoins[i] = oJ;

            oJ.oParent = oPars[i];
            oJ.oLink = (Link) oMap.get("Link." + oJ.oParent.getGekID());

            if (oJ.oLink != null)
            {
                oJ.oChild = (Item) oMap.get("Kid." + oJ.oLink.nChild);
                nJoins++;

                if (oJ.oChild == null)
                {
                    throw e("Lost child at " + oJ.oLink.nChild);
                }

            }

        }

        // A fresh Status replaces the one from getLinks, so its messages are not carried over.
        oS = new Status();
        oS.oJoins = oJoins;
        oS.msg("Returned Items=" + oPars.length + " Joined=" + nJoins);

        return oS.good();

    }

    /**
     * returns serialized object
     *
     * @param oObj
     * @return
     * @throws Exception
     */
    public static byte[] serializeObject(Serializable oObj)
            throws Exception
    {

        ByteArrayOutputStream oBOS = new ByteArrayOutputStream(4096);
        ObjectOutputStream oOOS = new ObjectOutputStream(oBOS);

        oOOS.writeObject(oObj);

        byte[] oBytes = oBOS.toByteArray();

        oBOS.close();

        return oBytes;

    }

    /**
     * rebuild object from serialized byte array
     *
     * @param oBytes serialized object
     * @return
     * @throws Exception
     */
    public static Object deserializeObject(byte[] oBytes)
            throws Exception
    {

        ByteArrayInputStream oBIS = new ByteArrayInputStream(oBytes);
        ObjectInputStream oOIS = new ObjectInputStream(oBIS);
        java.lang.Object oObj = oOIS.readObject();
        oBIS.close();

        return oObj;

    }

    /**
     * return Blob form of object specified, null on null or failure
     * @param oObj 
     * @return 
     */
    public static Blob serializeToBlob(Serializable oObj)
    {

        if (oObj == null)
        {
            return null;

        }

        byte[] oBytes = null;

        try
        {

            oBytes = serializeObject(oObj);

            return new Blob(oBytes);

        }
        catch (Exception e)
        {
            // Failures are swallowed, so the result cannot be told apart from that of a null
            // input.
            return null;

        }

    }

    /**
     * rebuild object from Blob form, null on null or failure
     * 
     * @param oBlob 
     * @return 
     */
    public static Object deserializeFromBlob(Blob oBlob)
    {

        if (oBlob == null)
        {
            return null;
        }

        try
        {

            return deserializeObject(oBlob.getBytes());

        }
        catch (Exception e)
        {
            // Failures are swallowed, so the result cannot be told apart from that of a null Blob.
            return null;

        }

    }

    public static String strList(ArrayList oLst)
    {
        return (strList(oLst, ","));
    }

    public static String strList(ArrayList oLst, String sSep)
    {
        if (oLst == null)
        {
            return ("NULL");
        }

        StringBuffer oSB = new StringBuffer();
        for (Object o : oLst)
        {
            if (oSB.length() > 0)
            {
                oSB.append(sSep);
            }
            // A null element throws here.
            oSB.append(o.toString());
        }

        return (oSB.toString());

    }

    public static String strArray(Object[] oObjs, String sSep)
    {
        if (oObjs == null)
        {
            return ("NULL");
        }

        StringBuffer oSB = new StringBuffer();
        for (Object o : oObjs)
        {
            if (oSB.length() > 0)
            {
                oSB.append(sSep);
            }
            // "" + o prints a null element as "null".
            oSB.append("" + o);
        }

        return (oSB.toString());

    }

    public static String strArray(Object[] oObjs)
    {
        return (strArray(oObjs, ","));
    }

    public static String strArray(int[] oInts)
    {
        return (strArray(oInts, ","));
    }

    public static String strArray(int[] oInts, String sSep)
    {
        if (oInts == null)
        {
            return ("NULL");
        }

        StringBuffer oSB = new StringBuffer();
        for (int n : oInts)
        {
            if (oSB.length() > 0)
            {
                oSB.append(sSep);
            }
            oSB.append("" + n);
        }

        return (oSB.toString());

    }

    /**
     * return an arraylist of Long values representing the int array
     * @param oInts 
     * @return 
     */
    public static ArrayList asList(int[] oInts)
    {
        if (oInts == null)
        {
            return null;
        }
        ArrayList oLst = new ArrayList();
        for (int n : oInts)
        {
            // Longs, as viewItemsByIDList(Class, ArrayList) and asInts(ArrayList) expect.
            oLst.add(new Long(n));
        }
        return oLst;
    }

    /**
     * converts string array into an ArrayList of Strings
     *
     * @param sStrs
     * @return
     */
    public static ArrayList asList(String[] sStrs)
    {
        if (sStrs == null)
        {
            return null;
        }
        ArrayList oLst = new ArrayList();
        for (String sStr : sStrs)
        {
            oLst.add(sStr);

        }
        return oLst;
    }

    public static int[] asInts(ArrayList oLst)
    {
        if (oLst == null)
        {
            return null;
        }
        int[] oInts = new int[oLst.size()];
        int iMax = oLst.size();
        for (int i = 0; i < iMax; i++)
        {
            // Elements must be Long.
            Long oLong = (Long) oLst.get(i);
            oInts[i] = oLong.intValue();
        }
        return oInts;

    }

    /**
     * builds int array from a string of numbers separated by ',', for example "1975,1436,89,6"
     * @param sNumStr sequence of 0 or more numbers separated by ','
     * @return 
     */
    public static int[] asInts(String sNumStr)
    {
        if (sNumStr == null)
        {
            return null;
        }
        if (sNumStr.length() == 0)
        {
            // An empty string gives an empty array, and null gives null.
            return new int[0];
        }

        String[] sInts = sNumStr.split(",");
        int[] oInts = new int[sInts.length];

        int iMax = oInts.length;
        for (int i = 0; i < iMax; i++)
        {
            // parseInt rejects spaces, so "1, 2" throws NumberFormatException.
            oInts[i] = Integer.parseInt(sInts[i]);
        }

        return oInts;
    }

    public static Item[] sortByKey(Item[] oItems)
            throws Exception
    {
        return sortByKey(oItems, false);
    }

    public static Item[] sortByKey(Item[] oItems, boolean bDesc)
            throws Exception
    {
        // Sorts the given array in place and returns that same array.
        Arrays.sort(oItems, bDesc ? new DescItemComparator() : new AscItemComparator());
        return oItems;

    }

    private static class AscItemComparator implements Comparator
    {

        private static final long serialVersionUID = 1L;

        public int compare(Object o1, Object o2)
        {

            int nI1 = ((Item) o1).getGekID();
            int nI2 = ((Item) o2).getGekID();

            if (nI1 < nI2)
            {
                return -1;  //when result of compare < 0 ==> o1 < o2
            }
            else if (nI1 == nI2)
            {
                return 0;   //when result of compare == 0 ==> o1 == o2
            }
            else
            {
                return 1;   //when result of compare > 0 ==> o1 > o2
            }
        }
    }

    private static class DescItemComparator implements Comparator
    {

        private static final long serialVersionUID = 1L;

        public int compare(Object o1, Object o2)
        {

            int nI1 = ((Item) o1).getGekID();
            int nI2 = ((Item) o2).getGekID();

            if (nI1 > nI2)
            {
                return -1;  //when result of compare < 0 ==> o1 > o2
            }
            else if (nI1 == nI2)
            {
                return 0;   //when result of compare == 0 ==> o1 == o2
            }
            else
            {
                return 1;   //when result of compare > 0 ==> o1 < o2
            }
        }
    }

    /**
     * Loads GdoEntityKind data into static memory cache
     * @return false if there is no ControlRecord, no GEK or the first GEK has no sequence yet
     * @throws Exception 
     */
    public static boolean primeGEKs()
            throws Exception
    {
        // Once loaded, the cache is kept until primeGEKs(GdoEntityKind[]) replaces it, as
        // assignControlRecordGEKs does with the GEKs it adds.
        if (oGEKs != null)
        {
            return true;
        }

        DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
        ControlRecord oCR = readControlrecord(oDS);

        if (oCR != null)
        {
            primeGEKs(oCR.oGEKs);

            if (oGEKs.length == 0)
            {
                return false;
            }
            // The cache is already set here, so a false return still leaves it loaded.
            if (oGEKs[0].nLastSeq == 0)
            {
                return false;
            }
            return true;
        }
        return false;

    }

    public static void primeGEKs(GdoEntityKind[] oGEKs)
            throws Exception
    {
        ACT.oGEKs = oGEKs;

        // need to re-seed Item index
        Class oCls;
        Item oItem;
        int iMax = oGEKs.length;
        for (int i = 0; i < iMax; i++)
        {

            oCls = Class.forName(oGEKs[i].sClass);
            oItem = (Item) oCls.newInstance();

            // The instance is discarded. The call matters only for what setGekIndex keeps beyond
            // it.
            oItem.setGekIndex(i);
        }

    }

    /**
     * return current GEK list
     * 
     * @return 
     * @throws java.lang.Exception 
     */
    public static GdoEntityKind[] getGEKs()
            throws Exception
    {

        return oGEKs;
    }

    // primed cache for keyed entities

    static GdoEntityKind[] oGEKs;

    int findGekIndex(Class oCls)
            throws Exception
    {

        // May read the ControlRecord on first use.
        primeGEKs();

        // Interning both names lets == compare them by content.
        String sName = oCls.getName().intern();

        int iMax = oGEKs.length;
        for (int i = 0; i < iMax; i++)
        {
            if (oGEKs[i].sClass.intern() == sName)
            {
                return i;
            }
        }

        // -1 when the class has no GEK.
        return -1;

    }

    /**
     * return Entity Kind data for the Item class
     * @param oCR 
     * @param oItem 
     * @param bCreate 
     * @return 
     * @throws java.lang.Exception 
     */
    GdoEntityKind getGEK(ControlRecord oCR, Item oItem, boolean bCreate)
            throws Exception
    {

        int nGekIX = oItem.getGekIndex();
        if (nGekIX == -1) //first time lookup and intern class name
        {
            String sCls = oItem.getClass().getName().intern();
            int iMax = oCR.oGEKs.length;
            for (int i = 0; i < iMax; i++)
            {
                GdoEntityKind oGEK = oCR.oGEKs[i];
                if (oGEK.sClass.intern() == sCls)
                {
                    // A stored GEK must agree with the Item's id layout. validateGEK throws
                    // otherwise and records the index on success.
                    return validateGEK(oGEK, i, oItem);
                }
            }

            if (bCreate)
            {
                return createNewGEK(oCR, oItem);
            }
            else
            {
                throw e("Item class " + oItem.getClass().getName() + " has no GEK entry");
            }

        }
        else // use index known by the Item
        {
            // The cached index is not checked against the class name. It only fails when it lies
            // past the end of the array.
            if (nGekIX >= oCR.oGEKs.length)
            {
                throw e("ControlRecord GEK array shrunk to " + oCR.oGEKs.length
                        + " have class " + oItem.getClass().getName()
                        + " with " + nGekIX);
            }

            return oCR.oGEKs[nGekIX];
        }
    }

    GdoEntityKind validateGEK(GdoEntityKind oGEK, int nIX, Item oItem)
            throws Exception
    {
        // A different prefix, max id or dup seq would make formatSeq put ids in a range the stored
        // sequence does not belong to.
        if (oGEK.nIdPref != oItem.getGekIdPref())
        {
            throw e("Mismatched Gek.nIdPref="
                    + oGEK.nIdPref
                    + " Item=" + oItem.getGekIdPref()
                    + " class=" + oItem.getClass().getName()
                    + " pos=" + nIX);
        }
        if (oGEK.nMaxId != oItem.getGekMaxId())
        {
            throw e("Mismatched Gek.nMaxId="
                    + oGEK.nMaxId
                    + " Item=" + oItem.getGekMaxId()
                    + " class=" + oItem.getClass().getName()
                    + " pos=" + nIX);
        }
        if (oGEK.nDupSeq != oItem.getGekDupSeq())
        {
            throw e("Mismatched Gek.nDupSeq="
                    + oGEK.nDupSeq
                    + " Item=" + oItem.getGekDupSeq()
                    + " class=" + oItem.getClass().getName()
                    + " pos=" + nIX);
        }
        oItem.setGekIndex(nIX);
        return oGEK;
    }

    GdoEntityKind createNewGEK(ControlRecord oCR, Item oItem)
            throws Exception
    {

        int nPos = oCR.oGEKs.length;
        GdoEntityKind[] oNew = new GdoEntityKind[nPos + 1];

        // GEKs are only ever appended here. Existing indexes, which link ids embed, therefore keep
        // their meaning.
        System.arraycopy(oCR.oGEKs, 0, oNew, 0, nPos);

        oNew[nPos] = new GdoEntityKind(oItem, nPos);
        oCR.oGEKs = oNew;
        oItem.setGekIndex(nPos);
        return oNew[nPos];

    }


    // like implementation, case insensitive
    List<Entity> executeLikesFilter(String[][] sLikes, List<Entity> oLst)
            throws Exception
    {

        // An empty list is returned as the same object.
        if (oLst.size() == 0)
        {
            return oLst;
        }

        Matcher[] oMs = new Matcher[sLikes.length];
        int iMax = sLikes.length;
        for (int i = 0; i < iMax; i++)
        {
            // Only "%" is translated. Other regex characters in the pattern keep their regex
            // meaning. Example: "ab%" becomes "ab.*".
            String sLikeStr = sLikes[i][1].replaceAll("%", ".*");
            // Each matcher is compiled once and reset for every value.
            oMs[i] = Pattern.compile(sLikeStr, Pattern.CASE_INSENSITIVE).matcher("");
        }

        ArrayList<Entity> oNew = new java.util.ArrayList<Entity>();
        for (Entity oE : oLst)
        {
            // every pattern must match; a miss breaks to next item
            boolean bFailed = false;
            int jMax = sLikes.length;
            for (int j = 0; j < jMax; j++)
            {
                String sFld = sLikes[j][0];
                String sStr = (String) oE.getProperty(sFld);
                // A missing or null property excludes the entity. A non-String property fails the
                // cast.
                if (sStr == null)
                {
                    bFailed = true;
                    break;
                }

                oMs[j].reset(sStr);
                // matches() needs the whole value to match, so "ab%" does not match "xab".
                if (!oMs[j].matches())
                {
                    bFailed = true;
                    break;
                }
            }

            if (bFailed)
            {
                continue;
            }

            oNew.add(oE);

        }

        return oNew;

    }

    /**
     * builds the link id: parent GEK index in bits 28+, child GEK index in bits 16-27, relation id in bits 0-15
     * @param oLR 
     * @return 
     * @throws Exception 
     */
    public long makeLinkID(LinkReq oLR)
            throws Exception
    {
        // Variable stands for any class and is encoded as kvVarVal instead of a GEK index.
        int nParID = kvVarVal;
        if (!oLR.oParClass.getName().equals(Variable.class.getName()))
        {
            nParID = findGekIndex(oLR.oParClass);
            if (nParID < 0)
            {
                throw e("No GEK for " + oLR.oParClass.getName());
            }
        }

        int nKidID = kvVarVal;
        if (!oLR.oKidClass.getName().equals(Variable.class.getName()))
        {
            nKidID = findGekIndex(oLR.oKidClass);
            if (nKidID < 0)
            {
                throw e("No GEK for " + oLR.oKidClass.getName());
            }
        }

        // Example: parent GEK index 2, child 5 and relation 7 give (2 << 28) + (5 << 16) + 7 =
        // 536870912 + 327680 + 7 = 537198599, which showLinkKey prints as 2.5.7. The child field
        // holds 12 bits, so GEK indexes must stay below 4095, the value reserved for Variable. The
        // relation id has the low 16 bits.
        long mKey = ((long) nParID << 28) + ((long) nKidID << 16) + oLR.nRelID;
        return mKey;
    }

    public static int getRelID(long mLinkID)
    {
        // The low 16 bits of the link id.
        return (int) (mLinkID & 0xFFFFL);
    }

    public Class getParLinkClass(long mLinkID)
            throws Exception
    {
        // Bits 28 and up hold the parent index. The mask keeps 12 bits.
        return getGekClass((int) (mLinkID >> 28) & 0xFFF);
    }

    public Class getKidLinkClass(long mLinkID)
            throws Exception
    {
        return getGekClass((int) (mLinkID >> 16) & 0xFFF);
    }

    public static Class getGekClass(int nIX)
            throws Exception
    {
        // kvVarVal is checked before the cache, so Variable works without GEKs.
        if (nIX == kvVarVal)
        {
            return Variable.class;
        }
        primeGEKs();
        String sClass = oGEKs[nIX].sClass;
        return Class.forName(sClass);
    }

    /**
     * shows the link id as parent.child.relation indexes
     */
    public static String showLinkKey(long mKey)
    {
        StringBuffer oSB = new StringBuffer();
        oSB.append("" + (mKey >> 28 & 0xFFFL));
        oSB.append(".");
        oSB.append("" + (mKey >> 16 & 0xFFFL));
        oSB.append(".");
        oSB.append("" + (mKey & 0xFFFFL));
        return oSB.toString();
    }

    public static String picLCR(LinkControlRecord oLCR)
    {
        return picLCR(oLCR.mLinkID.longValue());
    }

    public static long getLCRID(LinkControlRecord oLCR)
    {
        return oLCR.mLinkID;
    }

    public static String picLCR(long mLinkID)
    {
        return "LCR[" + strLCR(mLinkID) + "]";
    }

    /**
     * shows the link id as parent class.child class.relation id, or as numbers if the GEKs are not available
     */
    public static String strLCR(long mLinkID)
    {
        try
        {
            primeGEKs();
        }
        catch (Exception e)
        {
        }
        // Falls back to raw numbers when the GEKs cannot be loaded.
        if (oGEKs == null)
        {
            return showLinkKey(mLinkID);
        }

        int nRelID = (int) (mLinkID & 0xFFFFL);
        int nParID = (int) (mLinkID >> 28) & 0xFFF;
        int nKidID = (int) (mLinkID >> 16) & 0xFFF;

        String sParID = "Variable";
        if (nParID != kvVarVal)
        {
            String sClass = oGEKs[nParID].sClass;
            sParID = sClass.substring(sClass.lastIndexOf(".") + 1);
        }
        String sKidID = "Variable";
        if (nKidID != kvVarVal)
        {
            String sClass = oGEKs[nKidID].sClass;
            sKidID = sClass.substring(sClass.lastIndexOf(".") + 1);
        }

        try
        {
            return sParID + "." + sKidID + "." + nRelID;
        }
        catch (Exception e)
        {
            return showLinkKey(mLinkID);
        }
    }

    /**
     * removes entry nIX from all columns of the link table
     */
    void removeLink(LinkTable oLT, int nIX)
    {
        int nCurLen = oLT.nParGids.length;
        int nNewLen = nCurLen - 1;
        // Example: length 5 and nIX 2 give nExtra 2. Entries 0..1 stay and entries 3..4 move to
        // 2..3.
        int nExtra = nNewLen - nIX;

        int[] nNewIDs = new int[nNewLen];
        if (nIX > 0)
        {
            System.arraycopy(oLT.nParGids, 0, nNewIDs, 0, nIX);
        }
        if (nExtra > 0)
        {
            System.arraycopy(oLT.nParGids, nIX + 1, nNewIDs, nIX, nExtra);
        }
        oLT.nParGids = nNewIDs;

        nNewIDs = new int[nNewLen];
        if (nIX > 0)
        {
            System.arraycopy(oLT.nKidGids, 0, nNewIDs, 0, nIX);
        }
        if (nExtra > 0)
        {
            System.arraycopy(oLT.nKidGids, nIX + 1, nNewIDs, nIX, nExtra);
        }
        oLT.nKidGids = nNewIDs;

        if (oLT.nRelIDs != null)
        {
            short[] nNewRelIDs = new short[nNewLen];
            if (nIX > 0)
            {
                System.arraycopy(oLT.nRelIDs, 0, nNewRelIDs, 0, nIX);
            }
            if (nExtra > 0)
            {
                System.arraycopy(oLT.nRelIDs, nIX + 1, nNewRelIDs, nIX, nExtra);
            }
            oLT.nRelIDs = nNewRelIDs;
        }
        if (oLT.sStrKeys != null)
        {
            String[] sNewStrKeys = new String[nNewLen];
            if (nIX > 0)
            {
                System.arraycopy(oLT.sStrKeys, 0, sNewStrKeys, 0, nIX);
            }
            if (nExtra > 0)
            {
                System.arraycopy(oLT.sStrKeys, nIX + 1, sNewStrKeys, nIX, nExtra);
            }
            oLT.sStrKeys = sNewStrKeys;
        }
        if (oLT.sWhoStrs != null)
        {
            String[] sNewWhoStrs = new String[nNewLen];
            if (nIX > 0)
            {
                System.arraycopy(oLT.sWhoStrs, 0, sNewWhoStrs, 0, nIX);
            }
            if (nExtra > 0)
            {
                System.arraycopy(oLT.sWhoStrs, nIX + 1, sNewWhoStrs, nIX, nExtra);
            }
            oLT.sWhoStrs = sNewWhoStrs;
        }
        if (oLT.nCreateTSs != null)
        {
            int[] nNewCreateTSs = new int[nNewLen];
            if (nIX > 0)
            {
                System.arraycopy(oLT.nCreateTSs, 0, nNewCreateTSs, 0, nIX);
            }
            if (nExtra > 0)
            {
                System.arraycopy(oLT.nCreateTSs, nIX + 1, nNewCreateTSs, nIX, nExtra);
            }
            oLT.nCreateTSs = nNewCreateTSs;
        }
    }

    /**
     * returns the index of the link in the sorted link table, -1 if not found
     */
    int findLink(LinkTable oLT, Link oL)
    {
        int nIX = 0;
        int nMax = oLT.nParGids.length;
        int nParID = oL.nParent;
        int nKidID = oL.nChild;
        int nRelID = oL.nWhy;

        // Linear scan that stops as soon as the sort order shows the link cannot come later.
        while (nIX < nMax)
        {
            int nParGid = oLT.nParGids[nIX];
            if (nParID < nParGid)
            {
                return -1;
            }
            if (nParID > nParGid)
            {
                nIX++;
                continue;
            }

            int nKidGid = oLT.nKidGids[nIX];
            if (nKidID < nKidGid)
            {
                return -1;
            }
            if (nKidID > nKidGid)
            {
                nIX++;
                continue;
            }

            if (oLT.nRelIDs != null)
            {
                int nRelGid = oLT.nRelIDs[nIX];
                if (nRelID < nRelGid)
                {
                    return -1;
                }
                if (nRelID > nRelGid)
                {
                    nIX++;
                    continue;
                }
            }

            if (oLT.sStrKeys == null)
            {
                return nIX;
            }

            // string keys are not sorted: check each equal entry
            String sStrKey = oLT.sStrKeys[nIX];
            // Two null string keys count as equal.
            if (sStrKey == null && oL.sStrKey == null)
            {
                return nIX;
            }
            if (sStrKey == null)
            {
                nIX++;
                continue;
            }
            if (sStrKey.equals(oL.sStrKey))
            {
                return nIX;
            }
            nIX++;
        }

        return -1;
    }

    /**
     * inserts the link into all columns of the link table, keeping it sorted
     */
    void insertLink(LinkTable oLT, Link oL)
            throws Exception
    {
        // Every column shifts at the same index, so the parallel arrays stay aligned.
        int nIX = findInsertPoint(oLT, oL);
        int nCurLen = oLT.nParGids.length;
        int nNewLen = nCurLen + 1;
        // Entries from nIX on move one place right. Example: length 4 and nIX 1 copy entry 0, move
        // entries 1..3 to 2..4, and write the new link at 1.
        int nExtra = nCurLen - nIX;

        int[] nNewIDs = new int[nNewLen];
        if (nIX > 0)
        {
            System.arraycopy(oLT.nParGids, 0, nNewIDs, 0, nIX);
        }
        if (nExtra > 0)
        {
            System.arraycopy(oLT.nParGids, nIX, nNewIDs, nIX + 1, nExtra);
        }
        nNewIDs[nIX] = oL.nParent;
        oLT.nParGids = nNewIDs;

        nNewIDs = new int[nNewLen];
        if (nIX > 0)
        {
            System.arraycopy(oLT.nKidGids, 0, nNewIDs, 0, nIX);
        }
        if (nExtra > 0)
        {
            System.arraycopy(oLT.nKidGids, nIX, nNewIDs, nIX + 1, nExtra);
        }
        nNewIDs[nIX] = oL.nChild;
        oLT.nKidGids = nNewIDs;

        if (oLT.nRelIDs != null)
        {
            short[] nNewRelIDs = new short[nNewLen];
            if (nIX > 0)
            {
                System.arraycopy(oLT.nRelIDs, 0, nNewRelIDs, 0, nIX);
            }
            if (nExtra > 0)
            {
                System.arraycopy(oLT.nRelIDs, nIX, nNewRelIDs, nIX + 1, nExtra);
            }
            nNewRelIDs[nIX] = oL.nWhy;
            oLT.nRelIDs = nNewRelIDs;
        }
        if (oLT.sStrKeys != null)
        {
            String[] sNewStrKeys = new String[nNewLen];
            if (nIX > 0)
            {
                System.arraycopy(oLT.sStrKeys, 0, sNewStrKeys, 0, nIX);
            }
            if (nExtra > 0)
            {
                System.arraycopy(oLT.sStrKeys, nIX, sNewStrKeys, nIX + 1, nExtra);
            }
            sNewStrKeys[nIX] = oL.sStrKey;
            oLT.sStrKeys = sNewStrKeys;
        }
        if (oLT.sWhoStrs != null)
        {
            String[] sNewWhoStrs = new String[nNewLen];
            if (nIX > 0)
            {
                System.arraycopy(oLT.sWhoStrs, 0, sNewWhoStrs, 0, nIX);
            }
            if (nExtra > 0)
            {
                System.arraycopy(oLT.sWhoStrs, nIX, sNewWhoStrs, nIX + 1, nExtra);
            }
            sNewWhoStrs[nIX] = oL.sWho;
            oLT.sWhoStrs = sNewWhoStrs;
        }
        if (oLT.nCreateTSs != null)
        {
            int[] nNewCreateTSs = new int[nNewLen];
            if (nIX > 0)
            {
                System.arraycopy(oLT.nCreateTSs, 0, nNewCreateTSs, 0, nIX);
            }
            if (nExtra > 0)
            {
                System.arraycopy(oLT.nCreateTSs, nIX, nNewCreateTSs, nIX + 1, nExtra);
            }
            // The create timestamp is always now, as an offset timestamp. The Link's own CreateTS
            // is not used.
            nNewCreateTSs[nIX] = getOffsetTS(new Date());
            oLT.nCreateTSs = nNewCreateTSs;
        }
    }

    /**
     * returns the index where the link goes in the sorted link table. An equal entry is only allowed when the table
     * has string keys.
     */
    int findInsertPoint(LinkTable oLT, Link oL)
            throws Exception
    {
        int nIX = 0;
        int nMax = oLT.nParGids.length;
        int nParID = oL.nParent;
        int nKidID = oL.nChild;
        int nRelID = oL.nWhy;

        // Walks the table in sort order (parent, child, then why) and returns the first slot whose
        // entry sorts after the new link. Example: with parents 1,1,3, a link for parent 2 goes to
        // index 2. nMax means append.
        while (nIX < nMax)
        {
            int nParGid = oLT.nParGids[nIX];
            if (nParID < nParGid)
            {
                return nIX;
            }
            if (nParID > nParGid)
            {
                nIX++;
                continue;
            }

            int nKidGid = oLT.nKidGids[nIX];
            if (nKidID < nKidGid)
            {
                return nIX;
            }
            if (nKidID > nKidGid)
            {
                nIX++;
                continue;
            }

            if (oLT.nRelIDs == null)
            {
                if (oLT.sStrKeys != null)
                {
                    // Without a why column, an equal parent/child pair is allowed only when string
                    // keys tell entries apart. The new entry goes right after the first equal one.
                    return nIX + 1;
                }
                // Not reached through modifyLinks, because findLink has already matched the equal
                // entry there.
                throw new Exception("Fatal logic error(1) nIX=" + nIX);
            }

            int nRelGid = oLT.nRelIDs[nIX];
            if (nRelID < nRelGid)
            {
                return nIX;
            }
            if (nRelID > nRelGid)
            {
                nIX++;
                continue;
            }

            if (oLT.sStrKeys != null)
            {
                // Equal parent, child and why are allowed only when string keys tell entries
                // apart.
                return nIX + 1;
            }
            throw new Exception("Fatal logic error(2) nIX=" + nIX);
        }

        return nMax;
    }

    public static interface UpdateListener
    {

        /**
         * method call to invalidate references held on this Item class
         * @param oCls 
         */
        void invalidate(Class oCls);

        /**
         * method call to invalidate Item instance on an update
         * @param oItem 
         */
        void invalidate(Item oItem);

        /**
         * method call to invalidate reference held to this LCR
         * @param oLCR 
         */
        void invalidate(LinkControlRecord oLCR);

        //end of UpdateListener
    }

    public static interface ReadListener
    {

        /**
         * method call to notify that this Item class was read
         * @param oCls 
         */
        void reference(Class oCls);

        /**
         * method call to notify that this LCR was read
         * @param oLCR 
         */
        void reference(LinkControlRecord oLCR);

        //end of ReadListener
    }

    //end of ACT

}
