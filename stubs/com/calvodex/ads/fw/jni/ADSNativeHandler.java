// Stand-in for the outside library class com.calvodex.ads.fw.jni.ADSNativeHandler.
package com.calvodex.ads.fw.jni;

public class ADSNativeHandler
{
}
