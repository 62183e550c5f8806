/*
 * Tracks loaned assets in the Loan and LoanAssets tables. returnLoanedAsset finds the asset's open
 * loan, marks its row returned and then calls checkAndCloseLoan, which closes the loan once no
 * existing asset on it is still out. Reads use plain SQL on short-lived connections, and writes go
 * through DataAccessUtil.
 */
package com.calvodex.servicedesk.asset.loan.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Asset loans: a Loan lends one or more assets (LoanAssets); an asset is returned when it changes
 * state or owner, and a loan closes once none of its assets is still out.
 */
public class AssetLoanUtil
{
	private static final Logger logger = Logger.getLogger(AssetLoanUtil.class.getName());
	private static AssetLoanUtil instance = null;

	/**
	 * Lazy singleton; synchronized so that two first calls at once don't make two instances.
	 */
	public static synchronized AssetLoanUtil getInstance()
	{
		if (instance == null) {
			instance = new AssetLoanUtil();
		}
		return instance;
	}

	/** The open loan the asset is out on, or null. */
	public Long getActiveLoanId(Long resourceId) throws Exception
	{
		String sql = "SELECT la.LOANID FROM LoanAssets la JOIN Loan l ON l.LOANID = la.LOANID WHERE la.RESOURCEID = ? AND la.ISRETURNED = FALSE AND l.STATUS = ?";
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, resourceId);
			ps.setString(2, "Open");
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first row is read, so an asset out on two open loans gives one of them;
				// no row gives null.
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	/** Marks the asset returned from its open loan (stateId: the state it was returned in, may be null) and closes the loan if it was the last one out. */
	public void returnLoanedAsset(Long resourceId, Long stateId, Long time, Long userId, String comments) throws Exception
	{
		Long loanId = getActiveLoanId(resourceId);
		if (loanId == null) {
			// An asset that is on no open loan is left as it is.
			return;
		}
		Criteria cri = new Criteria(Column.getColumn("LoanAssets", "LOANID"), loanId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("LoanAssets", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get("LoanAssets", cri);
		// The row exists because getActiveLoanId has just found it for this loan and asset.
		Row row = dObj.getFirstRow("LoanAssets");
		row.set("ISRETURNED", true);
		// A null time means now.
		row.set("RETURNEDTIME", time != null ? time : System.currentTimeMillis());
		row.set("RETURNEDSTATEID", stateId);
		row.set("USERID", userId);
		row.set("COMMENTS", comments);
		dObj.updateRow(row);
		DataAccessUtil.getInstance().update(dObj);
		logger.log(Level.INFO, "Asset {0} returned from loan {1}", new Object[]{resourceId, loanId});
		// Runs after the update, so the asset just returned no longer counts as out.
		checkAndCloseLoan(loanId);
	}

	/** Closes the loan when every asset on it is returned or no longer exists. */
	public void checkAndCloseLoan(Long loanId) throws Exception
	{
		// The join drops rows whose asset is gone from Resources. For example, a loan of three
		// assets with two returned and one deleted counts 0 and closes.
		String sql = "SELECT COUNT(*) FROM LoanAssets la JOIN Resources r ON r.RESOURCEID = la.RESOURCEID WHERE la.LOANID = ? AND la.ISRETURNED = FALSE";
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, loanId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getLong(1) > 0) {
					return;
				}
			}
		}
		DataObject dObj = DataAccessUtil.getInstance().get("Loan", new Criteria(Column.getColumn("Loan", "LOANID"), loanId, QueryConstants.EQUAL));
		Iterator it = dObj.getRows("Loan");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// Only an Open loan is changed, so an already closed loan keeps its first CLOSEDTIME.
			if ("Open".equals(row.get("STATUS"))) {
				row.set("STATUS", "Closed");
				row.set("CLOSEDTIME", System.currentTimeMillis());
				dObj.updateRow(row);
				DataAccessUtil.getInstance().update(dObj);
				logger.log(Level.INFO, "Loan {0} closed", loanId);
			}
		}
	}
}
