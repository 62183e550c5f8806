/*
 * Generates technician API keys and hashes them with SHA-256 for storage. It also reads, adds and
 * updates the TechnicianKey rows of a login. A caller passes the plain key to
 * addTechnicianKeyInfo, which stores only its hash.
 */
package com.calvodex.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Technicians' API keys (TechnicianKey: LOGIN_ID, TECHNICIANKEY, VALIDITY in days or -1 for never,
 * CREATEDTIME). Only a one-way hash of a key is stored; the key itself is shown once.
 */
public class TechnicianKeyUtil
{
	private static final Logger LOGGER = Logger.getLogger(TechnicianKeyUtil.class.getName());
	private static final TechnicianKeyUtil INSTANCE = new TechnicianKeyUtil();

	public static TechnicianKeyUtil getInstance()
	{
		return INSTANCE;
	}

	/** A new random key, upper-case hex in dash-separated groups (the separator given). */
	public String generateTechAPIKey(String technicianName, String separator)
	{
		String hex = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		// The 32 hex digits of a random UUID, upper-cased and split 8-4-4-4-12. With separator -
		// the result is 36 characters long.
		return String.join(separator, hex.substring(0, 8), hex.substring(8, 12), hex.substring(12, 16), hex.substring(16, 20), hex.substring(20));
	}

	/** The stored form of a key: its SHA-256 hash, hex. */
	public String getEncryptedTechKey(String apiKey) throws Exception
	{
		// The hash covers the exact UTF-8 bytes, so the same key in another letter case hashes
		// differently. The output is 64 lower-case hex characters.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(apiKey.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for(byte b : hash)
		{
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public DataObject getTechnicianKeyInfo(Long loginId) throws Exception
	{
		return DataAccessUtil.getInstance().get("TechnicianKey", new Criteria(Column.getColumn("TechnicianKey", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
	}

	/** Stores the key for the login; a null validity means the key never expires. */
	public void addTechnicianKeyInfo(String apiKey, Long validity, Long loginId) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("TechnicianKey");
		row.set("LOGIN_ID", loginId);
		row.set("TECHNICIANKEY", getEncryptedTechKey(apiKey));
		// A null validity is stored as -1, the never-expires value.
		row.set("VALIDITY", validity == null ? -1L : validity);
		row.set("CREATEDTIME", System.currentTimeMillis());
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}

	/** Sets the given columns on the key's row and stores it. */
	public void updateTechnicianKeyInfo(Hashtable<String, Object> values, DataObject keyDO) throws Exception
	{
		Row row = keyDO.getFirstRow("TechnicianKey");
		// Hashtable holds no null values, so a column cannot be cleared through this method.
		for(Map.Entry<String, Object> e : values.entrySet())
		{
			row.set(e.getKey(), e.getValue());
		}
		// CREATEDTIME is set after the given values, so it always becomes now, even when values
		// names that column.
		row.set("CREATEDTIME", System.currentTimeMillis());
		keyDO.updateRow(row);
		DataAccessUtil.getInstance().update(keyDO);
	}
}
