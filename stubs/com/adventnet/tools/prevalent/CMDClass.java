// Stand-in for the outside library class com.adventnet.tools.prevalent.CMDClass.
package com.adventnet.tools.prevalent;

public class CMDClass
{
}
