// Stand-in for the outside library class com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler.
package com.calvodex.zrmeinteg.framework;

public class ZRMEFrameWorkHandler
{
}
