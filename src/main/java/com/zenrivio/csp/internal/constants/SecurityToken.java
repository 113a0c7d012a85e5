package com.zenrivio.csp.internal.constants;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class holds a security token as a key and a value.
 *
 */
public class SecurityToken implements Parcelable{
	
	/**
	 * Rebuilds tokens from a Parcel; the field order read must match writeToParcel.
	 */
	public static final Creator<SecurityToken> CREATOR = new Creator<SecurityToken>() {
	        public SecurityToken createFromParcel(Parcel in) 
	        {
	            return createToken(in);
	        }
	        public SecurityToken[] newArray(int size) 
	        {
	            return createTokenArray(size);
	        }
	        
	        public SecurityToken createToken(Parcel in)
	        {
	        	return new SecurityToken(in);
	        }
	        
	        public SecurityToken[] createTokenArray(int size)
	        {
	        	return new SecurityToken[size];
	        }
	    };
	
	private String key; 
	
	private String value;

	/**
	 * Starts with empty strings so the getters and toString never see null from this constructor.
	 */
	public SecurityToken()
	{
		key = "";
		value = "";
	}
	
	public SecurityToken(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
	
	public SecurityToken(Parcel parcel)
	{
		readFromParcel(parcel);
	}
	
	/**
	 * Retrieves the token name
	 * @return  string containing the token name
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Sets the token name 
	 * @param key string containing the token name
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Retrieves the token value
	 * @return string containing the token value 
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the token value
	 * @param value string containing the token value
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	public String toString()
	{
		// The token value is printed in full, quoted, in this string.
		String outString = "Token information" + " -- " + "Key = " + "\"" + this.getKey() + "\"" + " -- " + "Value = " + "\"" + this.getValue() + "\"" + " --";
		return outString;
		
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * Reads key then value, the same order writeToParcel writes them; swapping either side swaps
	 * the fields.
	 */
	public void readFromParcel(Parcel in) {
		String key = in.readString();
		String value = in.readString();
		this.setKey(key);
		this.setValue(value);
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) 
	{
		parcel.writeString(this.getKey());
		parcel.writeString(this.getValue());
	}
}
