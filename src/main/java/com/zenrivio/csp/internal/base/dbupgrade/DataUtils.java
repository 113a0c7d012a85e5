package com.zenrivio.csp.internal.base.dbupgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.json.JsonExtractor;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {
	
	private static final String TAG = DataUtils.class.getSimpleName();

	/** joins the input list elements into a string with a delimiter
	 * @param myList
	 * @param delimiter
	 * @return the joined string
	 */
	public static String joinList(List<String> myList,String delimiter){
		StringBuffer sb=new StringBuffer();
		for (Iterator<String> it = myList.iterator(); it.hasNext();) {
			// Every element is followed by the delimiter and the trailing delimiter is then dropped;
			// with "," the list a, b gives "a,b".
			sb.append(it.next()+delimiter);
		}
		if(sb.length()>0)
			sb.setLength(sb.length()-delimiter.length());
		return sb.toString();
	}

	/**Merges the input maps, but updates the List Entries sent with keys which have conflicting values
	 * @param localMap
	 * @param serverMap
	 * @param chkConflict : whether to collect conflicting keys
	 * @param updateList : List which needs to get updated with conflicting key values
	 * @return the merged map
	 */
	public static HashMap<String, String> mergeMaps(HashMap<String, String> localMap, 
			HashMap<String, String> serverMap, boolean chkConflict, ArrayList<String> updateList) {
		HashMap<String, String> resultMap = new HashMap<String, String>();
		Set<Entry<String, String>> localEntry = localMap.entrySet();
		Set<Entry<String, String>> serverEntry = serverMap.entrySet();

		Iterator<Entry<String, String>> localEntryItr = localEntry.iterator();
		Iterator<Entry<String, String>> serverEntryItr = serverEntry.iterator();

		while (localEntryItr.hasNext()) {
			Map.Entry<String, String> me = localEntryItr
					.next();
			resultMap.put(me.getKey(), me.getValue());
		}

		// server values have precedence over local values while merging
		while (serverEntryItr.hasNext()) {
			Map.Entry<String, String> me = serverEntryItr
					.next();
			if (chkConflict){
				// A key counts as conflicting when it is absent locally or its value differs
				// ignoring case; updateList must be non-null when chkConflict is true.
				String localValue = localMap.get(me.getKey());			
				if (localValue != null) {
					if (!localValue.equalsIgnoreCase(serverMap.get(me.getKey()))){
						updateList.add(me.getKey());
					}
				} else {
					updateList.add(me.getKey());
				}
			}
			// Server entries are put after local ones, so on a duplicate key the server value
			// wins.
			resultMap.put(me.getKey(), me.getValue());
		}
		return resultMap;
	}

	public static HashMap<String, String> mergeMaps(HashMap<String, String> localMap, HashMap<String, String> serverMap) {
		return mergeMaps( localMap, serverMap, false, null);
	}
	
	/**
	 * Convert a delimited string to a list
	 * @param source
	 * @param delimiter
	 * @return the list of parts, empty on failure
	 */
	public static ArrayList<String> splitToList(String source, String delimiter) {
		ArrayList<String> list = null;
		try{
			// The delimiter is a regular expression, so characters such as "." or "|" must be
			// escaped; trailing empty parts are dropped.
			list = new ArrayList<String>(Arrays.asList(source.split(delimiter)));
		}catch (Exception e) {
			DebugLog.debug(TAG,String.format("Exception in stringToList(%s,%s) : %s", source, delimiter, e.getMessage()));
			return new ArrayList<String>();
		}
		return list;
	}
	
	/**Converts a JSON String (Ex: {"data1":"some data 1","data2":"some data 2"})
	 * to a Map
	 * 
	 * @param inStr
	 * @return the map, null on failure
	 */
	public static HashMap<String, String> jsonToMap(String inStr) {
		HashMap<String, String> dataMap = null;
		try{
			JsonExtractor jsonExtractor = new JsonExtractor();
			jsonExtractor.load(inStr, false);
			// Callers must handle null, which is returned when loading or extraction throws.
			dataMap = jsonExtractor.getAllStrings();
		} catch(Exception e) {
			DebugLog.debug(TAG,"Exception in jsonStringToMap() : " + e.getMessage());
		}
		return dataMap;
	}

	/**
	 * Checks if two maps are equal
	 * @param map1
	 * @param map2
	 * @return true if both maps hold the same entries
	 */
	public static boolean mapsEqual( HashMap<String,String> map1, HashMap<String,String> map2) {
		// null and an empty map count as equal; if only one side is null or empty the maps
		// differ.
		if((map1 == null || map1.size() == 0) && (map2 == null || map2.size() == 0))
			return true;
		else if (map1 == null || map2 == null || map1.size() != map2.size())
			return false;
		else {
			// map sizes are same
			for (Entry<String, String> entry : map1.entrySet()) {
				if (!map2.containsKey(entry.getKey()) ) {
					return false;
		        }else {
		        	// Values are compared case-sensitively, unlike the conflict check in
		        	// mergeMaps, and a null value in map1 throws here.
		        	if ( !entry.getValue().equals(map2.get(entry.getKey())) ) {
		        		return false;
		        	}
		        }
		    }
		}
		return true;
	}

	/**Converts a Map (Contains key and value pairs)
	 * to a JSON String 
	 * @param inMap
	 * @return the JSON string
	 */
	public static String mapToJson(HashMap<String, String> inMap) {
		// A null map yields "{}".
		JSONObject jobj = new JSONObject();
		try{
			if (inMap != null) {
				Iterator<String> iterator = inMap.keySet().iterator();  

				while (iterator.hasNext()) {  
					String key = iterator.next();  
					String value = inMap.get(key);
					jobj.put(key, value);
				}
			}
		}catch (JSONException e) {
			DebugLog.debug(TAG,"Exception in mapsToJsonString " + e.getMessage());
		}
		return jobj.toString();
	}

	/** isNotEmpty
	 * Checks if the input string is empty or null
	 * @param str
	 * @return true if the string is neither null nor empty
	 */
	public static boolean isNotEmpty(String str)
	{
		return (str == null || str.isEmpty()) ? false : true;
	}
}
