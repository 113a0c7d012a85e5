/*
 * Creates a fragment from its class name via Fragment.instantiate and returns it inside a holder.
 */
package com.zenrivio.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

public final class FragmentFactory
{
  public static final FragmentHolder instantiate(Context context, String className)
  {
    return new FragmentHolder(Fragment.instantiate(context, className));
  }
}
