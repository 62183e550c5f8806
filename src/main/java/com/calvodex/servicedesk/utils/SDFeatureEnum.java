package com.calvodex.servicedesk.utils;

public class SDFeatureEnum extends Exception
{
}
