/*
 * Turns the hardware rows found by a scan into text grouped by table. Both process methods feed
 * each Row to add, which asks describe for a "Column: value" string and files it under the row's
 * table name. Rows that yield no text are dropped. The result maps each table name to a list of
 * strings in input order.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hardware changes found by a scan, grouped by hardware table for the scan result page. Each
 * change is described by its row's values (identifier columns left out).
 */
public class AuditUtil
{
	private static AuditUtil instance = null;

	public static synchronized AuditUtil getInstance()
	{
		if (instance == null) {
			instance = new AuditUtil();
		}
		return instance;
	}

	// Rows of added or removed hardware
	public HashMap processHWAdditionRemoval(ArrayList rows)
	{
		HashMap byTable = new HashMap();
		for (Object row : rows) {
			add(byTable, (Row) row);
		}
		return byTable;
	}

	// Changes of modified hardware, described by their new values
	public HashMap processHWModification(ArrayList actions)
	{
		HashMap byTable = new HashMap();
		for (Object action : actions) {
			// Each action is described by the Row its getValue returns.
			add(byTable, ((ActionInfo) action).getValue());
		}
		return byTable;
	}

	private static void add(HashMap byTable, Row row)
	{
		String description = describe(row);
		// A row whose columns are all null, blank or id columns adds nothing, and its table gets
		// no entry unless another row of it does.
		if (description.isEmpty()) {
			return;
		}
		List list = (List) byTable.get(row.getTableName());
		if (list == null) {
			list = new ArrayList();
			byTable.put(row.getTableName(), list);
		}
		list.add(description);
	}

	// "Name: Intel Core i5, Speed: 2400"
	private static String describe(Row row)
	{
		StringBuilder sb = new StringBuilder();
		for (Object column : row.getColumns()) {
			String name = (String) column;
			Object value = row.get(name);
			// Skips null values, blank values and every column whose name ends in "ID", so
			// WORKSTATIONID never shows up.
			if (value == null || name.endsWith("ID") || "".equals(String.valueOf(value).trim())) {
				continue;
			}
			// Keeps the first letter and lower-cases the rest of the name, so "SPEED" becomes
			// "Speed" and "CPUNAME" becomes "Cpuname"; every entry after the first is preceded by
			// ", ".
			sb.append(sb.length() == 0 ? "" : ", ").append(name.charAt(0)).append(name.substring(1).toLowerCase()).append(": ").append(value);
		}
		return sb.toString();
	}
}
