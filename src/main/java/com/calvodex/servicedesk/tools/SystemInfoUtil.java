/*
 * Builds a JSON health report from JVM system properties, the management beans, the file system of
 * the working directory, and the database metadata. The requested names are split on commas, and
 * each known name adds one sub-object under its own key; unknown names are only logged. Only the
 * database section handles its own failure, putting an error message where its facts would be.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * The health meter: facts of the machine, the Java runtime, the disk and the database. The properties asked
 * for are a comma separated list of os, jvm, memory, disk, db; ALLINFO gives all.
 */
public class SystemInfoUtil
{
	private static final Logger logger = Logger.getLogger(SystemInfoUtil.class.getName());
	private static final SystemInfoUtil INSTANCE = new SystemInfoUtil();

	public static SystemInfoUtil getInstance()
	{
		return INSTANCE;
	}

	public JSONObject getSystemProperties(String properties, HttpServletRequest request)
	{
		// properties must not be null, or toLowerCase throws. Example: "OS, Disk,foo" becomes "os,
		// disk,foo", which gives os and disk sections and a logged foo.
		String wanted = "ALLINFO".equalsIgnoreCase(properties) ? "os,jvm,memory,disk,db" : properties.toLowerCase();
		JSONObject info = new JSONObject();
		// Spaces at the very start or end of the whole list are not trimmed, so " os" matches no
		// case; a name given twice just rebuilds its own key.
		for (String prop : wanted.split("\\s*,\\s*")) {
			switch (prop) {
				case "os":
					info.put("os", new JSONObject().put("name", System.getProperty("os.name")).put("version", System.getProperty("os.version")).put("arch", System.getProperty("os.arch"))
							.put("processors", Runtime.getRuntime().availableProcessors()).put("load_average", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()));
					break;
				case "jvm":
					RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
					info.put("jvm", new JSONObject().put("version", System.getProperty("java.version")).put("vendor", System.getProperty("java.vendor")).put("uptime_ms", runtime.getUptime())
							.put("threads", ManagementFactory.getThreadMXBean().getThreadCount()));
					break;
				case "memory":
					Runtime rt = Runtime.getRuntime();
					// used is total minus free, the heap in use out of what the JVM has reserved
					// so far, not out of max.
					info.put("memory", new JSONObject().put("max", rt.maxMemory()).put("total", rt.totalMemory()).put("free", rt.freeMemory()).put("used", rt.totalMemory() - rt.freeMemory()));
					break;
				case "disk":
					// The figures are for the file system that holds the working directory; free
					// is the space usable by this JVM.
					File dir = new File(System.getProperty("user.dir"));
					info.put("disk", new JSONObject().put("path", dir.getAbsolutePath()).put("total", dir.getTotalSpace()).put("free", dir.getUsableSpace()));
					break;
				case "db":
					try (Connection conn = RelationalAPI.getInstance().getConnection()) {
						DatabaseMetaData meta = conn.getMetaData();
						info.put("db", new JSONObject().put("product", meta.getDatabaseProductName()).put("version", meta.getDatabaseProductVersion()).put("driver", meta.getDriverVersion()));
					}
					catch (Exception e) {
						logger.log(Level.SEVERE, "Cannot read the database facts", e);
						// A failed database read still produces a db key, holding the message
						// ("null" when there is none) instead of the facts.
						info.put("db", new JSONObject().put("error", String.valueOf(e.getMessage())));
					}
					break;
				default:
					logger.log(Level.FINE, "Unknown health meter property {0}", prop);
			}
		}
		return info;
	}
}
