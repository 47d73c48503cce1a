package com.cyroro.act.example;

import com.cyroro.act.ACT;
import com.cyroro.act.ActDriver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The web app's part of the admin console: request parameters, the ACT instance, update mode and the Item kinds.
 */
public class ExampleDriver extends ActDriver
{
    private final boolean bDemo;

    /**
     * parameters of the current request
     */
    private final Map<String, String> oParms = new HashMap<String, String>();

    public ExampleDriver(boolean bDemo)
    {
        this.bDemo = bDemo;
    }

    /**
     * takes a request written as the driver's links are: "?op=ent.list&cls=...", the '?' optional
     */
    public void setRequest(String sRequest)
    {
        oParms.clear();
        if (sRequest.startsWith("?"))
        {
            sRequest = sRequest.substring(1);
        }
        for (String sPair : sRequest.split("&"))
        {
            int nEq = sPair.indexOf('=');
            String sName = nEq < 0 ? sPair : sPair.substring(0, nEq);
            String sValue = nEq < 0 ? "" : sPair.substring(nEq + 1);
            oParms.put(URLDecoder.decode(sName, StandardCharsets.UTF_8), URLDecoder.decode(sValue, StandardCharsets.UTF_8));
        }
    }

    public String getReqParm(String sName) throws Exception
    {
        return oParms.get(sName);
    }

    public String getReqParm(String sName, String sDefault) throws Exception
    {
        return oParms.getOrDefault(sName, sDefault);
    }

    public ACT getACT() throws Exception
    {
        return ACT.getACT();
    }

    public boolean canUpdate() throws Exception
    {
        return !bDemo;
    }

    public String[] getItemSet() throws Exception
    {
        return new String[]
        {
            GdoSysUsers.class.getName(), GdoSysRoles.class.getName()
        };
    }
}
