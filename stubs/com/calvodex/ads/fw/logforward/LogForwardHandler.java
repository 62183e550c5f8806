// Stand-in for the outside library class com.calvodex.ads.fw.logforward.LogForwardHandler.
package com.calvodex.ads.fw.logforward;

public class LogForwardHandler
{
}
