/*
 * Keeps the password policy and a set of server settings that wait for a restart. The policy is a
 * JSON object built from fixed defaults with the stored JSON laid over them; the checks and the
 * update all start from getPasswordPolicy, and the update coerces types and checks lengths before
 * saving. Pending server settings live in a properties file whose path comes from a classpath
 * resource; each public method loads that file, changes it and stores it back, and any non-empty
 * file means a restart is needed.
 */
package com.calvodex.servicedesk.setup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Security settings: the password policy (kept as JSON in GlobalConfig, SECURITY_SETTINGS /
 * PASSWORD_POLICY) and the server settings that take effect at the next restart (kept in the
 * properties file named by the setting server.restart.properties).
 */
public class SecuritySettingsUtil
{
	private static final Logger logger = Logger.getLogger(SecuritySettingsUtil.class.getName());
	private static final String CATEGORY = "SECURITY_SETTINGS";
	private static final String POLICY_PARAM = "PASSWORD_POLICY";
	/**
	 * These policy values are forced to int on update, so a stored string such as "10" becomes 10
	 * before the length checks.
	 */
	private static final String[] NUMBER_KEYS = {"min_length", "max_length", "min_special_chars", "min_numerals", "password_age"};

	/** The policy: is_enabled, min_length, max_length, min_special_chars, min_numerals, mixed_case, password_age (-1 never expires), force_reset_first_login. */
	public static JSONObject getPasswordPolicy() throws Exception
	{
		JSONObject policy = new JSONObject().put("is_enabled", false).put("min_length", 8).put("max_length", 25).put("min_special_chars", 0)
				.put("min_numerals", 0).put("mixed_case", false).put("password_age", -1).put("force_reset_first_login", false);
		String stored = GlobalConfigUtil.getInstance().getGlobalConfigValue(POLICY_PARAM, CATEGORY);
		// A stored value that is not JSON object text is ignored and the defaults apply; saved
		// keys, including ones the defaults lack, replace the defaults one by one.
		if (stored != null && stored.trim().startsWith("{")) {
			JSONObject saved = new JSONObject(stored);
			for (String key : saved.keySet()) {
				policy.put(key, saved.get(key));
			}
		}
		return policy;
	}

	public static boolean isPasswordPolicyEnabled() throws Exception
	{
		return getPasswordPolicy().optBoolean("is_enabled");
	}

	public static boolean isForcePasswordReset() throws Exception
	{
		return getPasswordPolicy().optBoolean("force_reset_first_login");
	}

	/** Checks newPwd against the policy (always passes while the policy is off). */
	public static boolean validateNewPassword(JSONObject input) throws Exception
	{
		// An absent or empty newPwd fails even while the policy is off.
		String pwd = input.optString("newPwd", null);
		if (pwd == null || pwd.isEmpty()) {
			return false;
		}
		JSONObject policy = getPasswordPolicy();
		if (!policy.optBoolean("is_enabled")) {
			return true;
		}
		int specials = 0, numerals = 0;
		boolean upper = false, lower = false;
		// Each character falls into one class in order: digit, upper case, lower case, then any
		// non-whitespace rest as special; "Ab1!" gives one numeral, upper and lower set, and one
		// special, while whitespace counts toward length only.
		for (char c : pwd.toCharArray()) {
			if (Character.isDigit(c)) {
				numerals++;
			}
			else if (Character.isUpperCase(c)) {
				upper = true;
			}
			else if (Character.isLowerCase(c)) {
				lower = true;
			}
			else if (!Character.isWhitespace(c)) {
				specials++;
			}
		}
		// Length is counted in UTF-16 chars; max_length falls back to Integer.MAX_VALUE only if
		// the stored value cannot be read as an int.
		return pwd.length() >= policy.optInt("min_length") && pwd.length() <= policy.optInt("max_length", Integer.MAX_VALUE)
				&& specials >= policy.optInt("min_special_chars") && numerals >= policy.optInt("min_numerals")
				&& (!policy.optBoolean("mixed_case") || (upper && lower));
	}

	/** Saves the given policy values over the current ones; {"status":"success","password_policy":{..}} or {"status":"failure","message":..}. */
	public JSONObject getUpdatePasswordPolicy(JSONObject input) throws Exception
	{
		JSONObject policy = getPasswordPolicy();
		for (String key : input.keySet()) {
			// Only keys already in the policy are taken, so unknown input keys are dropped
			// silently.
			if (policy.has(key)) {
				policy.put(key, input.get(key));
			}
		}
		try {
			for (String key : NUMBER_KEYS) {
				// Going through toString accepts both 10 and "10"; "abc" or "10.5" throws and
				// returns the failure before anything is saved.
				policy.put(key, Integer.parseInt(policy.get(key).toString()));
			}
			for (String key : new String[]{"is_enabled", "mixed_case", "force_reset_first_login"}) {
				// parseBoolean never throws: anything other than true, in any case, becomes false.
				policy.put(key, Boolean.parseBoolean(policy.get(key).toString()));
			}
		}
		catch (NumberFormatException ex) {
			return new JSONObject().put("status", "failure").put("message", "Invalid number in password policy");
		}
		// With min_length 8 and max_length 6, or with 3 specials plus 4 numerals against a
		// max_length of 6, the update fails and nothing is stored.
		if (policy.getInt("min_length") < 1 || policy.getInt("max_length") < policy.getInt("min_length")
				|| policy.getInt("min_special_chars") + policy.getInt("min_numerals") > policy.getInt("max_length")) {
			return new JSONObject().put("status", "failure").put("message", "Inconsistent password lengths");
		}
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(POLICY_PARAM, CATEGORY, policy.toString());
		logger.log(Level.INFO, "Password policy updated : {0}", policy);
		// The returned policy holds the coerced int and boolean values that were saved.
		return new JSONObject().put("status", "success").put("password_policy", policy);
	}

	/** A server setting waiting for the next restart, or null. */
	public String getPropertyValue(String name) throws Exception
	{
		return loadRestartProperties().getProperty(name);
	}

	/** Names of the settings waiting for the next restart. */
	public List<String> getAllPropertyValuesOfOldServerConfig() throws Exception
	{
		// A new list is returned, so changing it does not touch the file.
		return new ArrayList<String>(loadRestartProperties().stringPropertyNames());
	}

	public void writeServerDetailsInProp(Map<String, String> details) throws Exception
	{
		Properties props = loadRestartProperties();
		// Entries are merged into what is already pending, replacing values for the same names;
		// Properties rejects null keys and values with NullPointerException.
		props.putAll(details);
		storeRestartProperties(props);
	}

	public void removeAttributeFromRestartProperties(List<String> names) throws Exception
	{
		Properties props = loadRestartProperties();
		for (String name : names) {
			// Names that are not pending are ignored; the file is rewritten even if nothing
			// changed.
			props.remove(name);
		}
		storeRestartProperties(props);
	}

	/** True while settings are waiting for a server restart. */
	public static boolean isRestartServerRequired() throws Exception
	{
		// A missing or empty file means no restart is pending.
		return !loadRestartProperties().isEmpty();
	}

	private static synchronized Properties loadRestartProperties() throws Exception
	{
		Properties props = new Properties();
		File file = getRestartFile();
		// A missing file yields empty properties rather than an error.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	private static synchronized void storeRestartProperties(Properties props) throws Exception
	{
		File file = getRestartFile();
		if (file.getParentFile() != null) {
			// Parent directories are created so that writing succeeds when the directory does not
			// exist yet.
			file.getParentFile().mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// store rewrites the whole file, with this comment and a timestamp line at the top.
			props.store(out, "Server settings applied at the next restart");
		}
	}

	private static File getRestartFile() throws Exception
	{
		Properties settings = new Properties();
		try (InputStream in = SecuritySettingsUtil.class.getClassLoader().getResourceAsStream("servicedesk.properties")) {
			if (in != null) {
				settings.load(in);
			}
		}
		// The resource is read on every call, and the path falls back to one relative to the
		// working directory.
		return new File(settings.getProperty("server.restart.properties", "target/server-restart.properties"));
	}
}
