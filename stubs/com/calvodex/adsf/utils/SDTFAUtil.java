// Stand-in for the outside library class com.calvodex.adsf.utils.SDTFAUtil.
package com.calvodex.adsf.utils;

public class SDTFAUtil
{
}
