// Stand-in for the outside library class com.adventnet.mfw.ConsoleOut.
package com.adventnet.mfw;

public class ConsoleOut
{
}
