package com.ixsarix.commandqueue;

/**
 * Callback that receives a command's result text together with the id of the command it answers.
 */
public interface ResultListener {
    public void onResult(String resultString, String commandId);
}
