/*
 * Holds an ordered list of name/value attribute pairs, encoding each value as it is added, and
 * renders them as one self-closing XML element. The pairs live in a transient list and are
 * serialized by hand after the default fields, so writeObject and readObject must keep the same
 * order.
 */
package com.zenrivio.batteryadvisor.cdw;

import android.util.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class InstrumentationInfo implements Serializable {

	private static final long serialVersionUID = -8094819915437337385L;

	private transient ArrayList< Pair<String, String>> mFields;
	
	private String mServerUrl = null;
	
	private long mId;

    private long mTimeCreate = 0;

	public InstrumentationInfo() {
		mFields = new ArrayList< Pair<String, String>>();
		mServerUrl = null;
        mTimeCreate = System.currentTimeMillis();
	}
    /**
     * Each call appends, so duplicate names are kept and the same attribute can appear twice in
     * the output.
     */
    public void addField(String attr, String val) {
        String encodedVal = AttributeEncoder.encode(val);
        Pair<String, String> p = new Pair<String, String>(attr, encodedVal);
        mFields.add(p);
    }
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(mFields.size());
		for (Pair<String, String> p : mFields) {
			out.writeObject(p.first);
			out.writeObject(p.second);
		}
	}

	/**
	 * Rebuilds the list because the transient field is null after default deserialization; it
	 * reads the count, then a name and a value for each pair.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int n = in.readInt();
		mFields = new ArrayList< Pair<String, String>>();
		for (int i = 0; i < n; i++) {
			mFields.add(new Pair<String, String>((String) in.readObject(), (String) in.readObject()));
		}
	}

	public Iterator<Pair< String, String>> fieldIterator()
	{
		return mFields.iterator();
	}	
	
	public String toXml(boolean isSystem)
	{
		String xml = "";    
		xml += isSystem? "<system-info ":"<app-info ";
		xml += joinAttributes(fieldIterator());
		xml += "/>\r\n";
		return xml;
	};
	
	/**
	 * Produces name="value" with a trailing space, for example os="x" followed by a space, so
	 * concatenated attributes need no separator.
	 */
	public static String attribute(String name, String value) {
		return name + "=\"" + value + "\" ";
	};	
	
	
	private String joinAttributes(Iterator<Pair<String, String>> it) {
		
		String str = "";
		while(it.hasNext()) {
			Pair<String, String> pair = it.next();
			str += attribute(pair.first, pair.second);
		}
		
		return str;
	}



}
