// Stand-in for the outside library class com.calvodex.ads.fw.common.domain.ADSDomainHandler.
package com.calvodex.ads.fw.common.domain;

public class ADSDomainHandler
{
}
