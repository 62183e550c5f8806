/*
 * Keeps one map per thread for the account context. get never returns null, because both the
 * initial value and set(null) give an empty map, and the map stays on the thread until set again.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The account context of the request thread in a service-provider edition (e.g. "1" to the account id).
 */
public class MSPThreadLocal
{
	private static final ThreadLocal<HashMap> ACCOUNT = ThreadLocal.withInitial(HashMap::new);

	public static HashMap get()
	{
		return ACCOUNT.get();
	}

	public static void set(HashMap values)
	{
		ACCOUNT.set(values == null ? new HashMap() : values);
	}
}
