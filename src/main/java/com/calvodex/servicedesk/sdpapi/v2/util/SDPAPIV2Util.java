package com.calvodex.servicedesk.sdpapi.v2.util;

public class SDPAPIV2Util
{
}
