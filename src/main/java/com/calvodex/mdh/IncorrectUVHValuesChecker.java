package com.calvodex.mdh;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;

/**
 * Checks the generated-key (unique value holder) counters of the tables: a counter behind the
 * largest key already stored would hand out a key that exists. With correction on, each such counter
 * is moved past the largest stored key; with it off, such a counter is only reported.
 */
public class IncorrectUVHValuesChecker
{
	private static final Logger LOGGER = Logger.getLogger(IncorrectUVHValuesChecker.class.getName());

	/** True when a counter is wrong and could not be corrected (or correction is off). */
	public static boolean incorrectSeqValuesChanger(Boolean correct)
	{
		try(Connection conn = RelationalAPI.getInstance().getConnection())
		{
			List<String[]> identities = new ArrayList<>();
			try(ResultSet rs = conn.getMetaData().getColumns(null, "PUBLIC", "%", "%"))
			{
				while(rs.next())
				{
					if("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")))
					{
						identities.add(new String[]{rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME")});
					}
				}
			}
			try(Statement stmt = conn.createStatement(); PreparedStatement next = conn.prepareStatement("SELECT IDENTITY_BASE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? AND COLUMN_NAME = ?"))
			{
				for(String[] identity : identities)
				{
					long max;
					try(ResultSet rs = stmt.executeQuery("SELECT COALESCE(MAX(\"" + identity[1] + "\"), 0) FROM \"" + identity[0] + "\""))
					{
						rs.next();
						max = rs.getLong(1);
					}
					next.setString(1, identity[0]);
					next.setString(2, identity[1]);
					try(ResultSet rs = next.executeQuery())
					{
						if(rs.next() && rs.getLong(1) > max)
						{
							continue;
						}
					}
					if(!Boolean.TRUE.equals(correct))
					{
						return true;
					}
					stmt.execute("ALTER TABLE \"" + identity[0] + "\" ALTER COLUMN \"" + identity[1] + "\" RESTART WITH " + (max + 1));
				}
			}
			return false;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Unable to check the generated-key counters", e);
			return true;
		}
	}
}
