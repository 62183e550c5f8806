package com.calvodex.servicedesk.sdpapi;

public class SDPAPIException extends Exception
{
}
