// Stand-in for the outside library class com.calvodex.au.SDAutoUpgradeUtil.
package com.calvodex.au;

public class SDAutoUpgradeUtil
{
}
