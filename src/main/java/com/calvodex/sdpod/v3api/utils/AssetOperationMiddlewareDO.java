/*
 * Data-access helper for the Middleware table, built on CommonDO. It adds only a parser naming the
 * table, which getParserInstance supplies for CommonDO's shared queries.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * The Middleware table (the programs an asset operation comes through).
 */
public class AssetOperationMiddlewareDO extends CommonDO {
	private static AssetOperationMiddlewareDO util = null;

	public static AssetOperationMiddlewareDO getInstance() {
		if (util == null) {
			util = new AssetOperationMiddlewareDO();
		}
		return util;
	}

	/**
	 * Non-static, so each parser is tied to the enclosing instance given to the superclass.
	 */
	public class MiddlewareParser<T> extends CommonDO.ParserImpl<T> {
		public MiddlewareParser() {
			super(AssetOperationMiddlewareDO.this);
		}

		public String getTableName() {
			return "Middleware";
		}
	}

	public CommonDO.Parser getParserInstance() {
		return new MiddlewareParser();
	}
}
