package com.calvodex.servicedesk.sdpapi.v2.form;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One v2 API request and its answer: operation (get, add, update, delete ...), API version,
 * entity and parent entity with their ids, the caller, the input (the request's input_data) and
 * the statuses and output the executor adds.
 */
public class SDPAPIForm
{
	private final String operationName;
	private final int version;
	private String entity;
	private Long entityID;
	private String parentEntity;
	private Long parentEntityID;
	private String sophisticatedOperation;
	private HttpServletRequest httpRequest;
	private Long technicianID;
	private JSONObject inputData;
	private final List<Object[]> operationStatus = new ArrayList<Object[]>();
	private final JSONObject output = new JSONObject();

	public SDPAPIForm(String operationName, int version)
	{
		this.operationName = operationName;
		this.version = version;
	}

	public String getOperationName()
	{
		return operationName;
	}

	public String getEntity()
	{
		return entity;
	}

	public void setEntity(String entity)
	{
		this.entity = entity;
	}

	public Long getEntityID()
	{
		return entityID;
	}

	public void setEntityID(Long entityID)
	{
		this.entityID = entityID;
	}

	public String getParentEntity()
	{
		return parentEntity;
	}

	public void setParentEntity(String parentEntity)
	{
		this.parentEntity = parentEntity;
	}

	public Long getParentEntityID()
	{
		return parentEntityID;
	}

	public void setParentEntityID(Long parentEntityID)
	{
		this.parentEntityID = parentEntityID;
	}

	/** The operation named after the entity in the URL (e.g. test_connection), or null. */
	public String getSophisticatedOperation()
	{
		return sophisticatedOperation;
	}

	public void setSophisticatedOperation(String sophisticatedOperation)
	{
		this.sophisticatedOperation = sophisticatedOperation;
	}

	public HttpServletRequest getHttpRequest()
	{
		return httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest)
	{
		this.httpRequest = httpRequest;
	}

	public Long getTechnicianID()
	{
		return technicianID;
	}

	public void setTechnicianID(Long technicianID)
	{
		this.technicianID = technicianID;
	}

	/** The request's input_data as JSON ({} when none). */
	public JSONObject getAPIInputData()
	{
		if (inputData == null) {
			String raw = httpRequest == null ? null : httpRequest.getParameter("input_data");
			inputData = raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
		}
		return inputData;
	}

	/** The input given for the entity, as an array (one object becomes a one-element array). */
	public JSONArray getEntityInputArray()
	{
		Object value = getAPIInputData().opt(entity);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		JSONArray array = new JSONArray();
		if (value != null) {
			array.put(value);
		}
		return array;
	}

	public void addOperationStatus(String code, Object status)
	{
		operationStatus.add(new Object[]{code, status});
	}

	public void addOutput(JSONObject values)
	{
		for (String key : values.keySet()) {
			output.put(key, values.get(key));
		}
	}

	public void addOutput(String key, JSONObject value)
	{
		output.put(key, value);
	}

	/** The statuses added so far, each {code, status}. */
	public List<Object[]> getOperationStatus()
	{
		return operationStatus;
	}

	public JSONObject getOutput()
	{
		return output;
	}
}
