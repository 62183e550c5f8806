/*
 * Builds a quoted ETag from a SHA-256 digest. The digest covers the entity name, id, operation,
 * dependency list and data, joined by "/". The same inputs always give the same tag, and a change
 * in any of them changes it.
 */
package com.calvodex.sdpod.v3api.etag;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/** ETags of settings responses: a digest of the data and of what it was read for. */
public class ETagStore
{
	public static String getETag(Object data, String entityName, Long entityId, String operation, List<String> dependsOn) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Null parts print as "null", and the list and data enter through their string forms.
			// Two data objects with equal string forms therefore give the same tag.
			md.update((entityName + "/" + entityId + "/" + operation + "/" + dependsOn + "/" + data).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("\"");
			byte[] d = md.digest();
			// Only the first 16 of the 32 digest bytes are used, giving 32 hex characters between
			// the quotes.
			for (int i = 0; i < 16; i++) {
				sb.append(String.format("%02x", d[i]));
			}
			return sb.append('"').toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
