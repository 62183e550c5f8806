/*
 * Reads the asset module tree from the database and answers questions about it: api name to id and
 * back, descendants, ancestors, whether a type sits under asset_computer, and whether its category
 * is IT. getProductTypes builds a fresh id-to-ProductType map on each call by left-joining
 * ComponentType to EntityDefinition. Each public method fetches that map once and hands it to
 * getProductType, getDescendantIDs or getAncestors, which follow parentID links in memory. Nothing
 * is cached, so every public call costs a query, and a failed read yields an empty map, which
 * makes every lookup report the type as unknown.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The asset module (product type) tree: ComponentType rows and their v3 entity (EntityDefinition
 * row with ENTITY_ID = COMPONENTTYPEID, whose PARENT_ENTITY_ID is the parent type). asset_asset is
 * the root and asset_computer the root of the computers.
 */
public class AssetModuleEntityUtil {
	private static final Logger LOGGER = Logger.getLogger(AssetModuleEntityUtil.class.getName());
	private static AssetModuleEntityUtil util = null;

	/** One product type as read from ComponentType and EntityDefinition. */
	static class ProductType {
		Long id;
		Long parentID;
		String apiName;
		String displayName;
		String apiPluralName;
		String displayPluralName;
		String internalName;
		String iconURL;
		Long assetTypeID;
		Long assetCategoryID;
		boolean inactive;
	}

	public static AssetModuleEntityUtil getInstance() {
		if (util == null) {
			util = new AssetModuleEntityUtil();
		}
		return util;
	}

	/**
	 * Returns the same single instance whatever name is passed.
	 */
	public static AssetModuleEntityUtil getInstance(String entityName) {
		return getInstance();
	}

	/**
	 * All product types by id, read fresh from the database.
	 */
	Map<Long, ProductType> getProductTypes() {
		Map<Long, ProductType> types = new LinkedHashMap<Long, ProductType>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComponentType"));
			// A left join, so a ComponentType row with no EntityDefinition row still becomes a
			// type, with apiName, apiPluralName, displayPluralName and parentID left null.
			selectQuery.addJoin(new Join("ComponentType", "EntityDefinition", new String[] { "COMPONENTTYPEID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("ComponentType", "*"));
			selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
			DataObject dataObject = DataAccess.get(selectQuery);
			if (dataObject == null || !dataObject.containsTable("ComponentType")) {
				// No rows gives an empty map rather than null.
				return types;
			}
			Iterator rows = dataObject.getRows("ComponentType");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				ProductType type = new ProductType();
				type.id = (Long) row.get("COMPONENTTYPEID");
				type.internalName = (String) row.get("INTERNALNAME");
				type.displayName = (String) row.get("COMPONENTTYPENAME");
				type.iconURL = (String) row.get("ICONURL");
				type.assetTypeID = (Long) row.get("RESOURCETYPEID");
				type.assetCategoryID = (Long) row.get("RESOURCECATEGORYID");
				type.inactive = Boolean.TRUE.equals(row.get("INACTIVE"));
				// The joined EntityDefinition rows are matched back to this type by ENTITY_ID =
				// COMPONENTTYPEID.
				Row entityRow = dataObject.containsTable("EntityDefinition") ? dataObject.getRow("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), type.id, QueryConstants.EQUAL)) : null;
				if (entityRow != null) {
					type.apiName = (String) entityRow.get("API_NAME");
					type.apiPluralName = (String) entityRow.get("API_PLURAL_NAME");
					type.displayPluralName = (String) entityRow.get("DISPLAY_PLURAL_NAME");
					type.parentID = (Long) entityRow.get("PARENT_ENTITY_ID");
					// DISPLAY_NAME from EntityDefinition replaces COMPONENTTYPENAME only when it
					// is set.
					if (entityRow.get("DISPLAY_NAME") != null) {
						type.displayName = (String) entityRow.get("DISPLAY_NAME");
					}
				}
				// Keyed by id, so a repeated COMPONENTTYPEID replaces the earlier entry.
				types.put(type.id, type);
			}
		}
		catch (Exception e) {
			// Types read before the failure stay in the map and are returned.
			LOGGER.log(Level.SEVERE, "Unable to read the product types", e);
		}
		return types;
	}

	/**
	 * Linear search for the first type whose apiName equals the given name. Types without an api
	 * name never match, and a null name matches nothing.
	 */
	ProductType getProductType(Map<Long, ProductType> types, String apiName) {
		for (ProductType type : types.values()) {
			if (type.apiName != null && type.apiName.equals(apiName)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Ids of every product type below the given one, at any depth.
	 */
	Collection<Long> getDescendantIDs(Map<Long, ProductType> types, Long id) {
		// Breadth-first walk. pending queues ids whose children are still to be found, and each
		// pass scans every type for that parent. For A -> B -> C starting at A, the result is [B,
		// C]. The contains check stops a cycle from looping forever.
		Collection<Long> ids = new ArrayList<Long>();
		ArrayList<Long> pending = new ArrayList<Long>();
		pending.add(id);
		while (!pending.isEmpty()) {
			// Taking from the front yields children level by level.
			Long parentID = pending.remove(0);
			for (ProductType type : types.values()) {
				// A null starting id matches nothing and gives an empty list.
				if (parentID != null && parentID.equals(type.parentID) && !ids.contains(type.id)) {
					ids.add(type.id);
					pending.add(type.id);
				}
			}
		}
		return ids;
	}

	/**
	 * The parents of the given product type, nearest first.
	 */
	Collection<ProductType> getAncestors(Map<Long, ProductType> types, Long id) {
		Collection<ProductType> ancestors = new ArrayList<ProductType>();
		ProductType type = types.get(id);
		// Climbs parentID links and stops at a type that is its own parent, at a parent id missing
		// from the map, or at a type already seen. For C with parent B and B with parent A, the
		// result is [B, A].
		while (type != null && type.parentID != null && !type.parentID.equals(type.id)) {
			type = types.get(type.parentID);
			if (type == null || ancestors.contains(type)) {
				break;
			}
			ancestors.add(type);
		}
		return ancestors;
	}

	public String getApiName(Long productTypeID) {
		ProductType type = getProductTypes().get(productTypeID);
		return type == null ? null : type.apiName;
	}

	public Long getID(String apiName) {
		ProductType type = getProductType(getProductTypes(), apiName);
		return type == null ? null : type.id;
	}

	public Collection<Long> getAllChildrenIDs(String apiName) {
		Map<Long, ProductType> types = getProductTypes();
		ProductType type = getProductType(types, apiName);
		// null means the api name is unknown; an empty collection means a known type with no
		// children.
		return type == null ? null : getDescendantIDs(types, type.id);
	}

	public Collection<String> getParentApiNames(String apiName) {
		Map<Long, ProductType> types = getProductTypes();
		ProductType type = getProductType(types, apiName);
		if (type == null) {
			return null;
		}
		Collection<String> apiNames = new ArrayList<String>();
		for (ProductType parent : getAncestors(types, type.id)) {
			// An ancestor without an EntityDefinition row contributes a null api name.
			apiNames.add(parent.apiName);
		}
		return apiNames;
	}

	/**
	 * Products of the given type or of any type below it may be used for it.
	 */
	public Collection<Long> getProductCompatibleProductTypeIDs(Long productTypeID) {
		Collection<Long> ids = new ArrayList<Long>();
		// The type itself comes first, then its descendants. An unknown id still appears, with
		// nothing after it.
		ids.add(productTypeID);
		ids.addAll(getDescendantIDs(getProductTypes(), productTypeID));
		return ids;
	}

	/**
	 * True for asset_computer and every type below it.
	 */
	public boolean isComputerHierarchy(Long productTypeID) {
		Map<Long, ProductType> types = getProductTypes();
		ProductType type = types.get(productTypeID);
		if (type == null) {
			return false;
		}
		// Matches when the type itself or any ancestor has the api name asset_computer.
		if ("asset_computer".equals(type.apiName)) {
			return true;
		}
		for (ProductType parent : getAncestors(types, productTypeID)) {
			if ("asset_computer".equals(parent.apiName)) {
				return true;
			}
		}
		return false;
	}

	public boolean isComputerHierarchy(String apiName) {
		Long id = getID(apiName);
		return id != null && isComputerHierarchy(id);
	}

	public boolean isComputerHierarchy(Entity entity) {
		// The entity's name is taken as the product type api name.
		return entity != null && isComputerHierarchy(entity.getName());
	}

	/**
	 * True when the product type of this entity is in the IT asset category.
	 */
	public boolean isITAsset(String apiName) {
		ProductType type = getProductType(getProductTypes(), apiName);
		// The category test is left to AssetCategoryEntityUtil, and the type's category id may be
		// null.
		return type != null && AssetCategoryEntityUtil.getInstance().isIT(type.assetCategoryID);
	}
}
