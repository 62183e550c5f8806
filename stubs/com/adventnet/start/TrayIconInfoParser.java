// Stand-in for the outside library class com.adventnet.start.TrayIconInfoParser.
package com.adventnet.start;

public class TrayIconInfoParser
{
}
