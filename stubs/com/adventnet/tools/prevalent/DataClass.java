// Stand-in for the outside library class com.adventnet.tools.prevalent.DataClass.
package com.adventnet.tools.prevalent;

public class DataClass
{
}
