// Stand-in for the persistence framework's ForeignKeyDefinition: a foreign key of the live schema (slave table columns -> master table columns).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements java.io.Serializable
{
    private final String name;
    private final String slaveTableName;
    private final String masterTableName;
    private final List<String> fkColumns = new ArrayList<>();
    private final List<String> fkRefColumns = new ArrayList<>();

    public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName)
    {
        this.name = name;
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
    }

    public String getName()
    {
        return name;
    }

    public String getSlaveTableName()
    {
        return slaveTableName;
    }

    public String getMasterTableName()
    {
        return masterTableName;
    }

    /** The referencing columns of the slave table. */
    public List<String> getFkColumns()
    {
        return fkColumns;
    }

    /** The referenced columns of the master table, in the order of {@link #getFkColumns()}. */
    public List<String> getFkRefColumns()
    {
        return fkRefColumns;
    }

    @Override
    public String toString()
    {
        return name + ": " + slaveTableName + fkColumns + " -> " + masterTableName + fkRefColumns;
    }
}
