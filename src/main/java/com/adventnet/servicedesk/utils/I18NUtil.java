/*
 * Creates custom/i18n/CustomResources.js under the server root, holding an empty customI18N
 * object, the first time it is called. An existing file is left as it is, so the administrator's
 * strings are never overwritten.
 */
package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.FileWriter;
import java.util.logging.Logger;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The administrator's own i18n strings for the browser: makes sure the custom scripts file
 * (custom/i18n/CustomResources.js) exists so pages can always load it.
 */
public class I18NUtil
{
	private static final Logger LOGGER = Logger.getLogger(I18NUtil.class.getName());
	private static final I18NUtil INSTANCE = new I18NUtil();

	public static I18NUtil getInstance()
	{
		return INSTANCE;
	}

	public void addCustomScriptsFile() throws Exception
	{
		// The path is built by plain concatenation: the root directory from SDDataManager is
		// joined to "custom" with no separator added here.
		File file = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "i18n" + File.separator + "CustomResources.js");
		if(!file.exists())
		{
			file.getParentFile().mkdirs();
			// The writer is closed by try-with-resources before the creation is logged; if the
			// directories could not be made, the FileWriter throws and the exception reaches the
			// caller.
			try(FileWriter writer = new FileWriter(file))
			{
				writer.write("var customI18N = {};\n");
			}
			LOGGER.info("Created " + file);
		}
	}
}
