/*
 * Holds the fixed lookup tables of the v3 asset API. At present this is the map from each asset
 * sub-entity array to the field that tells its rows apart.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashMap;

/**
 * Constants of the v3 asset API.
 */
public class AssetConstant {

	/**
	 * Sub-entity (array key in an asset JSON) to the field that tells its rows apart, the same keys
	 * the scan import uses for them.
	 */
	public static final HashMap<String, String> SECONDARY_PK = new HashMap<String, String>();

	static {
		// Example: two entries under network_adapters with different mac_address values are
		// distinct rows, while entries that share a mac_address are the same row. The map is a
		// plain mutable HashMap filled once when the class loads.
		SECONDARY_PK.put("mouse_devices", "type");
		SECONDARY_PK.put("keyboards", "type");
		SECONDARY_PK.put("sound_cards", "name");
		SECONDARY_PK.put("network_adapters", "mac_address");
		SECONDARY_PK.put("processors", "name");
		SECONDARY_PK.put("motherboards", "product");
		SECONDARY_PK.put("monitors", "type");
		SECONDARY_PK.put("logical_drives", "name");
		SECONDARY_PK.put("memory_modules", "module_tag");
		SECONDARY_PK.put("hard_disks", "disk_model");
		SECONDARY_PK.put("physical_drives", "name");
		SECONDARY_PK.put("printer_details", "name");
		SECONDARY_PK.put("video_cards", "chipset");
		SECONDARY_PK.put("ports", "name");
		SECONDARY_PK.put("usb_controllers", "name");
		SECONDARY_PK.put("user_accounts", "sid");
		SECONDARY_PK.put("virtual_machines", "vm_name");
	}
}
