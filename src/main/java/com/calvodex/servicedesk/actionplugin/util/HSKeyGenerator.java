package com.calvodex.servicedesk.actionplugin.util;

public class HSKeyGenerator
{
}
