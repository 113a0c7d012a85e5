/*
 * Gson target for one package's entry in the bundled junk list, with junk path lists keyed by
 * type.
 */
package com.zenrivio.cleaner.storage.appjunkfile;

import java.util.ArrayList;
import java.util.HashMap;

public class AppJunkFileData {
	public String packageName;
	public HashMap<String, ArrayList<String>> genericJunkFiles;
	public HashMap<String, ArrayList<String>> otherJunkFiles;
}
