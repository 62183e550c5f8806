package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the scan data import through the v3 API.
 */
public class ScanAPIConstants {

	/**
	 * Referred entities whose scanned value is a name, sent as {"name":..}; every other reference
	 * is sent as {"id":..}.
	 */
	public static final Set<String> NAME_REFER_FIELDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("manufacturer", "vendor", "domain", "software_type", "software_category", "software_manufacturer", "software_usage")));
}
