// Stand-in for the framework's DataObject reader: runs a QueryGenerator's query through the data layer.
package com.calvodex.framework.sqlbuilder;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class DOManager
{
	public DataObject getDataObject(QueryGenerator query) throws Exception
	{
		return DataAccess.get(query.toSelectQuery());
	}
}
