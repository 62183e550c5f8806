/*
 * Data-access helper for the OperationCode table, built on CommonDO. The inner parser supplies the
 * table name, and getParserInstance hands a parser to CommonDO for its shared queries.
 * getDataObject(Long) turns an error code into a CODE_ID equality criteria and passes it to
 * CommonDO's criteria-based getDataObject.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The OperationCode table (operation result codes, CODE_ID being the error code).
 */
public class AssetOperationCodeDO extends CommonDO {
	private static AssetOperationCodeDO util = null;

	public static AssetOperationCodeDO getInstance() {
		if (util == null) {
			util = new AssetOperationCodeDO();
		}
		return util;
	}

	/**
	 * A non-static inner class, so each parser is tied to the enclosing instance it passes to the
	 * superclass.
	 */
	public class OperationCodeParser<T> extends CommonDO.ParserImpl<T> {
		public OperationCodeParser() {
			super(AssetOperationCodeDO.this);
		}

		public String getTableName() {
			return "OperationCode";
		}
	}

	public CommonDO.Parser getParserInstance() {
		return new OperationCodeParser();
	}

	/**
	 * The OperationCode row whose CODE_ID is the given code.
	 */
	public DataObject getDataObject(Long code) throws DataAccessException {
		return getDataObject(new Criteria(Column.getColumn("OperationCode", "CODE_ID"), code, QueryConstants.EQUAL));
	}
}
