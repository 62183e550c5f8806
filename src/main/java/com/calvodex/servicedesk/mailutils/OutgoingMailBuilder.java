/*
 * Fills one OutgoingMail through chained setters and hands it over with build(). The setters only
 * store values; OutgoingMail.send decides how each one is used.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds an OutgoingMail step by step; every setter returns the builder.
 */
public class OutgoingMailBuilder
{
	/**
	 * One mail per builder: build() returns this same object, so setters called after build still
	 * change the mail already returned.
	 */
	private final OutgoingMail mail = new OutgoingMail();

	/**
	 * A non-empty sender becomes From and replaces the server's alias.
	 */
	public OutgoingMailBuilder setSender(String sender)
	{
		mail.sender = sender;
		return this;
	}

	public OutgoingMailBuilder setToAddress(String toAddress)
	{
		mail.toAddress = toAddress;
		return this;
	}

	public OutgoingMailBuilder setCcAddress(String ccAddress)
	{
		mail.ccAddress = ccAddress;
		return this;
	}

	public OutgoingMailBuilder setBccAddress(String bccAddress)
	{
		mail.bccAddress = bccAddress;
		return this;
	}

	public OutgoingMailBuilder setTitle(String title)
	{
		mail.title = title;
		return this;
	}

	public OutgoingMailBuilder setDescription(String description)
	{
		mail.description = description;
		return this;
	}

	public OutgoingMailBuilder setContentType(String contentType)
	{
		mail.contentType = contentType;
		return this;
	}

	public OutgoingMailBuilder setAttachmentIds(ArrayList<Long> attachmentIds)
	{
		// Stores the caller's list itself. The ids are SDeskAttachment ids, and those without a
		// readable file are skipped at send time.
		mail.attachmentIds = attachmentIds;
		return this;
	}

	public OutgoingMailBuilder setInlineAttachments(HashMap inlineAttachments)
	{
		// Keys are content ids referred to from the HTML body; values are file paths.
		mail.inlineAttachments = inlineAttachments;
		return this;
	}

	public OutgoingMailBuilder setUserId(Long userId)
	{
		mail.userId = userId;
		return this;
	}

	public OutgoingMailBuilder setSystemNotification(Boolean isSystemNotification)
	{
		mail.isSystemNotification = isSystemNotification;
		return this;
	}

	public OutgoingMailBuilder setQueueId(Long queueId)
	{
		mail.queueId = queueId;
		return this;
	}

	public OutgoingMailBuilder setInReplyTo(String inReplyTo)
	{
		mail.inReplyTo = inReplyTo;
		return this;
	}

	public OutgoingMailBuilder setReportTitle(String reportTitle)
	{
		mail.reportTitle = reportTitle;
		return this;
	}

	public OutgoingMailBuilder setModule(String module)
	{
		mail.module = module;
		return this;
	}

	public OutgoingMailBuilder setModuleId(Long moduleId)
	{
		mail.moduleId = moduleId;
		return this;
	}

	public OutgoingMailBuilder setSendPartial(boolean sendPartial)
	{
		// Default is true; false makes the whole mail fail when the server rejects any recipient.
		mail.sendPartial = sendPartial;
		return this;
	}

	public OutgoingMail build()
	{
		return mail;
	}
}
