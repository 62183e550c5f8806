// Stand-in for the directory framework's log forwarding registry: forwarder configurations kept in memory, named <TAGNAME>Forward.
package com.calvodex.ads.fw.logforward;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class LogForwardHandler
{
	private static final LogForwardHandler INSTANCE = new LogForwardHandler();
	private final Map<String, HashMap<String, Object>> configs = new ConcurrentHashMap<>();
	private final AtomicLong nextId = new AtomicLong(1);

	public static LogForwardHandler getInstance()
	{
		return INSTANCE;
	}

	/** The named configuration (CONFIG_ID as a string plus its settings); empty when there is none. */
	public HashMap getLogForwarderConfig(String name)
	{
		HashMap<String, Object> config = configs.get(name);
		return config == null ? new HashMap() : new HashMap<>(config);
	}

	public void removeSyslogConfig(Long configId)
	{
		configs.values().removeIf(c -> String.valueOf(configId).equals(c.get("CONFIG_ID")));
	}

	void addConfig(String name, HashMap<String, Object> config)
	{
		HashMap<String, Object> old = configs.get(name);
		config.put("CONFIG_ID", old != null ? old.get("CONFIG_ID") : String.valueOf(nextId.getAndIncrement()));
		configs.put(name, config);
	}
}
