package com.calvodex.servicedesk.customfilter.util;

public class CustomFilterUtil
{
}
