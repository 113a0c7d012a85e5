/*
 * Abstract receiver base that adds nothing to PostponableReceiver.
 */
package com.zenrivio.app;

import com.zenrivio.framework.PostponableReceiver;

public abstract class BaseReceiver extends PostponableReceiver {
}
