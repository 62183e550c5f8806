// Stand-in for the persistence framework's MetaDataUtil: table definitions and foreign keys read from the live H2 schema.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaDataUtil
{
    private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());
    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();

    /** The definition of the table as the database holds it now, or null when there is no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName)
    {
        if (tableName == null) {
            return null;
        }
        TableDefinition td = CACHE.get(tableName.toUpperCase());
        if (td == null) {
            td = read(tableName.toUpperCase());
            if (td != null) {
                CACHE.put(tableName.toUpperCase(), td);
            }
        }
        return td;
    }

    /** Foreign keys of other tables that refer to the given master table. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String masterTableName) throws SQLException
    {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             ResultSet rs = con.getMetaData().getExportedKeys(null, "PUBLIC", masterTableName.toUpperCase())) {
            return readForeignKeys(rs);
        }
    }

    /** Forgets the cached definition, after the table has been altered. */
    public static void removeTableDefinition(String tableName)
    {
        CACHE.remove(tableName.toUpperCase());
    }

    /** Forgets every cached definition, when another database is opened. */
    public static void removeAllTableDefinitions()
    {
        CACHE.clear();
    }

    private static TableDefinition read(String tableName)
    {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData md = con.getMetaData();
            TableDefinition td = new TableDefinition(tableName);
            try (ResultSet rs = md.getColumns(null, "PUBLIC", tableName, null)) {
                while (rs.next()) {
                    td.addColumn(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), "YES".equals(rs.getString("IS_AUTOINCREMENT")));
                }
            }
            if (td.columnCount() == 0) {
                return null;
            }
            Map<Short, String> pk = new TreeMap<>();
            try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", tableName)) {
                while (rs.next()) {
                    pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            td.setPrimaryKey(new PrimaryKeyDefinition(new ArrayList<>(pk.values())));
            try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", tableName)) {
                td.getForeignKeyList().addAll(readForeignKeys(rs));
            }
            return td;
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the definition of table " + tableName, e);
            return null;
        }
    }

    private static List<ForeignKeyDefinition> readForeignKeys(ResultSet rs) throws SQLException
    {
        Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<>();
        while (rs.next()) {
            String key = rs.getString("FKTABLE_NAME") + "." + rs.getString("FK_NAME");
            ForeignKeyDefinition fk = fks.get(key);
            if (fk == null) {
                fk = new ForeignKeyDefinition(rs.getString("FK_NAME"), rs.getString("FKTABLE_NAME"), rs.getString("PKTABLE_NAME"));
                fks.put(key, fk);
            }
            fk.getFkColumns().add(rs.getString("FKCOLUMN_NAME"));
            fk.getFkRefColumns().add(rs.getString("PKCOLUMN_NAME"));
        }
        return new ArrayList<>(fks.values());
    }
}
