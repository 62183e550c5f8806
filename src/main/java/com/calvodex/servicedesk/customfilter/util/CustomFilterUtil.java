/*
 * Looks up saved filters in CustomFilterDetails through DataAccessUtil. The name and id lookups
 * share findFilter, which turns any read failure into an unchecked IllegalStateException, so those
 * two methods declare no exception. isAllowedToViewFilter reads the rows itself and walks all of
 * them.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Saved list filters of the modules (CustomFilterDetails): name, display name, criteria, owner and whether
 * every user may use it.
 */
public class CustomFilterUtil
{
	private static final Logger logger = Logger.getLogger(CustomFilterUtil.class.getName());
	private static final CustomFilterUtil INSTANCE = new CustomFilterUtil();

	public static CustomFilterUtil getInstance()
	{
		return INSTANCE;
	}

	private Row findFilter(Criteria crit)
	{
		try {
			DataObject dobj = DataAccessUtil.getInstance().get("CustomFilterDetails", crit);
			// When several rows match, only the first is used.
			return dobj.isEmpty() ? null : dobj.getFirstRow("CustomFilterDetails");
		}
		catch (Exception e) {
			throw new IllegalStateException("Cannot read the custom filters", e);
		}
	}

	/** The id (as text) of the module's filter of that name, or null. */
	public String getFilterIDFromName(String module, String name)
	{
		Row row = findFilter(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERNAME"), name, QueryConstants.EQUAL)));
		return row == null ? null : String.valueOf(row.get("FILTERID"));
	}

	/** {id, name, display_name, criteria, is_public, owner} of the module's filter, or null. */
	public JSONObject getFilterInfo(String module, Long filterId)
	{
		// Module and id must both match, so the id of another module's filter gives null.
		Row row = findFilter(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), filterId, QueryConstants.EQUAL)));
		if (row == null) {
			return null;
		}
		String name = (String) row.get("FILTERNAME");
		// A missing display name falls back to the filter name and a missing ISPUBLIC reads as
		// false. Absent criteria or owner become JSON null, so all six keys are always present.
		return new JSONObject().put("id", filterId).put("name", name).put("display_name", row.get("DISPLAYNAME") == null ? name : row.get("DISPLAYNAME"))
				.put("criteria", row.get("CRITERIA") == null ? JSONObject.NULL : row.get("CRITERIA")).put("is_public", Boolean.TRUE.equals(row.get("ISPUBLIC"))).put("owner", row.get("OWNERID") == null ? JSONObject.NULL : row.get("OWNERID"));
	}

	/** Whether the user may use the filter (public or own); with no filter given, whether any filter of the module is open to the user. */
	public boolean isAllowedToViewFilter(Long userId, String module, Long filterId) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, QueryConstants.EQUAL);
		// Without a filter id every filter of the module is checked, so one public or own filter
		// is enough for true.
		if (filterId != null) {
			crit = crit.and(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), filterId, QueryConstants.EQUAL));
		}
		DataObject dobj = DataAccessUtil.getInstance().get("CustomFilterDetails", crit);
		for (Iterator it = dobj.getRows("CustomFilterDetails"); it.hasNext();) {
			Row row = (Row) it.next();
			// Public filters pass for anyone, and with a null userId only public ones do. No
			// matching rows, including an unknown filter id, give false.
			if (Boolean.TRUE.equals(row.get("ISPUBLIC")) || (userId != null && userId.equals(row.get("OWNERID")))) {
				return true;
			}
		}
		logger.log(Level.FINE, "User {0} may not view filter {1} of {2}", new Object[]{userId, filterId, module});
		return false;
	}
}
