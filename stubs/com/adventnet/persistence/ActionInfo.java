// Stand-in for the persistence framework's ActionInfo: one pending row operation of a DataObject (1 insert, 2 update, 3 delete).
package com.adventnet.persistence;

public class ActionInfo implements java.io.Serializable
{
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final Row value;

    public ActionInfo(int operation, Row value)
    {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation()
    {
        return operation;
    }

    public Row getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return (operation == INSERT ? "INSERT " : operation == UPDATE ? "UPDATE " : "DELETE ") + value;
    }
}
