/*
 * Runs single-column SQL queries through a helper that returns the first column of every row, and
 * builds its answers from them. Service tags and workstation names are matched in SystemInfo
 * ignoring case and surrounding spaces, and getAllDuplicateSerTags uses the tag lookup to flag
 * tags already in use. The additional field check compares the current field count with the one
 * kept in global configuration.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Purchase helpers: matching received items to scanned workstations by service tag, and checks
 * on purchase request quantities and purchase order additional fields.
 */
public class POUtil
{
	private static final Logger LOGGER = Logger.getLogger(POUtil.class.getName());

	/**
	 * Only column 1 is kept, so each query selects a single value.
	 */
	private static List<Object> query(String sql, Object... params) throws Exception
	{
		List<Object> values = new ArrayList<Object>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getObject(1));
				}
			}
		}
		return values;
	}

	// The scanned workstation with the service tag, "" when there is none
	public String fetchValidWsNameForServiceTag(String serviceTag) throws Exception
	{
		// A null tag is searched as "", and when several workstations share a tag the first row
		// wins.
		List<Object> names = query("SELECT WORKSTATIONNAME FROM SystemInfo WHERE LOWER(SERVICETAG) = LOWER(?)", serviceTag == null ? "" : serviceTag.trim());
		return names.isEmpty() || names.get(0) == null ? "" : String.valueOf(names.get(0));
	}

	public String getSerTagForWSName(String workstationName) throws Exception
	{
		List<Object> tags = query("SELECT SERVICETAG FROM SystemInfo WHERE LOWER(WORKSTATIONNAME) = LOWER(?)", workstationName == null ? "" : workstationName.trim());
		return tags.isEmpty() || tags.get(0) == null ? "" : String.valueOf(tags.get(0));
	}

	// Tags (comma separated) given twice, or already on a scanned workstation
	public Vector getAllDuplicateSerTags(String serviceTags) throws Exception
	{
		Set<String> seen = new LinkedHashSet<String>();
		Set<String> duplicates = new LinkedHashSet<String>();
		// For "A1, a1, B2", a1 is a duplicate because A1 came first, while A1 and B2 are flagged
		// only if a scanned workstation already has them.
		for (String tag : serviceTags == null ? new String[0] : serviceTags.split(",")) {
			String value = tag.trim();
			if ("".equals(value)) {
				continue;
			}
			// The lookup is skipped for a tag already seen, since the first condition is already
			// true.
			if (!seen.add(value.toLowerCase()) || !"".equals(fetchValidWsNameForServiceTag(value))) {
				duplicates.add(value);
			}
		}
		return new Vector(duplicates);
	}

	// Products of the purchase requests ordered in a fractional quantity, comma separated
	public String fetchProductWithDoubleValue(String[] requestIds) throws Exception
	{
		Set<String> products = new LinkedHashSet<String>();
		for (String id : requestIds == null ? new String[0] : requestIds) {
			// Each id is trimmed and parsed, so a non-numeric id throws NumberFormatException;
			// QUANTITY <> FLOOR(QUANTITY) picks 2.5 and skips 2.0.
			for (Object name : query("SELECT c.COMPONENTNAME FROM PurchaseRequestItem i JOIN ComponentDefinition c ON c.COMPONENTID = i.COMPONENTID WHERE i.REQUESTID = ? AND i.QUANTITY <> FLOOR(i.QUANTITY)", Long.valueOf(id.trim()))) {
				products.add(String.valueOf(name));
			}
		}
		return String.join(", ", products);
	}

	// The purchase order additional fields are counted, and a changed count is recorded
	public void checkForAdditionalFieldChange() throws Exception
	{
		// COUNT(*) gives exactly one row, turned into text so it compares with the stored string.
		String count = String.valueOf(query("SELECT COUNT(*) FROM PurchaseAdditionalField").get(0));
		String known = GlobalConfigUtil.getInstance().getGlobalConfigValue("ADDITIONAL_FIELD_COUNT", "Purchase", null);
		// A missing stored count (null) counts as a change, so the first run records the count.
		if (!count.equals(known)) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ADDITIONAL_FIELD_COUNT", "Purchase", count);
			LOGGER.log(Level.INFO, "Purchase additional fields changed: {0} defined", count);
		}
	}
}
