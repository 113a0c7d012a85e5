/*
 * Wraps a MenuInflater so that each menu is first inflated by the base inflater and then has its
 * titles re-read from the application context's resources. The second pass parses the same menu
 * XML and, for every item tag, reads its id, title and titleCondensed. It applies those texts to
 * the matching items already in the menu. A failure in this pass is only logged, so the base
 * inflation stands.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.res.R;

import org.xmlpull.v1.XmlPullParser;

/* package */final class PluginMenuInflater extends MenuInflater {

	private final MenuInflater baseInflater;

	private final Context appContext;

	/**
	 * An inflater that is already a PluginMenuInflater is returned unchanged, so wrapping never
	 * nests.
	 */
	public static final MenuInflater createPluginMenuInflater(final Context context, final MenuInflater baseInflater) {
		return !(baseInflater instanceof PluginMenuInflater) ? new PluginMenuInflater(
					context, baseInflater)
					: baseInflater;
	}

	private PluginMenuInflater(final Context context, final MenuInflater baseInflater) {
		super(context);

		this.baseInflater = baseInflater;
		appContext = context.getApplicationContext();
	}

	@Override
	public void inflate(final int menuRes, final Menu menu) {
		baseInflater.inflate(menuRes, menu);

		// Must run after the base inflation, since findItem needs the items to exist already.
		reviseMenu(menuRes, menu);
	}

	private void reviseMenu(final int menuRes, final Menu menu) {
		XmlResourceParser parser = null;
		try {
			final Resources res = appContext.getResources();
			parser = res.getLayout(menuRes);
			final AttributeSet attrs = Xml.asAttributeSet(parser);
			int eventType = parser.getEventType();
			String tagName;
			TypedArray a;
			while (XmlPullParser.END_DOCUMENT != eventType) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						tagName = parser.getName();
						if (tagName.equals("item")) {
							a = appContext.obtainStyledAttributes(attrs, R.styleable.MenuItem);

							final int itemId = a.getResourceId(R.styleable.MenuItem_android_id, 0);
							final int titleId = a.getResourceId(R.styleable.MenuItem_android_title, 0);
							final int titleCondensedId = a.getResourceId(R.styleable.MenuItem_android_titleCondensed, 0);
							a.recycle();

							// Items without an id or without either title attribute are skipped;
							// break leaves only the switch, so parsing continues.
							if ((0 == itemId) || ((0 == titleId) && (0 == titleCondensedId))) {
								break;
							}

							final MenuItem item = menu.findItem(itemId);
							if (null == item) {
								break;
							}

							if (0 != titleId) {
								item.setTitle(res.getText(titleId));
							}
							if (0 != titleCondensedId) {
								item.setTitleCondensed(res.getText(titleCondensedId));
							}
						}
						break;

					case XmlPullParser.END_TAG:
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			if (DebugLog.isLoggable("PluginMenuInflater", Log.WARN)) {
				DebugLog.warnThrowable("PluginMenuInflater",
							"reviseMenu(0x" + Integer.toHexString(menuRes) + ")", e);
			}
		} finally {
			// The parser is closed on every path, including failure.
			if (null != parser) {
				parser.close();
			}
		}
	}
}
