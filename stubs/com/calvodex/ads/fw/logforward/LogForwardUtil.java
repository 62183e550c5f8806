// Stand-in for the directory framework's log forwarding setup: stores a syslog forwarder configuration (HOST, PORT, TAGNAME, FORWARDER_CLASS, ...) in the registry.
package com.calvodex.ads.fw.logforward;

import java.util.HashMap;

import org.json.JSONObject;

public class LogForwardUtil
{
	public static void addSyslogForwardConfigurations(JSONObject request)
	{
		HashMap<String, Object> config = new HashMap<>(request.toMap());
		config.remove("PASSWORD");
		LogForwardHandler.getInstance().addConfig(request.getString("TAGNAME") + "Forward", config);
	}
}
