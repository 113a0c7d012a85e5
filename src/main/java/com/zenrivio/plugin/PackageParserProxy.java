/*
 * Reads the package name, version code and signatures of an archive file by reaching the hidden
 * platform package parser through reflection. A static initializer looks up the parser class and
 * its nested Package class once, picks the constructor and parse method that match the running API
 * level, and stores them in static fields shared by every instance. The constructor parses the
 * archive straight away, so each getter only reads fields of that parsed package. The signature
 * getter collects certificates on demand when parsing left them empty.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/* package */final class PackageParserProxy {

	/**
	 * Pre-Lollipop pair, taking the archive path in the constructor; below API 21 only this pair
	 * is set, otherwise only the pair further down.
	 */
	private static Constructor<?> legacyConstructor;
	private static Method legacyParsePackageMethod;

	private static Constructor<?> newParserConstructor;
	private static Method parsePackageMethod;

	/**
	 * Used only by getSignatures, with the parser and the parsed Package, to fill the signatures
	 * field when parsing left it empty.
	 */
	private static Method collectCertificatesMethod;

	private static Field packageNameField;
	private static Field versionCodeField;
	private static Field versionNameField;
	private static Field signaturesField;

	/**
	 * Kept so that getSignatures can call collectCertificates on the same parser that produced
	 * parsedPackage.
	 */
	private Object parser;
	private Object parsedPackage;

	static {
		try {
			// android.content.pm.PackageParser
			final Class<?> clazz = Class.forName("android.content.pm.PackageParser");
			// Looks for the nested class named Package; its type is both the collectCertificates
			// parameter and the holder of every field read below.
			for (final Class<?> inner : clazz.getDeclaredClasses()) {
				if (inner.getSimpleName().equals("Package")) {

					// parser and package
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						// before Lollipop the parser is built from the archive path
						legacyConstructor = clazz.getDeclaredConstructor(String.class);
						legacyConstructor.setAccessible(true);
						legacyParsePackageMethod = clazz.getDeclaredMethod("parsePackage", File.class, String.class,
										DisplayMetrics.class, int.class);
						legacyParsePackageMethod.setAccessible(true);
					} else {
						// Lollipop and later take the file and the flags only
						newParserConstructor = clazz.getDeclaredConstructor();
						newParserConstructor.setAccessible(true);
						parsePackageMethod = clazz.getDeclaredMethod("parsePackage",
										File.class, int.class);
						parsePackageMethod.setAccessible(true);
					}

					// methods
					collectCertificatesMethod = clazz.getDeclaredMethod("collectCertificates", inner, int.class);
					collectCertificatesMethod.setAccessible(true);

					// fields
					packageNameField = inner.getDeclaredField("packageName");
					packageNameField.setAccessible(true);
					versionCodeField = inner.getDeclaredField("mVersionCode");
					versionCodeField.setAccessible(true);
					versionNameField = inner.getDeclaredField("mVersionName");
					versionNameField.setAccessible(true);
					signaturesField = inner.getDeclaredField("mSignatures");
					signaturesField.setAccessible(true);
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Parses eagerly, so every constructed instance holds a package; a null parse result becomes
	 * IllegalArgumentException, and an exception thrown inside the parse method arrives wrapped in
	 * InvocationTargetException.
	 */
	public PackageParserProxy(final Context context, final String archiveFilePath)
		throws IllegalAccessException, InstantiationException, InvocationTargetException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			parser = legacyConstructor.newInstance(archiveFilePath);
			// The legacy form also takes a string, passed empty here, and the display metrics of
			// the given context.
			parsedPackage = legacyParsePackageMethod.invoke(parser, new File(archiveFilePath), "", context.getResources().getDisplayMetrics(), 8);
		} else {
			parser = newParserConstructor.newInstance();
			parsedPackage = parsePackageMethod.invoke(parser, new File(archiveFilePath), 8);
		}
		if (parsedPackage == null) {
			throw new IllegalArgumentException("non-package file: " + archiveFilePath);
		}
	}

	public String getPackageName() {
		// Returns null instead of throwing when the read fails, logging at WARN only if that level
		// is enabled.
		try {
			return (String) packageNameField.get(parsedPackage);
		} catch (Exception e) {
			if (DebugLog.isLoggable("PackageParserProxy", Log.WARN)) {
				DebugLog.warnThrowable("PackageParserProxy", "getPackageName()", e);
			}
			return null;
		}
	}

	public int getVersionCode() {
		try {
			// Field.get boxes the int field and the cast unboxes it; any failure yields 0.
			return (Integer) versionCodeField.get(parsedPackage);
		} catch (Exception e) {
			if (DebugLog.isLoggable("PackageParserProxy", Log.WARN)) {
				DebugLog.warnThrowable("PackageParserProxy", "getVersionCode()", e);
			}
			return 0;
		}
	}

	public Signature[] getSignatures() {
		try {
			Signature[] signatures = (Signature[]) signaturesField.get(parsedPackage);
			// When parsing left the signatures null, collectCertificates fills the field on the
			// same package object, which is then read again; a failure in either step returns
			// null.
			if (null == signatures) {
				collectCertificatesMethod.invoke(parser, parsedPackage, 0);
				signatures = (Signature[]) signaturesField.get(parsedPackage);
			}
			return signatures;
		} catch (Exception e) {
			if (DebugLog.isLoggable("PackageParserProxy", Log.WARN)) {
				DebugLog.warnThrowable("PackageParserProxy", "getSignatures()", e);
			}
			return null;
		}
	}
}
