package com.adventnet.servicedesk.kbase.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AttachmentUtil
{
	private static final Logger LOGGER = Logger.getLogger(AttachmentUtil.class.getName());
	private static AttachmentUtil instance = null;

	public static synchronized AttachmentUtil getInstance()
	{
		if (instance == null) {
			instance = new AttachmentUtil();
		}
		return instance;
	}
}
