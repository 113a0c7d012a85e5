/*
 * Hands out layout inflaters whose factory first tries to build views named without a dot from the
 * com.zenrivio.widget package, then falls back to the activity's own view creation.
 * getPluginInflater checks whether an inflater already carries such a factory, either by type or
 * by asking its factory for a probe tag that the plugin factory answers with a PlaceholderView.
 * Otherwise it clones the inflater and installs a new factory. Resolved constructors are cached by
 * tag name in a static map shared by all factories.
 */
package com.zenrivio.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.zenrivio.debug.DebugLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/* package */final class PluginLayoutInflater {

	public static final LayoutInflater getPluginInflater(final Context context, LayoutInflater inflater) {
		if (!isPluginInflater(context, inflater)) {
			// The factory is set on a fresh clone, so the caller's inflater is left untouched, and
			// that clone is cloned again before being returned.
			inflater = inflater.cloneInContext(context);
			inflater.setFactory(new PluginLayoutFactory());
			return inflater.cloneInContext(context);
		}
		return inflater;
	}

	private static final boolean isPluginInflater(final Context context, final LayoutInflater inflater) {
		final LayoutInflater.Factory factory = inflater.getFactory();
		if (null != factory) {
			if (factory instanceof PluginLayoutFactory) {
				return true;
			}
			// test by creating a placeholder
			try {
				// A factory that is not a PluginLayoutFactory by type still counts as one if it
				// answers the placeholder tag with a PlaceholderView; an exception from the probe
				// counts as no.
				final View placeholder = factory.onCreateView(PluginLayoutFactory.PLACEHOLDER_TAG, context, null);
				if ((null != placeholder) && (placeholder instanceof PlaceholderView)) {
					return true;
				}
			} catch (Exception e) {
				DebugLog.debugThrowable("PluginLayoutInflater", "isPluginLayoutInflater()", e);
			}
		}
		return false;
	}

	/**
	 * Marker view created only for the placeholder tag, so that isPluginInflater can recognize the
	 * factory.
	 */
	private static class PlaceholderView extends View {

		public PlaceholderView(Context context) {
			super(context);
		}
	}

	private static class PluginLayoutFactory implements LayoutInflater.Factory {
		// tag name for pass-through view creation
		public static final String PLACEHOLDER_TAG = "~00900~";

		/**
		 * Maps a dotless tag name to its resolved constructor, so class loading and lookup happen
		 * once per name.
		 */
		private static final HashMap<String, Constructor<? extends View>> constructorCache = new HashMap<String, Constructor<? extends View>>();

		private static final Class<?>[] constructorSignature = new Class[] {
			Context.class, AttributeSet.class
		};

		@Override
		public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
			View view = null;
			if (PLACEHOLDER_TAG.equals(name)) {
				// for placeholder
				view = new PlaceholderView(context);
			} else {
				// create view if possible
				if (-1 == name.indexOf('.')) {
					Constructor<? extends View> constructor = constructorCache.get(name);
					try {
						if (null == constructor) {
							// resolve class names without a dot in the widget package
							final String className = "com.zenrivio.widget." + name;
							final ClassLoader loader = context.getClassLoader();
							final Class<?> clazz = loader.loadClass(className);
							constructor = clazz.asSubclass(View.class).getConstructor(constructorSignature);
							constructorCache.put(name, constructor);
						}
						// A missing class, a class that is not a View or a failing constructor
						// leaves view null so the fallback runs; names that fail are not cached
						// and are tried again on each inflation.
						view = constructor.newInstance(context, attrs);
					} catch (Exception e) {
						// ignore, just try the best
					}
				}

				// delegate to the activity if failed
				if (null == view) {
					// For a context that is not an Activity the factory returns null, and
					// LayoutInflater then creates the view itself.
					if (context instanceof Activity) {
						view = ((Activity) context).onCreateView(name, context, attrs);
					}
				}
			}
			return view;
		}
	}
}
