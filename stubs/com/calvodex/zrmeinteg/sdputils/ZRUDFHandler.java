// Stand-in for the reports-integration record tracker: keeps in memory the records deleted since the last sync to the reports server.
package com.calvodex.zrmeinteg.sdputils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZRUDFHandler
{
	private static final ZRUDFHandler INSTANCE = new ZRUDFHandler();
	private final List<Object[]> deletedRecords = new CopyOnWriteArrayList<>();

	public static ZRUDFHandler getInstance()
	{
		return INSTANCE;
	}

	/** Notes that the record of the entity (module) was deleted, for the next sync. */
	public void addDeleteRecord(Object helpdesk, Long recordId, String entityName)
	{
		deletedRecords.add(new Object[]{helpdesk, recordId, entityName});
	}
}
