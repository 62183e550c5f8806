/*
 * Pairs each error of the product's v3 API checks with its numeric code.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * Error codes of the product's own v3 API checks; the message of a code is the resource key "apicodes.CODE".
 */
public class APICodes
{
	public enum CodeEnum
	{
		INVALID_METHOD(4009),
		UDF_TYPE_LIMIT_EXCEEDED(17001),
		UDF_OPTIONS_LIMIT_EXCEEDED(17002),
		OPTIONS_ADDITIONAL_ATTRIBUTE_VALUE_NOT_PROVIDED(17003),
		OPTIONS_ADDITIONAL_ATTRIBUTE_TYPE_MISMATCH(17004),
		UDF_REFERENCE_IN_FEATURE(17011),
		NO_ATTACHMENT_AVAILABLE(17012);

		private final int code;

		CodeEnum(int code)
		{
			this.code = code;
		}

		/**
		 * Returns the number fixed in the constant's declaration, for example 17011 for
		 * UDF_REFERENCE_IN_FEATURE.
		 */
		public int getCode()
		{
			return code;
		}
	}
}
