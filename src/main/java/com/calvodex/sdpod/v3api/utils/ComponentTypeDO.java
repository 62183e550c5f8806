/*
 * Table helper for ComponentType built on CommonDO: its inner parser names the table, and it
 * replaces the whole-table read with one that also brings each type's EntityDefinition row. Other
 * callers, such as ComponentTypeDOUtil, reach the inherited getDataObject through the shared
 * instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The ComponentType (product type) table.
 */
public class ComponentTypeDO extends CommonDO {
	private static ComponentTypeDO util = null;

	public static ComponentTypeDO getInstance() {
		if (util == null) {
			util = new ComponentTypeDO();
		}
		return util;
	}

	public class ComponentType<T> extends CommonDO.ParserImpl<T> {
		public ComponentType() {
			super(ComponentTypeDO.this);
		}

		public String getTableName() {
			return "ComponentType";
		}
	}

	/**
	 * Builds a new parser, bound to this helper, on every call; CommonDO calls this each time it
	 * needs the table name.
	 */
	public CommonDO.Parser getParserInstance() {
		return new ComponentType();
	}

	/**
	 * Every product type with its EntityDefinition row (API_NAME, API_PLURAL_NAME, DISPLAY_NAME).
	 */
	public DataObject getDataObjectWithAllRecords() throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComponentType"));
		// A left join keeps product types that have no EntityDefinition row; rows are matched on
		// COMPONENTTYPEID equal to ENTITY_ID.
		selectQuery.addJoin(new Join("ComponentType", "EntityDefinition", new String[] { "COMPONENTTYPEID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("ComponentType", "*"));
		selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
		return DataAccess.get(selectQuery);
	}
}
