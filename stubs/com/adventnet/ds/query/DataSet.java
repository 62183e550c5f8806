// Stand-in for the query framework's DataSet: walks the result of a select run by RelationalAPI.executeQuery.
package com.adventnet.ds.query;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet implements AutoCloseable
{
    private final PreparedStatement statement;
    private final ResultSet resultSet;

    public DataSet(PreparedStatement statement) throws SQLException
    {
        this.statement = statement;
        this.resultSet = statement.executeQuery();
    }

    public boolean next() throws SQLException
    {
        return resultSet.next();
    }

    /** The value of the 1-based column. */
    public Object getValue(int index) throws SQLException
    {
        return plain(resultSet.getObject(index));
    }

    /** The value of the column with this label (alias or column name, any case). */
    public Object getValue(String name) throws SQLException
    {
        return plain(resultSet.getObject(name));
    }

    public String getAsString(int index) throws SQLException
    {
        Object v = getValue(index);
        return v == null ? null : v.toString();
    }

    public String getAsString(String name) throws SQLException
    {
        Object v = getValue(name);
        return v == null ? null : v.toString();
    }

    public int getColumnCount() throws SQLException
    {
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int index) throws SQLException
    {
        return resultSet.getMetaData().getColumnLabel(index);
    }

    public void close() throws SQLException
    {
        statement.close();
    }

    /** CLOB values come back as text. */
    public static Object plain(Object v) throws SQLException
    {
        return v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
    }
}
