/*
 * Renders HTML admin pages for browsing and editing items and link tables kept by an ACT instance,
 * and for listing persistence-manager settings. A concrete subclass supplies request parameters,
 * the ACT object, the update permission and the item class list. Each page method reads
 * parameters, calls ACT and puts the built HTML into the returned Status's oObj. On GOOD or WARN,
 * an action method chains to a view method and passes its own formatted status through sPriorMsg,
 * which emitStatus prints first. Item fields are found by reflection in getItemFields as
 * getter/setter pairs held in ItemFld. Form input names match the parameters read by the follow-up
 * method.
 */
package com.cyroro.act;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Text;
import com.cyroro.act.ACT.GdoEntityKind;
import com.cyroro.act.ACT.LinkControlRecord;
import com.cyroro.act.ACT.LinkReq;
import com.cyroro.act.ACT.Status;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.PersistenceManagerFactory;

/**
 * Base for request handlers: subclasses implement the five abstract accessors and may override the
 * three enumerated-type hooks, and every page method builds on those.
 */
public abstract class ActDriver
{

  //-----------------------------------------------------------------------------------------------
  // Abstract methods
  //
  public abstract String   getReqParm(String sName) throws Exception ;
  /**
   * Returns sDefault when the parameter is absent; the link methods pass "-1" so a missing lid
   * still parses as a long.
   */
  public abstract String   getReqParm(String sName, String sDefault) throws Exception ;
  /**
   * Every data operation in this class goes through the object returned here, and most methods
   * call it again for each request rather than keeping it.
   */
  public abstract ACT      getACT() throws Exception ;
  /**
   * Gates Edit, Delete, Reset, Add and Remove links, the Create button's click behaviour, and
   * whether the GdoSysUsers kind is listed at all.
   */
  public abstract boolean  canUpdate() throws Exception ;
  /**
   * Returns fully qualified class names; formLinkTable lists them as the parent and child choices,
   * and emitOptions shows only the part after the last dot.
   */
  public abstract String[] getItemSet() throws Exception ;

  //-----------------------------------------------------------------------------------------------
  // constructor
  //
  public ActDriver()
  {
    // getMethods on any item class includes Object.getClass, so it is excluded here; without this,
    // getItemFields would look for a matching setter and log a "has no setter" note for it on
    // every page.
    oSkipGets.add("getClass");
  }

  //-----------------------------------------------------------------------------------------------
  // Class to collect information about an item field
  //
  public static class ItemFld
  {
    /**
     * Driver whose enumerated-type hooks (getObject, getObjectAsStr, getObjValue) are consulted
     * when a value is not one of the built-in types.
     */
    ActDriver oAD;
    /**
     * Item class that owns the getter, passed back to the hooks so a subclass can tell fields of
     * different classes apart.
     */
    Class     oIC;
    Method    oGet;
    Method    oSet;
    String    sName;
    String    sFldName;
    Class     oFmt;
    /**
     * Set only as a side effect of getValue when the current value's type can be parsed back by
     * setValue; the create and edit forms read it after calling getValue.
     */
    boolean   bCanUpdate  = false;
    boolean   bReadOnly   = false;
    /**
     * Set by getItemFields when sFldName equals the item's getGekKeyField(); key fields are shown
     * with a leading "*", and the create form also uses it in the input name.
     */
    boolean   bKeyField   = false;
    /**
     * Set by setValue whenever the getter's return type is Boolean or boolean.
     */
    boolean   bBoolean    = false;

    //---------------------------------------------------------------------------------------------
    // Constructor
    //
    public ItemFld(ActDriver oAD, Class oIC, Method oGet, String sName, Method oSet)
    {
      // sName is the getter name, so substring(3) drops the "get" prefix, e.g. "getTitle" gives
      // the field name "Title". A null setter marks the field read-only, which is how the GEK
      // timestamp and checksum fields built by getItemFields are kept out of the forms.
      this.oAD   = oAD ;
      this.oIC   = oIC ;
      this.oGet  = oGet ;
      this.sName = sName;
      this.oSet  = oSet;
      sFldName   = sName.substring(3) ;
      if (oSet == null) bReadOnly = true;
    }

    //---------------------------------------------------------------------------------------------
    // Get title capability based on content being String
    //
    public String  getListTitle(Item oItem) throws Exception
    {
      // The tooltip holds the full string, unlike getValue, which shortens it. Single quotes
      // become spaces before escaping, so "it's" shows as "it s". Non-string values and conversion
      // errors give an empty attribute.
      Object oVal = oGet.invoke(oItem) ;
      try
      {
        if (!(oVal instanceof String)) return "";
        String sVal = (String) oVal;
        return " title='"+escapeHtml(sVal.replace('\'',' '))+"'";
      }
      catch (Exception e) { return "" ; }
    }

    //---------------------------------------------------------------------------------------------
    //  Converts implied javabean field to string value
    //
    public String getValue(Item oItem) throws Exception
    {
      // The getter call sits outside the try, so a failing getter propagates, while a failure
      // while formatting the value is shown in the cell as the escaped exception text.
      Object oVal = oGet.invoke(oItem) ;

      try
      {
        // --- Common Classes to String ---
        if (oVal == null) return "<i>NULL</i>" ;
        // Strings longer than 20 characters are cut for the list view: a 25-character value shows
        // its first 20 characters followed by " ...". entityEdit reads the getter again to get the
        // whole text for its edit box.
        if (oVal instanceof String) { bCanUpdate = true ; String sVal = (String) oVal ;
                                      if (sVal.length() > 20) sVal = sVal.substring(0,20) + " ..." ;
                                      return escapeHtml(sVal) ; }
        // These types, and String and Text, mark the field updatable because setValue can parse
        // their text form back. Date and Blob values are only displayed, so bCanUpdate stays as it
        // was.
        if (oVal instanceof Integer || oVal instanceof Long || oVal instanceof Boolean || oVal instanceof Byte) { bCanUpdate = true ; return String.valueOf(oVal); }
        if (oVal instanceof Date) { return ActDriver.picTS((Date)oVal); }
        if (oVal instanceof Text) { bCanUpdate = true ; return escapeHtml(String.valueOf(((Text) oVal).getValue())); }
        // The Blob bytes are decoded with the platform default charset and escaped for display.
        if (oVal instanceof Blob) { return escapeHtml(new String(((Blob) oVal).getBytes())); }

        // --- Check for enumerated object type
        Object oObj = oAD.getObject(oIC,sFldName, oVal);
        // The default getObject returns null, so without a subclass override every other type
        // falls through to String.valueOf below and is not marked updatable.
        if (oObj != null) { bCanUpdate = true ; return oAD.getObjectAsStr(oIC,sFldName,oVal) ; }

        // --- Check for unknown object
        return escapeHtml(String.valueOf(oVal));
      }
      catch (Exception e) { return escapeHtml(String.valueOf(e)); }
    }

    //---------------------------------------------------------------------------------------------
    //  Set the value of an item field based on the item field type
    //
    public void setValue(Item oItem,String sValue) throws Exception
    {
      // The target type is matched by the getter's return type name, and primitives are passed as
      // wrapper objects because Method.invoke unwraps them. The Boolean wrapper becomes true only
      // for "true" in any letter case. The primitive boolean accepts exactly "1" or "true". Other
      // types go to getObjValue, whose default returns null, so they end in the "not implemented"
      // exception rather than in an unchecked setter call.
      Object oObj = null;

      // --- Find field type ---
      String sClass = oGet.getReturnType().getName();

      // --- Common Classes from String ---
      if (sClass.equals(String.class.getName())) { oObj= sValue; }
      else if (sClass.equals(Integer.class.getName())) { oObj = new Integer(Integer.parseInt(sValue)); }
      else if (sClass.equals(Integer.TYPE.getName())) { oObj = new Integer(Integer.parseInt(sValue)); }
      else if (sClass.equals(Long.class.getName())) { oObj = new Long(Long.parseLong(sValue)); }
      else if (sClass.equals(Long.TYPE.getName())) { oObj = new Long(Long.parseLong(sValue)); }
      else if (sClass.equals(Byte.class.getName())) { oObj = new Byte(Byte.parseByte(sValue)); }
      else if (sClass.equals(Byte.TYPE.getName())) { oObj = new Byte(Byte.parseByte(sValue)); }
      else if (sClass.equals(Text.class.getName())) { oObj = new Text(sValue); }
      else if (sClass.equals(Boolean.class.getName())) { oObj = new Boolean(sValue); bBoolean = true ;}
      else if (sClass.equals(Boolean.TYPE.getName())) { oObj = new Boolean("1".equals(sValue) || "true".equals(sValue));  bBoolean = true ; }
      else
      {
        // --- See if this is a known enumerated type ---
        oObj  = oAD.getObjValue(oIC,sFldName, sValue, Class.forName(sClass));
      }

      // --- If we got here and we have no object, it is invalid type
      if (oObj == null) throw new Exception("Field type "+sClass+" not implemented") ;

      // --- set the value in the java bean ---
      oSet.invoke(oItem,oObj);
    }
  }

  //-----------------------------------------------------------------------------------------------
  // Default routines to be overridden
  //
  public  Object getObject(Class oIC, String sName, Object oObjVal) throws Exception { return null ; } ;
  /**
   * Called by getValue only after getObject has returned non-null for the same value, so an
   * override only needs to format values that getObject recognised.
   */
  public  String getObjectAsStr(Class oIC, String sName, Object oObjVal) throws Exception { return null ; } ;
  /**
   * Receives the raw text and the getter's return class; returning null makes setValue throw
   * "Field type ... not implemented".
   */
  public  Object getObjValue(Class oIC, String sName, String sSetting, Class oSettCls) throws Exception { return null ; } ;

  //-----------------------------------------------------------------------------------------------
  // Utility methods
  //
  String getCanUpdateStr() throws Exception
  {
    // When updates are not allowed, the returned onClick handler shows an alert and returns false,
    // which stops the browser from submitting the form; the Create button is the only place this
    // is used.
    if (canUpdate()) return "" ;
    return " onClick='alert(\"Update disabled in demo mode\"); return false;' " ;
  }
  /**
   * Builds a block of HTML from a Status: any earlier message first, then a coloured summary line,
   * then each message, then oObj when it is a String. The chained action methods rely on the last
   * part to carry a rendered table into sPriorMsg.
   */
  public String emitStatus(ACT.Status oS)
  {
    StringBuffer oSB = new StringBuffer() ;
    if (oS.sPriorMsg != null) oSB.append(oS.sPriorMsg+"\r\n<hr>") ;
    // Each entry is a four-letter label, a slash and a CSS colour, so fixed substrings can split
    // it.
    String[] sStats = new String[]{"UNDF/red","GOOD/green","WARN/orange","FAIL/red","TRAP/red"} ;
    // nStatus is shifted by one to index the table: -1 picks "UNDF/red", 0 picks "GOOD/green", 1
    // "WARN/orange", 2 "FAIL/red" and 3 "TRAP/red".
    String   sStatCol = sStats[oS.nStatus+1];
    // For "WARN/orange", substring(5) gives "orange" and substring(0,4) gives "WARN".
    String   sColor   = sStatCol.substring(5);
    String   sStat    = sStatCol.substring(0,4);

    oSB.append("<span style='color:"+sColor+"'>Operation complete.</span> Status=<b>"+sStat+"</b><br>") ;
    if (oS.sMsgs != null)
    {
      for (int i=0,iMax=oS.sMsgs.length; i<iMax; i++)
      {
        String sMsg = oS.sMsgs[i] ;
        // A leading '*' shows the rest in red and a leading '+' in orange. The alert result starts
        // with '<', so a message styled here is not styled again by the next check.
        if (sMsg.charAt(0) == '*') { sMsg = alert(sMsg.substring(1)); }
        if (sMsg.charAt(0) == '+') { sMsg = warn(sMsg.substring(1)); }
        oSB.append(sMsg + "<br>") ;
      }
    }
    // The page methods store their HTML in oObj, so passing their Status here carries that HTML
    // into the combined message.
    if (oS.oObj instanceof String) { oSB.append(oS.oObj) ; }
    return oSB.toString();
  }
  public Status viewCurrentControlRecord() throws Exception
  {

    // sMsgs[0] is a heading line and each later entry is one control-record row with ';'-separated
    // columns.
    Status oS = getACT().viewControlRecord();
    StringBuffer oSB = new StringBuffer();
    oSB.append(oS.sMsgs[0]+"\r\n") ;

    // --- Convert to table
    oSB.append("<table class=act-control-record border=1>");
    oSB.append("<tr><td>GekIndex</td><td>Class</td><td>LastSeq</td><td>IdPref</td><td>MaxId</td><td>DupSeq</td><td>Last-Fmt</td></tr>");
    // Starts at 1 to skip the heading. Each row is split into as many cells as it has
    // ';'-separated parts, whatever the seven-column header says.
    for (int i=1,iMax=oS.sMsgs.length; i<iMax; i++)
    {
      String[] sCols = oS.sMsgs[i].split(";");
      oSB.append("<tr>");
      for (int j=0,jMax=sCols.length; j<jMax; j++)
      {
        oSB.append("<td>"+sCols[j]+"</td>") ;
      }
      oSB.append("</tr>");
    }
    oSB.append("</table>") ;
    // The heading was followed by "\r\n" and the table itself contains none, so this split yields
    // the heading and the whole table as two messages.
    oS.sMsgs = oSB.toString().split("\r\n") ;
    return oS ;
  }
  /**
   * Replaces the five HTML-special characters, e.g. "a<b" becomes "a&lt;b" and an apostrophe
   * becomes "&#39;". Null comes back as null, not as an empty string.
   */
  private static String escapeHtml(String sText)
  {
    if (sText == null) return null;
    StringBuilder oSB = new StringBuilder(sText.length());
    for (int i=0,iMax=sText.length(); i<iMax; i++)
    {
      char c = sText.charAt(i);
      switch (c)
      {
        case '&':  oSB.append("&amp;");  break;
        case '<':  oSB.append("&lt;");   break;
        case '>':  oSB.append("&gt;");   break;
        case '"':  oSB.append("&quot;"); break;
        case '\'': oSB.append("&#39;");  break;
        default:   oSB.append(c);
      }
    }
    return oSB.toString();
  }
  /**
   * Wraps the text in a red span; emitStatus uses it for messages that start with '*'.
   */
  public String alert(String sMsg) { return "<span style='color:red;'>"+sMsg+"</span>"; }
  /**
   * Orange counterpart, used for messages that start with '+' and for the missing-parameter notes
   * in entityUpdate.
   */
  public String warn(String sMsg)  { return "<span style='color:orange;'>"+sMsg+"</span>"; }
  /**
   * Formats a date as year, abbreviated month name, day, then a 24-hour time. A new
   * SimpleDateFormat is made on every call because that class keeps per-call state and cannot be
   * shared across threads.
   */
  public static String picTS(java.util.Date oDate)
  {
    String sPattern = "yyyy-MMM-dd HH:mm:ss";
    SimpleDateFormat oDF = new SimpleDateFormat(sPattern);
    return oDF.format(oDate);
  }

  //-----------------------------------------------------------------------------------------------
  // Create a new record
  //
  public Status entityCreateForm() throws Exception
  {
    // Builds an empty creation form for the class named by cls; the class needs a public
    // no-argument constructor because of newInstance.
    Status  oS = new Status();
    String sClass = getReqParm("cls");
    if (sClass == null) return new Status().trap(new Exception("item= not specified"));

    // --- Get class, item, and item type ---
    Class oCls = Class.forName(sClass);
    Item oItem = (Item) oCls.newInstance();

    // --- Get fields ---
    StringBuffer oSB = new StringBuffer() ;
    // getItemFields appends any "has no setter" notes to oSB, so they appear above the item
    // header.
    ItemFld[] oIFs = getItemFields(oSB,oCls) ;

    // --- Emit Header ---
    oSB.append("<p><b>Item "+oCls.getSimpleName()+" Description="+oItem.getGekDesc()+"</b></p>\r\n");

    // --- Emit Form ---
    oSB.append("<form action=''>\r\n") ;
    // The hidden op and cls values send the submitted form to entityCreate with the same class.
    oSB.append("<input name=op  type=hidden value='ent.create'>\r\n") ;
    oSB.append("<input name=cls type=hidden value='"+oItem.getClass().getName()+"'>\r\n") ;
    oSB.append("<table border=1>\r\n");
    oSB.append("<tr align=center><td>Field</td><td>Value</td></tr>\r\n") ;
    for (int i=0,iMax=oIFs.length; i<iMax; i++)
    {
      ItemFld oIF = oIFs[i] ;
      // Read-only fields, including the GEK fields added with no setter, get no row.
      if (!oIF.bReadOnly)
      {
        oSB.append("<tr>") ;
        // A "*" before the field name marks the item's key field.
        oSB.append("<td>"+(oIF.bKeyField ? "*" : "")+oIF.sFldName+"</td>") ;

        // --- Convert to value ---
        oIF.setValue(oItem,"1");
        // Writing "1" and then formatting it is how the form learns whether the field is
        // updatable: "1" parses for every built-in type, and getValue sets bCanUpdate as a side
        // effect. The probe value is written to a throwaway item and is not shown in the form.
        oIF.getValue(oItem);
        if (oIF.bCanUpdate)
        {
          String sSize = " size=40" ;
          // The input name carries the same "*" prefix for key fields, and entityCreate reads the
          // parameter with that prefix, so the two must stay in step.
          oSB.append("<td><input name="+(oIF.bKeyField ? "*" : "")+oIF.sFldName+" type=text"+sSize+" value=''></td>") ;
        }
        else oSB.append("<td>&nbsp;</td>") ;
        oSB.append("</tr>\r\n") ;
      }
    }
    oSB.append("</table>\r\n") ;
    // getCanUpdateStr adds the blocking onClick when updates are disabled; Cancel is left free so
    // it still returns a message.
    oSB.append("<br><input name=action type=submit value=Create"+getCanUpdateStr()+">\r\n") ;
    oSB.append("&nbsp;&nbsp;&nbsp;&nbsp;<input name=action type=submit value=Cancel>\r\n") ;
    oSB.append("</form>\r\n") ;

    // --- All Done ---
    oS.oObj = oSB.toString() ;
    // good() is called last, after oObj holds the form.
    return oS.good() ;
  }
  /**
   * Handles the create form's submit: Cancel gives a warning-styled message, and otherwise the
   * posted values are copied onto a new item and passed to ACT.createRecord.
   */
  public Status entityCreate() throws Exception
  {
    // --- See if we are canceling ---
    if ("Cancel".equals(getReqParm("action")))
    {
      Status oS = new Status();
      oS.msg("+Cancelled at user request");
      return oS.good();
    }
    String sClass = getReqParm("cls");
    if (sClass == null) return new Status().trap(new Exception("cls= not specified"));

    // --- Get fields ---
    StringBuffer oSB = new StringBuffer() ;
    Class oCls = Class.forName(sClass);
    // Two instances are needed: oTestItem takes the "1" probe values used to decide updatability,
    // so oItem receives only values from the request.
    Item oTestItem = (Item) oCls.newInstance();
    Item oItem = (Item) oCls.newInstance();
    ItemFld[] oIFs = getItemFields(oSB,oCls) ;

    // --- For each field, check if update is possible ---
    for (int i=0,iMax=oIFs.length; i<iMax; i++)
    {
      ItemFld oIF = oIFs[i] ;
      if (!oIF.bReadOnly)
      {
        System.out.println("Doing field:"+oIF.sFldName);
        oIF.setValue(oTestItem,"1");
        String sValue = oIF.getValue(oTestItem);
        if (oIF.bCanUpdate)
        {
          // Reads the parameter under the name entityCreateForm gave the input, with "*" for the
          // key field.
          sValue = getReqParm((oIF.bKeyField ? "*" : "")+oIF.sFldName);
          oIF.setValue(oItem,sValue);
        }
      }
    }

    // ---- Now create the Item ---
    Status oS = getACT().createRecord(oItem);
    // Formatted now, because oS is replaced below when the form is shown again.
    String sMsg = emitStatus(oS);

    // ---- Determine if we should return to Create Form ---
    if (oS.isGOOD() || oS.isWARN())
    {
      // After a GOOD or WARN result a fresh form is shown for the next item, with this result
      // printed above it. entityCreateForm reads cls from the same request, so the class stays the
      // same.
      oS = entityCreateForm() ;
      oS.sPriorMsg = sMsg ;
    }
    return oS;
  }

  //-----------------------------------------------------------------------------------------------
  // View Item
  //
  public Status entityView() throws Exception
  {
    // viewGEKs returns the known entity kinds as an array in oObj; any status other than 0 is
    // passed straight back.
    Status oS = getACT().viewGEKs() ;
    if (oS.nStatus != 0) return oS ;
    ACT.GdoEntityKind[] oGEKs = (ACT.GdoEntityKind[]) oS.oObj ;

    // --- Format table ---
    StringBuffer oSB = new StringBuffer() ;
    oSB.append("<table border=1>\r\n") ;
    oSB.append("<tr align=center>") ;
    oSB.append("<td><b>Action</b></td>") ;
    oSB.append("<td><b>Item Type</b></td>") ;
    oSB.append("<td><b>LastID</b></td>") ;
    oSB.append("<td><b>KeyField</b></td>") ;
    oSB.append("<td><b>Description</b></td>") ;
    oSB.append("</tr>\r\n") ;
    for (int i=0,iMax=oGEKs.length; i<iMax; i++)
    {
      GdoEntityKind oGEK = oGEKs[i] ;
      // Each kind's stored class name must load here, and the class must have a no-argument
      // constructor, because newInstance runs for each listed row.
      Class oCls = Class.forName(oGEK.sClass) ;

      // --- If we can update, add functions ---
      if (canUpdate() || !oCls.getSimpleName().equals("GdoSysUsers"))
      {

        // A new instance is made only to ask for its description, key field name and ID format.
        Item oItem = (Item) oCls.newInstance() ;
        oSB.append("<tr>") ;
        oSB.append("<td>") ;
        // Each link carries the class and the driver's own class name as h, so the follow-up
        // request can be served with the same class.
        String sHRef = "&cls="+oGEK.sClass+"&h="+this.getClass().getName() ;
        oSB.append("<a href='?op=ent.list"+sHRef+"'>&nbsp;List&nbsp;</a>&nbsp;");
        if (canUpdate())
        {
          oSB.append("<a href='?op=ent.reset"+sHRef+"' onClick='return confirm(\"OK to Reset\");'>&nbsp;Reset&nbsp;</a>&nbsp;");
        }
        oSB.append("</td>");

        oSB.append("<td>&nbsp;"+oCls.getSimpleName()+"&nbsp;</td>") ;
        // ACT.formatSeq formats the kind's last sequence number using the item instance.
        oSB.append("<td>&nbsp;"+ACT.formatSeq(oItem,oGEK.nLastSeq)+"&nbsp;</td>") ;
        oSB.append("<td>&nbsp;"+(oItem.getGekKeyField() == null ? "&nbsp;&nbsp;none" : oItem.getGekKeyField())+"&nbsp;</td>") ;
        oSB.append("<td>&nbsp;"+oItem.getGekDesc()+"&nbsp;</td>") ;
        oSB.append("</tr>\r\n") ;
      }
    }
    oSB.append("</table>\r\n") ;

    // --- If update, add a reset ALL button
    if (canUpdate())
    {
      // Sends op=ent.reset.all, which leads to entityResetAll; the confirm dialog cancels the link
      // when refused.
      oSB.append("<br><a href='?op=ent.reset.all' onClick='return confirm(\"OK to Reset ALL\");'>&nbsp;Reset&nbsp;**ALL**</a><br>") ;
    }

    // --- Complete ---
    oS.oObj = oSB.toString() ;
    return oS ;
  }
  /**
   * Resets the sequences of all kinds at once by passing every loaded class to a single
   * resetItemSequence call.
   */
  public Status entityResetAll() throws Exception
  {
    Status oS = getACT().viewGEKs() ;
    if (oS.nStatus != 0) return oS ;
    ACT.GdoEntityKind[] oGEKs = (ACT.GdoEntityKind[]) oS.oObj ;
    Class[] oClss = new Class[oGEKs.length];
    for (int i=0,iMax=oGEKs.length; i<iMax; i++)
    {
      GdoEntityKind oGEK = oGEKs[i] ;
      // Any stored class name that cannot be loaded throws here, before anything is reset.
      oClss[i] = Class.forName(oGEK.sClass);
    }

    // ---- Now reset the item sequences ---
    oS = getACT().resetItemSequence(oClss);

    // --- If good, go to group view ---
    if (oS.isGOOD() || oS.isWARN())
    {
      // On success the kind table is shown again, with the reset result printed above it.
      String sMsg1 = emitStatus(oS);
      oS = entityView() ;
      oS.sPriorMsg = sMsg1 ;
    }

    // ---- Now return ---
    return oS;
  }
  /**
   * Single-kind form of entityResetAll, driven by the cls parameter from the Reset link in
   * entityView.
   */
  public Status entityReset() throws Exception
  {
    String sClass = getReqParm("cls");
    if (sClass == null) return new Status().trap(new Exception("cls= not specified"));
    Class oCls = Class.forName(sClass);

    // ---- Now reset the item sequence ---
    Status oS = getACT().resetItemSequence(new Class[]{oCls});

    // --- If good, go to group view ---
    if (oS.isGOOD() || oS.isWARN())
    {
      // The status is formatted before oS is replaced by the refreshed kind table.
      String sMsg1 = emitStatus(oS);
      oS = entityView() ;
      oS.sPriorMsg = sMsg1 ;
    }

    // ---- Now return ---
    return oS;
  }
  /**
   * Lists every stored item of the class named by cls, one row each, with action links, the GEK id
   * and one column per field from getItemFields.
   */
  public Status entityList() throws Exception
  {
    // --- Determine class / item / func ---
    String sClass = getReqParm("cls");
    if (sClass == null) return new Status().trap(new Exception("cls= not specified"));

    Class oCls = Class.forName(sClass);
    // viewItems returns the items in oItems; any status other than 0 is passed straight back
    // before the table is built.
    Status oS = getACT().viewItems(oCls);
    if (oS.nStatus != 0) return oS ;

    StringBuffer oSB = new StringBuffer() ;
    ItemFld[] oIFs = getItemFields(oSB,oCls);

    // --- Add form header ---
    Item oI = (Item) oCls.newInstance() ;
    oSB.append("<p><b>Item "+oCls.getSimpleName()+" Description="+oI.getGekDesc()+"</b></p>\r\n") ;
    oSB.append("<table border=1>\r\n") ;
    oSB.append("<tr align=center>") ;
    oSB.append("<td><b>Action</b></td>") ;
    oSB.append("<td><b>GekID</b></td>") ;
    for (int i=0,iMax=oIFs.length; i<iMax; i++)
    {
      // Column headers follow the same order as the row cells, so a key field is starred in the
      // header only.
      oSB.append("<td><b>"+(oIFs[i].bKeyField ? "*" : "")+oIFs[i].sFldName+"</b></td>") ;
    }
    oSB.append("</tr>\r\n") ;

    for (int i=0,iMax=oS.oItems.length; i<iMax; i++)
    {
      Item oItem = oS.oItems[i] ;
      oSB.append("<tr>") ;

      // --- Add edit/delete option ---
      String sHRef = "cls="+oItem.getClass().getName()+"&h="+this.getClass().getName()+"&gid="+oItem.getGekID() ;
      oSB.append("<td align=center>") ;
      // An item whose raw update timestamp is 0 gets no Edit or Delete links; this is checked
      // before the update permission.
      if (oItem.getGekRawUTS() == 0) oSB.append("read-only") ;
      else if (canUpdate())
      {
        // The link carries cls, h and gid, which entityEdit and entityDelete both need.
        oSB.append("<a href='?op=ent.edit&"+sHRef+"'>&nbsp;Edit</a>") ;
        oSB.append("<a href='?op=ent.delete&"+sHRef+"'>&nbsp;Delete</a>") ;
      }
      else oSB.append("disabled") ;
      oSB.append("&nbsp;</td>") ;
      oSB.append("<td>&nbsp;"+oItem.getGekID()+"&nbsp;</td>") ;

      // --- For each field, output value ---
      for (int j=0,jMax=oIFs.length; j<jMax; j++)
      {
        // getValue also sets each field's bCanUpdate here; that flag is not used by the list
        // itself.
        oSB.append("<td"+oIFs[j].getListTitle(oItem)+">"+oIFs[j].getValue(oItem)+"</td>") ;
      }
      oSB.append("</tr>\r\n") ;
    }
    oSB.append("</table>\r\n") ;

    // --- All Done ---
    oS.oObj = oSB.toString() ;
    return oS;
  }

  //-----------------------------------------------------------------------------------------------
  // Delete item
  //
  public Status entityDelete() throws Exception
  {
    // --- Determine class / item / func ---
    String sClass = getReqParm("cls");
    // Both cls and gid must be present; gid must parse as an int or Integer.parseInt throws.
    if (sClass == null) return new Status().trap(new Exception("cls= not specified"));
    String sGid = getReqParm("gid");
    if (sGid == null) return new Status().trap(new Exception("gid= not specified"));

    Class oCls = Class.forName(sClass);
    // The delete result is returned as it is, with no refreshed list.
    Status oS = getACT().deleteItem(oCls,Integer.parseInt(sGid));
    return oS ;
  }

  //-----------------------------------------------------------------------------------------------
  // Item edit form
  //
  public Status entityEdit() throws Exception
  {
    // --- Determine class / item / func ---
    String sClass = getReqParm("cls");
    // Same cls and gid rules as entityDelete; the item is loaded by viewItem and a non-zero status
    // is returned unchanged.
    if (sClass == null) return new Status().trap(new Exception("cls= not specified"));
    String sGid = getReqParm("gid");
    if (sGid == null) return new Status().trap(new Exception("gid= not specified"));

    Class oCls = Class.forName(sClass);
    Status oS = getACT().viewItem(oCls,Integer.parseInt(sGid));
    if (oS.nStatus != 0) return oS ;

    StringBuffer oSB = new StringBuffer() ;
    // Any "has no setter" notes land in oSB above the form header.
    ItemFld[] oIFs = getItemFields(oSB,oCls);
    Item oItem = oS.oItem ;

    // --- Add form header ---
    oSB.append("<p><b>Item "+oCls.getSimpleName()+" Description="+oItem.getGekDesc()+"</b></p>\r\n") ;
    oSB.append("<form action=''>\r\n") ;
    oSB.append("<input name=op  type=hidden value='ent.update'>\r\n") ;
    oSB.append("<input name=cls type=hidden value='"+oItem.getClass().getName()+"'>\r\n") ;
    // gid and ts go back with the submit. entityUpdate requires ts and passes it as a long to
    // updateItem together with the item it reloads.
    oSB.append("<input name=gid type=hidden value='"+oItem.getGekID()+"'>\r\n") ;
    oSB.append("<input name=ts  type=hidden value='"+oItem.getGekRawUTS()+"'>\r\n") ;
    oSB.append("<table border=1>\r\n") ;
    oSB.append("<tr align=center><td>Field</td><td>Value</td></tr>\r\n") ;
    oSB.append("<tr><td>UpdateTS</td>") ;
    oSB.append("<td>"+oItem.getGekUpdateTS()+"</td></tr>") ;
    oSB.append("<tr><td>GekID</td>") ;
    oSB.append("<td>"+oItem.getGekID()+"</td></tr>") ;

    // --- For each item field, add display / edit capability ---
    for (int i=0,iMax=oIFs.length; i<iMax; i++)
    {
      ItemFld oIF = oIFs[i] ;
      if (!oIF.bReadOnly)
      {
        oSB.append("<tr>") ;
        oSB.append("<td>"+(oIF.bKeyField ? "*" : "")+oIF.sFldName+"</td>") ;

        // --- Convert to value ---
        String sValue = oIF.getValue(oItem) ;
        // Only field types that setValue can parse get an edit control; the others show their
        // formatted value as plain text.
        if (oIF.bCanUpdate)
        {
          // --- The edit box takes the whole string, not the shortened list value ---
          Object oVal = oIF.oGet.invoke(oItem) ;
          // For non-string values the formatted value is used: a Text is escaped in full, and a
          // primitive byte becomes the -1/0/1 selector in getEditHTML.
          oSB.append("<td>"+getEditHTML(oIF,false,oVal instanceof String ? escapeHtml((String) oVal) : sValue)+"</td>");
        }
        else oSB.append("<td>"+sValue+"</td>") ;
        oSB.append("</tr>\r\n") ;
      }
    }
    oSB.append("</table>\r\n") ;
    oSB.append("<br><input name=action type=submit value=Update>\r\n") ;
    oSB.append("&nbsp;&nbsp;&nbsp;&nbsp;<input name=action type=submit value=Cancel>\r\n") ;
    oSB.append("</form>\r\n") ;

    // --- All Done ---
    oS.oObj = oSB.toString() ;
    // good() marks the status after the form is built; a failed viewItem has already returned
    // above.
    return oS.good();
  }
  /**
   * Picks the input control for a field from the getter's return type: a checkbox for either
   * boolean type, a three-way selector for a primitive byte, and a text box for anything else.
   * With bCreate set, the value is cleared first.
   */
  String getEditHTML(ItemFld oIF, boolean bCreate, String sValue) throws Exception
  {
    Class oCls = oIF.oGet.getReturnType();
    if (bCreate) sValue = "";

    // --- Parse value and convert to editable field ---
    String sClass = oCls.getName();

    if (sClass.equals(Boolean.class.getName()) || sClass.equals(Boolean.TYPE.getName()))
    {
      // --- Check input ---
      String sChecked = "" ;
      // Only the exact text "true" checks the box. The submitted value is "true", and entityUpdate
      // turns a missing parameter into "false" for Boolean fields.
      if ("true".equals(sValue)) sChecked = " checked" ;
      return  "<input type=checkbox name="+oIF.sFldName+sChecked+" value=true>" ;
    }
    // Only the primitive byte gets the selector; a Byte wrapper field falls through to the text
    // box.
    if (sClass.equals(Byte.TYPE.getName()))
    {
      // --- Create drop down selector ---
      StringBuffer oSB = new StringBuffer() ;
      // When creating, "-1" pre-selects "Not set". Otherwise the value must parse as an int or
      // parseInt throws, e.g. "1" selects TRUE.
      if (bCreate) sValue = "-1" ;
      int nValue = Integer.parseInt(sValue);

      // --- Create selector ---
      oSB.append("\r\n<select name="+oIF.sFldName+">\r\n");
      oSB.append("  <option value='-1'"+(nValue ==  -1 ? " selected" : "")+">Not set</option>\r\n") ;
      oSB.append("  <option value='0'"+(nValue ==  0 ? " selected" : "")+">FALSE</option>\r\n") ;
      oSB.append("  <option value='1'"+(nValue ==  1 ? " selected" : "")+">TRUE</option>\r\n") ;
      oSB.append("</select>\r\n");
      return oSB.toString() ;
    }

    // --- Default to free edit text box ---
    if (sValue == null) sValue = "" ;
    // A null value becomes an empty string so the box never shows "null".
    return "<input type=text name="+oIF.sFldName+" size=60 value='"+sValue+"'>" ;
  }

  // -----------------------------------------------------------------------------------------------
  // Update entity
  //
  public Status entityUpdate() throws Exception
  {
    // --- See if we are canceling ---
    String sAction = getReqParm("action");
    // Cancel returns a warning-styled message and skips every other parameter check.
    if ("Cancel".equals(sAction))
    {
      Status oS = new Status();
      oS.msg("+Cancelled at user request");
      return oS.good();
    }

    // --- Determine class / item / func ---
    StringBuffer oSB = new StringBuffer() ;
    String sClass = getReqParm("cls");
    if (sClass == null) return new Status().trap(new Exception("cls= not specified"));
    String sGid = getReqParm("gid");
    if (sGid == null) return new Status().trap(new Exception("gid= not specified"));
    String sTS  = getReqParm("ts");
    // All three of cls, gid and ts are required before anything is loaded.
    if (sTS == null) return new Status().trap(new Exception("ts= not specified"));

    Class oCls = Class.forName(sClass);
    // The item is loaded through readItemForUpdate, and any non-zero status is returned before
    // fields are touched.
    Status oS = getACT().readItemForUpdate(oCls,Integer.parseInt(sGid));
    if (oS.nStatus != 0) return oS ;

    // --- Get fields ---
    ItemFld[] oIFs = getItemFields(oSB,oCls) ;
    // Posted values are applied to this loaded item, so fields not on the form keep their stored
    // values.
    Item oItem = oS.oItem ;

    // --- For each field, check if update is possible ---
    for (int i=0,iMax=oIFs.length; i<iMax; i++)
    {
      ItemFld oIF = oIFs[i] ;
      if (!oIF.bReadOnly)
      {
        // Fields are read by plain name with no "*" prefix, matching the names used by
        // getEditHTML.
        String sVal = getReqParm(oIF.sFldName);
        // --- An unchecked checkbox sends no parameter: it means false ---
        if (sVal == null && oIF.oGet.invoke(oItem) instanceof Boolean) sVal = "false" ;
        // A missing non-boolean field is left as it is and noted in the page output instead of
        // failing the update.
        if (sVal == null)
        {
          oSB.append(warn("*Field "+oIF.sFldName+" not in param list")) ;
        }
        else
        {
          // A value that cannot be parsed for the field's type throws here, before updateItem is
          // called.
          oIF.setValue(oItem,sVal);
        }
      }
    }

    // ---- Now update the Item ---
    oS = getACT().updateItem(oItem,Long.parseLong(sTS));
    // oSB holds the no-setter notes and the missing-field warnings, shown after the update result.
    oS.oObj = oSB.toString();

    // --- All Done ---
    return oS;
  }

  //-----------------------------------------------------------------------------------------------
  // Define a new link table
  //
  public Status formLinkTable() throws Exception
  {
    // --- Get Items ---
    String[] sItems = getItemSet();

    // --- Emit form ---
    StringBuffer oSB = new StringBuffer() ;
    // Builds the link-table definition form, which submits op=lnk.alloc to allocLinkTable.
    oSB.append("<form action=''>\r\n") ;
    oSB.append("<table border=1>\r\n") ;
    oSB.append("<input type=hidden name=op value='lnk.alloc'>\r\n") ;
    oSB.append("<tr align=center>\r\n") ;
    oSB.append("<td><b>Par.Item</b></td>\r\n") ;
    oSB.append("<td><b>Kid.Item</b></td>\r\n") ;
    oSB.append("<td><b>RelIDValue</b></td>\r\n") ;
    oSB.append("<td><b>StrKey</b></td>\r\n") ;
    oSB.append("<td><b>UTS Col</b></td>\r\n") ;
    oSB.append("<td><b>Why Col)</b></td>\r\n") ;
    oSB.append("<td><b>Who</b></td></tr>\r\n") ;
    oSB.append("<tr>\r\n") ;
    oSB.append("<td>\r\n") ;
    oSB.append("<select name=par>\r\n") ;
    // The parent selector pre-selects the first class and the child selector the second;
    // emitOptions falls back to the first when there is only one.
    emitOptions(oSB,sItems,0);
    oSB.append("</select>\r\n") ;
    oSB.append("</td>\r\n") ;
    oSB.append("<td>\r\n") ;
    oSB.append("<select name=kid>\r\n") ;
    emitOptions(oSB,sItems,1);
    oSB.append("</select>\r\n") ;
    oSB.append("</td>\r\n") ;
    oSB.append("<td title='Relative ID or 0 if multiple or not stored'>\r\n");
    // The RelID box starts at "0"; allocLinkTable parses it as a short, so it must not be left
    // empty.
    oSB.append("<input type=text value=0 name=RelID  size=24>\r\n");
    oSB.append("</td>\r\n");
    oSB.append("<td title='check to store StrKey as part of Link Key'>\r\n");
    // Unchecked checkboxes send nothing; allocLinkTable treats a present parameter as true.
    oSB.append("<input type=checkbox name=StrKey >\r\n");
    oSB.append("</td>\r\n");
    oSB.append("<td title='check to store CreateTS (Nearest second) if useful'>\r\n");
    oSB.append("<input type=checkbox name=CreateTS >\r\n");
    oSB.append("</td>\r\n");
    oSB.append("<td title='check to store RelIDs so multiple types can be stored in one LinkTable (ie The Why column). Known as Multi-Why'>\r\n");
    // The RelIDs box is passed on as the "why" flag to ACT.allocLinkTable, matching the "Why Col"
    // header.
    oSB.append("<input type=checkbox name=RelIDs >\r\n");
    oSB.append("</td>\r\n");
    oSB.append("<td title='check to store link creator string if useful (debugging)'>\r\n");
    oSB.append("<input type=checkbox name=Who >\r\n");
    oSB.append("</td>\r\n");
    oSB.append("</tr>\r\n") ;
    oSB.append("</table>\r\n") ;
    oSB.append("<br>\r\n") ;
    oSB.append("<input type=submit name=action value=Define>\r\n");
    oSB.append("</form>\r\n") ;

    // --- Return form ---
    Status oS = new Status();
    // The form goes into oObj so the caller shows it as the page body.
    oS.oObj = oSB.toString();
    return oS.good() ;
  }
  /**
   * Writes one option per class, labelled with the part after the last dot, e.g. "a.b.Foo" becomes
   * "Foo", and a name with no dot is shown whole. An out-of-range selection index falls back to 0.
   */
  void emitOptions(StringBuffer oSB, String[] sItems, int nSelIX) throws Exception
  {
    if (nSelIX >= sItems.length) nSelIX = 0;
    for (int i=0,iMax=sItems.length; i<iMax; i++)
    {
      String sClass = sItems[i];
      String sName  = sClass.substring(sClass.lastIndexOf(".")+1);
      String sSelected = i==nSelIX ? "selected" : "";
      oSB.append("<option value='"+sClass+"' "+sSelected+">"+sName+"</option>\r\n") ;
    }
    // The nested class name with '$' is what Class.forName accepts, so allocLinkTable can load
    // this choice like any other; addLinkEntries treats this class as a side with no id list.
    oSB.append("<option value='com.cyroro.act.ACT$Variable'>-- Variable --</option>\r\n") ;
  }
  public Status allocLinkTable() throws Exception
  {
    // --- Build linkage request ---
    LinkReq oLR = new LinkReq();
    // Both class names come from the option values written by emitOptions, and an unknown name
    // throws.
    oLR.oParClass = Class.forName(getReqParm("par"));
    oLR.oKidClass = Class.forName(getReqParm("kid"));
    oLR.nRelID    = Short.parseShort(getReqParm("RelID"));

    // --- Flag is set when the parameter is present ---
    boolean bStrKey = getReqParm("StrKey") != null;
    // The form's RelIDs checkbox becomes the "why" flag.
    boolean bWhy   = getReqParm("RelIDs") != null;
    boolean bWho    = getReqParm("Who") != null;
    boolean bCTS    = getReqParm("CreateTS") != null;

    // --- Do it ---
    Status oS = getACT().allocLinkTable(oLR,bWhy,bWho,bCTS,bStrKey);

    // --- Go back to main list ---
    if (oS.isGOOD() || oS.isWARN())
    {
      // On success, the allocation result and the refreshed list of link tables, whose HTML is in
      // oObj, are joined into sPriorMsg above a new blank definition form.
      String sMsg1 = emitStatus(oS);
      oS = viewLinkTables();
      String sMsg2 = emitStatus(oS);
      oS = formLinkTable();
      oS.sPriorMsg = sMsg1+"<hr>"+sMsg2;
    }
    return oS ;
  }
  public Status resetLinkTable() throws Exception
  {
    // --- Determine linkage ---
    long mLinkID = Long.parseLong(getReqParm("lid","-1"));

    // --- Reset the linkage ---
    Status oS = getACT().modifyLinks(mLinkID,null,true);
    // modifyLinks with a null link array and true is used here to clear the table; anything other
    // than GOOD is turned into a failure.
    if (!oS.isGOOD()) return oS.fail("loadLinkControlRecord "+ACT.picLCR(mLinkID)+" failed") ;
    // Put in oObj so emitStatus prints the text under the status line.
    oS.oObj = "LinkTable reset";

    // --- Do status ---
    String sMsg = emitStatus(oS);
    if (oS.isGOOD() || oS.isWARN())
    {
      // After the reset, the page shows the list of link tables with the reset result above it.
      oS = viewLinkTables();
      oS.sPriorMsg = sMsg;
    }
    return oS;
  }
  /**
   * Builds the insert form for one link table: a column of radio buttons for each side that has
   * stored items, or a free text box for a Variable side.
   */
  public Status addLinkEntries() throws Exception
  {
    // --- Determine linkage ---
    long mLinkID = Long.parseLong(getReqParm("lid","-1"));

    // --- Start by viewing current linkage ---
    Status oS = getACT().loadLinkControlRecord(mLinkID);
    // The control record's table is needed below to decide which optional inputs to show.
    if (!oS.isGOOD()) return oS.fail("loadLinkControlRecord "+ACT.picLCR(mLinkID)+" failed") ;

    // --- Init arrays ----
    int[] oParIDs = null ;
    int[] oKidIDs = null ;

    // --- Of the view above, get items and ids ---
    ACT.LinkControlRecord oLCR = (ACT.LinkControlRecord) oS.oObj ;
    Class oParCls = getACT().getParLinkClass(mLinkID);
    Class oKidCls = getACT().getKidLinkClass(mLinkID);
    // A Variable side has no item list, so its id array stays null until it is replaced by an
    // empty array.
    if (!oParCls.getName().equals(ACT.Variable.class.getName()))
    {
      oS = getACT().getItemIDs(oParCls);
      if (!oS.isGOOD()) return oS;
      oParIDs = (int[]) oS.oObj;
      // A real class with no stored items stops the form, since no link could be made to it.
      if (oParIDs.length == 0) return oS.fail("No ParIDs to link");
    }
    if (!oKidCls.getName().equals(ACT.Variable.class.getName()))
    {
      oS = getACT().getItemIDs(oKidCls);
      if (!oS.isGOOD()) return oS;
      oKidIDs = (int[]) oS.oObj;
      if (oKidIDs.length == 0) return oS.fail("No KidIDs to link");
    }

    // --- Convert to empty arrays if needed ---
    if (oParIDs == null) oParIDs = new int[0];
    if (oKidIDs == null) oKidIDs = new int[0];

    // --- Format the list of available items ---
    int nMax  = oKidIDs.length > oParIDs.length ? oKidIDs.length : oParIDs.length;
    // With both sides Variable, both arrays are empty and nMax would be 0, so one row is forced to
    // hold the two text boxes. With 3 parent ids and 5 child ids, 5 rows are drawn, and the parent
    // cells of rows 4 and 5 are blank.
    if (nMax == 0) nMax = 1; // allow for the variable case
    StringBuffer oSB = new StringBuffer() ;
    String sLCR = ACT.picLCR(mLinkID);
    oSB.append("<p>Insert into: <b>"+sLCR+"</b></p>\r\n") ;
    oSB.append("<form action=''>\r\n") ;
    oSB.append("<input name=op  type=hidden value='lnk.insert'>\r\n") ;
    oSB.append("<input name=lid type=hidden value='"+ mLinkID+"'>\r\n") ;
    oSB.append("<table border=1>\r\n") ;
    oSB.append("<tr align=center><td><b>Par.IDs</b></td><td><b>Kid.IDs</b></td></tr>\r\n") ;
    for (int i=0,iMax=nMax; i<iMax; i++)
    {
      oSB.append("<tr><td>") ;
      if (i >= oParIDs.length)
      {
        // The text box is drawn only on the first row, so a Variable side gets a single input.
        if (oParIDs.length == 0 && i == 0)
        {
          oSB.append("<input type=text name=ParID>&nbsp;Enter ParID");
        }
        else
        {
          oSB.append("&nbsp;") ;
        }
      }
      else
      {
        // All radio buttons share the name ParID, so exactly one parent id is submitted.
        oSB.append("<input type=radio value="+oParIDs[i]+" name=ParID>"+ oParIDs[i]);
      }
      oSB.append("</td><td>") ;
      if (i >= oKidIDs.length)
      {
        if (oKidIDs.length == 0 && i == 0)
        {
          oSB.append("<input type=text name=KidID>&nbsp;Enter KidID");
        }
        else
        {
          oSB.append("&nbsp;") ;
        }
      }
      else
      {
        oSB.append("<input type=radio value="+oKidIDs[i]+" name=KidID>"+ oKidIDs[i]);
      }
      oSB.append("</td></tr>\r\n") ;
    }
    oSB.append("</table>\r\n") ;

    // --- Add static values ---
    oSB.append("<br>");
    // Each extra input appears only when the table stores that column, i.e. when its array is
    // non-null.
    if (oLCR.oLT.nRelIDs != null)  oSB.append("<b>RelID:</b>&nbsp;&nbsp;<input name=RelID type=text value='' size=10><br>\r\n");
    if (oLCR.oLT.sWhoStrs != null) oSB.append("<b>Who:</b>&nbsp;&nbsp;<input name=Who type=text value='' size=30><br>\r\n");
    if (oLCR.oLT.sStrKeys != null) oSB.append("<b>StrKey:</b>&nbsp;&nbsp;<input name=StrKey type=text value='' size=30><br>\r\n");

    // --- Add submit stuff ---
    oSB.append("<br><input name=action type=submit value=Insert>\r\n") ;
    // The form submits op=lnk.insert; the Cancel button is also a submit under the same op.
    oSB.append("&nbsp;&nbsp;&nbsp;&nbsp;<input name=action type=submit value=Cancel>\r\n") ;
    oSB.append("</form>\r\n") ;
    oS.oObj = oSB.toString();
    return oS ;
  }
  /**
   * Handles op=lnk.insert: builds one Link from the posted ids and optional values and passes it
   * to ACT.modifyLinks.
   */
  public Status insertLinkEntry() throws Exception
  {
    // --- Determine linkage ---
    long mLinkID = Long.parseLong(getReqParm("lid","-1"));
    Status oS = new Status();
    ACT.Link oL = new ACT.Link();
    String sParID = getReqParm("ParID");
    // Missing either id fails at once. A posted value must parse as an int or parseInt throws.
    if (sParID == null) return oS.fail("No ParID selected");
    String sKidID = getReqParm("KidID");
    if (sKidID == null) return oS.fail("No KidID selected");
    oL.nParent = Integer.parseInt(sParID);
    oL.nChild  = Integer.parseInt(sKidID);

    // --- Set RelID if we got one ---
    String sRelID = getReqParm("RelID");
    // An empty or missing RelID becomes 0. Who and StrKey become null instead of empty strings.
    if (sRelID != null && sRelID.length() > 0) oL.nWhy = Short.parseShort(sRelID);
    else oL.nWhy = 0;

    // --- Set who if we got one ---
    String sWho = getReqParm("Who");
    if (sWho != null && sWho.length() > 0) oL.sWho = sWho;
    else oL.sWho = null;

    // --- Set StrKey if we got one ---
    String sStrKey = getReqParm("StrKey");
    if (sStrKey != null && sStrKey.length() > 0) oL.sStrKey = sStrKey;
    else oL.sStrKey = null;

    // --- Now insert the record ---
    oS = getACT().modifyLinks(mLinkID,new ACT.Link[]{oL});
    // modifyLinks records a per-link message and status on the Link object; they are read from oL
    // after the call.
    oS.oObj = "msg="+oL.sMsg+" stat="+oL.nStatus;

    // --- Return to display record ---
    if (oS.isGOOD() || oS.isWARN())
    {
      // On success, the insert result, the link listing for the same lid and then the table list
      // are combined, with the first two formatted into sPriorMsg.
      String sMsg1 = emitStatus(oS);
      oS = viewLinks();
      String sMsg2 = emitStatus(oS);
      oS = viewLinkTables() ;
      oS.sPriorMsg = sMsg1+"<hr>"+sMsg2 ;
    }
    return oS;
  }
  public Status removeLinkEntry() throws Exception
  {
    // --- Determine linkage ---
    long mLinkID = Long.parseLong(getReqParm("lid","-1"));
    // Reads par, kid, why and strkey, the names used in the Remove links built by viewLinks.
    Status oS = new Status();
    ACT.Link oL = new ACT.Link();
    String sParID = getReqParm("par");
    if (sParID == null) return oS.fail("No par selected");
    String sKidID = getReqParm("kid");
    if (sKidID == null) return oS.fail("No kid selected");
    oL.nParent = Integer.parseInt(sParID);
    oL.nChild  = Integer.parseInt(sKidID);
    // The same modifyLinks call as insertion is used; this flag tells it to remove the link.
    oL.bRemove = true;

    // --- Set RelID if we got one ---
    String sRelID = getReqParm("why");
    if (sRelID != null && sRelID.length() > 0) oL.nWhy = Short.parseShort(sRelID);
    else oL.nWhy = 0;

    // --- Set StrKey if we got one ---
    String sStrKey = getReqParm("strkey");
    // Without a strkey parameter, oL.sStrKey keeps whatever value a new Link starts with.
    if (sStrKey != null && sStrKey.length() > 0) oL.sStrKey = sStrKey;

    // --- Now remove the record ---
    oS = getACT().modifyLinks(mLinkID,new ACT.Link[]{oL});
    // As in insertion, the per-link outcome is read back from oL.
    oS.oObj = "msg="+oL.sMsg+" stat="+oL.nStatus;

    // --- Return to display record ---
    String sMsg = emitStatus(oS);
    if (oS.isGOOD() || oS.isWARN())
    {
      // The same link table is listed again, since lid is still in the request.
      oS = viewLinks();
      oS.sPriorMsg = sMsg ;
    }
    return oS;
  }
  /**
   * Lists every link in one table; columns for optional data show a blank cell when the table does
   * not store them.
   */
  public Status viewLinks() throws Exception
  {
    // --- Determine linkage ---
    long mLinkID = Long.parseLong(getReqParm("lid","-1"));
    String sLCR = ACT.picLCR(mLinkID);

    // --- View a currently allocated linkage  ---
    StringBuffer oSB = new StringBuffer() ;
    oSB.append("<p>Display of: <b>"+sLCR+"</b></p>\r\n") ;

    // --- Get link table ---
    Status oS = getACT().loadLinkControlRecord(mLinkID);
    // The control record is read from oObj before the GOOD check, so a failed load may leave it
    // null; it is only used after that check.
    ACT.LinkControlRecord oLCR = (ACT.LinkControlRecord) oS.oObj ;
    if (!oS.isGOOD()) return oS.fail("loadLinkControlRecord "+ACT.picLCR(mLinkID)+" failed") ;

    // --- Format table ---
    oSB.append("<table border=1>\r\n") ;
    oSB.append("<tr align=center>") ;
    oSB.append("<td><b>Action</b></td><td><b>ParID</b></td><td><b>KidID</b></td><td><b>Why</b></td><td><b>StrKey</b></td><td><b>CreateTS</b></td><td><b>Who</b></td>") ;
    oSB.append("</tr>\r\n") ;

    // --- For each linkage, emit ---
    ACT.LinkTable oLT  = oLCR.oLT ;
    // The link table keeps parallel arrays indexed by row; the row count comes from nParGids, and
    // the other arrays are read at the same index.
    for (int i=0,iMax=oLT.nParGids.length; i<iMax; i++)
    {
      // --- Start a new row
      oSB.append("<tr>") ;

      // ---- Display row ---
      String sHRef = "&lid="+mLinkID+"&h="+this.getClass().getName()+"&par="+oLT.nParGids[i]+"&kid="+oLT.nKidGids[i];
      if (oLT.nRelIDs != null)               sHRef = sHRef + "&why="+oLT.nRelIDs[i];
      if (oLT.sStrKeys != null)
      {
        // The string key is URL-encoded in UTF-8 so spaces and '&' survive in the query string.
        if (oLT.sStrKeys[i] != null)         sHRef = sHRef + "&strkey="+URLEncoder.encode(oLT.sStrKeys[i],"UTF-8");
      }
      if (canUpdate()) oSB.append("<td>&nbsp;<a href='?op=lnk.remove"+sHRef+"'>Remove</a>&nbsp;</td>") ;
      else   oSB.append("<td>disabled</td>") ;
      oSB.append("<td>"+oLT.nParGids[i]+"</td>") ;
      oSB.append("<td>"+oLT.nKidGids[i]+"</td>") ;
      if (oLT.nRelIDs != null)   oSB.append("<td>"+oLT.nRelIDs[i]+"</td>") ;
      else                                oSB.append("<td>&nbsp;</td>") ;
      // String.valueOf shows a missing entry as "null" instead of failing, and the text is escaped
      // before output.
      if (oLT.sStrKeys != null)  oSB.append("<td>"+escapeHtml(String.valueOf(oLT.sStrKeys[i]))+"</td>") ;
      else                                oSB.append("<td>&nbsp;</td>") ;
      // Stored creation times are turned into a Date by ACT.getDateTS and printed with picTS.
      if (oLT.nCreateTSs != null) oSB.append("<td>"+picTS(ACT.getDateTS(oLT.nCreateTSs[i]))+"</td>") ;
      else                                  oSB.append("<td>&nbsp;</td>") ;
      if (oLT.sWhoStrs != null)   oSB.append("<td>"+escapeHtml(String.valueOf(oLT.sWhoStrs[i]))+"</td>") ;
      else                                oSB.append("<td>&nbsp;</td>") ;

      // ---- Complete row ---
      oSB.append("</tr>\r\n") ;
    }
    oSB.append("</table>\r\n") ;

    // --- All Done ---
    oS.oObj = oSB.toString() ;
    return oS ;
  }
  public Status viewLinkTables() throws Exception
  {
    // getLinkTableKeys returns the link ids as an Object[] of Long values.
    Status oS = getACT().getLinkTableKeys();
    if (!oS.isGOOD()) return oS;
    Object[] oObjs = (Object[]) oS.oObj;

    // ---- Format table ---
    StringBuffer oSB = new StringBuffer() ;
    oSB.append("<table border=1>\r\n") ;
    oSB.append("<tr align=center>") ;
    oSB.append("<td><b>Action</b></td><td><b>LinkKey</b></td><td><b>LinkStr</b></td><td><b>Rows</b></td><td><b>StrKey</b></td><td><b>UTS Col</b></td><td><b>Why Col</b></td><td><b>Who Col</b></td>") ;
    oSB.append("</tr>\r\n") ;
    for (int i=0,iMax=oObjs.length; i<iMax; i++)
    {
      oSB.append("<tr>") ;
      Long oLong = (Long) oObjs[i] ;
      long mLinkID = oLong.longValue() ;

      // --- Get link table ---
      oS = getACT().loadLinkControlRecord(mLinkID);
      // A table whose control record fails to load gets one red row instead of stopping the whole
      // list.
      if (!oS.isGOOD()) oSB.append("<td colspan=10>"+alert(ACT.picLCR(mLinkID)+" failed")+"</td>") ;
      else
      {
        ACT.LinkControlRecord oLCR = (LinkControlRecord) oS.oObj ;
        ACT.LinkTable oLT = oLCR.oLT ;

        // --- Display Items ---
        String sHRef = "&lid="+mLinkID+"&h="+this.getClass().getName() ;
        oSB.append("<td>");
        if (canUpdate()) oSB.append("&nbsp;<a href='?op=lnk.add"+sHRef+"'>Add</a>");
        oSB.append("&nbsp;&nbsp;<a href='?op=lnk.list"+sHRef+"'>List</a>&nbsp;");
        if (canUpdate())  oSB.append("&nbsp;&nbsp;<a href='?op=lnk.reset"+sHRef+"' onClick='return confirm(\"OK to Reset\");'>Reset</a>&nbsp;");
        oSB.append("</td>");

        oSB.append("<td>"+mLinkID+"</td>") ;
        oSB.append("<td>"+ACT.strLCR(mLinkID)+"</td>") ;
        // The row count is the length of the parent-id array.
        oSB.append("<td>"+oLT.nParGids.length+"</td>") ;
        // The four true/false cells show which optional columns the table stores.
        oSB.append("<td>"+(oLT.sStrKeys != null)+"</td>") ;
        oSB.append("<td>"+(oLT.nCreateTSs != null)+"</td>") ;
        oSB.append("<td>"+(oLT.nRelIDs != null)+"</td>") ;
        oSB.append("<td>"+(oLT.sWhoStrs != null)+"</td>") ;
      }

      // --- Completion row ---
      oSB.append("</tr>\r\n") ;
    }
    oSB.append("</table>\r\n") ;

    // --- Done, return ---
    oS.oObj = oSB.toString();
    return oS ;
  }


  //-----------------------------------------------------------------------------------------------
  // Property override methods
  //
  ItemFld[] getItemFields(StringBuffer oSB, Class oCls) throws Exception
  {
    // --- Get all method names ---
    ArrayList<ItemFld> oLst = new ArrayList<ItemFld>();
    // getMethods returns the public methods, inherited ones included, in no set order, so field
    // order on the pages follows whatever order the reflection call gives. A throwaway instance is
    // made to read the key field name and to probe the GEK timestamp setters in isNOP.
    Method[] oMeths = oCls.getMethods();
    Item oI = (Item) oCls.newInstance ();
    String sKeyField = oI.getGekKeyField() ;

    // --- First do non-GEK getters ---
    for (int i=0,iMax=oMeths.length; i<iMax; i++)
    {
      Method oMeth = oMeths[i] ;
      String sName = oMeth.getName();
      ItemFld oIF  = null;

      // --- Skip non getters ---
      if (sName.startsWith("get") && !sName.startsWith("getGek"))
      {
        // --- Add item to list ---
        if (!oSkipGets.contains(sName))
        {
          // --- Find setter method ---
          String sSet = "set"+oMeth.getName().substring(3);
          // The setter must take exactly the getter's return type; a lookup failure is swallowed
          // and leaves oSet null.
          Method oSet = null ;
          try { oSet = oCls.getMethod(sSet,oMeth.getReturnType()) ; } catch (Exception e) {}

          // --- If we have a setter, it is updatable ---
          if (oSet != null)
          {
            // --- create a field object  ---
            oIF = new ItemFld(this,oCls,oMeth,sName,oSet);

            // --- See if it is the key fields ---
            if (oIF.sFldName.equals(sKeyField)) oIF.bKeyField = true ;
          }
          else
          {
            // --- No setter; readonly ---
            oSB.append("Meth="+oMeth.getName()+" cls="+oMeth.getReturnType().getName()+" has no setter<br>") ;
          }
        }

        // --- If we have a field to add, add it ---
        if (oIF != null) oLst.add(oIF);
      }
    }

    // --- Now do GEK parameters ---
    for (int i=0,iMax=oMeths.length; i<iMax; i++)
    {
      // Second pass: GEK getters are added after the ordinary fields, and all of them get a null
      // setter, so they are only displayed.
      Method oMeth = oMeths[i] ;
      String sName = oMeth.getName();
      ItemFld oIF  = null;

      // --- Skip non-GEK getters ---
      if (!sName.startsWith("getGek")) continue ;

      // --- Get GEK fields ---
      if ((sName.equals("getGekCreateTS") || sName.equals("getGekUpdateTS")) && !isNOP(oCls,oMeth,oI)) oIF = new ItemFld(this,oCls,oMeth,sName,null);
      // getGekAdlerSum is added whenever the class has it, with no setter check.
      if (sName.equals("getGekAdlerSum"))     oIF = new ItemFld(this,oCls,oMeth,sName,null);

      // --- If we have a field to add, add it ---
      if (oIF != null) oLst.add(oIF);
    }

    // --- Return fields ---
    return oLst.toArray(new ItemFld[oLst.size()]);
  }
  /**
   * Returns true when a GEK timestamp getter does not really hold a value: either there is no
   * setter of the getter's type, or a Date passed to that setter does not come back as a Date.
   */
  boolean isNOP(Class oCls, Method oMeth, Item oI) throws Exception
  {
    // --- Find setter method ---
    String sSet = "set"+oMeth.getName().substring(3);
    Method oSet = null ;
    // Same setter lookup as in getItemFields.
    try { oSet = oCls.getMethod(sSet,oMeth.getReturnType()) ; } catch (Exception e) {}

    // --- If no setter, NOP ---
    if (oSet == null) return true ;

    // --- Set a date/time on the item; see if you get it back ---
    oSet.invoke(oI,new Date()) ;
    // The probe writes to the instance passed in, which is the throwaway item made by
    // getItemFields.
    Object oObj = oMeth.invoke(oI) ;

    // --- If it is a field, no NOP; else it is a NOP ---
    if (oObj instanceof Date) return false ;

    // --- Getter did not return the date; it is a NOP ---
    return true;
  }

  //-----------------------------------------------------------------------------------------------
  // Fields to skip in final output
  //
  HashSet oSkipGets = new HashSet();

  //-----------------------------------------------------------------------------------------------
  // Actions that involve pmf information
  //
  public Status pmfProperties() throws Exception
  {
    // Lists the persistence manager factory's supported options, its properties and six default
    // flags, one line each.
    Status oS = new Status();
    PersistenceManagerFactory oPMF = PMF.get();
    StringBuffer oSB = new StringBuffer();
    addLine(oSB,"<h3>PersistentManager Properties</h3>");

    // --- Display specified options ---
    addLine(oSB,"<b>*** Specified Options ***</b>");
    // supportedOptions returns a Collection whose entries are cast to String.
    Collection oC = oPMF.supportedOptions();
    Iterator oI = oC.iterator();
    while (oI.hasNext()) addLine(oSB,(String) oI.next());

    // --- Display properties ---
    addLine(oSB,"<b>*** Properties ***</b>");
    // Each property key is cast to String, and String.valueOf shows a null value as "null".
    oI = oPMF.getProperties().entrySet().iterator();
    while (oI.hasNext())
    {
      // --- Split into key and values ---
      @SuppressWarnings("rawtypes")
      Map.Entry oE = (Map.Entry) oI.next();
      String sKey = (String) oE.getKey();
      String sVal = String.valueOf(oE.getValue());
      addLine(oSB,sKey+"="+sVal);
    }

    // --- Display options ---
    addLine(oSB,"<b>*** Default Options ***</b>");
    addLine(oSB,"IgnoreCache="+oPMF.getIgnoreCache());
    addLine(oSB,"NonTransactionalRead="+oPMF.getNontransactionalRead());
    addLine(oSB,"NonTransactionalWrite="+oPMF.getNontransactionalWrite());
    addLine(oSB,"Optimistic="+oPMF.getOptimistic());
    addLine(oSB,"RestoreValues="+oPMF.getRestoreValues());
    addLine(oSB,"RetainValues="+oPMF.getRetainValues());

    // --- Complete ---
    oS.sMsgs = new String[]{"PMF Property Display complete"};
    // The listing goes into oObj and the single message goes into sMsgs, so emitStatus shows both.
    oS.oObj  = oSB.toString();
    return oS.good();
  }
  /**
   * Appends a line break after each line so that every entry shows on its own line.
   */
  void addLine(StringBuffer oSB, String sLine) { oSB.append(sLine+"<br>"); };
}
