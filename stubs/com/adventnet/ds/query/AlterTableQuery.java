// Stand-in for the query framework's AlterTableQuery: schema changes to one table (columns and foreign keys), run by DataAccess.alterTable.
package com.adventnet.ds.query;

import java.util.List;

public interface AlterTableQuery extends Query
{
    int ADD_COLUMN = 1;
    int DELETE_COLUMN = 3;
    int ADD_FOREIGN_KEY = 6;
    int DELETE_FOREIGN_KEY = 7;

    /** Foreign key delete rules for setFKConstraint. */
    int ON_DELETE_RESTRICT = 0;
    int ON_DELETE_CASCADE = 1;
    int ON_DELETE_SET_NULL = 2;

    String getTableName();

    /** Adds a column; dataType CHAR/SCHAR (text, maxLength -1 for unbounded), BIGINT, INTEGER, BOOLEAN, ... */
    void addColumn(String columnName, String dataType, int maxLength, Object defaultValue, boolean nullable);

    void addForeignKey(String constraintName, List<String> localColumns, String masterTableName, List<String> referenceColumns, int constraint);

    /** The H2 statements that make the changes, in order. */
    List<String> getSQLStatements();
}
