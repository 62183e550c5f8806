/*
 * Sends one password mail for the task context's JSON user object, choosing the mail by its from
 * value, and logs the outcome. Failures inside the send, including a missing email or uuid, are
 * caught and logged rather than thrown.
 */
package com.calvodex.servicedesk.authentication.task;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Task of the PasswordResetNotificationTemplate template, run once by AuthenticationServlet: mails the
 * user (email) the password reset link with its token (uuid) for from=forgot_password, and the
 * confirmation that the password was changed for from=success_mail, through the outgoing mail server.
 */
public class PasswordResetNotificationTask implements Task
{
	private static final Logger logger = Logger.getLogger(PasswordResetNotificationTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		// The user object must be a JSONObject; any other type fails this cast outside the try.
		JSONObject data = (JSONObject) taskContext.getUserObject();
		String from = data.optString("from");
		// The user name is HTML-encoded because the greeting goes into an HTML mail body.
		String greeting = "Hello " + IAMEncoder.encodeHTML(data.optString("username")) + ",<br><br>";
		try
		{
			if ("forgot_password".equals(from))
			{
				// The token is URL-encoded in UTF-8 before it becomes the query parameter of the
				// reset link, which appears both as the href and as the visible text.
				String link = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/ResetPassword?token=" + URLEncoder.encode(data.getString("uuid"), StandardCharsets.UTF_8);
				NotificationFactory.getInstance().sendMailNotification(data.getString("email"), "Reset your password", greeting
					+ "To choose a new password, open <a href=\"" + link + "\">" + link + "</a>. The link is valid for 24 hours.");
			}
			else if ("success_mail".equals(from))
			{
				NotificationFactory.getInstance().sendMailNotification(data.getString("email"), "Your password was changed", greeting
					+ "The password of your account was changed.");
			}
			logger.log(Level.INFO, "Password reset mail ({0}) sent for user {1}", new Object[]{from, data.opt("userId")});
		}
		catch (Exception ex)
		{
			// Logged as a warning only; the task engine is not told of the failure.
			logger.log(Level.WARNING, "Password reset mail (" + from + ") not sent", ex);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
