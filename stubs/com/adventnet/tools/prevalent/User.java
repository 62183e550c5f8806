// Stand-in for a licensed user entry: there is none, so it has no company and no expiry date.
package com.adventnet.tools.prevalent;

public class User
{
	public String getCompanyName()
	{
		return null;
	}

	public String getExpiryDate()
	{
		return null;
	}
}
