/*
 * Cancels asset bookings when an asset or a user leaves, and reads whether booking is switched on
 * at all. Both public cancel paths build a criterion for the asset or the user and helpdesk, and
 * hand it to cancelBookings. cancelBookings narrows the criterion to open bookings in a time
 * window, counts the matches, and marks them Cancelled in one update. It returns that count for
 * logging.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset bookings (AssetBooking rows: asset, user, helpdesk, start, end, STATUS "Booked" or
 * "Cancelled").
 */
public class AssetBookingUtil {
	private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());
	private static AssetBookingUtil util = null;

	public static AssetBookingUtil getInstance() {
		if (util == null) {
			util = new AssetBookingUtil();
		}
		return util;
	}

	/**
	 * Booking is on when the global setting AssetBooking/ENABLED is "true".
	 */
	public boolean isBookingEnabled() throws Exception {
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AssetBooking", "ENABLED");
		// A missing setting means booking is off. The value is compared as text, ignoring case.
		return value != null && "true".equalsIgnoreCase(value.toString());
	}

	/**
	 * Called when an asset is removed, attached, moved or taken out of service. Its open bookings
	 * are cancelled when cancelBookings is set or when the asset no longer exists; bookings already
	 * running are cancelled too only with includeOngoing.
	 */
	public void checkAndUpdateBookings(Long resourceID, Boolean cancelBookings, Boolean includeOngoing) throws Exception {
		boolean cancel = Boolean.TRUE.equals(cancelBookings);
		// The asset is looked up only when cancelling is not already requested. An asset that no
		// longer has a Resources row always loses its open bookings.
		if (!cancel) {
			DataObject assetDO = AssetDO.getInstance().getDataObject((Object) resourceID);
			cancel = assetDO == null || !assetDO.containsTable("Resources");
		}
		if (cancel) {
			Criteria criteria = new Criteria(Column.getColumn("AssetBooking", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
			// A null includeOngoing counts as false, so only bookings that have not started yet
			// are cancelled.
			int cancelled = cancelBookings(criteria, Boolean.TRUE.equals(includeOngoing));
			LOGGER.log(Level.INFO, "{0} bookings of asset {1} cancelled", new Object[] { cancelled, resourceID });
		}
	}

	/**
	 * Cancels every open booking (started or not) of the user in the given helpdesk.
	 */
	public void cancelAllUserBookings(Long userID, Long helpdeskID) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AssetBooking", "USERID"), userID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AssetBooking", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
		// This path always passes true, so bookings already in progress are cancelled along with
		// future ones.
		int cancelled = cancelBookings(criteria, true);
		LOGGER.log(Level.INFO, "{0} bookings of user {1} cancelled in helpdesk {2}", new Object[] { cancelled, userID, helpdeskID });
	}

	private int cancelBookings(Criteria criteria, boolean includeOngoing) throws Exception {
		// The time is taken once and built into the criterion. The count query and the update
		// query therefore use the same cut-off.
		long now = System.currentTimeMillis();
		criteria = criteria.and(new Criteria(Column.getColumn("AssetBooking", "STATUS"), "Booked", QueryConstants.EQUAL));
		// Example at now = 1000: a booking from 900 to 1100 matches on ENDTIME only, so it is
		// cancelled only with includeOngoing. A booking from 1200 to 1300 matches both ways. A
		// booking that ended at 950 matches neither.
		criteria = criteria.and(new Criteria(Column.getColumn("AssetBooking", includeOngoing ? "ENDTIME" : "STARTTIME"), now, QueryConstants.GREATER_THAN));
		DataObject bookings = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AssetBooking", criteria);
		// The number of matches is taken from a select. When it is zero, the update is skipped.
		int count = bookings != null && bookings.containsTable("AssetBooking") ? bookings.size("AssetBooking") : 0;
		if (count > 0) {
			UpdateQuery updateQuery = new UpdateQueryImpl("AssetBooking");
			updateQuery.setUpdateColumn("STATUS", "Cancelled");
			updateQuery.setCriteria(criteria);
			ResourcesUtil.getInstance().update(updateQuery);
		}
		return count;
	}
}
