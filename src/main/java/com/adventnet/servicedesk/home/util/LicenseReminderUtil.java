/*
 * Gathers the figures a licence reminder needs and decides whether an administrator sees it,
 * reading settings and licence state afresh on each call. getDetails turns the licence reader's
 * expiry date into whole days left, isShown compares the user's stored dismissal date with today,
 * and getAddOns checks a fixed list of modules.
 */
package com.adventnet.servicedesk.home.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.tools.prevalent.Wield;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Licence reminders for administrators, from what the licence reader reports: days left before
 * the licence ends, the reminder threshold, and the add-on modules bought.
 */
public class LicenseReminderUtil
{
	/**
	 * getAddOns lists the bought modules in this order.
	 */
	private static final String[] ADD_ONS = {"ESM", "AMS", "PremiumSupport"};
	/**
	 * Created lazily under the class lock by getInstance; the class keeps no other state.
	 */
	private static LicenseReminderUtil instance = null;

	public static synchronized LicenseReminderUtil getInstance()
	{
		if (instance == null) {
			instance = new LicenseReminderUtil();
		}
		return instance;
	}

	// LicenseDate: remind while fewer days than this are left; days: days left ("never" ending: Integer.MAX_VALUE)
	public Hashtable getDetails() throws Exception
	{
		Hashtable details = new Hashtable();
		// The setting is stored as text with "30" as the default; a stored value that is not a
		// number makes Integer.valueOf throw NumberFormatException.
		details.put("LicenseDate", Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("LICENSE_REMINDER_DAYS", "License", "30")));
		String expiry = Wield.getInstance().getEvaluationExpiryDate();
		int days = Integer.MAX_VALUE;
		if (expiry != null && !"never".equalsIgnoreCase(expiry)) {
			long left = new SimpleDateFormat("yyyy-MM-dd").parse(expiry).getTime() - System.currentTimeMillis();
			// A part day counts as a whole one: 1.5 days left gives 1 + 1 = 2, while a date
			// already past, or exactly now, gives 0.
			days = (int) Math.max(0, TimeUnit.MILLISECONDS.toDays(left) + (left > 0 ? 1 : 0));
		}
		details.put("days", days);
		return details;
	}

	// Shown to an administrator unless he has dismissed it for today
	public boolean isShown(Long userId) throws Exception
	{
		String dismissed = GlobalConfigUtil.getInstance().getGlobalConfigValue("REMINDER_DISMISSED_" + userId, "License", null);
		// Both sides are yyyy-MM-dd text, so a dismissal from yesterday no longer matches and the
		// reminder shows again the next day.
		return dismissed == null || !dismissed.equals(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
	}

	// Bought add-on modules, comma separated, or "None"
	public String getAddOns()
	{
		List<String> addOns = new ArrayList<String>();
		for (String module : ADD_ONS) {
			if (Wield.getInstance().isModulePresent(module)) {
				addOns.add(module);
			}
		}
		return addOns.isEmpty() ? "None" : String.join(", ", addOns);
	}
}
