// Stand-in for the outside library class com.adventnet.tools.prevalent.Vendee.
package com.adventnet.tools.prevalent;

public class Vendee
{
}
