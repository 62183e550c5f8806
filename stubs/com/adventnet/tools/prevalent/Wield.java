// Stand-in for the licence reader: reads no licence key and answers unpaid (free edition, no module bought, no days left).
package com.adventnet.tools.prevalent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class Wield
{
	private static final Wield INSTANCE = new Wield();

	public static Wield getInstance()
	{
		return INSTANCE;
	}

	/** "F" is the free edition; no key is read, so nothing else can be answered. */
	public String getUserType()
	{
		return "F";
	}

	public String getLicenseTypeString()
	{
		return "Free Edition";
	}

	/** The evaluation has no days left: it ends today. */
	public String getEvaluationExpiryDate()
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** No licensed user. */
	public String getUserName()
	{
		return null;
	}

	public String getCompanyName()
	{
		return null;
	}

	/** No module is bought, so every module's properties are empty. */
	public Properties getModuleProperties(String module)
	{
		return new Properties();
	}

	public boolean isModulePresent(String module)
	{
		return false;
	}

	public Integer getRemainingDaysForModule(String module)
	{
		return 0;
	}
}
