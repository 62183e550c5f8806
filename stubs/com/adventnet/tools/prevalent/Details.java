// Stand-in for the outside library class com.adventnet.tools.prevalent.Details.
package com.adventnet.tools.prevalent;

public class Details
{
}
