// Stand-in for the outside library class com.calvodex.ads.fw.logforward.LogForwardUtil.
package com.calvodex.ads.fw.logforward;

public class LogForwardUtil
{
}
