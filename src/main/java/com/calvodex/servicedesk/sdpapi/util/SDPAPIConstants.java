package com.calvodex.servicedesk.sdpapi.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the API.
 */
public class SDPAPIConstants
{
	/** Units a memory field value may be given in. */
	public static final List<String> MEMORY_ALLOWED_UNITS = Collections.unmodifiableList(Arrays.asList("B", "KB", "MB", "GB", "TB", "PB"));
}
