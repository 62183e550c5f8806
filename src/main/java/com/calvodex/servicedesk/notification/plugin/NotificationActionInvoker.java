/*
 * Turns a saved bell notification DataObject into one websocket Message and sends it, through a
 * lazily created singleton, to every user listed in its UserNotifications rows.
 */
package com.calvodex.servicedesk.notification.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;

/**
 * Pushes saved bell notifications (DynamicNotifications with their UserNotifications) to the
 * browsers of the users they are for.
 */
public class NotificationActionInvoker
{
	private static final Logger logger = Logger.getLogger(NotificationActionInvoker.class.getName());
	private static NotificationActionInvoker instance = null;

	public static synchronized NotificationActionInvoker getInstance()
	{
		if (instance == null) {
			instance = new NotificationActionInvoker();
		}
		return instance;
	}

	public void pushNotification(DataObject notificationDO) throws Exception
	{
		// Both tables are needed; with either one missing nothing is sent and no error is raised.
		if (!notificationDO.containsTable("DynamicNotifications") || !notificationDO.containsTable("UserNotifications")) {
			return;
		}
		// Only the first DynamicNotifications row is pushed. Each UserNotifications row adds one
		// recipient, so a USERID on several rows is listed several times.
		Row notification = notificationDO.getFirstRow("DynamicNotifications");
		ArrayList<String> userIds = new ArrayList<String>();
		Iterator it = notificationDO.getRows("UserNotifications");
		while (it.hasNext()) {
			userIds.add(String.valueOf(((Row) it.next()).get("USERID")));
		}
		// The payload carries module, module_id, notify_type and notify_time; org.json drops any
		// key whose value is null.
		JSONObject content = new JSONObject().put("module", notification.get("MODULE")).put("module_id", notification.get("MODULEID"))
				.put("notify_type", notification.get("NOTIFY_TYPE")).put("notify_time", notification.get("NOTIFY_TIME"));
		// A null MODULE or OWNERID becomes the text "null" here, and DYNAMICNOTIFICATIONID must
		// hold a Long for the cast to succeed.
		Message message = new Message(content.toString(), (Long) notification.get("DYNAMICNOTIFICATIONID"), "", "BellNotification",
				String.valueOf(notification.get("MODULE")), String.valueOf(notification.get("OWNERID")));
		NotificationServlet.sendUserMessage(userIds, message);
		logger.log(Level.FINE, "Bell notification {0} pushed to {1}", new Object[]{notification.get("DYNAMICNOTIFICATIONID"), userIds});
	}
}
