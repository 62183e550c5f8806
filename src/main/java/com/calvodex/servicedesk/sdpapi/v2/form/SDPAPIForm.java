package com.calvodex.servicedesk.sdpapi.v2.form;

public class SDPAPIForm
{
}
