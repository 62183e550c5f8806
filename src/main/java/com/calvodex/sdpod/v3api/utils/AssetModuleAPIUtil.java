/*
 * Builds navigation beans for every asset module and looks up an entity's api name by its id.
 * getAssetModulesForNavigation takes the product types that AssetModuleEntityUtil reads fresh from
 * the database and copies each one into an AssetModuleBean. It adds parent, asset_category and
 * asset_type as nested id objects only when those ids are set. getApiName queries EntityDefinition
 * directly, so both methods reach the database on every call, and the shared instance keeps no
 * state of its own.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset modules as beans, and entity api names by entity id.
 */
public class AssetModuleAPIUtil {
	private static final Logger LOGGER = Logger.getLogger(AssetModuleAPIUtil.class.getName());
	/**
	 * The single shared instance, created lazily by getInstance.
	 */
	private static AssetModuleAPIUtil util = null;

	public static AssetModuleAPIUtil getInstance() {
		if (util == null) {
			util = new AssetModuleAPIUtil();
		}
		return util;
	}

	/**
	 * API_NAME of the EntityDefinition row with this ENTITY_ID, or null.
	 */
	public String getApiName(Long entityID) {
		if (entityID == null) {
			return null;
		}
		// A read failure is logged and swallowed, so callers get null for a null id, a missing row
		// and a failed read alike.
		try {
			DataObject dataObject = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityID, QueryConstants.EQUAL));
			if (dataObject != null && dataObject.containsTable("EntityDefinition")) {
				return (String) dataObject.getFirstValue("EntityDefinition", "API_NAME");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read the entity " + entityID, e);
		}
		return null;
	}

	/**
	 * Every asset module, inactive ones included, as a bean holding id, name (api name),
	 * display_name, api_plural_name, display_plural_name, icon_url, inactive, parent,
	 * asset_category and asset_type.
	 */
	public Collection<AssetModuleBean> getAssetModulesForNavigation(Long userID) throws Exception {
		Collection<AssetModuleBean> beans = new ArrayList<AssetModuleBean>();
		// Beans follow the LinkedHashMap order from getProductTypes, which is the order the
		// ComponentType rows came back in. userID is used only in the log line below.
		for (AssetModuleEntityUtil.ProductType type : AssetModuleEntityUtil.getInstance().getProductTypes().values()) {
			AssetModuleBean bean = new AssetModuleBean();
			bean.put("id", type.id);
			bean.put("name", type.apiName);
			bean.put("display_name", type.displayName);
			bean.put("api_plural_name", type.apiPluralName);
			// Falls back to the singular display name when no plural is stored: a type named
			// "Printer" with no plural shows "Printer" in both keys.
			bean.put("display_plural_name", type.displayPluralName != null ? type.displayPluralName : type.displayName);
			bean.put("icon_url", type.iconURL);
			bean.put("inactive", type.inactive);
			// An absent id leaves the key out of the bean instead of putting null.
			if (type.parentID != null) {
				bean.put("parent", new JSONObject().put("id", type.parentID));
			}
			if (type.assetCategoryID != null) {
				bean.put("asset_category", new JSONObject().put("id", type.assetCategoryID));
			}
			if (type.assetTypeID != null) {
				bean.put("asset_type", new JSONObject().put("id", type.assetTypeID));
			}
			beans.add(bean);
		}
		LOGGER.log(Level.FINE, "{0} asset modules for user {1}", new Object[] { beans.size(), userID });
		return beans;
	}
}
