/*
 * Answers parent and child questions about product types, using the map from
 * AssetModuleEntityUtil.getProductTypes and walking it with that class's getDescendantIDs and
 * getAncestors; it holds no state of its own.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Parent and child checks on the product type tree kept by AssetModuleEntityUtil.
 */
public class ProductTypeEntityUtil {
	private static ProductTypeEntityUtil util = null;

	public static ProductTypeEntityUtil getInstance() {
		if (util == null) {
			util = new ProductTypeEntityUtil();
		}
		return util;
	}

	/**
	 * Ids of all product types below the given one; a new list the caller may change.
	 */
	public Collection<Long> getChildIDs(Long productTypeID) {
		AssetModuleEntityUtil moduleUtil = AssetModuleEntityUtil.getInstance();
		return moduleUtil.getDescendantIDs(moduleUtil.getProductTypes(), productTypeID);
	}

	/**
	 * True when the product type with childID lies below the product type named parentApiName.
	 */
	public Boolean isChildOf(String parentApiName, Long childID) {
		AssetModuleEntityUtil moduleUtil = AssetModuleEntityUtil.getInstance();
		Map<Long, AssetModuleEntityUtil.ProductType> types = moduleUtil.getProductTypes();
		// Each ancestor of childID is checked by API name; an ancestor with no API name never
		// matches.
		for (AssetModuleEntityUtil.ProductType parent : moduleUtil.getAncestors(types, childID)) {
			if (parent.apiName != null && parent.apiName.equals(parentApiName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An asset of the current type needs no type change for the new type when the new type is
	 * the same or one of its parents (the asset already is the more specific kind).
	 */
	public boolean isCompatibleForInstance(Long currentTypeID, Long newTypeID) {
		// A missing id on either side is never compatible.
		if (currentTypeID == null || newTypeID == null) {
			return false;
		}
		if (currentTypeID.equals(newTypeID)) {
			return true;
		}
		AssetModuleEntityUtil moduleUtil = AssetModuleEntityUtil.getInstance();
		// Example: if type 5 has ancestor 3, current 5 with new 3 is compatible, while current 3
		// with new 5 is not, since 5 is not among 3's ancestors.
		for (AssetModuleEntityUtil.ProductType parent : moduleUtil.getAncestors(moduleUtil.getProductTypes(), currentTypeID)) {
			if (newTypeID.equals(parent.id)) {
				return true;
			}
		}
		return false;
	}
}
