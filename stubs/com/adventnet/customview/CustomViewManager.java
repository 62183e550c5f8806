// Stand-in for the custom-view framework's manager: runs a request's select query on the database and returns its rows as a CVTableModelImpl.
package com.adventnet.customview;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.model.table.CVTableModelImpl;

public class CustomViewManager
{
	/** Each row maps the query's select Column (by position) to its value. */
	public ViewData getData(CustomViewRequest request) throws Exception
	{
		List selectColumns = request.query.getSelectColumns();
		List<Map<Column, Object>> rows = new ArrayList<>();
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = RelationalAPI.getInstance().prepareStatement(con, request.query); ResultSet rs = ps.executeQuery())
		{
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			List<Column> columns = new ArrayList<>();
			for(int i = 1; i <= n; i++)
			{
				// A "*" select gives more result columns than select columns; those are keyed by their result names.
				columns.add(selectColumns.size() == n ? (Column) selectColumns.get(i - 1) : new Column(md.getTableName(i), md.getColumnLabel(i)));
			}
			while(rs.next())
			{
				Map<Column, Object> row = new LinkedHashMap<>();
				for(int i = 1; i <= n; i++)
				{
					row.put(columns.get(i - 1), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return new ViewData(new CVTableModelImpl(rows));
	}
}
