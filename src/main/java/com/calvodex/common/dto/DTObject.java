/*
 * Result holder an API handler reads: statusCode first, then message or i18nKey for the text.
 */
package com.calvodex.common.dto;

/**
 * The outcome of an operation handed back to an API handler: a status code (200 for success),
 * a message, or an i18n key to build the message from.
 */
public class DTObject
{
	public int statusCode;
	public String message;
	public String i18nKey;
}
