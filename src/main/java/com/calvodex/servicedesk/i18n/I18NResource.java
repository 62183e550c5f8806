/*
 * Turns the i18n property bundles into browser scripts. getBundleFiles lists the default bundle
 * file and, when it sits in a folder on disk, its language variants. createI18NJsFiles reads each
 * one as UTF-8 and writes its strings as one JSON object assigned to window.i18n.
 */
package com.calvodex.servicedesk.i18n;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * The i18n strings handed to the browser. PLAIN_JS writes, for the default strings and every language file
 * beside them (ApplicationResources_LOCALE.properties), a script i18n/js/ApplicationResources[_LOCALE].js
 * under the server folder that sets window.i18n to the strings.
 */
public enum I18NResource
{
	PLAIN_JS("ApplicationResources");

	private static final Logger logger = Logger.getLogger(I18NResource.class.getName());
	private final String bundleName;

	I18NResource(String bundleName)
	{
		this.bundleName = bundleName;
	}

	public void createI18NJsFiles()
	{
		try {
			// The root folder is joined with no separator added, so its value must end with one.
			File outDir = new File(SDDataManager.getInstance().getRootDir() + "i18n" + File.separator + "js");
			outDir.mkdirs();
			for (String fileName : getBundleFiles()) {
				Properties props = new Properties();
				try (InputStream in = I18NResource.class.getResourceAsStream("/" + fileName)) {
					// Reading through a UTF-8 reader keeps non-Latin text that the stream form of
					// load, which assumes ISO-8859-1, would misread.
					props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
				}
				JSONObject strings = new JSONObject();
				for (String key : props.stringPropertyNames()) {
					strings.put(key, props.getProperty(key));
				}
				// ApplicationResources_fr.properties becomes ApplicationResources_fr.js.
				File js = new File(outDir, fileName.replace(".properties", ".js"));
				try (Writer out = Files.newBufferedWriter(js.toPath(), StandardCharsets.UTF_8)) {
					out.write("window.i18n = " + strings.toString() + ";\n");
				}
			}
		}
		catch (Exception e) {
			// One failure stops the loop, and scripts already written stay.
			logger.log(Level.SEVERE, "Cannot create the i18n scripts", e);
		}
	}

	private List<String> getBundleFiles() throws Exception
	{
		List<String> files = new ArrayList<String>();
		URL url = I18NResource.class.getResource("/" + bundleName + ".properties");
		if (url == null) {
			return files;
		}
		files.add(bundleName + ".properties");
		// Language files are only found when the bundle is a plain file; from a jar only the
		// default bundle is converted.
		if ("file".equals(url.getProtocol())) {
			File[] others = new File(url.toURI()).getParentFile().listFiles((dir, name) -> name.startsWith(bundleName + "_") && name.endsWith(".properties"));
			for (int i = 0; others != null && i < others.length; i++) {
				files.add(others[i].getName());
			}
		}
		return files;
	}
}
