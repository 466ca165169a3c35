/*
 * Opens this app's store listing and reads a build timestamp from the manifest meta-data.
 * getBuildTimestamp gets its text from getBuildVersion, which reads "carma.build.version" as a
 * string, or as an int when no string is stored, and turns anything that is not a whole number
 * into -1.
 */
package com.talsanex.unified.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class AppUtils {
	/**
	 * The market: URI needs an installed store app to handle it. When no activity matches, the
	 * same listing opens as an https URL instead.
	 */
	public static void openPlayStore(Activity activity) {
		String packageName = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	public static long getBuildTimestamp(Context context) {
		String buildVersion = getBuildVersion(context);
		try {
			// Trimming lets " 1500 " parse as 1500, while "12ab" falls through to -1.
			return Long.parseLong(buildVersion.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String getBuildVersion(Context context) {
		String result;
		try {
			if(context == null) {
				throw new RuntimeException("No Application Context");
			}
			PackageManager packageManager = context.getPackageManager();
			if(packageManager == null) {
				throw new RuntimeException("No Package Manager");
			}
			ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = app.metaData;
			result = metaData.getString("carma.build.version");
			// A numeric meta-data value is stored in the Bundle as an int, so getString returns
			// null for it. The int is read instead, and it is 0 when the key is absent.
			result = result == null ? Integer.toString(metaData.getInt("carma.build.version")) : metaData.getString("carma.build.version");
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		return result;
	}
}
