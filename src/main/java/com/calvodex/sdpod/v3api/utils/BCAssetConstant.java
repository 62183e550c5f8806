/*
 * Static lookup tables that translate between the old asset API field names and the /api/v3 names.
 * The static block fills them once at class load, and the list and map helpers build growable
 * ArrayLists and HashMaps from literal values. Every table is public, final only as a reference,
 * and mutable, so a change made by one caller is seen by all. BCUtil reads
 * ASSET_BC_REFER_ENTITY_FIELD and passes its own mapping to postProcessData.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Field names of the old asset API against the /api/v3 asset entities, used to keep old clients
 * working (backward compatibility). Maps named OLD_VS_NEW go old name to new name; the refer
 * entity maps go new key to old key.
 */
public class BCAssetConstant {

	/**
	 * Old top-level asset field to its new name: serial_no becomes serial_number.
	 */
	public static final HashMap<String, String> OLD_VS_NEW_FIELDS = new HashMap<String, String>();
	/**
	 * Keyed by sub-entity list name; inside, old item field to new item field, so under
	 * network_adapters ipaddress becomes ip_address.
	 */
	public static final HashMap<String, HashMap<String, String>> ASSET_SUB_ENTITY_OLD_VS_NEW_FIELD_MAPPING = new HashMap<String, HashMap<String, String>>();
	/**
	 * Keyed by refer field. BCUtil.modifyListInfo writes the keys and looks for the values, so for
	 * product a sort_field of part_number becomes part_no.
	 */
	public static final HashMap<String, HashMap<String, String>> ASSET_BC_REFER_ENTITY_FIELD = new HashMap<String, HashMap<String, String>>();
	/**
	 * Old search field to the v3 search path. A dotted value reaches into a nested object, so os
	 * searches operating_system.os.
	 */
	public static final HashMap<String, String> ASSET_BC_SEARCH_FIELDS = new HashMap<String, String>();
	/**
	 * Memory fields that old clients search by name; their v3 paths sit under memory in
	 * ASSET_BC_SEARCH_FIELDS.
	 */
	public static final ArrayList<String> ASSET_BC_MEMORY_SEARCH_FIELDS = list("physical_memory", "virtual_memory");
	public static final ArrayList<String> ASSET_DEFAULT_FIELDS = list("name", "product", "state", "asset_tag", "serial_number", "site", "user", "department", "vendor", "acquisition_date", "warranty_expiry", "purchase_cost", "location");
	public static final ArrayList<String> WORKSTATION_DEFAULT_FIELDS = list("computer_system", "operating_system", "memory", "ip_address", "mac_address", "last_scan_time");
	/**
	 * Grouped v3 object to the flat fields it holds: memory gathers physical_memory and
	 * virtual_memory.
	 */
	public static final HashMap<String, ArrayList<String>> WORKSTATION_FIELD_GROUPING = new HashMap<String, ArrayList<String>>();
	public static final ArrayList<String> WORKSTATION_OBJ_FIELDS = list("operating_system");
	/**
	 * Keyed by workstation sub-entity; inside, old field to new field, so under hard_disks model
	 * becomes disk_model.
	 */
	public static final HashMap<String, HashMap<String, String>> WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING = new HashMap<String, HashMap<String, String>>();
	/**
	 * Keyed by sub-entity; the values list the fields in each item that hold sizes, such as size
	 * and free_space for logical_drives.
	 */
	public static final HashMap<String, ArrayList<String>> MEMORY_FIELD_MAPPING = new HashMap<String, ArrayList<String>>();
	public static final ArrayList<String> WORKSTATION_MEMORY_FIELDS = list("physical_memory", "virtual_memory");
	/**
	 * Keyed by sub-entity; operating_system lists five old field names.
	 */
	public static final HashMap<String, ArrayList<String>> WORKSTATION_BC_EMPTY_FIELDS = new HashMap<String, ArrayList<String>>();
	/**
	 * Old field to new field for allowed values, the same three pairs as
	 * ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.
	 */
	public static final HashMap<String, String> ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING = new HashMap<String, String>();
	/**
	 * Field to the entity api name that owns it: software belongs to asset_computer and the others
	 * to asset_asset.
	 */
	public static final HashMap<String, String> FIELD_TO_ENTITY_NAME_MAPPING = new HashMap<String, String>();
	public static final HashMap<String, String> ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING = new HashMap<String, String>();
	public static final ArrayList<String> ASSET_SOFTWARE_BC_FIELDS_REQUIRED = list("software", "version", "file_name", "file_size", "location", "installed_date", "usage");

	static {
		// Runs once when the class loads, before any outside code can read these tables.
		OLD_VS_NEW_FIELDS.put("resource_state", "state");
		OLD_VS_NEW_FIELDS.put("asset_product", "product");
		OLD_VS_NEW_FIELDS.put("vendor_name", "vendor");
		OLD_VS_NEW_FIELDS.put("purchase_date", "acquisition_date");
		OLD_VS_NEW_FIELDS.put("warranty_expiry_date", "warranty_expiry");
		OLD_VS_NEW_FIELDS.put("cost", "purchase_cost");
		OLD_VS_NEW_FIELDS.put("serial_no", "serial_number");
		OLD_VS_NEW_FIELDS.put("tag", "asset_tag");

		ASSET_SUB_ENTITY_OLD_VS_NEW_FIELD_MAPPING.put("network_adapters", map("ipaddress", "ip_address", "macaddress", "mac_address"));

		ASSET_BC_REFER_ENTITY_FIELD.put("product_type", map("display_name_plural", "plural_name"));
		ASSET_BC_REFER_ENTITY_FIELD.put("product", map("part_no", "part_number"));
		ASSET_BC_REFER_ENTITY_FIELD.put("state", map("internal_name", "state_name"));

		ASSET_BC_SEARCH_FIELDS.put("resource_state", "state");
		ASSET_BC_SEARCH_FIELDS.put("asset_product", "product");
		ASSET_BC_SEARCH_FIELDS.put("product_type", "product.product_type");
		ASSET_BC_SEARCH_FIELDS.put("vendor_name", "vendor");
		ASSET_BC_SEARCH_FIELDS.put("purchase_date", "acquisition_date");
		ASSET_BC_SEARCH_FIELDS.put("warranty_expiry_date", "warranty_expiry");
		ASSET_BC_SEARCH_FIELDS.put("cost", "purchase_cost");
		ASSET_BC_SEARCH_FIELDS.put("serial_no", "serial_number");
		ASSET_BC_SEARCH_FIELDS.put("tag", "asset_tag");
		ASSET_BC_SEARCH_FIELDS.put("physical_memory", "memory.physical_memory");
		ASSET_BC_SEARCH_FIELDS.put("virtual_memory", "memory.virtual_memory");
		ASSET_BC_SEARCH_FIELDS.put("os", "operating_system.os");

		WORKSTATION_FIELD_GROUPING.put("computer_system", list("system_manufacturer", "model", "service_tag"));
		WORKSTATION_FIELD_GROUPING.put("memory", list("physical_memory", "virtual_memory"));

		WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("operating_system", map("os", "os_name", "version", "os_version"));
		// Repeats the network_adapters pairs of ASSET_SUB_ENTITY_OLD_VS_NEW_FIELD_MAPPING, so a
		// change to one of the two needs the same change in the other.
		WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("network_adapters", map("ipaddress", "ip_address", "macaddress", "mac_address"));
		WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.put("hard_disks", map("model", "disk_model"));

		MEMORY_FIELD_MAPPING.put("memory_modules", list("capacity"));
		MEMORY_FIELD_MAPPING.put("hard_disks", list("capacity"));
		MEMORY_FIELD_MAPPING.put("logical_drives", list("size", "free_space"));

		WORKSTATION_BC_EMPTY_FIELDS.put("operating_system", list("os", "service_pack", "version", "build_number", "product_id"));

		ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.put("resource_state", "state");
		ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.put("asset_product", "product");
		ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.put("vendor_name", "vendor");

		FIELD_TO_ENTITY_NAME_MAPPING.put("product_type", "asset_asset");
		FIELD_TO_ENTITY_NAME_MAPPING.put("product", "asset_asset");
		FIELD_TO_ENTITY_NAME_MAPPING.put("state", "asset_asset");
		FIELD_TO_ENTITY_NAME_MAPPING.put("vendor", "asset_asset");
		FIELD_TO_ENTITY_NAME_MAPPING.put("site", "asset_asset");
		FIELD_TO_ENTITY_NAME_MAPPING.put("department", "asset_asset");
		FIELD_TO_ENTITY_NAME_MAPPING.put("user", "asset_asset");
		FIELD_TO_ENTITY_NAME_MAPPING.put("software", "asset_computer");

		ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.put("resource_state", "state");
		ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.put("asset_product", "product");
		ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.put("vendor_name", "vendor");
	}

	/**
	 * Copying into a new ArrayList gives a list that can grow, unlike the fixed-size Arrays.asList
	 * view.
	 */
	private static ArrayList<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	/**
	 * Reads the arguments as alternating keys and values. The i + 1 bound drops an odd trailing
	 * key, so ("a", "b", "c") gives {a=b}, and a repeated key keeps its last value.
	 */
	private static HashMap<String, String> map(String... keysAndValues) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
