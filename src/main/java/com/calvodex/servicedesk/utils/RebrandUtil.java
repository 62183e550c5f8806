/*
 * Reads the PRODUCT section of the rebrand properties through SDDataManager on every call.
 * isRebrand and getAllowedLanguages tell callers whether to run updateRebrandKeys and for which
 * locales. updateRebrandKeys replaces the product name in matching bundle strings and writes them
 * to a properties file under the server root.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A rebranded installation shows another product name: its rebrand properties hold a PRODUCT section
 * (name, and languages, a comma separated list of locales). The i18n strings naming the product are
 * rewritten per language into custom/i18n/ApplicationResources_LOCALE.properties under the server folder.
 */
public class RebrandUtil
{
	private static final Logger logger = Logger.getLogger(RebrandUtil.class.getName());
	private static final RebrandUtil INSTANCE = new RebrandUtil();
	/**
	 * The original product name is captured once at class load and is the text searched for in
	 * every bundle string.
	 */
	private static final String PRODUCT_NAME = SDDataManager.getInstance().getProductName();

	public static RebrandUtil getInstance()
	{
		return INSTANCE;
	}

	private Hashtable getProductProperties()
	{
		try {
			return SDDataManager.getInstance().getRebrandProperties("PRODUCT");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read the rebrand properties", e);
			return null;
		}
	}

	public boolean isRebrand()
	{
		Hashtable props = getProductProperties();
		return props != null && props.get("name") != null;
	}

	public String[] getAllowedLanguages()
	{
		Hashtable props = getProductProperties();
		Object languages = props == null ? null : props.get("languages");
		// Commas with surrounding spaces split the list, so "en, fr ,de" gives en, fr and de.
		// Without the setting, only "en" is returned.
		return languages == null ? new String[]{"en"} : languages.toString().split("\\s*,\\s*");
	}

	/** Writes the strings of the language that name the product with the rebranded name. */
	public void updateRebrandKeys(String locale) throws Exception
	{
		String name = (String) getProductProperties().get("name");
		// Underscored locales are turned into language tags for the lookup, so "pt_BR" is looked
		// up as pt-BR. The output file keeps the name ApplicationResources_pt_BR.properties.
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", Locale.forLanguageTag(locale.replace('_', '-')));
		Properties rebranded = new Properties();
		for (String key : bundle.keySet()) {
			String value = bundle.getString(key);
			if (value.contains(PRODUCT_NAME)) {
				rebranded.setProperty(key, value.replace(PRODUCT_NAME, name));
			}
		}
		// The root directory string is joined to "custom" without a separator, so it must already
		// end with one.
		File dir = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "i18n");
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, "ApplicationResources_" + locale + ".properties"))) {
			rebranded.store(out, "Rebranded strings");
		}
		logger.log(Level.INFO, "Rebranded {0} strings for {1}", new Object[]{rebranded.size(), locale});
	}
}
