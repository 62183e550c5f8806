// Stand-in for the outside library class com.calvodex.zrmeinteg.config.ConfigurationInterface.
package com.calvodex.zrmeinteg.config;

public class ConfigurationInterface
{
}
