/*
 * Holds an old and a new count-value pair and renders them as JSON, whose new and old entries each
 * read as count, comma, value.
 */
package com.zenrivio.data.usage;

import com.google.gson.JsonObject;

public class UsagePair {
	public int oldCount = 0;
	public String oldValue = String.valueOf("");
	
	public int newCount = 0;
	public String newValue = String.valueOf("");
	
	@Override
	public String toString() {
		JsonObject json = new JsonObject();
		json.addProperty("new", newCount + "," + newValue);
		json.addProperty("old", oldCount + "," + oldValue);
		
		return json.toString();
	}
}
