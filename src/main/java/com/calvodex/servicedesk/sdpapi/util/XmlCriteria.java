/*
 * Plain holder filled by SDPAPIXMLUtil.getCriterias. The operator is already mapped by
 * toCondition, values holds the trimmed texts of the value elements, and relOperator is
 * lower-cased or null.
 */
package com.calvodex.servicedesk.sdpapi.util;

/**
 * One criterion of an XML API request: the field (display name), the comparison (as the v3 API
 * names it: is, is not, contains ...), its values, and how it joins the next criterion (and/or,
 * null when not given).
 */
public class XmlCriteria
{
	public String fieldName;
	public String comparisionOperator;
	public Object[] values;
	public String relOperator;
}
