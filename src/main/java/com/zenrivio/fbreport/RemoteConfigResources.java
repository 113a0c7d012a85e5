/*
 * Holds the one constant that RemoteConfigManager passes to its config object during
 * initialization.
 */
package com.zenrivio.fbreport;

public final class RemoteConfigResources
{
  public static final class RemoteConfigDefaults
  {
    public static final int remote_config_defaults = 2131165193;
  }
}
