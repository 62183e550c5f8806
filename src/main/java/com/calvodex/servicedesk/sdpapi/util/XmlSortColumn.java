/*
 * Filled by SDPAPIXMLUtil.getSortColumnDetails, which sets sortOrder to exactly asc or desc.
 */
package com.calvodex.servicedesk.sdpapi.util;

/**
 * A sort field of an XML API request: the field (display name) and the order (asc/desc).
 */
public class XmlSortColumn
{
	public String fieldName;
	public String sortOrder;
}
