/*
 * Stores theme colours and regenerates a CSS file that declares them as custom properties under
 * :root. A caller passes a JSON object mapping colour names to hex values; each pair is validated
 * and turned into one CSS line, the JSON is saved in the global configuration, and only then is
 * the file rewritten. The file path is read from a properties resource on every save. A flag in
 * the same configuration category tells whether users may customise the theme.
 */
package com.calvodex.servicedesk.setup.util;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Customised theme colours: saved in GlobalConfig (THEME / CUSTOM_COLORS) and written as CSS
 * variables to the style sheet named by the setting custom.css.file.
 */
public class CSSUtil
{
	private static final Logger logger = Logger.getLogger(CSSUtil.class.getName());
	private static final String CATEGORY = "THEME";
	/**
	 * Created lazily inside the synchronized getInstance, so at most one instance exists.
	 */
	private static CSSUtil instance = null;

	public static synchronized CSSUtil getInstance()
	{
		if (instance == null) {
			instance = new CSSUtil();
		}
		return instance;
	}

	/** Whether users may customise the theme colours (THEME / ALLOW_USER_CUSTOMIZE_THEME, on unless turned off). */
	public boolean getUserAllowedCustomizeTheme() throws Exception
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_USER_CUSTOMIZE_THEME", CATEGORY, "true"));
	}

	/** Saves the colours (name to #hex) and regenerates the style sheet; {"status":"success"} or {"status":"failure","message":..}. */
	public String applyCustomizedCssSettings(JSONObject colors) throws Exception
	{
		StringBuilder css = new StringBuilder(":root {\n");
		for (String name : colors.keySet()) {
			String value = colors.optString(name);
			// Names must be letters, digits, _ or -, and values a # followed by 3 to 8 hex digits;
			// the first bad pair returns a failure before anything is saved or written, so the
			// stored setting and the file stay as they were.
			if (!name.matches("[A-Za-z0-9_-]+") || !value.matches("#[0-9a-fA-F]{3,8}")) {
				return new JSONObject().put("status", "failure").put("message", "Invalid colour " + name).toString();
			}
			// Underscores become hyphens in the property name, so primary_bg with #1a2b3c yields
			// the line --primary-bg: #1a2b3c; inside :root.
			css.append("\t--").append(name.replace('_', '-')).append(": ").append(value).append(";\n");
		}
		css.append("}\n");
		// An empty colour object still saves {} and writes an empty :root block.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CUSTOM_COLORS", CATEGORY, colors.toString());
		File file = getCssFile();
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// Files.write with no options creates or truncates the file, so each save replaces the
		// whole sheet.
		Files.write(file.toPath(), css.toString().getBytes(StandardCharsets.UTF_8));
		logger.log(Level.INFO, "Theme colours saved to {0}", file);
		return new JSONObject().put("status", "success").toString();
	}

	private File getCssFile() throws Exception
	{
		Properties settings = new Properties();
		try (InputStream in = CSSUtil.class.getClassLoader().getResourceAsStream("servicedesk.properties")) {
			if (in != null) {
				settings.load(in);
			}
		}
		// When the resource or the key is missing, the path falls back to one relative to the
		// working directory.
		return new File(settings.getProperty("custom.css.file", "target/custom-theme.css"));
	}
}
