/*
 * Computes an asset's total cost by summing its ResourceCost rows, optionally adding the cost rows
 * of resources attached to it through ResourceAssociation. When the asset has depreciation
 * details, it derives a current value by straight-line depreciation. Both figures are written to
 * ResourceToCost, updating the existing row or inserting one when none exists.
 * getAssetCostsAsHashMap reads them back and triggers a computation the first time an asset has no
 * stored row; all access is plain JDBC on a connection from RelationalAPI.
 */
package com.calvodex.servicedesk.asset.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;

/**
 * Asset costs kept in ResourceToCost: the total cost (the asset's own cost rows, plus those of the
 * components attached to it) and the current (book) value after straight-line depreciation when
 * the asset has depreciation configured.
 */
public class AssetCostUtil
{
	private static final Logger logger = Logger.getLogger(AssetCostUtil.class.getName());
	/**
	 * Created lazily in the synchronized getInstance; the class keeps no other state, so one
	 * instance serves all callers.
	 */
	private static AssetCostUtil instance = null;
	/**
	 * Average year length including leap days, used to turn elapsed milliseconds into fractional
	 * years.
	 */
	private static final double MILLIS_PER_YEAR = 365.25d * 24 * 60 * 60 * 1000;

	public static synchronized AssetCostUtil getInstance()
	{
		if (instance == null) {
			instance = new AssetCostUtil();
		}
		return instance;
	}

	/**
	 * Recomputes this asset only, without touching the asset it is attached to.
	 */
	public void updateAssetCosts(Long resourceId, boolean includeComponents) throws Exception
	{
		updateAssetCosts(resourceId, includeComponents, false);
	}

	/** Recomputes the asset's costs; with updateParent the asset it is attached to is recomputed too. */
	public void updateAssetCosts(Long resourceId, boolean includeComponents, boolean updateParent) throws Exception
	{
		// One connection serves all queries for this asset; a parent recomputation opens its own
		// connection while this one is still held.
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			double total = sum(con, "SELECT COALESCE(SUM(COST),0) FROM ResourceCost WHERE RESOURCEID = ?", resourceId);
			if (includeComponents) {
				// Adds the cost rows of every resource whose owner row points at this asset; the
				// inequality keeps the asset's own costs from being counted twice if it is
				// associated with itself.
				total += sum(con, "SELECT COALESCE(SUM(rc.COST),0) FROM ResourceAssociation ra JOIN ResourceOwner ro ON ro.RESOURCEOWNERID = ra.RESOURCEOWNERID"
						+ " JOIN ResourceCost rc ON rc.RESOURCEID = ro.RESOURCEID WHERE ra.ASSTTORESOURCEID = ? AND ro.RESOURCEID <> ra.ASSTTORESOURCEID", resourceId);
			}
			// Without configured depreciation, a positive useful life or any cost date, the
			// current value stays equal to the total.
			double current = total;
			// The earliest cost date of the asset is taken as the start of depreciation.
			try (PreparedStatement ps = con.prepareStatement("SELECT d.USEFULLIFE, d.SALVAGEVALUE, (SELECT MIN(rc.DATE) FROM ResourceCost rc WHERE rc.RESOURCEID = r.RESOURCEID)"
					+ " FROM Resources r JOIN DepreciationDetails d ON d.DEPRECIATIONID = r.DEPRECIATIONID WHERE r.RESOURCEID = ? AND r.ISDEPRECIATIONCONFIGURED = TRUE")) {
				ps.setLong(1, resourceId);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next() && rs.getDouble(1) > 0 && rs.getObject(3) != null) {
						double salvage = rs.getDouble(2);
						// The earliest cost date is read as epoch milliseconds; a date in the
						// future gives negative years, which the clamp below turns into no
						// depreciation.
						double years = (System.currentTimeMillis() - rs.getLong(3)) / MILLIS_PER_YEAR;
						// Depreciation is the depreciable amount times the elapsed share of the
						// useful life, clamped to 0..1. E.g. total 1200, salvage 200, life 4 years
						// and 1 year elapsed give 1000 * 0.25 = 250 and a current value of 950;
						// after 5 years the share stops at 1 and the current value is 200. A
						// salvage above the total gives no depreciation.
						double depreciation = Math.max(0, (total - salvage) * Math.min(1d, Math.max(0d, years / rs.getDouble(1))));
						current = total - depreciation;
					}
				}
			}
			int updated;
			try (PreparedStatement ps = con.prepareStatement("UPDATE ResourceToCost SET TOTALCOST = ?, CURRENTCOST = ? WHERE RESOURCEID = ?")) {
				ps.setDouble(1, total);
				ps.setDouble(2, current);
				ps.setLong(3, resourceId);
				updated = ps.executeUpdate();
			}
			// No stored row yet, so the first computation for an asset inserts it.
			if (updated == 0) {
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO ResourceToCost (RESOURCEID, TOTALCOST, CURRENTCOST) VALUES (?, ?, ?)")) {
					ps.setLong(1, resourceId);
					ps.setDouble(2, total);
					ps.setDouble(3, current);
					ps.executeUpdate();
				}
			}
			logger.log(Level.FINE, "Costs of asset {0} : total {1}, current {2}", new Object[]{resourceId, total, current});
			// Recomputes the asset this one is attached to, with its components, so a change to a
			// component shows in the parent's total.
			if (updateParent) {
				try (PreparedStatement ps = con.prepareStatement("SELECT ra.ASSTTORESOURCEID FROM ResourceOwner ro JOIN ResourceAssociation ra ON ra.RESOURCEOWNERID = ro.RESOURCEOWNERID WHERE ro.RESOURCEID = ? AND ra.ASSTTORESOURCEID IS NOT NULL")) {
					ps.setLong(1, resourceId);
					try (ResultSet rs = ps.executeQuery()) {
						// Only the first association is followed, and one that points back at the
						// asset itself is ignored.
						if (rs.next() && rs.getLong(1) != resourceId) {
							// updateParent is false here, so the recursion stops after one level
							// instead of climbing further up.
							updateAssetCosts(rs.getLong(1), true, false);
						}
					}
				}
			}
		}
	}

	/** "TotalCost" and "CurrentCost" (Double) of the asset; computed first when not stored yet. */
	public HashMap<String, Object> getAssetCostsAsHashMap(Long resourceId) throws Exception
	{
		HashMap<String, Object> costs = new HashMap<String, Object>();
		// At most two reads are made; the second happens only when the first found no row and a
		// computation ran in between.
		for (int attempt = 0; attempt < 2 && costs.isEmpty(); attempt++) {
			try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT TOTALCOST, CURRENTCOST FROM ResourceToCost WHERE RESOURCEID = ?")) {
				ps.setLong(1, resourceId);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						costs.put("TotalCost", rs.getDouble(1));
						costs.put("CurrentCost", rs.getDouble(2));
					}
				}
			}
			if (costs.isEmpty() && attempt == 0) {
				// Computes with components included; the second pass reads the row this call
				// writes, and a map still empty after it is returned as it is.
				updateAssetCosts(resourceId, true);
			}
		}
		return costs;
	}

	/**
	 * Runs a single-parameter aggregate and returns its first column, or 0 when no row comes back;
	 * the COALESCE in the callers already turns an empty sum into 0.
	 */
	private double sum(Connection con, String sql, Long resourceId) throws Exception
	{
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, resourceId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getDouble(1) : 0d;
			}
		}
	}
}
