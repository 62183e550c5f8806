/*
 * Answers licence questions by asking Wield each time a method is called. Helpdesk limits come
 * from the ESM module's properties. The custom-portal limit comes from a global configuration
 * value.
 */
package com.calvodex.mdh;

import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.tools.prevalent.Wield;

/**
 * Licence answers for the helpdesks, read from the licence reader (Wield): the edition, the
 * product category (MSP, SCP), the ESM module with its number of helpdesks, and the advanced trial.
 * The reader decides; nothing here grants what the licence does not hold.
 */
public class MDHLicense
{
	private static final Logger LOGGER = Logger.getLogger(MDHLicense.class.getName());
	private static final MDHLicense INSTANCE = new MDHLicense();
	/**
	 * Read once when the class loads, so a later licence change is not seen here.
	 */
	public static final String licenseUserName = Wield.getInstance().getUserName();

	public static MDHLicense getInstance()
	{
		return INSTANCE;
	}

	private static String getLicenseProperty(String name)
	{
		Properties props = Wield.getInstance().getModuleProperties("LicenseDetails");
		// Null when the licence has no LicenseDetails properties, so getProductCategory may return
		// null.
		return props == null ? null : props.getProperty(name);
	}

	/** The product category of the licence: MSP or SCP for service-provider editions. */
	public static String getProductCategory()
	{
		return getLicenseProperty("ProductCategory");
	}

	public static boolean isSCPLicense()
	{
		// Compared ignoring case; a null category gives false.
		return "SCP".equalsIgnoreCase(getProductCategory());
	}

	public String getProductName()
	{
		return SDDataManager.getInstance().getProductName();
	}

	public boolean isFreeTrailSetup()
	{
		// A user type of exactly T marks a free-trial setup.
		return "T".equals(Wield.getInstance().getUserType());
	}

	public boolean isMDHLicense()
	{
		return Wield.getInstance().isModulePresent("ESM");
	}

	public boolean isShowPremiumLicenseInfo()
	{
		return Wield.getInstance().isModulePresent("PremiumSupport");
	}

	/** Helpdesks the licence allows: its ESM instance count, one without the ESM module. */
	public int getMaxHelpdeskCount()
	{
		if(!isMDHLicense())
		{
			return 1;
		}
		Properties props = Wield.getInstance().getModuleProperties("ESM");
		String count = props == null ? null : props.getProperty("NumberOfInstances");
		// A missing count gives 1. A value such as " 5 " is trimmed and gives 5, while non-numeric
		// text throws NumberFormatException.
		return count == null ? 1 : Integer.parseInt(count.trim());
	}

	public int getMaxCustomHelpdeskCount() throws Exception
	{
		// With no configured value, the default 0 allows no custom portal.
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_CUSTOM_HELPDESK_COUNT", "ESM", "0"));
	}

	/** The advanced trial is applied only when the licence file carries the AdvanceTrial module. */
	public String applyAdvanceTrialLicense(HttpServletRequest request)
	{
		// success needs both the AdvanceTrial module and more than zero remaining days.
		return Wield.getInstance().isModulePresent("AdvanceTrial") && Wield.getInstance().getRemainingDaysForModule("AdvanceTrial") > 0 ? "success" : "failed";
	}

	public JSONObject cancelTrial(boolean isExpired)
	{
		JSONObject status = new JSONObject();
		boolean inTrial = Wield.getInstance().isModulePresent("AdvanceTrial");
		// The status reports whether the AdvanceTrial module is present; isExpired is echoed back
		// unchanged.
		status.put("status", inTrial ? "success" : "failed");
		status.put("is_expired", isExpired);
		return status;
	}

	public JSONObject getAdvanceTrialLicenseDetails()
	{
		JSONObject details = new JSONObject();
		boolean inTrial = Wield.getInstance().isModulePresent("AdvanceTrial");
		details.put("is_trial_applied", inTrial);
		// remaining_days is 0 when no trial module is present, without asking Wield for it.
		details.put("remaining_days", inTrial ? Wield.getInstance().getRemainingDaysForModule("AdvanceTrial") : 0);
		details.put("expiry_date", Wield.getInstance().getEvaluationExpiryDate());
		details.put("license_type", Wield.getInstance().getUserType());
		return details;
	}
}
