/*
 * Admin-side helpers over the persistence layer and the task scheduler. Task instances are found
 * by going from a schedule name or task template name to their Task_Input rows; suspending one
 * sets its ADMIN_STATUS to 4. Rediscovery counts as enabled while any instance is not suspended.
 * The audit cleanup path stores its interval in the AuditConfiguration row before it enables the
 * calendar schedule. Setup-wizard modules are read in ORDERID order and filtered by the current
 * user's roles. The singleton keeps no state, so every call reads fresh rows.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Admin helpers: scheduled task instances (Task_Input ADMIN_STATUS 3 is enabled, 4 suspended),
 * the workstation rediscovery and audit cleanup schedules, and the setup wizard's steps.
 */
public class AdminUtil
{
	private static final Logger LOGGER = Logger.getLogger(AdminUtil.class.getName());
	private static final int ENABLED = 3;
	private static final int SUSPENDED = 4;
	private static AdminUtil instance = null;

	public static synchronized AdminUtil getInstance()
	{
		if (instance == null) {
			instance = new AdminUtil();
		}
		return instance;
	}

	public Scheduler getScheduler()
	{
		return ResourcesUtil.getInstance().getTaskEngine();
	}

	public DataObject getExistingScheduleDO(String scheduleName) throws Exception
	{
		return DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
	}

	// Task inputs of the schedules in scheduleDO; null when there is no schedule
	public DataObject getExistingTaskInputDO(DataObject scheduleDO) throws Exception
	{
		if (scheduleDO == null || !scheduleDO.containsTable("Schedule")) {
			return null;
		}
		// Collects every schedule id so that one IN query fetches the task inputs of all matching
		// schedules at once.
		List<Long> ids = new ArrayList<Long>();
		for (Iterator it = scheduleDO.getRows("Schedule"); it.hasNext();) {
			ids.add((Long) ((Row) it.next()).get("SCHEDULE_ID"));
		}
		return DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), ids.toArray(), QueryConstants.IN));
	}

	private DataObject getTaskInputsOfTemplate(String templateName) throws Exception
	{
		DataObject taskDO = DataAccessUtil.getInstance().get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, QueryConstants.EQUAL));
		// With no task of that name, the empty result is returned as is, so callers see no
		// Task_Input table and skip their loops.
		if (!taskDO.containsTable("TaskEngine_Task")) {
			return taskDO;
		}
		// Only the first task with that name is used; its TASK_ID selects the input rows of every
		// instance.
		return DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "TASK_ID"), taskDO.getFirstValue("TaskEngine_Task", "TASK_ID"), QueryConstants.EQUAL));
	}

	// Every instance of the task template is suspended
	public void suspendTask(String templateName) throws Exception
	{
		DataObject inputs = getTaskInputsOfTemplate(templateName);
		if (inputs.containsTable("Task_Input")) {
			for (Iterator it = inputs.getRows("Task_Input"); it.hasNext();) {
				Row row = (Row) it.next();
				Object status = row.get("ADMIN_STATUS");
				// A null status counts as not suspended, so it is set to 4 too. Rows already at 4
				// are skipped, so repeated calls make no further scheduler updates.
				if (status == null || ((Number) status).intValue() != SUSPENDED) {
					getScheduler().setTaskInputAdminStatus((Long) row.get("INSTANCE_ID"), SUSPENDED);
				}
			}
		}
		LOGGER.log(Level.INFO, "Task {0} suspended", templateName);
	}

	public boolean isRediscoveryEnabled() throws Exception
	{
		DataObject inputs = getTaskInputsOfTemplate("RediscoverWorkstation");
		if (inputs.containsTable("Task_Input")) {
			for (Iterator it = inputs.getRows("Task_Input"); it.hasNext();) {
				Object status = ((Row) it.next()).get("ADMIN_STATUS");
				if (status == null || ((Number) status).intValue() != SUSPENDED) {
					return true;
				}
			}
		}
		// No rows, or no task of that name, gives false.
		return false;
	}

	// A new instance of the rediscovery task on the WorkstationRediscovery schedule
	public void rediscoverWorkstation() throws Exception
	{
		DataObject taskInput = DataAccessUtil.getInstance().constructDataObject();
		Row input = new Row("Task_Input");
		// The input row starts enabled (3), the status that suspendTask later changes to 4.
		input.set("ADMIN_STATUS", ENABLED);
		taskInput.addRow(input);
		getScheduler().scheduleTask("WorkstationRediscovery", "RediscoverWorkstation", taskInput, 1, 500, -1, "Asset");
	}

	public DataObject getExistingAuditCleanupSchedule() throws Exception
	{
		return DataAccessUtil.getInstance().get("AuditConfiguration", (Criteria) null);
	}

	public boolean isAuditCleanupEnabled() throws Exception
	{
		return CalendarScheduler.isScheduleEnabled("CleanupAuditSchedule");
	}

	// Keeps the cleanup interval and turns the cleanup schedule back on
	public void resumeAuditCleanupSchedule(Long interval) throws Exception
	{
		DataObject configDO = getExistingAuditCleanupSchedule();
		// Only one configuration row is used. An existing first row has its interval overwritten
		// and is updated; otherwise a new row is added. Either way the interval is stored before
		// the schedule is enabled.
		if (configDO.containsTable("AuditConfiguration")) {
			Row row = configDO.getFirstRow("AuditConfiguration");
			row.set("CLEANUPINTERVAL", interval);
			configDO.updateRow(row);
			DataAccessUtil.getInstance().update(configDO);
		}
		else {
			Row row = new Row("AuditConfiguration");
			row.set("CLEANUPINTERVAL", interval);
			configDO.addRow(row);
			DataAccessUtil.getInstance().add(configDO);
		}
		CalendarScheduler.enableTaskInputForSchedule("CleanupAuditSchedule", "CleanupAudit", "Asset");
	}

	// Wizard steps in order; a site administrator only gets the steps permitted to him
	public Vector getModules(String wizardName, ArrayList siteAdminPermitted) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SetUpWizardModules"));
		sq.addSelectColumn(Column.getColumn("SetUpWizardModules", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("SetUpWizardModules", "WIZARDNAME"), wizardName == null ? "default" : wizardName, QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn("SetUpWizardModules", "ORDERID", true));
		DataObject wizardDO = DataAccessUtil.getInstance().get(sq);
		List roles = ServiceDeskUtil.getInstance().getRole();
		// Only a user who has SDSiteAdmin and lacks SDAdmin is filtered; a user with both roles,
		// or with neither, sees every module.
		boolean siteAdminOnly = roles.contains("SDSiteAdmin") && !roles.contains("SDAdmin");
		Vector modules = new Vector();
		if (wizardDO.containsTable("SetUpWizardModules")) {
			for (Iterator it = wizardDO.getRows("SetUpWizardModules"); it.hasNext();) {
				String module = (String) ((Row) it.next()).get("MODULENAME");
				// siteAdminPermitted is read only when filtering applies. For a filtered user, a
				// module missing from the list is dropped, and the ORDERID order of the rest is
				// kept.
				if (!siteAdminOnly || siteAdminPermitted.contains(module)) {
					modules.add(module);
				}
			}
		}
		return modules;
	}

	// The list page of the module shows its own view
	public void setCVToRequest(String module, HttpServletRequest request)
	{
		request.setAttribute("module", module);
		// Example: module "Asset" sets viewName "AssetListView".
		request.setAttribute("viewName", module + "ListView");
	}
}
