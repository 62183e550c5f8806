// Stand-in for the licence tool's console writer: prints to standard output.
package com.adventnet.tools.prevalent;

public class ConsoleOut
{
	public static void println(String message)
	{
		System.out.println(message);
	}
}
