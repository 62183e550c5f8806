// Stand-in for the outside library class com.adventnet.tools.prevalent.InputFileParser.
package com.adventnet.tools.prevalent;

public class InputFileParser
{
}
