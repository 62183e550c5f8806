/*
 * Gives each table helper shared reads and writes over one table, whose name comes from the
 * subclass's Parser. A subclass implements getParserInstance, usually by returning a ParserImpl
 * subclass bound back to it. getTableName, getDataObject and getDataObjectWithAllRecords ask that
 * parser for the table name on every call, so the parser must return the same name each time.
 * ParserImpl then reads or sets single columns in the Row or DataObject that those queries return.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the table helpers (AssetDO and the other *DO classes): each names its table through a
 * Parser and gets reads of whole rows, single columns and column updates from here.
 */
public abstract class CommonDO {
	private static final Logger LOGGER = Logger.getLogger(CommonDO.class.getName());

	public interface Parser {
		String getTableName();
	}

	/**
	 * Reads and writes one column of the parser's table, in a Row or in the rows of a DataObject.
	 */
	public abstract static class ParserImpl<T> implements Parser {
		/**
		 * The helper this parser belongs to; ParserImpl itself never reads it.
		 */
		protected final CommonDO commonDO;

		public ParserImpl(CommonDO commonDO) {
			this.commonDO = commonDO;
		}

		public Object getValue(String columnName, Row row) throws DataAccessException {
			return row == null ? null : row.get(columnName);
		}

		/**
		 * Null when the DataObject is null or holds no row of this table; when there are several
		 * rows, the value comes from the first one.
		 */
		public Object getValue(String columnName, DataObject dataObject) throws DataAccessException {
			if (dataObject == null || !dataObject.containsTable(getTableName())) {
				return null;
			}
			return dataObject.getFirstValue(getTableName(), columnName);
		}

		/**
		 * Always a new list, empty rather than null when there is nothing to read; a row whose
		 * column is null adds a null entry, so the size equals the row count.
		 */
		public Collection getValues(String columnName, DataObject dataObject) throws DataAccessException {
			Collection values = new ArrayList();
			if (dataObject != null && dataObject.containsTable(getTableName())) {
				Iterator rows = dataObject.getRows(getTableName());
				while (rows.hasNext()) {
					values.add(((Row) rows.next()).get(columnName));
				}
			}
			return values;
		}

		public void setValue(String columnName, Object value, Row row) throws DataAccessException {
			if (row != null) {
				row.set(columnName, value);
			}
		}

		public void setValue(String columnName, Object value, Criteria criteria, DataObject dataObject) throws DataAccessException {
			if (dataObject == null || !dataObject.containsTable(getTableName())) {
				return;
			}
			// A null criteria sets the column in every row of the table.
			Iterator rows = criteria == null ? dataObject.getRows(getTableName()) : dataObject.getRows(getTableName(), criteria);
			// Matching rows are gathered first and changed only after iteration ends, so updateRow
			// never runs while the DataObject's row iterator is still open.
			ArrayList<Row> matched = new ArrayList<Row>();
			while (rows.hasNext()) {
				matched.add((Row) rows.next());
			}
			for (Row row : matched) {
				row.set(columnName, value);
				dataObject.updateRow(row);
			}
		}
	}

	public abstract Parser getParserInstance();

	public String getTableName() {
		return getParserInstance().getTableName();
	}

	/**
	 * A null criteria gives null: the whole table is read only through getDataObjectWithAllRecords.
	 */
	public DataObject getDataObject(Criteria criteria) throws DataAccessException {
		if (criteria == null) {
			LOGGER.log(Level.FINE, "No criteria given for {0}", getTableName());
			return null;
		}
		return DataAccess.get(getTableName(), criteria);
	}

	public DataObject getDataObjectWithAllRecords() throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(getTableName()));
		// Selecting "*" fetches every column, and since the query has no criteria, every row comes
		// back.
		selectQuery.addSelectColumn(Column.getColumn(getTableName(), "*"));
		return DataAccess.get(selectQuery);
	}
}
