// Stand-in for licence details: no product licence type and no licensed component.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Details
{
	public String getProductLicenseType()
	{
		return null;
	}

	public Properties getComponentProperties(String component)
	{
		return null;
	}
}
