/*
 * Reads and writes the PRIVACY category of the global settings. Reads go through get, which
 * returns the raw stored text. The file-protection password is encrypted with AuthUtil when saved
 * and decrypted when read, and the flags are stored as "true" or "false".
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Privacy settings (GlobalConfig category PRIVACY): GDPR compliance, and password protection of exported
 * files with one common password (kept encrypted).
 */
public class PIIUtil
{
	private static final Logger logger = Logger.getLogger(PIIUtil.class.getName());
	private static final PIIUtil INSTANCE = new PIIUtil();

	public static PIIUtil getInstance()
	{
		return INSTANCE;
	}

	private String get(String name) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "PRIVACY");
	}

	/** "true" when exported files must be password protected, else "false". */
	public String isFileProtectionRequired() throws Exception
	{
		// parseBoolean turns a missing setting, or any text other than "true" in any case, into
		// false, so the result is always "true" or "false".
		return String.valueOf(Boolean.parseBoolean(get("FILE_PROTECTION_ENABLED")));
	}

	public String getCommonFileProtectPassword() throws Exception
	{
		String stored = get("FILE_PROTECTION_PASSWORD");
		// A missing or empty stored value returns "" without decrypting.
		return stored == null || stored.isEmpty() ? "" : AuthUtil.decryptString(stored);
	}

	/** {FILE_PROTECTION_ENABLED, FILE_PROTECTION_PASSWORD (plain)}; protection needs a password. */
	public void saveFileProtectData(JSONObject data) throws Exception
	{
		boolean enabled = data.optBoolean("FILE_PROTECTION_ENABLED");
		String password = data.optString("FILE_PROTECTION_PASSWORD", "");
		// This check runs before any write, so a rejected request changes neither setting.
		if (enabled && password.isEmpty()) {
			throw new IllegalArgumentException("A password is needed for file protection");
		}
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_PROTECTION_ENABLED", "PRIVACY", String.valueOf(enabled));
		// An empty password leaves the stored one as it is, so protection can be switched off
		// without sending the password again.
		if (!password.isEmpty()) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_PROTECTION_PASSWORD", "PRIVACY", AuthUtil.encryptString(password));
		}
		logger.log(Level.INFO, "File protection set to {0}", enabled);
	}

	/** {GDPR_COMPLIANCE_ENABLED}: stored; true when saved. */
	public boolean updateGDPRSettings(JSONObject gdpr) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("GDPR_COMPLIANCE_ENABLED", "PRIVACY", String.valueOf(gdpr.optBoolean("GDPR_COMPLIANCE_ENABLED")));
		return true;
	}

	public boolean getGDPRStatus_User() throws Exception
	{
		// A missing setting reads as false.
		return Boolean.parseBoolean(get("GDPR_COMPLIANCE_ENABLED"));
	}
}
