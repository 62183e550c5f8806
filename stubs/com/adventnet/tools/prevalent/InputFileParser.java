// Stand-in for the licence file parser: reads no licence file, so its data holds no licence.
package com.adventnet.tools.prevalent;

public class InputFileParser
{
	private final DataClass dataClass = new DataClass();

	public InputFileParser(String licenseFilePath)
	{
	}

	public DataClass getDataClass()
	{
		return dataClass;
	}
}
