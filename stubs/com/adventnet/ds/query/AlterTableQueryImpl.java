// Stand-in for the query framework's AlterTableQueryImpl: collects column and foreign key changes of a table as H2 ALTER statements.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery
{
    private final String tableName;
    private ArrayList<String> statements = new ArrayList<>();
    /** The change the constructor named (DELETE_COLUMN, DELETE_FOREIGN_KEY, ADD_FOREIGN_KEY), completed by the setters. */
    private final int operation;
    private String columnName;
    private String constraintName;
    private int fkConstraint;
    private List<String> fkLocalColumns = new ArrayList<>();
    private String fkMasterTableName;
    private List<String> fkReferenceColumns = new ArrayList<>();

    public AlterTableQueryImpl(String tableName)
    {
        this(tableName, null, 0);
    }

    public AlterTableQueryImpl(String tableName, int operation)
    {
        this(tableName, null, operation);
    }

    public AlterTableQueryImpl(String tableName, String columnName, int operation)
    {
        this.tableName = tableName;
        this.columnName = columnName;
        this.operation = operation;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setConstraintName(String constraintName)
    {
        this.constraintName = constraintName;
    }

    public void setFKConstraint(int fkConstraint)
    {
        this.fkConstraint = fkConstraint;
    }

    public void setFKLocalColumns(List localColumns)
    {
        this.fkLocalColumns = localColumns;
    }

    public void setFKMasterTableName(String masterTableName)
    {
        this.fkMasterTableName = masterTableName;
    }

    public void setFKReferenceColumns(List referenceColumns)
    {
        this.fkReferenceColumns = referenceColumns;
    }

    public void addColumn(String column, String dataType, int maxLength, Object defaultValue, boolean nullable)
    {
        String type = dataType.toUpperCase();
        type = type.endsWith("CHAR") ? (maxLength > 0 ? "VARCHAR(" + maxLength + ")" : "VARCHAR") : type;
        String def = defaultValue == null ? "" : " DEFAULT " + (defaultValue instanceof Number || defaultValue instanceof Boolean ? defaultValue.toString() : "'" + defaultValue.toString().replace("'", "''") + "'");
        statements.add(alter() + " ADD COLUMN " + q(column) + " " + type + def + (nullable ? "" : " NOT NULL"));
    }

    public void addForeignKey(String name, List<String> localColumns, String masterTableName, List<String> referenceColumns, int constraint)
    {
        statements.add(foreignKey(name, localColumns, masterTableName, referenceColumns, constraint));
    }

    private String foreignKey(String name, List<String> localColumns, String masterTableName, List<String> referenceColumns, int constraint)
    {
        return alter() + " ADD CONSTRAINT " + q(name) + " FOREIGN KEY (" + names(localColumns) + ") REFERENCES " + q(masterTableName) + " (" + names(referenceColumns) + ")"
                + (constraint == ON_DELETE_CASCADE ? " ON DELETE CASCADE" : constraint == ON_DELETE_SET_NULL ? " ON DELETE SET NULL" : "");
    }

    public List<String> getSQLStatements()
    {
        List<String> all = new ArrayList<>();
        if (operation == DELETE_COLUMN) {
            all.add(alter() + " DROP COLUMN " + q(columnName));
        } else if (operation == DELETE_FOREIGN_KEY) {
            all.add(alter() + " DROP CONSTRAINT " + q(constraintName));
        } else if (operation == ADD_FOREIGN_KEY) {
            all.add(foreignKey(constraintName, fkLocalColumns, fkMasterTableName, fkReferenceColumns, fkConstraint));
        }
        all.addAll(statements);
        return all;
    }

    private String alter()
    {
        return "ALTER TABLE " + q(tableName);
    }

    private static String q(String name)
    {
        return "\"" + name.toUpperCase() + "\"";
    }

    private static String names(List<String> columns)
    {
        List<String> quoted = new ArrayList<>();
        columns.forEach(c -> quoted.add(q(c)));
        return String.join(", ", quoted);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object clone()
    {
        try {
            AlterTableQueryImpl copy = (AlterTableQueryImpl) super.clone();
            copy.statements = (ArrayList<String>) statements.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return String.join("; ", getSQLStatements());
    }
}
