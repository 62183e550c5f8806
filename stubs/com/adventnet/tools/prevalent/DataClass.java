// Stand-in for parsed licence data: holds no licence details and no licensed user.
package com.adventnet.tools.prevalent;

public class DataClass
{
	public Details getDetails(String id)
	{
		return new Details();
	}

	public User getUserObject(String userName)
	{
		return new User();
	}
}
