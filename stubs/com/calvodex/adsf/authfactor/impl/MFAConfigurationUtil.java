// Stand-in for the outside library class com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil.
package com.calvodex.adsf.authfactor.impl;

public class MFAConfigurationUtil
{
}
