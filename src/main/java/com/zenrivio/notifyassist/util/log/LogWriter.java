/*
 * Logging entry points whose bodies are empty, so calls with any tag or message have no effect.
 */
package com.zenrivio.notifyassist.util.log;

public class LogWriter {

   /**
    * Does nothing.
    *
    * @param tag
    * @param msg
    */
   public static final void logDebug(String tag, String msg) {
   }

   public static final void logWarning(String tag, String msg) {
   }

   public static final void logInfo(String tag, String msg) {
   }
}
