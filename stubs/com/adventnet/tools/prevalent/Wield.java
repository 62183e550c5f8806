// Stand-in for the outside library class com.adventnet.tools.prevalent.Wield.
package com.adventnet.tools.prevalent;

public class Wield
{
}
