// Stand-in for the persistence framework's DeleteUtil: runs deletes on the database.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;

public class DeleteUtil
{
    public static int executeDelete(DeleteQuery query) throws DataAccessException
    {
        return DataAccess.delete(query);
    }

    public static int executeDelete(String tableName, Criteria criteria) throws DataAccessException
    {
        DeleteQuery query = new DeleteQueryImpl(tableName);
        query.setCriteria(criteria);
        return DataAccess.delete(query);
    }
}
