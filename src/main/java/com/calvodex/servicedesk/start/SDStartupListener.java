/*
 * On context start, sets up the schema, then creates and starts the contract audit service, then
 * publishes the startup notification, in that order; any failure is logged and rethrown, so the
 * context fails to start. initSchema counts the tables of the PUBLIC schema to decide whether the
 * database is new, then runs schema.sql one statement at a time: every statement on a new
 * database, only CREATE statements on an existing one. On stop, the service is stopped and
 * destroyed before the database is closed, and the close runs even when stopping fails.
 */
package com.calvodex.servicedesk.start;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.servicedesk.contract.internal.ContractAuditService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The product's start: creates the schema from schema.sql when its tables are missing (seed rows
 * only into a new database) and starts what the product runs by itself: ContractAuditService, then
 * tells the product that the start is done ("startupNotification"). On stop the service stops while
 * the database is still open; the database closes after it.
 */
public class SDStartupListener implements ServletContextListener
{
	private static Logger logger = Logger.getLogger(SDStartupListener.class.getName());

	private ContractAuditService contractAuditService;

	@Override
	public void contextInitialized(ServletContextEvent sce)
	{
		try
		{
			initSchema();
			// The product's own service: it schedules the tasks (SynchDCConfigurationTask,
			// CMDBPostMigrationSchedule, ...) that the task engine then runs.
			contractAuditService = new ContractAuditService();
			contractAuditService.create(null);
			contractAuditService.start();
			Messenger.publish("startupNotification", Boolean.TRUE);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while starting the service desk", e);
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce)
	{
		try
		{
			if(contractAuditService != null)
			{
				contractAuditService.stop();
				contractAuditService.destroy();
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while stopping the service desk", e);
		}
		RelationalAPI.getInstance().close();
	}

	public static void initSchema() throws Exception
	{
		String sql;
		// A missing schema.sql leaves the stream null, so readAllBytes throws and startup fails.
		try(InputStream in = SDStartupListener.class.getResourceAsStream("/schema.sql"))
		{
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try(Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
		{
			boolean newDB;
			// Decided once before any statement runs, so tables created by this loop do not change
			// the decision.
			try(ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"))
			{
				rs.next();
				newDB = rs.getInt(1) == 0;
			}
			// A statement ends at a semicolon followed only by whitespace up to a line end; a
			// semicolon in the middle of a line, as in a string literal, does not split it.
			for(String stmt : sql.split(";\\s*\\n"))
			{
				// Whole-line -- comments are stripped first, so a block that starts with a comment
				// is still recognised as a CREATE.
				String s = stmt.replaceAll("(?m)^\\s*--.*$", "").trim();
				// On an existing database, INSERTs and other seed statements are skipped, but
				// CREATE statements run again, so they must tolerate objects that already exist
				// (for example IF NOT EXISTS) or startup fails.
				if(s.isEmpty() || (!newDB && !s.toUpperCase().startsWith("CREATE")))
				{
					continue;
				}
				st.execute(s);
			}
			logger.log(Level.INFO, "Schema ready ({0} database)", newDB ? "new" : "existing");
		}
	}
}
