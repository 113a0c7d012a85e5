/*
 * Inflater for Inflatable items with no package prefix or item factory.
 */
package com.zenrivio.inflater;

import android.content.Context;

public class GroupInflater extends XmlInflater<Inflatable, XmlInflater.InflateListener<Inflatable>> {

    public GroupInflater(Context context) {
        super(context);
    }

}
