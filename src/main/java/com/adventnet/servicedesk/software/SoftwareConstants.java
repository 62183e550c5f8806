/*
 * Integer result codes for software and licence operations: zero means success, and each other
 * value names why a change was refused or failed.
 */
package com.adventnet.servicedesk.software;

/**
 * Result codes of software and licence operations.
 */
public class SoftwareConstants
{
	public static final int SUCCESS = 0;
	public static final int NO_CHANGES = 1;
	public static final int LICENSES_USEDBY_WORKSTATIONS = 2;
	public static final int LICENSES_ASSOCIATEDTO_AGREEMENTS = 3;
	public static final int DATABASE_EXCEPTION = 4;
	public static final int UNKNOWN_EXCEPTION = 5;
}
