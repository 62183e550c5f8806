/*
 * Reads the user category's UDF definitions from ColumnAliases and converts imported values to fit
 * a UDF's type. All three public methods go through getUserUdfs, which always narrows the rows to
 * the user category and IS_UDF before adding any extra criteria.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The user additional fields (UDFs: ColumnAliases rows of the user category marked IS_UDF) for importing
 * users from outside sources.
 */
public class UserImportUtil
{
	private static final Logger logger = Logger.getLogger(UserImportUtil.class.getName());

	private static DataObject getUserUdfs(Criteria extra) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("user"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, QueryConstants.EQUAL));
		// A null extra leaves only the two fixed conditions, which returns every user UDF.
		return DataAccessUtil.getInstance().get("ColumnAliases", extra == null ? crit : crit.and(extra));
	}

	/** API name to display name of every user UDF. */
	public static Map<String, String> getUdfAliasMap() throws Exception
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		DataObject dobj = getUserUdfs(null);
		for (Iterator it = dobj.getRows("ColumnAliases"); it.hasNext();) {
			Row row = (Row) it.next();
			// Rows keep their order; when two rows share an API name, the later display name wins.
			map.put(row.getString("API_NAME"), row.getString("ALIASNAME"));
		}
		return map;
	}

	/** The field id of the user UDF, or null. */
	public static Long getAttributeId(String apiName) throws Exception
	{
		DataObject dobj = getUserUdfs(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiName, QueryConstants.EQUAL));
		// Several matches give the first row's id, and no match gives null.
		return dobj.isEmpty() ? null : dobj.getFirstRow("ColumnAliases").getLong("COLUMNALIASESID");
	}

	/**
	 * The source's value made fit for the UDF's type: numbers as digits, booleans as true/false, dates
	 * (yyyy-MM-dd) as milliseconds, text as it is; null when the value does not fit.
	 */
	public static String getProperValueForUDF(String apiName, String value, String source) throws Exception
	{
		// Blank input returns null before any lookup.
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		DataObject dobj = getUserUdfs(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiName, QueryConstants.EQUAL));
		String type = dobj.isEmpty() ? null : dobj.getFirstRow("ColumnAliases").getString("FIELD_TYPE");
		try {
			if (type == null) {
				// An API name with no user UDF keeps the value unchanged and untrimmed.
				return value;
			}
			switch (type.toLowerCase()) {
				case "numeric":
				case "long":
				case "integer":
					// Parsing trims first, so " 42 " becomes "42", while "4.5" throws and ends as
					// null.
					return String.valueOf(Long.parseLong(value.trim()));
				case "decimal":
				case "double":
					return String.valueOf(Double.parseDouble(value.trim()));
				case "boolean":
					// This case never fails: "1" or "true" in any case gives "true", and anything
					// else gives "false".
					return String.valueOf("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
				case "date":
				case "datetime":
					// A value made only of digits is taken as milliseconds already; anything else
					// is parsed as yyyy-MM-dd at midnight in the JVM's default time zone.
					return value.trim().matches("\\d+") ? value.trim() : String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse(value.trim()).getTime());
				default:
					// Other types, such as text, keep the value untrimmed.
					return value;
			}
		}
		catch (Exception e) {
			// Only the source, field and type are logged, not the value, and the null return tells
			// the caller the value did not fit.
			logger.log(Level.WARNING, "Value from {0} does not fit the user field {1} ({2})", new Object[]{source, apiName, type});
			return null;
		}
	}
}
