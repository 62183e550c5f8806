/*
 * Keeps the module list in this setting in step when a custom module is deleted: it reads the
 * list, removes the name and writes the list back.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom modules whose API still answers in the older form are kept in the setting
 * API_BACKWARD_COMPATIBLE_MODULES (category CUSTOM_MODULE) as a comma separated list of module names.
 */
public class CMApiBackwardCompatibilityUtil
{
	private static final Logger logger = Logger.getLogger(CMApiBackwardCompatibilityUtil.class.getName());

	/** A deleted module leaves the list. */
	public static void updateBackwardCompatibilityInDB(String moduleName) throws Exception
	{
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("API_BACKWARD_COMPATIBLE_MODULES", "CUSTOM_MODULE");
		if (value == null || value.trim().isEmpty()) {
			return;
		}
		// Names are compared exactly after splitting on commas, so with "a, b" the second entry is
		// " b" and removing b finds nothing; only the first equal entry is removed.
		List<String> modules = new ArrayList<String>(Arrays.asList(value.split(",")));
		if (modules.remove(moduleName)) {
			// The setting is rewritten only when a name was removed; removing the last name writes
			// an empty string.
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("API_BACKWARD_COMPATIBLE_MODULES", "CUSTOM_MODULE", String.join(",", modules));
			logger.log(Level.INFO, "Module {0} removed from the backward compatible modules", moduleName);
		}
	}
}
