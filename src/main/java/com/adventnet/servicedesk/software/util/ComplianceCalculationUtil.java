/*
 * Queues software for compliance recalculation. Each change records the id both in the
 * CompliancePendingList table and in an in-memory map. The first change after a run schedules one
 * run on a single daemon thread after DELAY_SECONDS, and that run takes every id that arrived in
 * the meantime as one batch. The run hands the batch to SWCompliance and removes the pending rows
 * only on success. The running flag lets other code see that a run is in progress.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.software.servlet.SWCompliance;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Software whose installations or licences changed wait in CompliancePendingList; a background
 * run recalculates their compliance shortly after the last change. Scans of workstations are
 * held back while such a run is going on.
 */
public class ComplianceCalculationUtil
{
	private static final Logger LOGGER = Logger.getLogger(ComplianceCalculationUtil.class.getName());
	private static final long DELAY_SECONDS = 60;
	private static ComplianceCalculationUtil instance = null;

	/**
	 * Pending ids in insertion order, guarded by its own monitor together with scheduled.
	 */
	private final Map<Long, DiscoverDetails> modified = new LinkedHashMap<Long, DiscoverDetails>();
	/**
	 * The daemon thread does not keep the JVM alive when it shuts down, so a queued run can be
	 * dropped at exit.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "ComplianceCalculation");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean running = false;
	/**
	 * True from scheduling until the run starts. It is read and written only under the modified
	 * lock, so at most one delayed run is queued at a time.
	 */
	private boolean scheduled = false;

	public static synchronized ComplianceCalculationUtil getInstance()
	{
		if (instance == null) {
			instance = new ComplianceCalculationUtil();
		}
		return instance;
	}

	public boolean isScheduleComplianceRunning()
	{
		return running;
	}

	// calculateNow runs the recalculation at once, in the caller's thread
	public void addSoftwareToModifiedList(Long softwareId, DiscoverDetails details, boolean calculateNow) throws Exception
	{
		// The table row is written only if the software is not already pending, so repeated
		// changes leave one row.
		if (!DataAccessUtil.getInstance().get("CompliancePendingList", new Criteria(Column.getColumn("CompliancePendingList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL)).containsTable("CompliancePendingList")) {
			DataObject pendingDO = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("CompliancePendingList");
			row.set("SOFTWAREID", softwareId);
			pendingDO.addRow(row);
			DataAccessUtil.getInstance().add(pendingDO);
		}
		synchronized (modified) {
			modified.put(softwareId, details);
			// A change arriving while a run is already queued just joins its batch. calculateNow
			// skips scheduling because the run happens below.
			if (!calculateNow && !scheduled) {
				scheduled = true;
				executor.schedule(this::calculatePending, DELAY_SECONDS, TimeUnit.SECONDS);
			}
		}
		if (calculateNow) {
			// Runs outside the lock, in the calling thread, and also takes any ids queued for the
			// delayed run. That run then finds an empty map and returns at once.
			calculatePending();
		}
	}

	private void calculatePending()
	{
		Long[] softwareIds;
		synchronized (modified) {
			// Clearing scheduled under the lock, together with taking the batch, means a change
			// arriving during the run schedules a fresh run instead of being lost.
			scheduled = false;
			softwareIds = modified.keySet().toArray(new Long[0]);
			modified.clear();
		}
		if (softwareIds.length == 0) {
			return;
		}
		running = true;
		try {
			new SWCompliance().calculateCompliance(softwareIds);
			// Reached only if the calculation succeeded. On failure the pending rows stay in the
			// table, but the ids are already gone from the map, so nothing re-runs them until
			// another change is queued.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CompliancePendingList", "SOFTWAREID"), softwareIds, QueryConstants.IN));
			LOGGER.log(Level.INFO, "Compliance recalculated for {0} software", softwareIds.length);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Compliance calculation failed; the software stays pending", e);
		}
		finally {
			// Volatile, so a thread polling isScheduleComplianceRunning sees the cleared value.
			running = false;
		}
	}
}
