package com.calvodex.servicedesk.sdpapi.v2.framework;

/**
 * Field types of the v2 API entities besides the plain "String", "Integer" and "Boolean".
 */
public class SDPAPIFieldTypeConstants
{
	/** A field holding a JSON object (or array of them). */
	public static final String OBJECT = "Object";
}
