package com.calvodex.servicedesk.perf;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Upkeep of the server's performance, run by a scheduler of this class: hourly checks of free disk space
 * and log size, the database statistics update, and the nightly dump of a PostgreSQL database. Settings and
 * results are in GlobalConfig (category PERFORMANCE).
 */
public class PerformanceUtil
{
	private static final Logger logger = Logger.getLogger(PerformanceUtil.class.getName());
	private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1, r -> {
		Thread t = new Thread(r, "PerformanceUtil");
		t.setDaemon(true);
		return t;
	});

	private static String getSetting(String name) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "PERFORMANCE");
	}

	private static void setSetting(String name, String value) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(name, "PERFORMANCE", value);
	}

	/**
	 * Hourly: free space of the server folder's disk below DISK_SPACE_THRESHOLD_MB (default 1024) or the logs
	 * folder above LOG_SIZE_THRESHOLD_MB (default 2048) is logged and noted in LOW_DISK_SPACE / LARGE_LOG_FILES.
	 */
	public static void scheduleDiskSpaceLogFileSizeNotification()
	{
		SCHEDULER.scheduleAtFixedRate(() -> {
			try {
				File home = new File(System.getProperty("user.dir"));
				long freeMb = home.getUsableSpace() / (1024 * 1024);
				String diskThreshold = getSetting("DISK_SPACE_THRESHOLD_MB");
				boolean lowDisk = freeMb < (diskThreshold == null ? 1024L : Long.parseLong(diskThreshold.trim()));
				long logMb = 0;
				Path logs = Paths.get(home.getPath(), "logs");
				if (Files.isDirectory(logs)) {
					try (Stream<Path> files = Files.walk(logs)) {
						logMb = files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum() / (1024 * 1024);
					}
				}
				String logThreshold = getSetting("LOG_SIZE_THRESHOLD_MB");
				boolean largeLogs = logMb > (logThreshold == null ? 2048L : Long.parseLong(logThreshold.trim()));
				if (lowDisk || largeLogs) {
					logger.log(Level.WARNING, "Free disk space {0} MB, log files {1} MB", new Object[]{freeMb, logMb});
				}
				setSetting("LOW_DISK_SPACE", String.valueOf(lowDisk));
				setSetting("LARGE_LOG_FILES", String.valueOf(largeLogs));
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Disk space check failed", e);
			}
		}, 1, 60, TimeUnit.MINUTES);
	}

	/** On PostgreSQL, a dump (pg_dump, to PG_BACKUP_DIR) every night at 01:00; other databases need none. */
	public static void scheduleDailyPgBackUp() throws Exception
	{
		String product;
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			product = conn.getMetaData().getDatabaseProductName();
		}
		if (!"PostgreSQL".equalsIgnoreCase(product)) {
			logger.log(Level.INFO, "No daily dump for {0}", product);
			return;
		}
		long delay = java.time.Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atTime(1, 0)).toMinutes();
		SCHEDULER.scheduleAtFixedRate(() -> {
			try {
				String dir = getSetting("PG_BACKUP_DIR");
				File target = new File(dir == null ? System.getProperty("user.dir") + File.separator + "backup" : dir, "pgdump_" + LocalDate.now() + ".sql");
				target.getParentFile().mkdirs();
				Process process = new ProcessBuilder("pg_dump", "-f", target.getPath()).inheritIO().start();
				logger.log(Level.INFO, "Daily dump to {0} ended with {1}", new Object[]{target, process.waitFor()});
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Daily dump failed", e);
			}
		}, delay, TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);
	}

	/**
	 * Updates the database's statistics (ANALYZE) daily, or weekly on dayOfTheWeek (1 = Monday), at the
	 * given minutes after midnight; the time of the last run is kept in LAST_DB_STATISTICS_UPDATE.
	 */
	public static void scheduleUpdateDBStatisticsTask(String frequency, long minutesOfDay, int dayOfTheWeek)
	{
		boolean weekly = "Weekly".equalsIgnoreCase(frequency);
		LocalDateTime next = LocalDate.now().atStartOfDay().plusMinutes(minutesOfDay);
		if (weekly) {
			next = next.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(dayOfTheWeek)));
		}
		while (!next.isAfter(LocalDateTime.now())) {
			next = next.plusDays(weekly ? 7 : 1);
		}
		long delay = java.time.Duration.between(LocalDateTime.now(), next).toMinutes();
		SCHEDULER.scheduleAtFixedRate(() -> {
			try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
				st.execute("ANALYZE");
				setSetting("LAST_DB_STATISTICS_UPDATE", String.valueOf(System.currentTimeMillis()));
				logger.log(Level.INFO, "Database statistics updated");
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Database statistics update failed", e);
			}
		}, delay, TimeUnit.DAYS.toMinutes(weekly ? 7 : 1), TimeUnit.MINUTES);
		logger.log(Level.INFO, "Database statistics update scheduled {0}, next at {1}", new Object[]{frequency, next});
	}

	/** The statistics have not been updated for more than 7 days. */
	public static boolean showUpdateDBStatisticsBanner() throws Exception
	{
		String last = getSetting("LAST_DB_STATISTICS_UPDATE");
		return last == null || System.currentTimeMillis() - Long.parseLong(last.trim()) > TimeUnit.DAYS.toMillis(7);
	}

	/** On Windows, until the administrator dismisses it (ANTIVIRUS_BANNER_DISMISSED), the advice to keep the server folder out of virus scans. */
	public static boolean showAntiVirusCustomizationBanner() throws Exception
	{
		return System.getProperty("os.name", "").toLowerCase().contains("windows") && !"true".equalsIgnoreCase(getSetting("ANTIVIRUS_BANNER_DISMISSED"));
	}
}
