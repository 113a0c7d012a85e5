/*
 * Turns bundled raw XML and XSLT resources into help HTML through the JAXP transformer. It
 * produces either a full help.html file in the app's files directory or a contextual HTML string
 * for one module and section. Both paths register this object as the transformer's URIResolver, so
 * external documents the stylesheets load during transformation come back through resolve. resolve
 * serves four names from generated XML (feature-driven CSS rules, text direction, legal text and a
 * URL factory) and opens any other name as the raw resource named by the part before its first
 * dot. The CSS, legal and URL texts are built once under the object's lock, then wrapped in a
 * fresh StreamSource for each request.
 */
package com.zenrivio.help;

import com.zenrivio.resources.ResourceIds;
import android.content.Context;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.license.FeatureGate;
import com.zenrivio.resources.help.R;
import com.zenrivio.settings.ProductInfo;
import com.zenrivio.wsstorage.ConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Builds help HTML from raw XML/XSLT resources.
 */
public class HelpGenerator implements URIResolver {

	/** The application context. */
	private final Context mContext;

	/** The package name used for raw resource lookup. */
	private final String mPackageName;

	/** Cached legal text source. */
	Source mLegalSource = null;

	/** Cached source of the dynamic URL's. */
	Source mUrlFactorySource = null;

	/** Cached custom CSS source. */
	Source mCssSource = null;

	/** Cached legal text XML. */
	private String mLegalXml = null;

	/** Cached URL factory XML. */
	private String mUrlFactoryXml = null;

	/** Cached custom CSS XML. */
	private String mCssXml = null;

	/**
	 * Instantiates a new help generator.
	 * 
	 * @param context
	 *            the context
	 */
	public HelpGenerator(final Context context) {
		// Holding the application context rather than the given one means the cached generator
		// state never keeps a shorter-lived context, such as an activity, reachable.
		mContext = context.getApplicationContext();
		// The package name is what resolve passes to getIdentifier when it looks up raw resources
		// by name.
		mPackageName = context.getPackageName();
	}

	/**
	 * HTML help generator. The output file is written to the application's
	 * files directory.
	 * 
	 * @return the absolute path of the generated file, or null on error
	 */
	public String generateHtml() {

		// Stays null unless transform completes, which is how callers learn that generation
		// failed.
		String outputFile = null;
		InputStream xmlIs = null;
		InputStream xsltIs = null;

		try {
			xmlIs = mContext.getResources()
					.openRawResource(ResourceIds.RawIds.help_online_master);
			final Source xml = new StreamSource(xmlIs);
			xsltIs = mContext.getResources()
					.openRawResource(ResourceIds.RawIds.help_xsl_online);
			final Source xslt = new StreamSource(xsltIs);

			final TransformerFactory tFactory = TransformerFactory
					.newInstance();
			final Transformer transformer = tFactory.newTransformer(xslt);
			// Routes documents the stylesheet loads during transformation, such as document()
			// calls, to resolve instead of the default URI lookup.
			transformer.setURIResolver(this);

			// The file name is fixed, so each run overwrites the previous help.html.
			final File file = new File(mContext.getFilesDir(), "help.html");
			transformer.transform(xml, new StreamResult(file));
			outputFile = file.getAbsolutePath();
		} catch (final Exception e) {
			// Any failure, including a missing raw resource or an XSLT error, is logged and
			// becomes a null return.
			DebugLog.errorThrowable("HelpGenerator",
					"error generating html file", e);
		} finally {
			// Runs on both success and failure; either stream may still be null if opening the
			// first resource threw.
			closeQuietly(xmlIs);
			closeQuietly(xsltIs);
		}

		return outputFile;
	}

	/**
	 * Closes a stream, ignoring errors.
	 * 
	 * @param is
	 *            the stream, may be null
	 */
	private static void closeQuietly(final InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (final IOException e) {
			}
		}
	}

	/**
	 * Contextual help generation.
	 * 
	 * @param path
	 *            module path
	 * @param section
	 *            section id
	 * @return HTML string, or null on error
	 */
	public String getContextualHelp(final String path, final String section) {

		// Template for the in-memory input document; the three %s slots take the escaped path, the
		// escaped section and the CSS text, in that order. The url-path element carries a name
		// that resolve answers from buildUrlFactorySource.
		final String contextualXmlSrc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<contextual-help>"
				+ "<url-path>"
				+ "help_url_factory.xml"
				+ "</url-path>"
				+ "<module-path>%s</module-path>"
				+ "<feature-id>%s</feature-id>"
				+ "<css>%s</css></contextual-help>";

		String outputHTML = null;

		try {
			// The css element of this input document is left empty.
			final String css = "";
			// Escaping keeps caller strings from breaking the document: a section of "a<b" is
			// inserted as "a&lt;b". A null path or section passes through escapeXml as null, and
			// String.format prints it as the text null.
			final String xmlSrc = String.format(contextualXmlSrc,
					escapeXml(path), escapeXml(section), css);

			final StringReader reader = new StringReader(xmlSrc);
			final Source xml = new StreamSource(reader);

			final Source xslt = new StreamSource(mContext.getResources()
					.openRawResource(ResourceIds.RawIds.help_xsl_contextual));

			final TransformerFactory tFactory = TransformerFactory
					.newInstance();
			final Transformer transformer = tFactory.newTransformer(xslt);
			transformer.setURIResolver(this);

			final StringWriter writer = new StringWriter();
			// Output goes to a StringWriter, so unlike generateHtml nothing is written to disk and
			// the HTML comes back as a string.
			transformer.transform(xml, new StreamResult(writer));
			outputHTML = writer.toString();

		} catch (final Exception e) {
			DebugLog.errorThrowable("HelpGenerator",
					"error generating html file", e);
		}
		return outputHTML;
	}

	/**
	 * Escapes XML special characters so that a value can be placed into
	 * generated XML text or attributes.
	 * 
	 * @param value
	 *            the raw value
	 * @return the escaped value, or null for null
	 */
	private static String escapeXml(final String value) {
		if (value == null) {
			return null;
		}
		// Capacity starts at the input length; escaping only grows the result, e.g. "a&b" becomes
		// "a&amp;b".
		final StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char ch = value.charAt(i);
			// All five predefined XML entities are covered, so the result is valid both in element
			// text and inside single- or double-quoted attributes.
			switch (ch) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;");
				break;
			default:
				out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Checks whether the default locale language is Arabic.
	 * 
	 * @return true, if is arabic
	 */
	private boolean isArabic() {
		// Compares only the language code of the default locale, so any Arabic region, such as
		// ar-EG or ar-SA, gives true.
		return Locale.getDefault().getLanguage().equals("ar");
	}

	/**
	 * Builds the css source.
	 * 
	 * @return the source
	 */
	private synchronized Source buildCssSource() {

		// The CSS text is assembled once per generator, and nothing in this class resets mCssXml,
		// so gate results read on the first call stay in effect for later calls.
		if (mCssXml == null) {
			final StringBuilder sb = new StringBuilder();

			// Each block below appends a display:none rule for one or more help classes when its
			// FeatureGate reports no visible feature for the given key string. When every gate
			// reports a visible feature, the css element ends up empty.
			final FeatureGate vsmGate = new FeatureGate(mContext, "vsm");
			if (!vsmGate.anyFeatureVisible()) {
				sb.append(".vsm {display: none;}");
			}

			final FeatureGate privacyGate = new FeatureGate(mContext,
					"aa|la|mm|csf");
			if (!privacyGate.anyFeatureVisible()) {
				sb.append(".privacy {display: none;}");
			}

			final FeatureGate wsGate = new FeatureGate(mContext, "sa|wp");
			if (!wsGate.anyFeatureVisible()) {
				sb.append(".ws {display: none;}");
			}

			final FeatureGate backupGate = new FeatureGate(mContext,
					"ws.view.secure|ws.view.restore|ws.view.backup");
			if (!backupGate.anyFeatureVisible()) {
				sb.append(".backup {display: none;}");
			}

			final FeatureGate findGate = new FeatureGate(mContext,
					"ws.view.secure|ws.lock|ws.track.location");
			if (!findGate.anyFeatureVisible()) {
				sb.append(".find {display: none;}");
			}

			final FeatureGate webAcctGate = new FeatureGate(mContext, "ws");
			if (!webAcctGate.anyFeatureVisible()) {
				sb.append(".webacct, .smscmd {display: none;}");
			}

			final FeatureGate optimizeGate = new FeatureGate(mContext, "mc|bo");
			if (!optimizeGate.anyFeatureVisible()) {
				sb.append(".optimize {display: none;}");
			}

			final FeatureGate mcGate = new FeatureGate(mContext, "mc");
			if (!mcGate.anyFeatureVisible()) {
				sb.append(".memory {display: none;}");
			}

			final FeatureGate boGate = new FeatureGate(mContext, "bo");
			if (!boGate.anyFeatureVisible()) {
				sb.append(".battery {display: none;}");
			}

			final FeatureGate aaLockGate = new FeatureGate(mContext, "la");
			if (!aaLockGate.anyFeatureVisible()) {
				sb.append(".aa-lock {display: none;}");
			}

			final FeatureGate aaAppModesGate = new FeatureGate(mContext,
					"aa.app_modes");
			if (!aaAppModesGate.anyFeatureVisible()) {
				sb.append(".aa-setprofile, .aa-editprofile, .aa-renameprofile {display: none;}");
			}

			final FeatureGate csfGate = new FeatureGate(mContext, "csf");
			if (!csfGate.anyFeatureVisible()) {
				sb.append(".aa-trustnumber, .aa-blocknumber, .aa-removenumber, .aa-keywordblacklist, .aa-blockphone, .aa-blockhiddennumber, .aa-viewblockedcontent {display: none;}");
			}

			final FeatureGate wsWebAccessGate = new FeatureGate(mContext, "sa");
			if (!wsWebAccessGate.anyFeatureVisible()) {
				sb.append(".ws-web {display: none;}");
			}

			final FeatureGate wsWifiGate = new FeatureGate(mContext, "wp");
			if (!wsWifiGate.anyFeatureVisible()) {
				sb.append(".ws-wifi {display: none;}");
			}

			final FeatureGate findMugshotGuard = new FeatureGate(mContext,
					"ws.mugshot");
			if (!findMugshotGuard.anyFeatureVisible()) {
				sb.append(".find-cam {display: none;}");
			}

			// The rules become the text of a single css element. For example, if only the
			// ws.mugshot gate reports nothing visible, the result is <css>.find-cam {display:
			// none;}</css>.
			final String xmlSrc = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<css>%s</css>", sb);

			// Only the text is cached; each call wraps it in a fresh reader.
			mCssXml = xmlSrc;
		}

		// A StreamSource over a reader can be consumed only once, so a new one is created on every
		// call even when the text is cached.
		mCssSource = new StreamSource(new StringReader(mCssXml));
		return mCssSource;
	}

	/**
	 * Builds the dir source.
	 * 
	 * @return the source
	 */
	private synchronized Source buildDirSource() {
		// Not cached: the locale is read on every call. A default language of ar yields
		// <dir>rtl</dir>, and any other language yields <dir>ltr</dir>.
		final String direction = isArabic() ? "rtl" : "ltr";
		final String xmlSrc = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<dir>%s</dir>", direction);

		final StringReader reader = new StringReader(xmlSrc);
		return new StreamSource(reader);
	}

	/**
	 * Load legal source.
	 * 
	 * @param id
	 *            the id
	 * @return the source
	 */
	private synchronized Source loadLegalSource(final int id) {

		// The text from the first call is cached, and later calls return it whatever id they pass.
		if (mLegalXml == null) {
			final InputStream is = mContext.getResources().openRawResource(id);
			final InputStreamReader isr = new InputStreamReader(is);
			final BufferedReader br = new BufferedReader(isr);

			String input;
			final StringBuilder sb = new StringBuilder();
			try {
				// readLine strips line terminators and each line gets a \n back, so CRLF input
				// ends up with \n line endings, followed by a trailing newline whenever any line
				// was read.
				while ((input = br.readLine()) != null) {
					sb.append(input).append('\n');
				}
				br.close();
			} catch (final IOException e) {
			}

			final String appName = ProductInfo.getString(mContext,
					"product_name");
			// Every {APP_NAME} placeholder is replaced with the product_name value from
			// ProductInfo before the text is cached.
			final String legalXmlSrc = sb.toString().replace("{APP_NAME}",
					appName);

			mLegalXml = legalXmlSrc;
		}

		mLegalSource = new StreamSource(new StringReader(mLegalXml));
		return mLegalSource;
	}

	/**
	 * Build URL factory source.
	 * 
	 * @return the source
	 */
	private synchronized Source buildUrlFactorySource() {
		// Built once from the server login URL configured in ConfigManager; later config changes
		// don't alter the cached text.
		if (mUrlFactoryXml == null) {
			final ConfigManager mConfigMgr = ConfigManager.getInstance(mContext);

			// The URL lands both in an href attribute and in element text, so it is escaped once
			// and used for both. A null config value becomes the text null in the output.
			final String root = escapeXml(mConfigMgr
					.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL));

			final String xmlSrc = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><factory><url id=\"app_site\"><a href=\"%s\">%s</a></url></factory>",
					root, root);

			mUrlFactoryXml = xmlSrc;
		}

		mUrlFactorySource = new StreamSource(new StringReader(mUrlFactoryXml));
		return mUrlFactorySource;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.transform.URIResolver#resolve(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public Source resolve(String filename, String base) {

		// A null return leaves the transformer to resolve the URI by its own means.
		Source stream = null;

		try {
			// The raw resource name is the part before the first dot, so help_legal.xml maps to
			// help_legal. A name without a dot makes indexOf return -1, substring throws, and the
			// catch below yields null.
			final int offset = filename.indexOf(".");
			final String resName = filename.substring(0, offset);

			// getIdentifier returns 0 for an unknown name. That only matters in the legal and
			// fallback branches, where opening resource 0 throws Resources.NotFoundException,
			// which is caught below.
			final int resId = mContext.getResources().getIdentifier(resName,
					"raw", mPackageName);

			final String helpCssNameXML = "online_css.xml";
			final String helpDirNameXML = "dir.xml";
			final String helpLegalXML = "help_legal.xml";
			final String helpUrlFactoryXML = "help_url_factory.xml";

			// Exact matches on the full filename select generated content. base is never
			// consulted, so a name resolves the same way from any stylesheet.
			if (filename.equals(helpCssNameXML)) {
				stream = buildCssSource();
			} else if (filename.equals(helpDirNameXML)) {
				stream = buildDirSource();
			} else if (filename.equals(helpLegalXML)) {
				stream = loadLegalSource(resId);
			} else if (filename.equals(helpUrlFactoryXML)) {
				stream = buildUrlFactorySource();
			} else {
				// Any other name is served straight from the raw resource found above.
				stream = new StreamSource(mContext.getResources()
						.openRawResource(resId));
			}
		} catch (final Exception e) {
			// Any lookup or build error is logged, and null is returned.
			DebugLog.errorThrowable("HelpGenerator",
					"failed to get raw resource", e);
		}

		return stream;
	}
}
