/*
 * Signature variant whose constructor creates empty commands and node-info JSON string lists.
 */
package com.elmetor.accessibility.script;

import java.util.ArrayList;

public class RecordScript extends DATSignature
{
    public RecordScript()
    {
        commands = new ArrayList<UserFlow>();
        nodeInfoJsonStringList = new ArrayList<String>();
    }

    public ArrayList<String> nodeInfoJsonStringList;
}
