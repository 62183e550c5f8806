package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Real-time notification channel of the browser: each fetch (GET) marks the signed-in user as
 * connected and hands over, as a JSON array, the messages queued for the user since the last one.
 */
public class NotificationServlet extends HttpServlet
{
	private static final Logger logger = Logger.getLogger(NotificationServlet.class.getName());

	/** Queues the message for each of the users (ids). */
	public static void sendUserMessage(List userIds, Message message)
	{
		for (Object userId : userIds) {
			NotificationUtil.getInstance().addMessage(String.valueOf(userId), message);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			if (userId == null) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			NotificationUtil.getInstance().userConnected(userId.toString(), ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));
			JSONArray messages = new JSONArray();
			for (Message message : NotificationUtil.getInstance().takeMessages(userId.toString())) {
				messages.put(message.toJSON());
			}
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().print(messages.toString());
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Could not deliver notifications", ex);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
