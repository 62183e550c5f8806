package com.calvodex.servicedesk.perf.task;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * The database settings strip shown to administrators: on SQL Server it warns when read committed
 * snapshot isolation is off or the data files grow by percent; other databases need neither.
 */
public class DBBannerStatus
{
	private static final Logger logger = Logger.getLogger(DBBannerStatus.class.getName());
	private static final DBBannerStatus INSTANCE = new DBBannerStatus();

	public static DBBannerStatus getInstance()
	{
		return INSTANCE;
	}

	public JSONObject getStatus()
	{
		JSONObject status = new JSONObject();
		boolean rcsi = true;
		boolean autoGrowth = true;
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			String product = conn.getMetaData().getDatabaseProductName();
			status.put("db_server", product);
			if (product.toLowerCase().contains("sql server")) {
				try (Statement st = conn.createStatement()) {
					try (ResultSet rs = st.executeQuery("SELECT is_read_committed_snapshot_on FROM sys.databases WHERE name = DB_NAME()")) {
						rcsi = rs.next() && rs.getBoolean(1);
					}
					try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM sys.database_files WHERE is_percent_growth = 1")) {
						autoGrowth = rs.next() && rs.getInt(1) == 0;
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read the database settings", e);
		}
		status.put("is_rcsi_enabled", rcsi);
		status.put("is_autogrowth_proper", autoGrowth);
		status.put("show_strip", !rcsi || !autoGrowth);
		return status;
	}
}
