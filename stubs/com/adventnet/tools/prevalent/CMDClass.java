// Stand-in for the licence command tool: lists no licensed users (no licence file is read).
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass
{
	public Vector getUserList(String licenseFilePath)
	{
		return new Vector();
	}
}
