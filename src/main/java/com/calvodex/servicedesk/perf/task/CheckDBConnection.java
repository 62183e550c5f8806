package com.calvodex.servicedesk.perf.task;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks once a minute that the database answers (a connection that is valid within 10 seconds) and logs
 * when it stops or starts answering again; runs in its own thread until interrupted.
 */
public class CheckDBConnection implements Runnable
{
	private static final Logger logger = Logger.getLogger(CheckDBConnection.class.getName());
	private static final long INTERVAL = 60 * 1000L;

	public void run()
	{
		boolean wasUp = true;
		while (!Thread.currentThread().isInterrupted()) {
			boolean up;
			try (Connection conn = RelationalAPI.getInstance().getConnection()) {
				up = conn.isValid(10);
			}
			catch (Exception e) {
				up = false;
			}
			if (up != wasUp) {
				logger.log(up ? Level.INFO : Level.SEVERE, up ? "Database connection is back" : "Database connection check failed");
				wasUp = up;
			}
			try {
				Thread.sleep(INTERVAL);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
