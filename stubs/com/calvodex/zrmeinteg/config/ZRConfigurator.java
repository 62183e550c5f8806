// Stand-in for the outside library class com.calvodex.zrmeinteg.config.ZRConfigurator.
package com.calvodex.zrmeinteg.config;

public class ZRConfigurator
{
}
