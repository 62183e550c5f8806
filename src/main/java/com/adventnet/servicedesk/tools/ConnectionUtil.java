/*
 * Opens a connection from RelationalAPI, reads the database product name from its metadata and
 * lowercases it; any failure is logged and gives null.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database server the product runs on.
 */
public class ConnectionUtil
{
	private static final Logger LOGGER = Logger.getLogger(ConnectionUtil.class.getName());

	// The database product name in lower case (e.g. "h2", "postgresql"); null if it cannot be read
	public static String getActiveDBServer()
	{
		// The try-with-resources closes the connection on both the return path and the exception
		// path.
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			return con.getMetaData().getDatabaseProductName().toLowerCase();
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read the database server", e);
			return null;
		}
	}
}
