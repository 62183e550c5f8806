/*
 * Builds a SystemLog row from the caller's fields, adds it through DataAccessUtil and returns the
 * new LOGID. Normal entries take the helpdesk from MDHThreadLocal, while common ones leave it
 * null. The initiator defaults to the user reported by ServiceDeskUtil. Each entry is also written
 * to the Java logger before the database add, so the message is kept even when the add fails.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Writes the system log (SystemLog table) that the admin screens show: module, sub-module,
 * message, probable cause, type (1 error, 2 information) and operation (1 add, 2 update, 3 delete,
 * 4 import...), the time, the initiating user and the helpdesk ("common" entries have none).
 */
public class ErrorLogUtil
{
	private static final Logger LOGGER = Logger.getLogger(ErrorLogUtil.class.getName());
	private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

	public static ErrorLogUtil getInstance()
	{
		return INSTANCE;
	}

	public Row getLogRow(String module, String subModule, String message, String probableCause, int type, int operation, Long initiator, Long helpdeskId)
	{
		Row row = new Row("SystemLog");
		row.set("MODULE", module);
		row.set("SUBMODULE", subModule);
		row.set("MESSAGE", message);
		row.set("PROBABLECAUSE", probableCause);
		row.set("LOGTYPE", type);
		row.set("OPERATION", operation);
		// Milliseconds since the epoch, taken when the row is built rather than when it is added.
		row.set("CREATEDTIME", System.currentTimeMillis());
		// A null initiator falls back to the current user from ServiceDeskUtil.
		row.set("INITIATOR", initiator != null ? initiator : ServiceDeskUtil.getInstance().getUserId());
		row.set("HELPDESKID", helpdeskId);
		return row;
	}

	/** Adds the row; a failure to log is itself only logged, so it never breaks the caller's work. */
	private Long addLog(Row row)
	{
		// Written before the add, so the message reaches the server log whether or not the
		// database add succeeds.
		LOGGER.info(row.get("MODULE") + " / " + row.get("SUBMODULE") + " : " + row.get("MESSAGE"));
		try
		{
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			dataObject.addRow(row);
			DataAccessUtil.getInstance().add(dataObject);
			// LOGID is read back from the same row after the add, so this relies on the add having
			// filled the generated key into the row; null is returned when the add throws.
			return (Long) row.get("LOGID");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Unable to add the system log entry", e);
			return null;
		}
	}

	public Long populateSystemLogRetID(String module, String subModule, String message, String probableCause, int type, int operation)
	{
		return populateSystemLogRetID(module, subModule, message, probableCause, type, operation, null);
	}

	public Long populateSystemLogRetID(String module, String subModule, String message, String probableCause, int type, int operation, Long initiator)
	{
		// The helpdesk is read from MDHThreadLocal at call time, so the entry belongs to the
		// helpdesk of the calling thread.
		return addLog(getLogRow(module, subModule, message, probableCause, type, operation, initiator, MDHThreadLocal.getHelpdesk()));
	}

	public void populateCommonSystemLog(String module, String subModule, String message, String probableCause, int type, int operation)
	{
		// Same as the RetID variant, with the new id dropped.
		populateCommonSystemLogRetID(module, subModule, message, probableCause, type, operation);
	}

	public Long populateCommonSystemLogRetID(String module, String subModule, String message, String probableCause, int type, int operation)
	{
		return addLog(getLogRow(module, subModule, message, probableCause, type, operation, null, null));
	}
}
