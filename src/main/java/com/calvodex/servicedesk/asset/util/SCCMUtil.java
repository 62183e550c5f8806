/*
 * Holds the authentication-mode strings stored in SCCMCredentials and looks up SCCMScanAudit rows
 * by an arbitrary column.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * SCCM connector helpers: the authentication modes stored with SCCM credentials and the lookup of
 * SCCM scan audits.
 */
public class SCCMUtil
{
	/** SCCMCredentials.AUTHMODE values, as the credentials screen sends and reads them. */
	public static final String SCCMWINDOWS = "Windows";
	/**
	 * The two modes differ in case, so stored values must be compared exactly as written here.
	 */
	public static final String SCCMSQL = "sql";

	/** The SCCMScanAudit rows whose column matches the value (e.g. an audit token). */
	public static DataObject getSCCMAuditRow(Object value, String columnName) throws Exception
	{
		// The column name comes from the caller; the result holds every matching row, and contains
		// no SCCMScanAudit table when none match.
		return DataAccessUtil.getInstance().get("SCCMScanAudit", new Criteria(Column.getColumn("SCCMScanAudit", columnName), value, QueryConstants.EQUAL));
	}
}
