/*
 * Immutable pair of an operation name and the EntityOperation it runs under; both are stored as
 * given, without null checks.
 */
package com.calvodex.sdpod.v3api.operation;

import com.calvodex.sdpod.v3api.EntityOperation;

/** A named operation of an entity (path suffix such as "download"), run with the given method. */
public class Operation
{
	private final String name;
	private final EntityOperation method;

	public Operation(String name, EntityOperation method) {
		this.name = name;
		this.method = method;
	}

	public String getName() {
		return name;
	}

	public EntityOperation getMethod() {
		return method;
	}
}
