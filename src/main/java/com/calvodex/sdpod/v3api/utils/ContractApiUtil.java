/*
 * Reads and writes the RenewedContract table, where each row links an old contract to its renewal.
 * One method walks those links to the end of a chain; the other adds a link.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Set;

/**
 * Contract renewals: RenewedContract links an old contract to the contract that renewed it.
 */
public class ContractApiUtil {
	private static ContractApiUtil util = null;

	public static ContractApiUtil getInstance() {
		if (util == null) {
			util = new ContractApiUtil();
		}
		return util;
	}

	/**
	 * Follows the renewals from the given contract and returns the newest contract of the chain,
	 * or null when the contract was never renewed.
	 */
	public Long getLastRenewedContractId(Long contractID) throws Exception {
		Long lastRenewedID = null;
		Long currentID = contractID;
		// Holds the ids already visited; add returns false on a repeat, which ends the loop if the
		// links ever form a cycle.
		Set<Long> seen = new HashSet<Long>();
		// Example: with 10 renewed by 11 and 11 renewed by 12, a start at 10 finds 11, then 12,
		// then nothing after 12, and returns 12. A null contractID returns null at once.
		while (currentID != null && seen.add(currentID)) {
			DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("RenewedContract", new Criteria(Column.getColumn("RenewedContract", "OLDCONTRACTID"), currentID, QueryConstants.EQUAL));
			// If one contract has several renewal rows, only the first row's NEWCONTRACTID is
			// followed.
			currentID = dataObject != null && dataObject.containsTable("RenewedContract") ? (Long) dataObject.getFirstValue("RenewedContract", "NEWCONTRACTID") : null;
			if (currentID != null) {
				lastRenewedID = currentID;
			}
		}
		return lastRenewedID;
	}

	/**
	 * Records that newContractID renews oldContractID, by whom and when.
	 */
	public void addContractRenewal(Long newContractID, Long oldContractID, Long userID) throws Exception {
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("RenewedContract");
		row.set("OLDCONTRACTID", oldContractID);
		row.set("NEWCONTRACTID", newContractID);
		row.set("RENEWEDBY", userID);
		// The renewal time is stored as the current time in milliseconds.
		row.set("RENEWEDDATE", System.currentTimeMillis());
		dataObject.addRow(row);
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(dataObject);
	}
}
