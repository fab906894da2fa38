package com.sap.maf.uicontrols.utils;

import android.content.Context;

/**
 * Resolves the identifier of a resource of the app by its group and name at runtime.
 */
public class ResourceIdResolver {

	/**
	 * @return the resource id, or -1 when the app has no resource of that group and name
	 */
	public static int getResourceId(Context context, ResourceGroupEnum group, String name) {
		int id = context.getResources().getIdentifier(name, group.toString(), context.getPackageName());
		return (id == 0) ? -1 : id;
	}

	public enum ResourceGroupEnum {
		id, layout, string, drawable, raw, menu, styleable, anim
	}
}
