/*
 * Gathers server-wide services behind one shared instance. Persistence calls pass on to
 * DataAccessUtil, while the task engine and custom view manager are created on first use and then
 * kept. The per-user locale, time zone and date format come from the user's SDUserProfile row, and
 * fall back to system settings when the row or column is missing or cannot be read. Transactions
 * go through a thread-bound TransactionManager whose begin, commit, rollback, suspend and resume
 * map onto RelationalAPI's database transaction. Each thread holds at most one Tx at a time.
 */
package com.adventnet.servicedesk.utils;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.tools.prevalent.Wield;

/**
 * Access to the server's resources: persistence, the task engine, transactions, the licence reader
 * and the per-user locale, time zone and resource bundle.
 */
public class ResourcesUtil
{
	private static final Logger LOGGER = Logger.getLogger(ResourcesUtil.class.getName());
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();
	/**
	 * Created lazily by getTaskEngine under the instance lock, so every caller gets the same
	 * Scheduler; customViewManager follows the same pattern.
	 */
	private Scheduler scheduler;
	private CustomViewManager customViewManager;

	public static ResourcesUtil getInstance()
	{
		return INSTANCE;
	}

	public DataAccessUtil getPersistenceLite()
	{
		return DataAccessUtil.getInstance();
	}

	public DataObject constructDataObject()
	{
		return DataAccessUtil.getInstance().constructDataObject();
	}

	public DataObject get(SelectQuery query) throws DataAccessException
	{
		return DataAccessUtil.getInstance().get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException
	{
		return DataAccessUtil.getInstance().get(tableNames, criteria);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		return DataAccessUtil.getInstance().add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		return DataAccessUtil.getInstance().update(dataObject);
	}

	public void update(UpdateQuery query) throws DataAccessException
	{
		DataAccessUtil.getInstance().update(query);
	}

	public void delete(Criteria criteria) throws DataAccessException
	{
		DataAccessUtil.getInstance().delete(criteria);
	}

	public void delete(Row row) throws DataAccessException
	{
		DataAccessUtil.getInstance().delete(row);
	}

	public void alterTable(AlterTableQuery query) throws DataAccessException
	{
		DataAccess.alterTable(query);
	}

	public synchronized Scheduler getTaskEngine()
	{
		if(scheduler == null)
		{
			scheduler = new Scheduler();
		}
		return scheduler;
	}

	/** The class that runs the named task template (TaskEngine_Task); the name itself when none is stored. */
	public String getTaskClassName(String taskName) throws DataAccessException
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
		// When several task rows share the name, the first row's CLASS_NAME is used.
		return dataObject.isEmpty() ? taskName : (String) dataObject.getFirstValue("TaskEngine_Task", "CLASS_NAME");
	}

	public TransactionManager getUserTransaction()
	{
		return TX_MANAGER;
	}

	public synchronized CustomViewManager getCustomViewManager()
	{
		if(customViewManager == null)
		{
			customViewManager = new CustomViewManager();
		}
		return customViewManager;
	}

	public Wield getWield()
	{
		return Wield.getInstance();
	}

	public static String getUserDir()
	{
		return System.getProperty("user.dir");
	}

	/** True once a database restore, if one was started (flag file conf/restore.lock), has finished. */
	public static boolean isRestoreComplete()
	{
		// The flag file is looked for in conf, one level above the working directory; only its
		// presence counts, and its contents are never read.
		return !new File(getUserDir() + File.separator + ".." + File.separator + "conf" + File.separator + "restore.lock").exists();
	}

	public Row getSDUserProfileRow(Long userId) throws DataAccessException
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("SDUserProfile", new Criteria(Column.getColumn("SDUserProfile", "USERID"), userId, QueryConstants.EQUAL));
		return dataObject.getFirstRow("SDUserProfile");
	}

	private Object getProfileValue(Long userId, String column)
	{
		try
		{
			// A null user, a missing profile or a read failure all yield null here, so callers
			// fall back to defaults instead of failing.
			Row row = userId == null ? null : getSDUserProfileRow(userId);
			return row == null ? null : row.get(column);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Unable to read the profile of user " + userId, e);
			return null;
		}
	}

	/** The user's language (SDUserProfile.LANGCODE, e.g. en_US); else the system language. */
	public String getUserLocale(Long userId)
	{
		String lang = (String) getProfileValue(userId, "LANGCODE");
		// "default" in the profile means no choice was made, so the system language is tried next
		// and then the JVM's locale.
		if(lang == null || "default".equals(lang))
		{
			lang = ServiceDeskUtil.getInstance().getSystemLanguage();
		}
		if(lang == null || "default".equals(lang))
		{
			// callers split the locale on "_": language_country, the base bundle's en_US when the JVM's has no country
			lang = Locale.getDefault().getCountry().isEmpty() ? Locale.US.toString() : Locale.getDefault().toString();
		}
		return lang;
	}

	public Locale getLocale(Long userId)
	{
		String[] parts = getUserLocale(userId).split("_");
		// Example: "en_US" gives Locale("en", "US") and "fr" gives Locale("fr"); any third part,
		// such as a variant, is dropped.
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	public Locale getLocale(HttpServletRequest request)
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// The signed-in user's profile comes first; with no user the request's locale is used, and
		// the JVM default when there is no request either.
		return userId != null ? getLocale(userId) : (request != null ? request.getLocale() : Locale.getDefault());
	}

	public String getUserTimeZone(Long userId) throws DataAccessException
	{
		// TIMEZONEID is taken as a Long id and turned into a code by TimeZoneUtil; with no value,
		// the system time zone is returned.
		Object tzId = getProfileValue(userId, "TIMEZONEID");
		if(tzId != null)
		{
			return com.adventnet.servicedesk.util.TimeZoneUtil.getInstance().getTimeZoneCode((Long) tzId);
		}
		return com.adventnet.servicedesk.util.TimeZoneUtil.getInstance().retrieveTimeZone();
	}

	public String getUserDateFormat(Long userId) throws DataAccessException
	{
		String format = (String) getProfileValue(userId, "DATEFORMAT");
		// The fallback joins the default date format and the default time format with one space.
		return format != null ? format : ServiceDeskUtil.getDefaultDateFormat() + " " + ServiceDeskUtil.getDefaultTimeFormat();
	}

	public SDResourceBundle getResourceBundle(HttpServletRequest request)
	{
		return new SDResourceBundle(request);
	}

	public SDResourceBundle getResourceBundle(Locale locale)
	{
		return new SDResourceBundle(locale);
	}

	/** Localization is offered when a bundle other than the base English one ships. */
	public boolean isLocalizationSupported()
	{
		// The map always holds "default" plus at least one language, because setLanguages adds
		// en_US when no bundle is found; a size of 2 therefore means a single language. Example:
		// bundles for en_US and fr_FR give size 3 and true.
		return setLanguages(null).size() > 2;
	}

	/** The display languages that have a bundle, code to name, after "default"; also set on the request. */
	public LinkedHashMap<String, String> setLanguages(HttpServletRequest request)
	{
		LinkedHashMap<String, String> languages = new LinkedHashMap<>();
		languages.put("default", "Default");
		for(Locale locale : Locale.getAvailableLocales())
		{
			// The bundle is looked up on this class's loader by file name, e.g.
			// ApplicationResources_fr_FR.properties for fr_FR; the root locale, whose string is
			// empty, is skipped by the test below.
			String name = "ApplicationResources" + (locale.toString().isEmpty() ? "" : "_" + locale) + ".properties";
			if(!locale.toString().isEmpty() && ResourcesUtil.class.getClassLoader().getResource(name) != null)
			{
				// Each language is named in its own language, e.g. fr_FR appears as "français
				// (France)".
				languages.put(locale.toString(), locale.getDisplayName(locale));
			}
		}
		if(languages.size() == 1)
		{
			// With no bundle found, en_US is still offered, so the list always has a real language
			// after "default".
			languages.put(Locale.US.toString(), Locale.US.getDisplayName(Locale.US));
		}
		if(request != null)
		{
			request.setAttribute("languages", languages);
		}
		return languages;
	}

	/**
	 * Static fields initialise in text order, so this one is set after INSTANCE; the constructor
	 * of INSTANCE does not read it, and getUserTransaction reads it only when called.
	 */
	private static final TxManager TX_MANAGER = new TxManager();

	/**
	 * Keeps the transaction of each request thread: begin, commit, rollback, suspend and resume with
	 * their JTA status. The data layer's calls between begin and commit run on one database
	 * transaction (RelationalAPI), which commit keeps and rollback undoes.
	 */
	private static class TxManager implements TransactionManager
	{
		/**
		 * The Tx of the calling thread; null means no transaction is active.
		 */
		private final ThreadLocal<Tx> current = new ThreadLocal<>();

		public void begin() throws javax.transaction.NotSupportedException, javax.transaction.SystemException
		{
			// Nested transactions are refused: a second begin on the same thread throws before the
			// database transaction is touched.
			if(current.get() != null)
			{
				throw new javax.transaction.NotSupportedException("A transaction is already active on this thread");
			}
			try
			{
				RelationalAPI.getInstance().beginTransaction();
			}
			catch(SQLException e)
			{
				throw (javax.transaction.SystemException) new javax.transaction.SystemException(e.getMessage()).initCause(e);
			}
			// The Tx is stored only after the database transaction has begun, so a failed begin
			// leaves the thread with no transaction.
			current.set(new Tx());
		}

		public void commit() throws javax.transaction.RollbackException, javax.transaction.SystemException
		{
			Tx tx = current.get();
			// The thread's transaction is cleared before committing, so the thread can begin again
			// even when the commit throws.
			current.remove();
			if(tx == null)
			{
				throw new IllegalStateException("No transaction on this thread");
			}
			tx.commit();
		}

		public void rollback() throws javax.transaction.SystemException
		{
			Tx tx = current.get();
			current.remove();
			if(tx == null)
			{
				throw new IllegalStateException("No transaction on this thread");
			}
			tx.rollback();
		}

		public int getStatus()
		{
			Tx tx = current.get();
			// With no Tx, STATUS_NO_TRANSACTION is reported; otherwise the Tx's own status.
			return tx == null ? Status.STATUS_NO_TRANSACTION : tx.status;
		}

		public Transaction getTransaction()
		{
			return current.get();
		}

		public void setRollbackOnly()
		{
			Tx tx = current.get();
			if(tx == null)
			{
				throw new IllegalStateException("No transaction on this thread");
			}
			tx.setRollbackOnly();
		}

		public void setTransactionTimeout(int seconds)
		{
		}

		public Transaction suspend()
		{
			Tx tx = current.get();
			current.remove();
			if(tx != null)
			{
				// The database transaction is detached from the thread and kept on the Tx until
				// resume hands it back; a thread with no transaction returns null.
				tx.connection = RelationalAPI.getInstance().suspendTransaction();
			}
			return tx;
		}

		public void resume(Transaction tx) throws javax.transaction.InvalidTransactionException
		{
			if(tx != null && !(tx instanceof Tx))
			{
				throw new javax.transaction.InvalidTransactionException("Unknown transaction");
			}
			// A null Tx just clears the thread; only Tx objects from this manager are accepted,
			// and their stored connection is resumed on RelationalAPI.
			current.set((Tx) tx);
			if(tx != null)
			{
				RelationalAPI.getInstance().resumeTransaction(((Tx) tx).connection);
			}
		}
	}

	private static class Tx implements Transaction
	{
		/**
		 * Moves from ACTIVE to MARKED_ROLLBACK through setRollbackOnly, and to COMMITTED or
		 * ROLLEDBACK when it ends.
		 */
		private int status = Status.STATUS_ACTIVE;
		/**
		 * Callbacks registered for this transaction; they are called before commit and after
		 * either outcome.
		 */
		private final java.util.List<Synchronization> syncs = new java.util.ArrayList<>();
		/** The database transaction while this one is suspended. */
		private java.sql.Connection connection;

		public void commit() throws javax.transaction.RollbackException, javax.transaction.SystemException
		{
			// A transaction marked for rollback is rolled back, and commit then reports a
			// RollbackException.
			if(status == Status.STATUS_MARKED_ROLLBACK)
			{
				rollback();
				throw new javax.transaction.RollbackException("Transaction was marked for rollback");
			}
			try
			{
				// A synchronization that throws in beforeCompletion turns the commit into a
				// rollback, with its exception as the cause.
				syncs.forEach(Synchronization::beforeCompletion);
			}
			catch(RuntimeException e)
			{
				rollback();
				throw (javax.transaction.RollbackException) new javax.transaction.RollbackException(e.getMessage()).initCause(e);
			}
			// Checked again because a synchronization may have called setRollbackOnly during
			// beforeCompletion.
			if(status == Status.STATUS_MARKED_ROLLBACK)
			{
				rollback();
				throw new javax.transaction.RollbackException("Transaction was marked for rollback");
			}
			end(true);
			// The status is set before afterCompletion runs, so each callback receives
			// STATUS_COMMITTED.
			status = Status.STATUS_COMMITTED;
			syncs.forEach(s -> s.afterCompletion(status));
		}

		public void rollback() throws javax.transaction.SystemException
		{
			// Ends the database transaction without committing, then passes STATUS_ROLLEDBACK to
			// every synchronization.
			end(false);
			status = Status.STATUS_ROLLEDBACK;
			syncs.forEach(s -> s.afterCompletion(status));
		}

		private void end(boolean commit) throws javax.transaction.SystemException
		{
			try
			{
				// true keeps the database work and false undoes it; an SQLException becomes a
				// SystemException with the original as its cause.
				RelationalAPI.getInstance().endTransaction(commit);
			}
			catch(SQLException e)
			{
				throw (javax.transaction.SystemException) new javax.transaction.SystemException(e.getMessage()).initCause(e);
			}
		}

		public void setRollbackOnly()
		{
			status = Status.STATUS_MARKED_ROLLBACK;
		}

		public int getStatus()
		{
			return status;
		}

		public void registerSynchronization(Synchronization sync)
		{
			syncs.add(sync);
		}

		public boolean enlistResource(XAResource resource)
		{
			return false;
		}

		public boolean delistResource(XAResource resource, int flag)
		{
			return false;
		}
	}
}
