/*
 * Names the checks that invoke adds to a request when validationNeeded is set.
 */
package com.calvodex.sdpod.v3api.api.validator;

/** The checks a caller can ask the framework to run on a request. */
public class APIRequestValidator
{
	public enum ValidationType
	{
		INPUT_VALIDATION, ROLE_CHECK
	}
}
