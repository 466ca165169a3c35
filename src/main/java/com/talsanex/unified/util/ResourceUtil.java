/*
 * Looks up string resources through the application instance, so callers need no Context.
 * getStringIdentifier returns 0 when no string resource has that name.
 */
package com.talsanex.unified.util;

import android.content.Context;

import com.talsanex.unified.CarmaRidePoolApp;

public class ResourceUtil {
	public static int getStringIdentifier(String name) {
		Context context = CarmaRidePoolApp.getInstance();
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static String getString(int resourceId) {
		Context context = CarmaRidePoolApp.getInstance();
		return context.getString(resourceId);
	}
}
