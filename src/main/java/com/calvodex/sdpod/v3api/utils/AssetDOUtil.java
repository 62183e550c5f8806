/*
 * Reads single values of one asset by loading its DataObject through AssetDO and passing it to the
 * AssetDO getter for that field. isITAsset chains these reads with the product-type map and the
 * category check to reach an IT or not-IT answer.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single values of one asset (Resources row), read through AssetDO.
 */
public class AssetDOUtil {
	private static final Logger LOGGER = Logger.getLogger(AssetDOUtil.class.getName());
	private static AssetDOUtil util = null;

	public static AssetDOUtil getInstance() {
		if (util == null) {
			util = new AssetDOUtil();
		}
		return util;
	}

	/**
	 * The asset's module (product type) id, ENTITY_ID; null for an unknown asset or a failed read.
	 */
	public Long getEntityID(Long resourceID) {
		// Read errors are logged and turned into null, not thrown, unlike the site and component
		// getters. isITAsset therefore answers false instead of failing.
		try {
			return AssetDO.getInstance().getEntityID(AssetDO.getInstance().getDataObject((Object) resourceID));
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read the module of asset " + resourceID, e);
			return null;
		}
	}

	public Long getSiteId(Long resourceID) throws Exception {
		// Unlike getEntityID, any read failure here propagates to the caller.
		return AssetDO.getInstance().getSiteID(AssetDO.getInstance().getDataObject((Object) resourceID));
	}

	public Long getComponentId(Long resourceID) throws Exception {
		return AssetDO.getInstance().getComponentID(AssetDO.getInstance().getDataObject((Object) resourceID));
	}

	/**
	 * Id of the asset with this name, or null.
	 */
	public Long getResourceID(String resourceName) throws Exception {
		// This lookup goes through the String overload of getDataObject, which finds the asset by
		// name rather than by id.
		DataObject dataObject = AssetDO.getInstance().getDataObject(resourceName);
		return AssetDO.getInstance().getResourceID(dataObject);
	}

	/**
	 * True when the asset's product type is in the IT category.
	 */
	public boolean isITAsset(Long resourceID) throws Exception {
		Long entityID = getEntityID(resourceID);
		// The chain runs from asset to ENTITY_ID, then to the product type with that id, then to
		// that type's category, which must be "IT". Any missing link along the way gives false.
		AssetModuleEntityUtil.ProductType type = entityID == null ? null : AssetModuleEntityUtil.getInstance().getProductTypes().get(entityID);
		return type != null && AssetCategoryEntityUtil.getInstance().isIT(type.assetCategoryID);
	}
}
