/*
 * Installs an asset-only plugin from a zip and serves resource files from it by resource id.
 * extractPlugin unzips archives that lack a resources.arsc entry into the app's plugin folder.
 * createLoader then scans plugin/res if it exists, parsing each subfolder name into qualifiers and
 * filing every file under the id ResourceIdCache gives for its name and type. Each id's
 * alternatives are sorted most specific first, and findBestAssetForConfig walks that order to pick
 * the file for the current configuration.
 */
package com.zenrivio.plugin.assets;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.plugin.ResourceProvider;
import com.zenrivio.plugin.Plugin;
import com.zenrivio.plugin.ResourceIdCache;
import com.zenrivio.utils.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

public final class ExternalAssetsPluginLoader
		implements Plugin
{
	private static final AtomicInteger				ID_COUNTER			= new AtomicInteger();

	public static final boolean extractPlugin(Context context, File pluginFile)
	{
		ZipFile zipFile = null;
		
		try
		{
			zipFile = new ZipFile(pluginFile, ZipFile.OPEN_READ);
			
			// An archive that contains resources.arsc is refused with false; only archives without
			// it are unpacked.
			if(null == zipFile.getEntry("resources.arsc"))
			{
				String output = context.getFilesDir().getAbsolutePath() + "/plugin/";
				
				FileUtils.unzipFile(zipFile, output);
			}
			else
			{
				return false;
			}				
		}
		catch (Exception e)
		{
			if(DebugLog.isLoggable("ExternalAssetsPluginLoader", Log.WARN))
			{
				DebugLog.warnThrowable("ExternalAssetsPluginLoader", "dispatchPluginContent(" + pluginFile.getAbsolutePath() + ")", e);
			}
			
			return false;
		}
		finally
		{
			if(null != zipFile) try { zipFile.close(); } catch ( Exception e ) { }
		}
		
		return true;
	}
	
	public static final Plugin createLoader(Context context)
	{
		ExternalAssetsPluginLoader loader = null;
		// This is the folder extractPlugin unpacks into, so extraction must have run before a
		// loader can be created; otherwise this returns null.
		File resFolder = new File(context.getFilesDir().getAbsolutePath() + "/plugin/res");
		
		if(resFolder.exists())
		{
			loader = new ExternalAssetsPluginLoader(context, resFolder);
		}
		else
		{
			if(DebugLog.isLoggable("ExternalAssetsPluginLoader", Log.DEBUG))
			{
				DebugLog.debug("ExternalAssetsPluginLoader", "External assets folder '" + resFolder.getAbsolutePath() + "' doesn't exist");
			}
		}

		return loader;
	}

	private final String							id;
	/**
	 * Despite the name, the keys are resource ids; each list holds one resource's alternatives
	 * across qualifier folders.
	 */
	private final SparseArray<List<ExternalAsset>>	assetsByType		= new SparseArray<List<ExternalAsset>>();

	public @Override String getId()
	{
		return id;
	}

	public @Override ClassLoader getClassLoader()
	{
		return null;
	}

	public @Override ResourceProvider createResources(Resources rawResources)
	{
		return new ExternalResources(rawResources, this);
	}

	public ExternalAsset findBestAsset(int resourceType, Resources resources)
	{
		return findBestAssetForConfig(resourceType, resources.getConfiguration(), resources.getDisplayMetrics().densityDpi);
	}
	
	/**
	 * Returns the first exact (0xff) match. Otherwise it keeps the first higher-density candidate
	 * (0x03) until a candidate of lower rank appears, and falls back to a lower-density one
	 * (0x01). On a 240 dpi device with xhdpi, mdpi and bare folders, xhdpi gives 0x03 and becomes
	 * best; then mdpi gives 0x01, so xhdpi is returned. Returns null when nothing fits.
	 */
	public ExternalAsset findBestAssetForConfig(int resourceType, Configuration config, int density)
	{
		List<ExternalAsset> candidates = assetsByType.get(resourceType);
		ExternalAsset best = null;
		
		if(null != candidates)
		{
			for (ExternalAsset candidate : candidates)
			{
				int match = candidate.match(config, density);
				
				switch(match)
				{
				case 0x01:
					if(null != best)
					{
						return best;
					}
					return candidate;
					
				case 0x03:
					if(null != best)
					{
						if(best.hasSamePriority(candidate))
						{
							// Later higher-density variants of the same rank are skipped, keeping
							// the earliest one, which sorted highest.
							continue;
						}
						return best;
					}
					best = candidate;
					break;
					
				case 0xff:
					return candidate;
					
				case 0x00:
					// A rejected candidate of a different rank ends the search, returning the
					// higher-density match already kept.
					if((null != best) && !best.hasSamePriority(candidate))
					{
						return best;
					}
					break;

				default:
					break;
				}
			}
		}
		
		return best;
	}

	private ExternalAssetsPluginLoader(Context context, File resourcesFolder)
	{
		// Ids are unique within the process because every loader draws from the shared atomic
		// counter.
		id = "ASSET_" + ID_COUNTER.incrementAndGet();

		scanDirectory(context, resourcesFolder);
	}

	private final void scanDirectory(Context context, File resFolder)
	{
		File[] typeDirs = resFolder.listFiles();

		if (null != typeDirs)
		{
			ResourceIdCache resourceCache = new ResourceIdCache(context);

			for (File typeDir : typeDirs)
			{
				AssetQualifiers assetQuals = AssetQualifiers.parse(typeDir.getName());

				if (null != assetQuals)
				{
					scanTypeDirectory(typeDir, assetQuals, resourceCache);
				}
			}
			
			// Sorting must follow all additions, because the search relies on the lists being in
			// descending priority order.
			for(int i = assetsByType.size() - 1 ; i >= 0 ; i--)
			{
				Collections.sort(assetsByType.valueAt(i));
			}
		}
	}

	private final void scanTypeDirectory(File typeDir, AssetQualifiers assetQuals, ResourceIdCache resourceCache)
	{
		final String [] resourceNames = typeDir.list();

		if (null != resourceNames)
		{
			final String prefix = typeDir.getAbsolutePath() + "/";
			final String resourceType = assetQuals.getResourceType();

			for (String resourceName : resourceNames)
			{
				// The name runs up to the first dot, so icon.9.png and icon.png both look up icon.
				// Files whose lookup returns 0 are skipped.
				int idx = resourceName.indexOf('.');
				String name = resourceName;
				
				if(-1 != idx)
				{
					name = resourceName.substring(0, idx);
				}
				
				int resId = resourceCache.getResourceId(name, resourceType);
				
				if(0 != resId)
				{
					// All files of one folder share the same AssetQualifiers instance.
					addAsset(resId, new ExternalAsset(prefix + resourceName, assetQuals));
				}
			}
		}
	}
	
	private final void addAsset(int resourceId, ExternalAsset asset)
	{
		List<ExternalAsset> resAssets = assetsByType.get(resourceId, null);
		
		if(null == resAssets)
		{
			assetsByType.put(resourceId, resAssets = new LinkedList<ExternalAsset>());
		}
		
		resAssets.add(asset);
	}
}
