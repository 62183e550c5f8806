/*
 * The kinds of message and the status code each reports; SUCCESS and INFO both report 2000.
 */
package com.calvodex.sdpod.v3api.message;

public enum MessageType
{
	SUCCESS(2000), FAILED(4000), INFO(2000);

	private final int statusCode;

	MessageType(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
