/*
 * Finds this app's resource id for a given type and name at run time, instead of through the
 * generated R class.
 */
package com.aifeng.library;

import android.content.Context;

public class SupportClass {
	/**
	 * 按类型和名称查找本应用的资源id，找不到时返回 -1
	 */
	public static int GetIdFromR(Context context, String type, String name) {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		// getIdentifier returns 0 on a miss, and 0 is never a valid id, so the method turns it
		// into -1.
		return id != 0 ? id : -1;
	}
}
