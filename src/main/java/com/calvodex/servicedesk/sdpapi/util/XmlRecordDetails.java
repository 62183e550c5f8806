/*
 * Mutable holder that SDPAPIXMLUtil.getRecords fills through the returned maps. Both getters hand
 * out the live HashMaps, so callers read and write the same state.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One record of an XML API add or update: its plain parameters (name to value) and its
 * sub-records (name to a list of Properties, one per nested record, e.g. processors).
 */
public class XmlRecordDetails
{
	private final HashMap<String, String> records = new HashMap<String, String>();
	/**
	 * Each raw ArrayList holds Properties objects, one per nested record element.
	 */
	private final HashMap<String, ArrayList> subRecords = new HashMap<String, ArrayList>();

	public HashMap<String, String> getRecords()
	{
		return records;
	}

	public HashMap<String, ArrayList> getSubRecords()
	{
		return subRecords;
	}
}
