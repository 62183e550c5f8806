/*
 * Passes the department visibility check straight to DepartmentApiUtil, so both classes give the
 * same answer, including treating a userID of 0 or null as the logged-in user.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Department checks on DepartmentDefinition, through DepartmentApiUtil.
 */
public class DepartmentDOUtil {
	private static DepartmentDOUtil util = null;

	public static DepartmentDOUtil getInstance() {
		if (util == null) {
			util = new DepartmentDOUtil();
		}
		return util;
	}

	/**
	 * True when the department lies in a site the user may see.
	 */
	public boolean isUserAllowedToViewDepartment(Long userID, Long deptID) throws Exception {
		return DepartmentApiUtil.getInstance().isUserAllowedForDepartment(userID, deptID);
	}
}
