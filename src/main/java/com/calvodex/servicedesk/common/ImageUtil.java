/*
 * Names the upload places as enum constants whose name field holds the same text as the constant.
 */
package com.calvodex.servicedesk.common;

/**
 * Images uploaded to the product, by the place they belong to (the name is recorded with each upload).
 */
public class ImageUtil
{
	public enum UploadEntity
	{
		request_option_pictures("request_option_pictures");

		public final String name;

		UploadEntity(String name)
		{
			this.name = name;
		}
	}
}
