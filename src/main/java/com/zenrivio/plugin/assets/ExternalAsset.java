/*
 * Pairs one file on disk with the qualifier set of its directory and turns the file into a
 * Drawable or an XML parser on demand. Matching and ordering delegate to AssetQualifiers, so lists
 * of these sort most specific first. Files ending in .xml are read fully into an XmlBlock that
 * later parsers reuse; other files are decoded as a stream using the set's density.
 */
package com.zenrivio.plugin.assets;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import com.zenrivio.debug.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ExternalAsset
		implements Comparable<Object>
{
	private final String		path;
	private final AssetQualifiers qualifiers;

	/**
	 * Filled on the first openXmlParser call and reused afterwards. It stays null after a failed
	 * load, so the next call reads the file again.
	 */
	private XmlBlock xmlBlock;
	
	public @Override int	compareTo(Object another)
	{
		return comparePriority((ExternalAsset)another);
	}

	public ExternalAsset(String path, AssetQualifiers qualifiers)
	{
		this.qualifiers = qualifiers;
		this.path = path;
	}

	public int match(Configuration config, int density)
	{
		return qualifiers.match(config, density);
	}

	public int comparePriority(ExternalAsset another)
	{
		return qualifiers.comparePriority(another.qualifiers);
	}

	public boolean hasSamePriority(ExternalAsset another)
	{
		return qualifiers.hasSamePriority(another.qualifiers);
	}

	/**
	 * Returns null instead of throwing when the file cannot be opened; the caller must close the
	 * returned stream.
	 */
	public InputStream openStream()
	{
		try
		{
			return new FileInputStream(new File(path));
		}
		catch (Exception e)
		{
			// ignore
		}
		
		return null;
	}

	public XmlResourceParser openXmlParser()
	{
		if(null == xmlBlock)
		{
			loadXmlBlock();
		}
		
		return (null != xmlBlock) ? xmlBlock.newParser() : null;
	}
	
	public Drawable getDrawable(Resources resources)
	{
		Drawable drawable = null;
		
		if(null != path)
		{
			// Only the file extension decides between XML inflation and stream decoding.
			if(path.endsWith(".xml"))
			{
				XmlResourceParser parser = openXmlParser();
				
				if(null != parser)
				{
					try
					{
						drawable = Drawable.createFromXml(resources, parser);
					}
					catch (Exception e)
					{
						if(DebugLog.isLoggable("ExternalAsset", Log.WARN))
						{
							DebugLog.warnThrowable("ExternalAsset", toString() + " getDrawable()", e);
						}
					}
					// Closed whether or not inflation succeeded, since the exception is caught
					// above.
					parser.close();
				}
			}
			else
			{
				InputStream stream = openStream();
				
				if(null != stream)
				{
					TypedValue value = new TypedValue();
					
					// Passing the set's dpi lets the framework scale the decoded image from the
					// folder's density to the screen's; nodpi sets carry 0xffff here.
					value.density = qualifiers.getDensity();
					
					try
					{
						drawable = Drawable.createFromResourceStream(resources, value, stream, path, null);
					}
					catch (Exception e)
					{
						if(DebugLog.isLoggable("ExternalAsset", Log.WARN))
						{
							DebugLog.warnThrowable("ExternalAsset", toString() + " getDrawable()", e);
						}
					}
					
					try
					{
						stream.close();
					}
					catch (Exception e)
					{
						// ignore
					}
				}				
			}
		}
		
		return drawable;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder(128);

		sb.append("ExternalAsset { mQualifiers = ").append(qualifiers);
		sb.append(", mPath = ").append(path);
		sb.append(" }");

		return sb.toString();
	}

	private final void loadXmlBlock()
	{
		if(null == xmlBlock)
		{
			InputStream stream = null;
			
			try
			{
				stream = openStream();
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
				byte[] b = new byte[2048];
				int r;
				
				// Copies the whole file into memory. If openStream returned null, the read throws,
				// the catch logs it, and xmlBlock stays null.
				while (-1 != (r = stream.read(b)))
				{
					bos.write(b, 0, r);
				}
				
				xmlBlock = new XmlBlock(bos.toByteArray());
				bos.close();
			}
			catch (Exception e)
			{
				if(DebugLog.isLoggable("ExternalAsset", Log.WARN))
				{
					DebugLog.warnThrowable("ExternalAsset", toString() + " loadAsXmlBlock()", e);
				}				
			}
			finally
			{
				if(null != stream)
				{
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
	}
}
