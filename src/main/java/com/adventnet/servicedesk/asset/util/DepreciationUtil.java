/*
 * Works out an asset's depreciation. getResourceDepreciationInfo fetches the resource together
 * with its depreciation details, type and cost rows. It sums the costs, measures the years since
 * acquisition and passes them to getBookValue, then adds an unsaved ResourceDepreciationValue row
 * holding cost, book value and accumulated depreciation. The other methods look up a resource's
 * component, tell whether a component is software or a consumable, and list a component's vendors
 * as XML.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Asset depreciation: the depreciation settings of a resource (its own or its product's) and
 * its value now, worked out from its cost, acquisition date and the depreciation method.
 */
public class DepreciationUtil
{
	/**
	 * An average year with leap days, 31,557,600,000 ms, so a year since acquisition counts as
	 * 1.0.
	 */
	private static final double YEAR_MILLIS = 365.25 * 24 * 60 * 60 * 1000;

	public Long getComponentId(Long resourceId) throws Exception
	{
		DataObject resDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		// Null when the resource does not exist.
		return resDO.containsTable("Resources") ? (Long) resDO.getFirstValue("Resources", "COMPONENTID") : null;
	}

	public DataObject getResourceDepreciationInfo(long resourceId) throws Exception
	{
		return getResourceDepreciationInfo(Long.valueOf(resourceId));
	}

	// The resource with its depreciation settings, plus a ResourceDepreciationValue row (not stored) with its value today
	public DataObject getResourceDepreciationInfo(Long resourceId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		sq.addSelectColumn(Column.getColumn("DepreciationDetails", "*"));
		sq.addSelectColumn(Column.getColumn("DepreciationType", "*"));
		sq.addSelectColumn(Column.getColumn("ResourceCost", "*"));
		sq.addJoin(new Join("Resources", "DepreciationDetails", new String[]{"DEPRECIATIONID"}, new String[]{"DEPRECIATIONID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("DepreciationDetails", "DepreciationType", new String[]{"DEPRECIATIONTYPEID"}, new String[]{"DEPRECIATIONTYPEID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("Resources", "ResourceCost", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		DataObject depDO = DataAccessUtil.getInstance().get(sq);
		// A missing resource, or one without depreciation details, gets the fetched data back with
		// no value row added.
		if (!depDO.containsTable("Resources") || !depDO.containsTable("DepreciationDetails")) {
			return depDO;
		}
		double cost = 0;
		if (depDO.containsTable("ResourceCost")) {
			// All ResourceCost rows are added together, and a null COST counts as 0.
			for (Iterator it = depDO.getRows("ResourceCost"); it.hasNext();) {
				Object value = ((Row) it.next()).get("COST");
				cost += value == null ? 0 : ((Number) value).doubleValue();
			}
		}
		Row details = depDO.getFirstRow("DepreciationDetails");
		Object acquired = depDO.getFirstValue("Resources", "ACQUISITIONDATE");
		// Acquisition dates in the future clamp to 0 years, and so does a missing date; with 0
		// years every method returns the full cost.
		double years = acquired == null ? 0 : Math.max(0, (System.currentTimeMillis() - ((Number) acquired).longValue()) / YEAR_MILLIS);
		// With no type row the method is null, which getBookValue treats as Straight Line.
		String method = depDO.containsTable("DepreciationType") ? (String) depDO.getFirstValue("DepreciationType", "TYPENAME") : null;
		double value = getBookValue(method, cost, toDouble(details.get("SALVAGEVALUE")), toDouble(details.get("USEFULLIFE")), toDouble(details.get("DEPRECIATIONPERCENT")), years);
		Row valueRow = new Row("ResourceDepreciationValue");
		valueRow.set("RESOURCEID", resourceId);
		valueRow.set("COST", cost);
		// Rounded to cents. Accumulated depreciation is cost minus the unrounded value, rounded
		// afterwards; for a cost of 1000, salvage 100, life 5 and 2 years under Straight Line that
		// gives 640 and 360.
		valueRow.set("BOOKVALUE", Math.round(value * 100) / 100.0);
		valueRow.set("ACCUMULATEDDEPRECIATION", Math.round((cost - value) * 100) / 100.0);
		depDO.addRow(valueRow);
		return depDO;
	}

	private static double toDouble(Object value)
	{
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	/**
	 * Value after the given years (fractions count pro rata), never below the salvage value:
	 * Straight Line loses (cost - salvage) / life a year; Declining Balance loses rate percent of
	 * the remaining value a year; Double Declining Balance uses the rate 2 / life; Sum of the Years
	 * Digits loses (life - year + 1) / (life (life + 1) / 2) of (cost - salvage) in each year.
	 */
	static double getBookValue(String method, double cost, double salvage, double life, double ratePercent, double years)
	{
		// At or below salvage nothing depreciates, and the cost itself is returned even when it is
		// less than the salvage value.
		if (cost <= salvage) {
			return cost;
		}
		String name = method == null ? "Straight Line" : method;
		if (name.equalsIgnoreCase("Declining Balance") || name.equalsIgnoreCase("Double Declining Balance")) {
			// A life of 5 gives a double declining rate of 0.4; a life of 0 gives a rate of 0, so
			// the value stays at cost. A percent of 20 gives 0.2. The min caps the rate at 1, so 1
			// - rate is never negative. Example: 1000 at rate 0.4 for 2 years is 1000 × 0.36 =
			// 360, kept unless the salvage value is higher.
			double rate = name.toLowerCase().startsWith("double") ? (life > 0 ? 2 / life : 0) : ratePercent / 100;
			return Math.max(salvage, cost * Math.pow(1 - Math.min(rate, 1), years));
		}
		// For Straight Line and Sum of the Years Digits a life of zero or less means no
		// depreciation.
		if (life <= 0) {
			return cost;
		}
		double depreciable = cost - salvage;
		// Years beyond the life are capped, so the value settles at salvage and never goes below
		// it.
		double used = Math.min(years, life);
		if (name.equalsIgnoreCase("Sum of the Years Digits")) {
			double sum = life * (life + 1) / 2;
			double lost = 0;
			// Life 5 gives sum 15. With 900 depreciable and 1.5 years used, year 1 takes 900 ×
			// 5/15 = 300 and year 2 takes 900 × 4/15 × 0.5 = 120, so the value is 1000 − 420 =
			// 580.
			for (int year = 1; year <= Math.ceil(used); year++) {
				double share = Math.min(1, used - (year - 1));
				lost += depreciable * (life - year + 1) / sum * share;
			}
			return cost - lost;
		}
		// Also reached by any method name that none of the checks above match.
		return cost - depreciable * used / life;
	}

	// Software and consumables are not depreciated
	public boolean isSwOrConsumableType(Long componentId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		sq.addSelectColumn(Column.getColumn("ResourceType", "*"));
		// Inner joins: a component with no type chain yields no ResourceType row, so the method
		// returns false.
		sq.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.INNER_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL));
		DataObject typeDO = DataAccessUtil.getInstance().get(sq);
		String type = typeDO.containsTable("ResourceType") ? (String) typeDO.getFirstValue("ResourceType", "TYPE") : null;
		return "Software".equalsIgnoreCase(type) || "Consumable".equalsIgnoreCase(type);
	}

	// <data><vendor><id/><name/></vendor>...</data> for the vendors of the product
	public String getXMLResponseOfCompVendorList(Long componentId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentVendor"));
		sq.addSelectColumn(Column.getColumn("ComponentVendor", "*"));
		sq.addSelectColumn(Column.getColumn("VendorDefinition", "*"));
		sq.addJoin(new Join("ComponentVendor", "VendorDefinition", new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.INNER_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), componentId, QueryConstants.EQUAL));
		DataObject vendorDO = DataAccessUtil.getInstance().get(sq);
		StringBuilder xml = new StringBuilder("<data>");
		if (vendorDO.containsTable("VendorDefinition")) {
			for (Iterator it = vendorDO.getRows("VendorDefinition"); it.hasNext();) {
				Row vendor = (Row) it.next();
				// Vendor names are escaped for XML 1.0, a null name becomes the text "null", and
				// ids are appended as they are; with no vendors the result is "<data></data>".
				xml.append("<vendor><id>").append(vendor.get("VENDORID")).append("</id><name>").append(StringEscapeUtils.escapeXml10(String.valueOf(vendor.get("NAME")))).append("</name></vendor>");
			}
		}
		return xml.append("</data>").toString();
	}
}
