/*
 * Runs a stored custom function in three steps: read its script by id, get an engine from a new
 * ScriptEngineManager, and evaluate the script with bindings made for this call. A missing script
 * or engine comes back as a failure result, and so does any exception while evaluating or
 * converting the output.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import org.json.JSONObject;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs custom functions (Deluge scripts kept in CustomFunctionDetails: FUNCTIONID, SCRIPT). The
 * script runs on the "deluge" javax.script engine with each argument bound by name; its return
 * value is the output. Result: {"result":"success","output":{..}} or {"result":"failure",
 * "message":..}.
 */
public class CustomFunctionUtil {
	private static final Logger LOGGER = Logger.getLogger(CustomFunctionUtil.class.getName());

	public static JSONObject executeScript(Long customFunctionID, JSONObject arguments) throws Exception {
		JSONObject result = new JSONObject();
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("CustomFunctionDetails", new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), customFunctionID, QueryConstants.EQUAL));
		String script = dataObject != null && dataObject.containsTable("CustomFunctionDetails") ? (String) dataObject.getFirstValue("CustomFunctionDetails", "SCRIPT") : null;
		// A missing row or a null SCRIPT returns a failure result without creating an engine.
		if (script == null) {
			return result.put("result", "failure").put("message", "Custom function " + customFunctionID + " does not exist");
		}
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("deluge");
		if (engine == null) {
			LOGGER.log(Level.WARNING, "No deluge script engine to run custom function {0}", customFunctionID);
			return result.put("result", "failure").put("message", "No script engine for custom functions");
		}
		try {
			Bindings bindings = engine.createBindings();
			// Each top-level argument key becomes a script variable of the same name, holding the
			// JSON value unchanged.
			for (String key : arguments.keySet()) {
				bindings.put(key, arguments.get(key));
			}
			Object output = engine.eval(script, bindings);
			result.put("result", "success");
			// Output that is not a JSONObject is parsed from its string form; for example, the
			// text {"a":1} becomes an object. Text that is not JSON makes the constructor throw,
			// and the catch then replaces the "success" already set with "failure".
			result.put("output", output instanceof JSONObject ? output : new JSONObject(String.valueOf(output)));
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Custom function " + customFunctionID + " failed", e);
			result.put("result", "failure").put("message", e.getMessage());
		}
		return result;
	}
}
