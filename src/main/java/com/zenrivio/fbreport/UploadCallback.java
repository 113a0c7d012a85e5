/*
 * Receives true when an upload succeeds and false when it fails.
 */
package com.zenrivio.fbreport;

public abstract interface UploadCallback
{
  public abstract void onResult(boolean success);
}
