// Stand-in for the outside library class com.adventnet.tools.prevalent.ConsoleOut.
package com.adventnet.tools.prevalent;

public class ConsoleOut
{
}
