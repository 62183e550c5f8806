/*
 * Recomputes licence compliance with plain JDBC, opening one connection per step. The steps
 * release allocations to gone or disposed licences, copy a suite's licence to its installed
 * components, then write installed, allocated and purchased counts per software to
 * SWComplianceDetails and per site to SWComplianceBySite. Each step takes an id array, or null for
 * every software in SoftwareList. The counting steps read the LICENSEID values the first two steps
 * change, so they run after them. A static counter records how many software the overall step has
 * processed.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Software licence compliance, counted from the database: for each software, how many
 * installations there are (SoftwareInfo), how many of them are allocated to a licence, and how
 * many installations its licences allow (INSTALLATIONSCOUNT of the software's licences that are
 * not disposed). The counts go to SWComplianceDetails, and per site to SWComplianceBySite.
 */
public class CalculateCompliance
{
	private static final Logger LOGGER = Logger.getLogger(CalculateCompliance.class.getName());

	// Software processed in the current run, shown as progress
	private static volatile int calculatecomplianceCount = 0;

	/**
	 * Sums INSTALLATIONSCOUNT over the software's licences, linking each licence PRODUCTID to
	 * ComponentDefinitionSoftware. The left join keeps licences with no state, and COALESCE turns
	 * no licences into 0. The placeholders are the software id and the disposed state name, in
	 * that order. The site step rewrites the exact WHERE text, so that wording must stay as it is.
	 */
	private static final String LICENSED_QUERY = "SELECT COALESCE(SUM(l.INSTALLATIONSCOUNT), 0) FROM SoftwareLicenses l JOIN ComponentDefinitionSoftware c ON c.COMPONENTID = l.PRODUCTID"
			+ " JOIN Resources r ON r.RESOURCEID = l.RESOURCEID LEFT JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID"
			+ " WHERE c.SOFTWAREID = ? AND (s.DISPLAYSTATE IS NULL OR s.DISPLAYSTATE <> ?)";
	private static final String DISPOSED = "Disposed";

	public static int getCalculatecomplianceCount()
	{
		return calculatecomplianceCount;
	}

	public static void setCalculatecomplianceCount(int count)
	{
		calculatecomplianceCount = count;
	}

	// null means all software
	private List<Long> getSoftwareIds(Long[] softwareIds) throws Exception
	{
		// Arrays.asList wraps the caller's array as a list view. Null instead selects every
		// SOFTWAREID through SoftwareUtil.queryIds, which opens its own connection.
		return softwareIds != null ? Arrays.asList(softwareIds) : SoftwareUtil.queryIds("SELECT SOFTWAREID FROM SoftwareList");
	}

	/**
	 * Binds the parameters in order with setObject and returns the first column of the first row,
	 * or 0 when the query gives no row.
	 */
	private static long count(Connection con, String sql, Object... params) throws Exception
	{
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}

	/**
	 * Uses the same parameter binding for UPDATE, INSERT and DELETE statements and returns the
	 * affected row count.
	 */
	private static int update(Connection con, String sql, Object... params) throws Exception
	{
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	// Allocations to licences that no longer exist, or are disposed, are released
	public void updateAllocatedDetails(Long[] softwareIds) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			for (Long softwareId : getSoftwareIds(softwareIds)) {
				// A LICENSEID is kept only if it names a Resources row whose state is missing or
				// not Disposed; any other is set to NULL. For example, an installation on a
				// deleted licence, or on one whose resource moved to Disposed, becomes
				// unallocated.
				int released = update(con, "UPDATE SoftwareInfo SET LICENSEID = NULL WHERE SOFTWAREID = ? AND LICENSEID IS NOT NULL AND LICENSEID NOT IN"
						+ " (SELECT r.RESOURCEID FROM Resources r LEFT JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID WHERE s.DISPLAYSTATE IS NULL OR s.DISPLAYSTATE <> ?)", softwareId, DISPOSED);
				if (released > 0) {
					LOGGER.log(Level.INFO, "{0} installations of software {1} released from removed licenses", new Object[]{released, softwareId});
				}
			}
		}
	}

	// A suite component installed where its suite is installed shares the suite's licence
	public void applySuiteScanRule(Long[] softwareIds) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			// For each unallocated installation, looks on the same workstation for installations
			// of a suite that lists this software as a member and takes the highest licence among
			// them. In SuiteSoftwares, SOFTWAREID is the member and SUITESOFTWAREID is the suite.
			// The EXISTS clause limits the update to rows where such a licence exists, so the SET
			// never writes NULL.
			String sql = "UPDATE SoftwareInfo si SET LICENSEID = (SELECT MAX(s2.LICENSEID) FROM SoftwareInfo s2 JOIN SuiteSoftwares ss ON ss.SUITESOFTWAREID = s2.SOFTWAREID"
					+ " WHERE ss.SOFTWAREID = si.SOFTWAREID AND s2.WORKSTATIONID = si.WORKSTATIONID AND s2.LICENSEID IS NOT NULL)"
					+ " WHERE si.LICENSEID IS NULL AND EXISTS (SELECT 1 FROM SoftwareInfo s3 JOIN SuiteSoftwares ss3 ON ss3.SUITESOFTWAREID = s3.SOFTWAREID"
					+ " WHERE ss3.SOFTWAREID = si.SOFTWAREID AND s3.WORKSTATIONID = si.WORKSTATIONID AND s3.LICENSEID IS NOT NULL)";
			// Null ids update every row in one statement. Otherwise the software filter is
			// appended after the EXISTS clause and one statement runs per id, taken directly from
			// the array without going through getSoftwareIds.
			if (softwareIds == null) {
				update(con, sql);
			}
			else {
				for (Long softwareId : softwareIds) {
					update(con, sql + " AND si.SOFTWAREID = ?", softwareId);
				}
			}
		}
	}

	public void updateOverallSoftwareCompliance(Long[] softwareIds) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			for (Long softwareId : getSoftwareIds(softwareIds)) {
				// Installed counts every SoftwareInfo row of the software, allocated counts those
				// with a licence, and purchased counts the seats of its non-disposed licences.
				long installed = count(con, "SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREID = ?", softwareId);
				long allocated = count(con, "SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREID = ? AND LICENSEID IS NOT NULL", softwareId);
				long purchased = count(con, LICENSED_QUERY, softwareId, DISPOSED);
				// The old row is deleted and a new one inserted, so a software with no earlier row
				// still gets one.
				update(con, "DELETE FROM SWComplianceDetails WHERE SOFTWAREID = ?", softwareId);
				update(con, "INSERT INTO SWComplianceDetails (SOFTWAREID, INSTALLED, ALLOCATED, PURCHASED, COMPLIANCESTATUS) VALUES (?, ?, ?, ?, ?)", softwareId, installed, allocated, purchased, getStatus(installed, purchased));
				// Counted once per software, whether the ids came from the caller or from
				// SoftwareList.
				calculatecomplianceCount++;
			}
		}
	}

	// "Under Licensed" when more installations than licences allow, "Over Licensed" when fewer
	static String getStatus(long installed, long purchased)
	{
		// Compares installations with seats only; allocated plays no part. For example, 10
		// installed and 8 purchased gives Under Licensed, 8 and 10 gives Over Licensed, and 0 and
		// 0 gives In Compliance.
		return installed > purchased ? "Under Licensed" : installed < purchased ? "Over Licensed" : "In Compliance";
	}

	// The same counts for each site the software is installed or licensed in
	public void updateSoftwareComplianceForSite(Long[] softwareIds, int siteCount) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			for (Long softwareId : getSoftwareIds(softwareIds)) {
				// All site rows of the software are dropped first, so a site where it is no longer
				// installed or licensed loses its row.
				update(con, "DELETE FROM SWComplianceBySite WHERE SOFTWAREID = ?", softwareId);
				List<Long> sites = new ArrayList<Long>();
				// Sites come from two sources: the sites of workstations with an installation and
				// the sites of the software's licence resources. UNION merges sites found by both.
				// Rows with no SITEID are skipped, so installations outside any site get no
				// per-site row.
				try (PreparedStatement ps = con.prepareStatement("SELECT DISTINCT r.SITEID FROM SoftwareInfo si JOIN Resources r ON r.RESOURCEID = si.WORKSTATIONID WHERE si.SOFTWAREID = ? AND r.SITEID IS NOT NULL"
						+ " UNION SELECT DISTINCT r.SITEID FROM SoftwareLicenses l JOIN ComponentDefinitionSoftware c ON c.COMPONENTID = l.PRODUCTID JOIN Resources r ON r.RESOURCEID = l.RESOURCEID WHERE c.SOFTWAREID = ? AND r.SITEID IS NOT NULL")) {
					ps.setLong(1, softwareId);
					ps.setLong(2, softwareId);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							sites.add(rs.getLong(1));
						}
					}
				}
				for (Long siteId : sites) {
					long installed = count(con, "SELECT COUNT(*) FROM SoftwareInfo si JOIN Resources r ON r.RESOURCEID = si.WORKSTATIONID WHERE si.SOFTWAREID = ? AND r.SITEID = ?", softwareId, siteId);
					long allocated = count(con, "SELECT COUNT(*) FROM SoftwareInfo si JOIN Resources r ON r.RESOURCEID = si.WORKSTATIONID WHERE si.SOFTWAREID = ? AND r.SITEID = ? AND si.LICENSEID IS NOT NULL", softwareId, siteId);
					// The replace adds a filter on the licence resource's site, so the parameters
					// become software id, site id, then Disposed. Installations are counted by the
					// workstation's site and seats by the licence's site.
					long purchased = count(con, LICENSED_QUERY.replace(" WHERE c.SOFTWAREID = ?", " WHERE c.SOFTWAREID = ? AND r.SITEID = ?"), softwareId, siteId, DISPOSED);
					update(con, "INSERT INTO SWComplianceBySite (SOFTWAREID, SITEID, INSTALLED, ALLOCATED, PURCHASED, COMPLIANCESTATUS) VALUES (?, ?, ?, ?, ?, ?)", softwareId, siteId, installed, allocated, purchased, getStatus(installed, purchased));
				}
			}
		}
		// siteCount is only logged; it does not limit which sites are processed.
		LOGGER.log(Level.FINE, "Site compliance updated for {0} sites", siteCount);
	}
}
