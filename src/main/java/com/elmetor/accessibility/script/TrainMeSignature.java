/*
 * Extends the signature with a referenced signature id and notable-action integers; only
 * recordedItem starts non-null.
 */
package com.elmetor.accessibility.script;

import java.util.ArrayList;

public class TrainMeSignature extends DATSignature
{
    public String datSignatureID;
    public ArrayList<Integer> notableAction;
    public ArrayList<String> recordedItem = new ArrayList<String>();
}
