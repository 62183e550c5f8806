/*
 * Plain holder of the per-request options of a notification being sent, read and written only
 * through its getters and setters, with no logic of its own.
 */
package com.calvodex.sdpod.v3api.notification;

import java.util.HashMap;

/** Per-request settings of a notification being sent, kept as the "notification_transient_object" transient value. */
public class NotificationTransientObject
{
	private Long queueId;
	private Long moduleId;
	private String module;
	private String inReplyTo;
	/**
	 * Raw HashMap whose key and value types are not fixed here; it starts as null.
	 */
	private HashMap inlineAttachments;
	/**
	 * Partial sending starts enabled.
	 */
	private boolean sendPartial = true;
	private boolean canSkipAttachmentSourceValidation;
	private String dbDescription;
	/**
	 * The boxed flags start as TRUE, TRUE and FALSE. Because they are Boolean, their setters can
	 * also make them null, so callers that unbox them must allow for that.
	 */
	private Boolean isModuleHistoryNeeded = Boolean.TRUE;
	private Boolean isTriggerCanBeInvoked = Boolean.TRUE;
	private Boolean skipReplaceNotificationTypes = Boolean.FALSE;

	public Long getQueueId() { return queueId; }
	public Long getModuleId() { return moduleId; }
	public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
	public String getModule() { return module; }
	public void setModule(String module) { this.module = module; }
	public String getInReplyTo() { return inReplyTo; }
	public HashMap getInlineAttachments() { return inlineAttachments; }
	public boolean getSendPartial() { return sendPartial; }
	public void setCanSkipAttachmentSourceValidation(boolean value) { this.canSkipAttachmentSourceValidation = value; }
	public boolean canSkipAttachmentSourceValidation() { return canSkipAttachmentSourceValidation; }
	public void setDbDescription(String dbDescription) { this.dbDescription = dbDescription; }
	public String getDbDescription() { return dbDescription; }
	public void setIsModuleHistoryNeeded(Boolean value) { this.isModuleHistoryNeeded = value; }
	public Boolean getIsModuleHistoryNeeded() { return isModuleHistoryNeeded; }
	public void setIsTriggerCanBeInvoked(Boolean value) { this.isTriggerCanBeInvoked = value; }
	public Boolean getIsTriggerCanBeInvoked() { return isTriggerCanBeInvoked; }
	public void setSkipReplaceNotificationTypes(Boolean value) { this.skipReplaceNotificationTypes = value; }
	public Boolean getSkipReplaceNotificationTypes() { return skipReplaceNotificationTypes; }
}
