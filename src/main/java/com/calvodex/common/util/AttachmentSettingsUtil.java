/*
 * Builds the extension-to-media-type map for attachment preview from one fixed table of pairs.
 */
package com.calvodex.common.util;

import org.json.JSONObject;

/**
 * Attachment settings: the file types the attachment preview can show, extension to media type.
 */
public class AttachmentSettingsUtil
{
	/**
	 * Each pair is {extension, media type}, with lower-case extensions. Both jpg and jpeg map to
	 * image/jpeg, and both txt and log map to text/plain.
	 */
	private static final String[][] PREVIEWABLE = {
		{"pdf", "application/pdf"}, {"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"},
		{"gif", "image/gif"}, {"bmp", "image/bmp"}, {"svg", "image/svg+xml"}, {"txt", "text/plain"},
		{"csv", "text/csv"}, {"log", "text/plain"}, {"json", "application/json"}, {"xml", "application/xml"},
		{"mp4", "video/mp4"}, {"mp3", "audio/mpeg"}};

	/** A fresh map each call, so callers may narrow it to the enabled extensions. */
	public static JSONObject getPreviewSupportedExtensions()
	{
		JSONObject map = new JSONObject();
		for(String[] type : PREVIEWABLE)
		{
			map.put(type[0], type[1]);
		}
		return map;
	}
}
