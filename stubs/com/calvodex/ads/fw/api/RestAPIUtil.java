// Stand-in for the outside library class com.calvodex.ads.fw.api.RestAPIUtil.
package com.calvodex.ads.fw.api;

public class RestAPIUtil
{
}
