/*
 * Parses resource-folder-style names (a type followed by dash-separated qualifiers) into objects
 * that can test themselves against a device Configuration and density, and rank themselves against
 * each other. parse resolves each token from a fixed table or from its prefix into a Qualifier,
 * which carries a match rule and a Priority bit pattern. addQualifier ORs those patterns into one
 * Priority per instance. match ANDs the qualifier scores, comparePriority orders instances by the
 * merged pattern slot by slot, and hasSamePriority does the same while ignoring density and
 * version bits. Any token that is unknown or unsupported on the running API level resolves to a
 * shared sentinel, and parse then returns null.
 */
package com.zenrivio.plugin.assets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Instances come only from parse, which adds a size qualifier and a density qualifier to every
 * instance it returns, either explicit or default, so each result ranks and matches on both.
 */
@SuppressLint("InlinedApi")
final class AssetQualifiers
		implements Comparable<Object>
{
	/**
	 * Maps each accepted type name to itself, so it works as an allow-list and returns the type
	 * string; a name such as "values" or "mipmap" makes parse return null.
	 */
	private static final HashMap<String,String>			resourceTypes	= new HashMap<String,String>();
	/**
	 * Holds qualifiers for fixed tokens; one instance per token is reused by every parse, and the
	 * qualifiers' fields are final, so each lookup yields the same state.
	 */
	private static final HashMap<String,Qualifier>		qualifierMap;
	/**
	 * Sentinel that parse compares by identity; a token that resolves to it rejects the whole
	 * name.
	 */
	private static final Qualifier						UNMATCHED;

	static
	{
		resourceTypes.put("drawable", "drawable");
		resourceTypes.put("color", "color");
		resourceTypes.put("layout", "layout");
		resourceTypes.put("xml", "xml");
		resourceTypes.put("menu", "menu");
		resourceTypes.put("raw", "raw");
		resourceTypes.put("anim", "anim");
		resourceTypes.put("animator", "animator");

		// Created before the map entries because the API-gated entries below use it; static
		// initializers run in text order, so moving this line later would store null in those
		// entries.
		UNMATCHED = new Qualifier(new Priority(0, 0, 0));
		qualifierMap = new HashMap<String, Qualifier>();
		// The layout-direction tokens only resolve on API 17 and above; below that they map to
		// UNMATCHED and the folder is rejected.
		qualifierMap.put("ldltr", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? new LayoutDirectionQualifier(LayoutDirectionQualifier.LAYOUTDIR_LTR) : UNMATCHED);
		qualifierMap.put("ldrtl", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? new LayoutDirectionQualifier(LayoutDirectionQualifier.LAYOUTDIR_RTL) : UNMATCHED);
		qualifierMap.put("small", new ScreenSizeQualifier(Configuration.SCREENLAYOUT_SIZE_SMALL));
		qualifierMap.put("normal", new ScreenSizeQualifier(Configuration.SCREENLAYOUT_SIZE_NORMAL));
		qualifierMap.put("large", new ScreenSizeQualifier(Configuration.SCREENLAYOUT_SIZE_LARGE));
		qualifierMap.put("xlarge", new ScreenSizeQualifier(Configuration.SCREENLAYOUT_SIZE_XLARGE));
		qualifierMap.put("long", new ScreenAspectQualifier(Configuration.SCREENLAYOUT_LONG_YES));
		qualifierMap.put("notlong", new ScreenAspectQualifier(Configuration.SCREENLAYOUT_LONG_NO));
		qualifierMap.put("port", new ScreenOrientationQualifier(Configuration.ORIENTATION_PORTRAIT));
		qualifierMap.put("land", new ScreenOrientationQualifier(Configuration.ORIENTATION_LANDSCAPE));
		qualifierMap.put("ldpi", new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_LOW));
		qualifierMap.put("mdpi", new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_MEDIUM));
		qualifierMap.put("tvdpi", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) ? new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_TV) : UNMATCHED);
		qualifierMap.put("hdpi", new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_HIGH));
		qualifierMap.put("xhdpi", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_XHIGH) : UNMATCHED);
		qualifierMap.put("xxhdpi", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_XXHIGH) : UNMATCHED);
		// A dpi of 0 contributes no density priority bits; addQualifier stores its density as
		// 0xffff.
		qualifierMap.put("nodpi", new ScreenPixelDensityQualifier(0));
	}

	/**
	 * Three slots compared in order. Slot 0 holds the flags for mcc (bit 20), mnc (19), language
	 * (18), region (17) and layout direction (16), ORed with the smallest width in dp. Slot 1
	 * holds the width in dp shifted left by 16, ORed with the height in dp. Slot 2 holds size
	 * (from bit 26), aspect (bit 25), orientation (bit 24), dpi shifted left by 12, and the API
	 * level in the low bits.
	 */
	private static class Priority
		implements Comparable<Object>
	{
		private final int[]					values;

		public @Override int	compareTo(Object another)
		{
			return comparePriority((Priority)another);
		}

		public Priority(int mcc, int mnc, int lang)
		{
			values = new int[] {mcc, mnc, lang};		
		}

		/**
		 * ORs the other pattern into this one and changes only this object; merge only into a
		 * per-instance Priority, because qualifier priorities such as MCC_PRIORITY are shared
		 * statics.
		 */
		public void merge(Priority o)
		{
			this.values[0] |= o.values[0];
			this.values[1] |= o.values[1];
			this.values[2] |= o.values[2];
		}

		/**
		 * Returns another minus this, so the result is negative when this ranks higher, and an
		 * ascending sort puts the highest rank first; for example, this with slot 0 = 0x00100000
		 * (mcc) against 0 gives -0x00100000.
		 */
		public int comparePriority(Priority another)
		{
			int res = another.values[0] - values[0];

			if (0 == res)
			{
				res = another.values[1] - values[1];
				if (0 == res)
				{
					res = another.values[2] - values[2];
				}
			}

			return res;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("Priority { ").append(values[0]).append(", ").append(values[1]).append(", ").append(values[2]).append(" }");

			return sb.toString();
		}
		
		/**
		 * Equal first and second slots compare only the top byte of the third slot, so density
		 * and version bits are ignored.
		 */
		public int comparePriorityMask(Priority another)
		{
			int res = another.values[0] - values[0];

			if (0 == res)
			{
				res = another.values[1] - values[1];
				if (0 == res)
				{
					// The mask keeps bits 24-31, which hold size, aspect and orientation; two
					// folders that differ only in hdpi versus mdpi therefore compare as 0 here.
					res = (another.values[2] & 0xff000000) - (values[2] & 0xff000000);
				}
			}

			return res;
		}
	}

	/**
	 * The base match returns 0xff, which is neutral under the AND in AssetQualifiers.match, so a
	 * subclass that does not override it never lowers the score.
	 */
	private static class Qualifier
	{
		protected final Priority	priority;

		public Qualifier(Priority priority)
		{
			this.priority = priority;
		}

		public int match(Configuration config, int density)
		{
			return 0xff;
		}
	}

	private static class MccQualifier
		extends Qualifier
	{
		/**
		 * Bit 20 is the highest flag in slot 0, so an mcc folder outranks any mix of the lower
		 * flags, as long as the smallest width stays below 65536.
		 */
		private static final Priority	MCC_PRIORITY	= new Priority(0x00100000, 0, 0);
		private final int				mcc;

		public MccQualifier(int mcc)
		{
			super(MCC_PRIORITY);
			this.mcc = mcc;
		}

		public @Override int	match(Configuration config, int density)
		{
			return (this.mcc == config.mcc) ? 0xff : 0x00;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("MCCQualifier { mMCC = ").append(mcc).append(" }");

			return sb.toString();
		}
	}

	private static class MncQualifier
		extends Qualifier
	{
		/**
		 * Bit 19 ranks just below mcc.
		 */
		private static final Priority	MNC_PRIORITY	= new Priority(0x00080000, 0, 0);
		private final int				mnc;

		public MncQualifier(int mnc)
		{
			super(MNC_PRIORITY);
			this.mnc = Integer.valueOf(mnc);
		}

		public @Override int	match(Configuration config, int density)
		{
			return (this.mnc == config.mnc) ? 0xff : 0x00;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("MNCQualifier { mMNC = ").append(mnc).append(" }");

			return sb.toString();
		}
	}

	private static class LocaleLanguageQualifier
		extends Qualifier
	{
		/**
		 * Bit 18 ranks below mnc and above region.
		 */
		private static final Priority	LANGUAGE_PRIORITY	= new Priority(0x00040000, 0, 0);
		private final String			language;

		public LocaleLanguageQualifier(String language)
		{
			super(LANGUAGE_PRIORITY);
			this.language = language.toLowerCase(Locale.ENGLISH);
		}

		public @Override int	match(Configuration config, int density)
		{
			// With a null locale the score is 0 and the folder does not match.
			return ((null != config.locale) && this.language.equals(config.locale.getLanguage())) ? 0xff : 0x00;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("LocaleLanguageQualifier { mLanguage = ").append(language).append(" }");

			return sb.toString();
		}
	}

	private static class LocaleRegionQualifier
		extends Qualifier
	{
		private static final Priority	REGION_PRIORITY	= new Priority(0x00020000, 0, 0);
		private final String			region;

		public LocaleRegionQualifier(String region)
		{
			super(REGION_PRIORITY);
			// parse lowercases the whole name, so the region is uppercased here to compare with
			// Locale.getCountry; for example, "rus" is stored as "US".
			this.region = region.toUpperCase(Locale.ENGLISH);
		}

		public @Override int	match(Configuration config, int density)
		{
			return ((null != config.locale) && this.region.equals(config.locale.getCountry())) ? 0xff : 0x00;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("LocaleRegionQualifier { mRegion = ").append(region).append(" }");

			return sb.toString();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static class ScreenWidthQualifier
		extends Qualifier
	{
		private final int widthDp;

		public ScreenWidthQualifier(int widthDp)
		{
			// Width goes in the upper half of slot 1 so that any width outranks any height; for
			// example, w820dp gives 820 << 16 = 0x03340000.
			super(new Priority(0, widthDp << 16, 0));
			this.widthDp = widthDp;
		}

		public @Override int	match(Configuration config, int density)
		{
			// Matches when the configured width is at least the folder value.
			return (this.widthDp <= config.screenWidthDp) ? 0xff : 0x00;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("ScreenWidthQualifier { mWidthDp = ").append(widthDp).append(" }");

			return sb.toString();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static class ScreenHeightQualifier
		extends Qualifier
	{
		private final int heightDp;

		public ScreenHeightQualifier(int heightDp)
		{
			// Height takes the low 16 bits of slot 1, below width.
			super(new Priority(0, heightDp, 0));
			this.heightDp = heightDp;
		}

		public @Override int	match(Configuration config, int density)
		{
			return (this.heightDp <= config.screenHeightDp) ? 0xff : 0x00;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("ScreenHeightQualifier { mHeightDp = ").append(heightDp).append(" }");

			return sb.toString();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static class ScreenSmallestWidthQualifier
		extends Qualifier
	{
		private final int smallestWidthDp;

		public ScreenSmallestWidthQualifier(int smallestWidthDp)
		{
			// The raw dp value sits in the low bits of slot 0, below every flag, so a larger
			// smallest width outranks a smaller one.
			super(new Priority(smallestWidthDp, 0, 0));
			this.smallestWidthDp = smallestWidthDp;
		}

		public @Override int	match(Configuration config, int density)
		{
			// A folder value matches when it is no larger than the device value; sw600 matches a
			// device at 720 but not one at 360.
			return (this.smallestWidthDp <= config.smallestScreenWidthDp) ? 0xff : 0x00;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("ScreenSmallestWidthQualifier { mSmallestWidthDp = ").append(smallestWidthDp).append(" }");

			return sb.toString();
		}
	}

	private static class LayoutDirectionQualifier
		extends Qualifier
	{
		public static final int			LAYOUTDIR_LTR	= 0x40;
		public static final int			LAYOUTDIR_RTL	= 0x80;
		private static final Priority	LAYOUT_DIRECTION_PRIORITY;

		static
		{
			LAYOUT_DIRECTION_PRIORITY = new Priority(0x00010000, 0, 0);
		}

		private final int	layoutDirection;

		public LayoutDirectionQualifier(int layoutDirection)
		{
			super(LAYOUT_DIRECTION_PRIORITY);
			this.layoutDirection = layoutDirection;
		}

		public @Override int	match(Configuration config, int density)
		{
			// 0xc0 isolates the two layout-direction bits of screenLayout, which are compared with
			// 0x40 or 0x80.
			return (this.layoutDirection == (config.screenLayout & 0xc0)) ? 0xff : 0x00;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("LayoutDirectionQualifier { mLayoutDirection = ").append(layoutDirection).append(" }");

			return sb.toString();
		}
	}

	private static class ScreenSizeQualifier
		extends Qualifier
	{
		public static final ScreenSizeQualifier DEFAULT_SIZE = new ScreenSizeQualifier();

		public final int layoutSize;

		public ScreenSizeQualifier(int layoutSize)
		{
			// Sizes from normal upward are shifted one step up: SMALL(1) gives 1 << 26, NORMAL(2)
			// gives 3 << 26, LARGE(3) gives 4 << 26 and XLARGE(4) gives 5 << 26, which leaves 2 <<
			// 26 free for the default.
			super(new Priority(0, 0, (layoutSize < 0x02) ? (layoutSize << 26) : ((layoutSize + 1) << 26)));
			this.layoutSize = layoutSize;
		}

		private ScreenSizeQualifier()
		{
			// The default gets 2 << 26, so a name with no size token ranks above "small" and below
			// an explicit "normal", yet it still matches like NORMAL.
			super(new Priority(0, 0, Configuration.SCREENLAYOUT_SIZE_NORMAL << 26));
			this.layoutSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		}

		public @Override int	match(Configuration config, int density)
		{
			// A folder size matches any device of the same size or larger; "large" matches an
			// xlarge device, but on a normal device it scores 0.
			return (this.layoutSize <= (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)) ? 0xff : 0x00;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("ScreenSizeQualifier { mLayoutSize = ").append(layoutSize).append(" }");

			return sb.toString();
		}
	}

	private static class ScreenOrientationQualifier
		extends Qualifier
	{
		private static final Priority	ORIENTATION_PRIORITY;

		static
		{
			// Bit 24 ranks below aspect (bit 25) and above every density value.
			ORIENTATION_PRIORITY = new Priority(0, 0, 0x01 << 24);
		}

		public final int orientation;

		public ScreenOrientationQualifier(int orientation)
		{
			super(ORIENTATION_PRIORITY);
			this.orientation = orientation;
		}

		public @Override int	match(Configuration config, int density)
		{
			return (this.orientation == (config.orientation)) ? 0xff : 0x00;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("ScreenOrientationQualifier { mOrientation = ").append(orientation).append(" }");

			return sb.toString();
		}
	}

	private static class ScreenAspectQualifier
		extends Qualifier
	{
		private static final Priority	ASPECT_PRIORITY;

		static
		{
			// Bit 25 ranks above orientation.
			ASPECT_PRIORITY = new Priority(0, 0, 0x02 << 24);
		}

		public final int layoutAspect;

		public ScreenAspectQualifier(int layoutAspect)
		{
			super(ASPECT_PRIORITY);
			this.layoutAspect = layoutAspect;
		}

		public @Override int	match(Configuration config, int density)
		{
			// Exact comparison of the long/notlong bits of screenLayout.
			return (this.layoutAspect == (config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK)) ? 0xff : 0x00;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("ScreenAspectQualifier { mLayoutAspect = ").append(layoutAspect).append(" }");

			return sb.toString();
		}
	}

	private static class ScreenPixelDensityQualifier
		extends Qualifier
	{
		public static final ScreenPixelDensityQualifier DEFAULT_DENSITY = new ScreenPixelDensityQualifier();

		private final int dpi;

		public ScreenPixelDensityQualifier(int dpi)
		{
			// The dpi is shifted into bits 12-23; hdpi (240) gives 0xF0000 and xxhdpi (480) gives
			// 0x1E0000, both below the orientation bit.
			super(new Priority(0, 0, (dpi << 12)));
			this.dpi = dpi;
		}

		private ScreenPixelDensityQualifier()
		{
			// ranked just below an explicit mdpi qualifier
			super(new Priority(0, 0, ((DisplayMetrics.DENSITY_DEFAULT - 1) << 12)));
			this.dpi = DisplayMetrics.DENSITY_DEFAULT;
		}

		public @Override int	match(Configuration config, int density)
		{
			// An exact density scores 0xff, a denser folder scores 0x03 and a sparser one scores
			// 0x01; all three are nonzero, so a density qualifier on its own never drives the
			// score to 0. For example, an hdpi folder on a 160 dpi device scores 0x03.
			return (this.dpi == density) ? 0xff : (this.dpi > density) ? 0x03 : 0x01;
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("ScreenPixelDensityQualifier { mDensityDpi = ").append(dpi).append(" }");

			return sb.toString();
		}
	}

	private static class PlatformVersionQualifier
		extends Qualifier
	{

		public PlatformVersionQualifier(int apiLevel)
		{
			// The API level takes the lowest bits of slot 2, below density; this qualifier keeps
			// the inherited 0xff match because parse has already rejected any level above the
			// running SDK.
			super(new Priority(0, 0, apiLevel));
		}

		public @Override String toString()
		{
			StringBuilder sb = new StringBuilder(64);

			sb.append("PlatformVersionQualifier { }");

			return sb.toString();
		}
	}

	/**
	 * The argument is cast to AssetQualifiers, so passing any other type throws
	 * ClassCastException; the order is the same as comparePriority, highest first.
	 */
	public @Override int	compareTo(Object another)
	{
		return comparePriority((AssetQualifiers)another);
	}

	private final String resourceType;
	/**
	 * Stays 0 until addQualifier sees a density qualifier; after parse it holds the explicit dpi,
	 * the default of 160, or 0xffff for nodpi.
	 */
	private int density;
	/**
	 * Owned by this instance alone, so merging into it leaves the shared qualifier priorities
	 * untouched.
	 */
	private final Priority priority;
	private final List<Qualifier> qualifiers;

	public static final AssetQualifiers parse(String path)
	{
		// The whole name is lowercased so that map keys and prefixes match regardless of case; for
		// example, "drawable-rUS" becomes "drawable-rus".
		path = path.toLowerCase(Locale.ENGLISH);

		String[] parts = path.split("-");

		String type = parts[0];

		// A type not in resourceTypes yields null here, and parse returns null at the end.
		type = resourceTypes.get(type);
		
		if (null != type)
		{
			boolean hasDensity = false;
			boolean hasSize = false;
			AssetQualifiers assetQualifiers = new AssetQualifiers(type);
			
			for(int i = 1 ; i < parts.length ; i ++)
			{
				String q = parts[i];
				
				// Fixed tokens are looked up first, so "hdpi" and "land" never reach the prefix
				// branches below, where 'h' would be read as a height.
				Qualifier qualifier = qualifierMap.get(q);
				
				if(null == qualifier)
				{
					int len = q.length();
					
					if((len >= 5) && q.startsWith("sw"))
					{
						// Needs at least "sw" plus one digit and "dp"; for example, "sw600dp" is
						// read from index 2 as 600.
						qualifier = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) ? new ScreenSmallestWidthQualifier(parseDecimal(q, 2)) : UNMATCHED;
					}
					else if((len >= 4) && ('w' == q.charAt(0)))
					{
						qualifier = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) ? new ScreenWidthQualifier(parseDecimal(q, 1)) : UNMATCHED;
					}
					else if((len >= 4) && ('h' == q.charAt(0)))
					{
						qualifier = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) ? new ScreenHeightQualifier(parseDecimal(q, 1)) : UNMATCHED;
					}
					else if((len >= 4) && q.startsWith("mcc"))
					{
						// For example, "mcc310" is read from index 3 as 310.
						qualifier = new MccQualifier(parseDecimal(q, 3));
					}
					else if((len >= 4) && q.startsWith("mnc"))
					{
						qualifier = new MncQualifier(parseDecimal(q, 3));
					}
					else if((len == 3) && ('r' == q.charAt(0)))
					{
						// A region token is 'r' followed by two letters.
						qualifier = new LocaleRegionQualifier(q.substring(1));
					}
					else if((len >= 2) && ('v' == q.charAt(0)) && Character.isDigit(q.charAt(1)))
					{
						int api = parseDecimal(q, 1);
						
						// A level above the running SDK rejects the name; for example, "v21" on
						// API 19 makes parse return null.
						qualifier = (Build.VERSION.SDK_INT >= api) ? new PlatformVersionQualifier(api) : UNMATCHED;
					}
					else if(len == 2)
					{
						// Any remaining two-character token is treated as a language code.
						qualifier = new LocaleLanguageQualifier(q);
					}
					else
					{
						qualifier = UNMATCHED;
					}					
				}
				
				// Identity check against the sentinel; one rejected token discards the whole name.
				if(UNMATCHED == qualifier)
				{
					return null;
				}
				
				// Records which kinds were given so that defaults are added only for the missing
				// ones.
				if(qualifier instanceof ScreenSizeQualifier)
				{
					hasSize = true;
				}
				else if(qualifier instanceof ScreenPixelDensityQualifier)
				{
					hasDensity = true;
				}
				
				assetQualifiers.addQualifier(qualifier);
			}
			
			if(!hasSize)
			{
				assetQualifiers.addQualifier(ScreenSizeQualifier.DEFAULT_SIZE);
			}
			
			if(!hasDensity)
			{
				assetQualifiers.addQualifier(ScreenPixelDensityQualifier.DEFAULT_DENSITY);
			}
			
			return assetQualifiers;
		}

		return null;
	}

	/**
	 * Accumulates decimal digits from offset up to the first non-digit and returns 0 when none
	 * follow; for example, ("w820dp", 1) reads 8, 2, 0, stops at 'd' and returns 820.
	 */
	private static final int parseDecimal(String str, int offset)
	{
		final int	len = str.length();
		int			res = 0;

		for (int d = -1; offset < len; offset++)
		{
			d = Character.digit(str.charAt(offset), 10);

			if (-1 == d)
			{
				break;
			}

			res = (res * 10) + d;
		}

		return res;
	}

	private AssetQualifiers(String resourceType)
	{
		this.resourceType = resourceType;
		density = 0;
		// The priority starts at all zeros, so only merged qualifiers set bits.
		priority = new Priority(0, 0, 0);
		qualifiers = new LinkedList<AssetQualifiers.Qualifier>();
	}

	public String getResourceType()
	{
		return resourceType;
	}

	public int getDensity()
	{
		return density;
	}

	/**
	 * Starts at 0xff and ANDs each score, stopping at the first 0. A result of 0 means the folder
	 * does not apply, and 0xff means every qualifier matched exactly. For "drawable-land-hdpi" on
	 * a landscape 160 dpi normal-size device, the trace is 0xff & 0xff & 0x03 & 0xff = 0x03.
	 */
	public int match(Configuration config, int density)
	{
		int match = 0xff;
		
		for(Qualifier qualifier : qualifiers)
		{
			match = match & qualifier.match(config, density);
			
			if(0 == match)
			{
				break;
			}
		}
		
		return match;
	}

	/**
	 * True when slots 0 and 1 are equal and slot 2 agrees on size, aspect and orientation.
	 */
	public boolean hasSamePriority(AssetQualifiers another)
	{
		return 0 == priority.comparePriorityMask(another.priority);
	}

	public int comparePriority(AssetQualifiers another)
	{
		return priority.comparePriority(another.priority);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(128);
		
		sb.append("AssetQualifiers { mResourceType = ").append(resourceType);
		sb.append(", mResourceDensity = ").append(density);
		sb.append(", mPriority = ").append(priority);
		sb.append(", mQualifiers = ").append(qualifiers);
		sb.append(" }");
		
		return sb.toString();
	}
	
	/**
	 * Appends the qualifier and ORs its priority into this instance's own Priority; if a name
	 * carries several density tokens, the last one sets density.
	 */
	private void addQualifier(Qualifier qualifier)
	{
		qualifiers.add(qualifier);
		priority.merge(qualifier.priority);
		
		if(qualifier instanceof ScreenPixelDensityQualifier)
		{
			density = ((ScreenPixelDensityQualifier)qualifier).dpi;
			
			if(0 == density)
			{
				// nodpi: no density scaling
				density = 0xffff;
			}
		}
	}
}
