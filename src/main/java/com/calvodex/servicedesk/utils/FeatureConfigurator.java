/*
 * Exposes feature flags as public static booleans, each fixed when the class first loads from
 * servicedesk.properties on the classpath. PROPS is loaded first, and then each flag field calls
 * flag() to look up its key with the feature. prefix. A changed file takes effect only after a
 * restart. If the file is missing or unreadable, the properties stay empty and every flag is
 * false.
 */
package com.calvodex.servicedesk.utils;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Feature flags, read once at start from servicedesk.properties as feature.FLAG_NAME=true|false. A flag not
 * set is off: the feature is left out (on MSP/SCP builds most of these only add a feature there).
 */
public class FeatureConfigurator
{
	private static final Logger logger = Logger.getLogger(FeatureConfigurator.class.getName());
	/**
	 * PROPS must stay declared above the flag fields. Static initializers run in textual order, so
	 * a flag initialized earlier would call flag() while PROPS is still null.
	 */
	private static final Properties PROPS = load();

	public static final boolean IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = flag("IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS");
	public static final boolean IS_SCANNED_XML_ENABLED = flag("IS_SCANNED_XML_ENABLED");
	public static final boolean IS_BACKUP_APPROVER_ENABLED = flag("IS_BACKUP_APPROVER_ENABLED");
	public static final boolean IS_WORKLOG_TYPE_MANDATORY_ENABLED = flag("IS_WORKLOG_TYPE_MANDATORY_ENABLED");
	public static final boolean IS_WORKLOG_TEMPLATES_ENABLED = flag("IS_WORKLOG_TEMPLATES_ENABLED");
	public static final boolean IS_LOCALIZATION_ENABLED = flag("IS_LOCALIZATION_ENABLED");
	public static final boolean IS_APM_INTEGRATION_ENABLED = flag("IS_APM_INTEGRATION_ENABLED");
	public static final boolean IS_FLOWAGENT_ENABLED = flag("IS_FLOWAGENT_ENABLED");
	public static final boolean IS_AZURE_OPENAI_INTEG_ENABLED = flag("IS_AZURE_OPENAI_INTEG_ENABLED");
	public static final boolean IS_SLACK_INTEG_ENABLED = flag("IS_SLACK_INTEG_ENABLED");
	public static final boolean IS_SEARCH_ACROSS_ENABLED = flag("IS_SEARCH_ACROSS_ENABLED");
	public static final boolean IS_KEYMANAGERPLUS_VISIBLE_IN_UI = flag("IS_KEYMANAGERPLUS_VISIBLE_IN_UI");
	public static final boolean IS_SOLUTION_NON_LOGIN_BANNER_ENABLED = flag("IS_SOLUTION_NON_LOGIN_BANNER_ENABLED");
	public static final boolean IS_OPM_INTEGRATION_OVER_NEW_FW = flag("IS_OPM_INTEGRATION_OVER_NEW_FW");
	public static final boolean IS_ORGANIZE_INSTANCES_ENABLED = flag("IS_ORGANIZE_INSTANCES_ENABLED");
	public static final boolean IS_WL_ENABLED_IN_CM = flag("IS_WL_ENABLED_IN_CM");

	private static Properties load()
	{
		Properties props = new Properties();
		try (InputStream in = FeatureConfigurator.class.getResourceAsStream("/servicedesk.properties")) {
			if (in != null) {
				props.load(in);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read the feature flags", e);
		}
		return props;
	}

	private static boolean flag(String name)
	{
		// The key is "feature." plus the name, and its value is trimmed and parsed ignoring case.
		// So feature.IS_SLACK_INTEG_ENABLED=True gives true, while a value such as "1" or "yes"
		// gives false.
		return Boolean.parseBoolean(PROPS.getProperty("feature." + name, "false").trim());
	}
}
