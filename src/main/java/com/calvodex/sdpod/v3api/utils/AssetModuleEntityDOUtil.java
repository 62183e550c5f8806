/*
 * Tells whether one asset module is active by looking it up among the product types that
 * AssetModuleEntityUtil reads fresh from the database on each call.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * State of one asset module (product type).
 */
public class AssetModuleEntityDOUtil {
	private static AssetModuleEntityDOUtil util = null;

	public static AssetModuleEntityDOUtil getInstance() {
		if (util == null) {
			util = new AssetModuleEntityDOUtil();
		}
		return util;
	}

	/**
	 * False for an unknown module or one marked INACTIVE.
	 */
	public boolean isActive(Long moduleID) {
		// A null or unknown id finds no type, so isActive returns false.
		AssetModuleEntityUtil.ProductType type = AssetModuleEntityUtil.getInstance().getProductTypes().get(moduleID);
		return type != null && !type.inactive;
	}
}
