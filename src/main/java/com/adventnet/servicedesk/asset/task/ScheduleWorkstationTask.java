/*
 * Rescans every workstation in SystemInfo, one after another in the calling thread. The rows are
 * read in a single fetch, and each WORKSTATIONID is passed to NodeDiscovery.scanDevice as a
 * schedule scan. A failed workstation is logged at INFO and the loop goes on; a failed fetch ends
 * the run with a WARNING, and nothing is rethrown.
 */
package com.adventnet.servicedesk.asset.task;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * Task of the ScheduleWorkstation template (WorkstationSchedule and WorkStationCalendarSchedule,
 * set on the scan schedule page): scans every known workstation again, one failure not stopping
 * the others.
 */
public class ScheduleWorkstationTask implements Task
{
	private static final Logger logger = Logger.getLogger(ScheduleWorkstationTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try {
			// A null criteria is passed, so the fetch is not narrowed to any subset of SystemInfo.
			DataObject wsDO = DataAccessUtil.getInstance().get("SystemInfo", (Criteria) null);
			for (Iterator it = wsDO.getRows("SystemInfo"); it.hasNext();) {
				Long wsId = (Long) ((Row) it.next()).get("WORKSTATIONID");
				// The try sits inside the loop so that one workstation's failure is logged and the
				// remaining ones are still scanned.
				try {
					NodeDiscovery.getInstance().scanDevice(wsId, null, null, NodeDiscovery.SCHEDULE_SCAN);
				}
				catch (Exception ex) {
					logger.log(Level.INFO, "Scheduled scan of workstation {0} failed : {1}", new Object[]{wsId, ex.getMessage()});
				}
			}
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Scheduled workstation scan failed", ex);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
