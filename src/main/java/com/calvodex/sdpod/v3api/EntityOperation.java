package com.calvodex.sdpod.v3api;

/**
 * Pairs each entity operation with its HTTP method.
 */
public enum EntityOperation
{
	GET("get"), ADD("post"), UPDATE("put"), DELETE("delete");

	private final String httpMethod;

	EntityOperation(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	/**
	 * Matching ignores letter case, and anything unmatched gives null. Example: "POST" gives ADD,
	 * and "patch" gives null.
	 */
	public static EntityOperation fromHttpMethod(String method) {
		for (EntityOperation op : values()) {
			if (op.httpMethod.equalsIgnoreCase(method)) {
				return op;
			}
		}
		return null;
	}
}
