/*
 * Gives Unity static helpers that all run through UnityPlayer.currentActivity, so each call needs
 * a live current activity. They measure the screen, read the app version, open links and share
 * sheets, load bundled asset bytes, and check the main expansion file, deleting stale ones on the
 * way. getDummyNull and isDummyNull share one sentinel object that can be passed in place of null.
 */
package com.jalnorix.tech.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;

public final class Utilities
{
	/**
	 * Returns the screen diagonal in inches: each pixel count is divided by its dpi to get inches,
	 * then Pythagoras joins them; 1080 by 1920 pixels at 400 dpi gives 2.7 and 4.8 inches, so
	 * about 5.51.
	 */
	public static float getDisplayDiagonal()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		float x = metrics.widthPixels / metrics.xdpi;
		float y = metrics.heightPixels / metrics.ydpi;
		
		return (float)Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Returns the versionName from the package manager, or null when there is no activity, no
	 * package manager or no package info, or when the package name lookup fails.
	 */
	public static String getVersionString()
	{
		final Context context = UnityPlayer.currentActivity;
		
		if (context == null)
		{
			return null;
		}
		
		// The storage state is only logged and has no effect on the returned value.
		final String state = Environment.getExternalStorageState();
		
		if (!state.equals(Environment.MEDIA_MOUNTED))
		{
			android.util.Log.d("UTIL", "not mounted");
		}
		else
		{
			android.util.Log.d("UTIL", Environment.getExternalStorageDirectory().getPath());
		}
		
		try
		{
			final PackageManager pm = context.getPackageManager();
			
			if (pm == null)
			{
				return null;
			}

			final PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
			
			if (pInfo == null)
			{
				return null;
			}
			
			return pInfo.versionName;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
	
	/**
	 * Hands the URL to whatever activity handles ACTION_VIEW; false means starting it threw, for
	 * example when no app can open the link.
	 */
	public static boolean openUrl(final String url)
	{
		try
		{
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			
			UnityPlayer.currentActivity.startActivity(intent);
			
			return true;
		}
		catch(final Exception e)
		{
			return false;
		}
	}
	
	public static byte[] getBytes(String filePath)
	{
		// The asset path is cut from the first "Levels" onward, so "/data/x/Levels/a.bin" opens
		// "Levels/a.bin"; a path without "Levels" gives -1, and substring then throws here,
		// outside the try.
		int index = filePath.indexOf("Levels");
		final String fileAssetPath = filePath.substring(index);
		
		final Context context = UnityPlayer.currentActivity;
		
		try
		{
			final Resources resx = context.getResources();
			final AssetManager manager = resx.getAssets();
			
			try(final InputStream stream = manager.open(fileAssetPath))
			{
				// The buffer is sized by available() and filled by one read; if that read returns
				// fewer bytes than the buffer holds, null is returned instead of a partial array.
				byte[] bytes = new byte[stream.available()];
				
				int read = stream.read(bytes);
				
				if (bytes.length != read)
				{
					return null;
				}
				
				return bytes;
			}
		}
		catch (final Exception e)
		{
			return null;
		}
	}
	
	public static void share(final String fileName, final String message)
	{
		// Text and file can both be attached; with neither, the chooser opens for an ACTION_SEND
		// intent that has no extras and no type.
		final Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		
		if (message != null)
		{
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			shareIntent.setType("text/plain");
		}
		
		// An attached file makes the share an image one.
		if (fileName != null)
		{
			final File file = new File(fileName);
			final Uri imageUri = Uri.fromFile(file);
			
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			shareIntent.setType("image/*");
		}
		
		UnityPlayer.currentActivity.startActivity(Intent.createChooser(shareIntent, null));		
	}
	
	/**
	 * Returns null when the expansion file for the current version code is present, otherwise a
	 * message saying why.
	 */
	public static String checkObb()
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return "External Storage Not Mounted";
		}

		Context context = UnityPlayer.currentActivity;
		
		String packageName = context.getPackageName();
		// If the version lookup throws, versionCode stays 0, so only "main.0.<package>.obb" counts
		// as valid.
		int versionCode = 0;
		
		try
		{
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} 
		catch (NullPointerException | PackageManager.NameNotFoundException e)
		{
		}

		File root = Environment.getExternalStorageDirectory();
		
		if (root == null || !root.exists())
		{
			return "Expansion File Not Found";
		}

		File expPath = new File(root, "Android/obb/" + packageName);
		
		if (!expPath.exists() || !expPath.isDirectory())
		{
			return "Expansion File Not Found";
		}
		
		String end = "." + packageName + ".obb";
		// With package com.example and version code 12, valid is "main.12.com.example.obb"; the
		// filter only picks names starting with "main.", so other expansion files are left alone.
		String valid = "main." + versionCode + "." + packageName + ".obb";

		FileFilter filter = new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				String name = file.getName();
				
				return name.startsWith("main.") && name.endsWith(end);
			}
		};

		File[] obbs = expPath.listFiles(filter);
		
		if (obbs == null)
		{
			return "Expansion File Not Found";
		}
		
		// Remove outdated main expansion files
		for (File entry : obbs)
		{
			if (entry.getName().equals(valid))
			{
				continue;
			}

			if (entry.delete())
			{
				// Each file actually deleted is followed by a media scanner broadcast for its URI;
				// failed deletes are skipped silently.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(entry));
				
				context.sendBroadcast(intent);
			}
		}
		
		File file = new File(expPath, valid);
		
		if (!file.exists() || !file.isFile())
		{
			return "Expansion File Not Found";
		}
		
		return null;
	}
	
	public static Object getDummyNull()
	{
		return DummyNull.dummyNull;
	}
	
	/**
	 * True both for a real null and for the shared sentinel from getDummyNull.
	 */
	public static boolean isDummyNull(Object obj)
	{
		return obj == null || obj == DummyNull.dummyNull;
	}
}
