/*
 * Plain holder of an attribute's display name and XML data type name, read by
 * CITypeAttributeExecutor.
 */
package com.calvodex.servicedesk.api.cmdb.citype;

/**
 * An attribute (additional field) to add to CI types: its display name and data type as the XML
 * API names it (Single-Line, Multi-Line, Numeric, Date/Time ...).
 */
public class CIAttribute
{
	public String attribute;
	public String dataType;
}
