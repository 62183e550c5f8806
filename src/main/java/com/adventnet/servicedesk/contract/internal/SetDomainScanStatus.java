/*
 * Runs as a thread that makes one update per table, DomainInfo first and then
 * DiscoveryConfiguration, changing IN_PROGRESS statuses to DISCOVERED. Any exception is logged
 * rather than passed on.
 */
package com.adventnet.servicedesk.contract.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Run at start-up: a domain or network scan that was in progress when the server stopped will
 * never finish, so its status is set back to DISCOVERED.
 */
public class SetDomainScanStatus extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(SetDomainScanStatus.class.getName());

	@Override
	public void run()
	{
		try {
			resetStatus("DomainInfo");
			// Runs only if the DomainInfo update did not throw; if that update fails, this table
			// keeps its IN_PROGRESS rows.
			resetStatus("DiscoveryConfiguration");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to reset the scan status of domains and networks", e);
		}
	}

	private void resetStatus(String table) throws Exception
	{
		UpdateQuery upQuery = new UpdateQueryImpl(table);
		upQuery.setUpdateColumn("DISCOVERYSTATUS", "DISCOVERED");
		// Only rows exactly equal to IN_PROGRESS change; every other status is left alone.
		upQuery.setCriteria(new Criteria(Column.getColumn(table, "DISCOVERYSTATUS"), "IN_PROGRESS", QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(upQuery);
	}
}
