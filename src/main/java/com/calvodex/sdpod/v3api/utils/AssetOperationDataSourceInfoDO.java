/*
 * Data-access helper for the DataSourceInfo table, built on CommonDO. It adds only a parser naming
 * the table, which getParserInstance supplies for CommonDO's shared queries.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * The DataSourceInfo table (middleware and delta flag of an asset operation's data).
 */
public class AssetOperationDataSourceInfoDO extends CommonDO {
	private static AssetOperationDataSourceInfoDO util = null;

	public static AssetOperationDataSourceInfoDO getInstance() {
		if (util == null) {
			util = new AssetOperationDataSourceInfoDO();
		}
		return util;
	}

	/**
	 * Non-static, so each parser is tied to the enclosing instance given to the superclass.
	 */
	public class DataSourceInfoParser<T> extends CommonDO.ParserImpl<T> {
		public DataSourceInfoParser() {
			super(AssetOperationDataSourceInfoDO.this);
		}

		public String getTableName() {
			return "DataSourceInfo";
		}
	}

	public CommonDO.Parser getParserInstance() {
		return new DataSourceInfoParser();
	}
}
