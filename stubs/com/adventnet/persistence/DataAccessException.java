// Stand-in for the persistence framework's DataAccessException: a failed data operation with its error code, error string and table.
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
    private int errorCode = -1;
    private String errorString;
    private String tableName;

    public DataAccessException(String message)
    {
        super(message);
    }

    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
        if (cause instanceof java.sql.SQLException) {
            java.sql.SQLException se = (java.sql.SQLException) cause;
            errorCode = se.getErrorCode();
            // SQLState class 23 is an integrity violation; 23505 a duplicate key
            errorString = "23505".equals(se.getSQLState()) ? "ER_DUP_ENTRY" : se.getSQLState() != null && se.getSQLState().startsWith("23") ? "ER_CONSTRAINT" : "ER_SQL";
            // the framework's number of that error where the loaded error codes name it
            for (ErrorCodes.AdventNetErrorCode code : ErrorCodes.getErrorCodeMap("AdventNetErrorCode").values()) {
                if (code.getErrorString().equals(errorString)) {
                    errorCode = code.getErrorCode();
                }
            }
        }
    }

    public DataAccessException(String message, Throwable cause, String tableName)
    {
        this(message, cause);
        this.tableName = tableName;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorString()
    {
        return errorString;
    }

    public String getTableName()
    {
        return tableName;
    }
}
