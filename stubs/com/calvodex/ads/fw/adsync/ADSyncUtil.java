// Stand-in for the outside library class com.calvodex.ads.fw.adsync.ADSyncUtil.
package com.calvodex.ads.fw.adsync;

public class ADSyncUtil
{
}
