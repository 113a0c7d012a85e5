package com.zenrivio.wifiprotection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded map that drops its eldest entry once it holds more than 100 entries.
 */
final class ARPTableMonitor$1 extends LinkedHashMap<String, String> {

  private static final long serialVersionUID = -1631147581567215494L;

  @Override
  protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
      // Eviction happens after the insert that pushes size to 101, keeping at most 100.
      return size() > 100;
  }
}
