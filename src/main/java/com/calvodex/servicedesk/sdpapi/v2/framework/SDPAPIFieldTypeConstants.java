package com.calvodex.servicedesk.sdpapi.v2.framework;

public class SDPAPIFieldTypeConstants
{
}
