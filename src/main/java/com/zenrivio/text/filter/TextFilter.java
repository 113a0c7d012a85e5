package com.zenrivio.text.filter;

import android.content.Context;

import com.zenrivio.crypto.FileIoHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFilter {
	public TextFilter() {
	}

	public static ArrayList<String> stopWords = new ArrayList<String>();

	public static void loadStopWords(Context context, String file) {
		// Replaces the whole shared list; normalize uses an empty list until this has been called.
		stopWords = FileIoHelper.readLinesFromAssets(context, file);
	}

	/**
	 * Normalize the string into a new string without "not english" and "stop
	 * words"
	 */
	public static String normalize(String inputStr) {
		// remove not english characters
		inputStr = inputStr.replaceAll("[^A-Za-z]", " ");

		// remove stop words
		inputStr = removeStopWords(inputStr);

		// Collapse URL
		inputStr = normalizeUrls(inputStr);

		// Lower-casing runs last, so the "http" inserted by normalizeUrls comes back lower case
		// too.
		return inputStr.toLowerCase();
	}

	/**
	 * Remove all stop words
	 */
	public static String removeStopWords(String inputStr) {
		// Remove stop words from the text input
		for (String stopword : stopWords) {
			// Each stop word is inserted into the regex as is, so a stop word containing regex
			// metacharacters changes the pattern instead of matching literally.
			Pattern pattern = Pattern.compile("\\b" + stopword + "\\b",
					Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(inputStr);
			inputStr = matcher.replaceAll("");
		}

		// remove single letter word
		inputStr = inputStr.replaceAll("\\b\\w{1}\\b\\s?", "");

		// Collapse multiple spaces
		while (inputStr.contains("  ")) {
			// Looping until no double space remains collapses any run of spaces to one, for
			// example five spaces become two and then one.
			inputStr = inputStr.replaceAll("  ", " ");
		}

		return inputStr.trim();
	}

	public static String normalizeUrls(String inputStr) {
		// The match stops before the next whitespace, so only the link itself collapses into
		// one "http" and the words after it are kept.
		Pattern pattern = Pattern.compile("\\bhttp\\S*\\b",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		inputStr = matcher.replaceAll("http");

		return inputStr;
	}
}
