/*
 * Keeps one mutable Context per thread and exposes its fields through static getters and setters.
 * The Context is created empty on the thread's first access. Helpdesk and user ids stay null until
 * set, and the flags start false. Values stay on the thread until cleared. A pooled thread must
 * call remove at the end of its work, or the next task on that thread inherits them.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The request thread's context: the helpdesk (portal) it works in, the user it works for, and
 * per-thread flags and values (org admin operation, skip user validation, AI agent, extra info).
 * Helpdesk id 0 stands for the ESM directory, the organisation level above the helpdesks.
 */
public class MDHThreadLocal
{
	public static final Long ESM_DIRECTORY_ID = 0L;
	/**
	 * withInitial means get never returns null, and after remove the next access builds a fresh
	 * empty Context.
	 */
	private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

	private static class Context
	{
		Long helpdeskId;
		Long userId;
		boolean orgAdminOperation;
		boolean skipUserValidation;
		boolean aiAgentEnabled;
		/**
		 * Only the owning thread reaches this map, so a plain HashMap is enough; keys leave it
		 * only one at a time or through remove.
		 */
		final Map<String, Object> additionalInfo = new HashMap<>();
	}

	public static Long getHelpdesk()
	{
		return CONTEXT.get().helpdeskId;
	}

	public static void setHelpdeskId(Long helpdeskId)
	{
		CONTEXT.get().helpdeskId = helpdeskId;
	}

	public static void removeHelpdesk()
	{
		CONTEXT.get().helpdeskId = null;
	}

	/** Makes the helpdesk the thread's current one after checking that it exists. */
	public static void loadHelpdeskDetails(Long helpdeskId) throws Exception
	{
		if(!MDHSettings.getInstance().isValidHelpdeskId(helpdeskId))
		{
			// When the id is rejected, the thread keeps whatever helpdesk it had before.
			throw new Exception("No helpdesk with id " + helpdeskId);
		}
		setHelpdeskId(helpdeskId);
	}

	public static boolean isESMDirectory()
	{
		// Comparing from the constant makes a null helpdesk give false instead of throwing.
		return ESM_DIRECTORY_ID.equals(getHelpdesk());
	}

	public static Long getUserId()
	{
		return CONTEXT.get().userId;
	}

	public static void setUserId(Long userId)
	{
		CONTEXT.get().userId = userId;
	}

	public static void removeUser()
	{
		CONTEXT.get().userId = null;
	}

	public static boolean isOrgAdminOperationEnabled()
	{
		return CONTEXT.get().orgAdminOperation;
	}

	public static void setOrgAdminOperation(Boolean enabled)
	{
		// A null argument counts as false.
		CONTEXT.get().orgAdminOperation = Boolean.TRUE.equals(enabled);
	}

	public static void enableOrgAdminOperation()
	{
		setOrgAdminOperation(true);
	}

	public static void disableOrgAdminOperation()
	{
		setOrgAdminOperation(false);
	}

	public static boolean skipUserValidation()
	{
		return CONTEXT.get().skipUserValidation;
	}

	public static void setUserSkipValidation(Boolean skip)
	{
		// As with the org admin flag, null turns the flag off.
		CONTEXT.get().skipUserValidation = Boolean.TRUE.equals(skip);
	}

	public static boolean isAIAgentEnabled()
	{
		return CONTEXT.get().aiAgentEnabled;
	}

	public static void setAIAgentEnabled(boolean enabled)
	{
		CONTEXT.get().aiAgentEnabled = enabled;
	}

	public static Object getAdditionalInfo(String key)
	{
		return CONTEXT.get().additionalInfo.get(key);
	}

	public static void setAdditionalInfo(String key, Object value)
	{
		CONTEXT.get().additionalInfo.put(key, value);
	}

	public static void removeAdditionalInfo(String key)
	{
		CONTEXT.get().additionalInfo.remove(key);
	}

	/** Clears the whole context when the thread's work is done. */
	public static void remove()
	{
		CONTEXT.remove();
	}
}
