/*
 * Abstract base that each v2 module executor extends. It holds the request's SDPAPIForm and a
 * shared MessageUtil, and subclasses implement performOperation plus the entity's default fields
 * and field-type map.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import java.util.Map;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

/**
 * Base of the v2 API module executors: each runs one request held in its SDPAPIForm, reports
 * status messages built with the message util back on the form, and names its entity's default
 * fields and field types.
 */
public abstract class SDPAPIV2ModuleExecutor
{
	protected final SDPAPIForm apiForm;
	/**
	 * Taken from MessageUtil.getInstance when the executor is built, for subclasses to build
	 * status messages with.
	 */
	protected final MessageUtil messageUtil = MessageUtil.getInstance();

	public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm)
	{
		this.apiForm = apiForm;
	}

	public abstract Object performOperation() throws SDPAPIException, Exception;

	public abstract String[] getDefaultFields() throws Exception;

	public abstract Map getFieldTypeMap() throws Exception;
}
