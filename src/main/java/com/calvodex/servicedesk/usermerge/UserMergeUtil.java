/*
 * Registers the user merge task with the task engine, under the schedule and template named here.
 * It passes a data object with one Task_Input row that carries no values, and logs what the engine
 * returns.
 */
package com.calvodex.servicedesk.usermerge;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Merging of duplicate users runs as a periodic task of the task engine (schedule UserMergeSchedule,
 * template UserMergeTask).
 */
public class UserMergeUtil
{
	private static final Logger logger = Logger.getLogger(UserMergeUtil.class.getName());
	private static final UserMergeUtil INSTANCE = new UserMergeUtil();

	public static UserMergeUtil getInstance()
	{
		return INSTANCE;
	}

	public void enableUserMergeSchedule() throws Exception
	{
		DataObject taskDo = ResourcesUtil.getInstance().constructDataObject();
		taskDo.addRow(new Row("Task_Input"));
		DataObject scheduled = ResourcesUtil.getInstance().getTaskEngine().scheduleTask("UserMergeSchedule", "UserMergeTask", taskDo, 3, 500, -1, "CommonActivities");
		// The logged value is the data object the task engine returns for the scheduled task.
		logger.log(Level.INFO, "User merge schedule : {0}", scheduled);
	}
}
