// Stand-in for the framework's in-process messenger: delivers published messages to the topic's listeners on one worker thread.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger
{
	private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
	private static final Map<String, List<MessageListener>> LISTENERS = new ConcurrentHashMap<>();
	private static final Map<String, Object> LAST_MESSAGE = new ConcurrentHashMap<>();
	private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Messenger");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Adds the listener to the topic. With getLastMessage true, a message already published on the
	 * topic is delivered to it at once (so a late subscriber still sees e.g. a start-up notice). A listener
	 * of the same class subscribed again (the service started again in this process) takes the old one's place.
	 */
	public static void subscribe(String topic, MessageListener listener, boolean getLastMessage, Object filter)
	{
		List<MessageListener> listeners = LISTENERS.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>());
		listeners.removeIf(l -> l.getClass() == listener.getClass());
		listeners.add(listener);
		Object last = LAST_MESSAGE.get(topic);
		if(getLastMessage && last != null)
		{
			deliver(topic, listener, last);
		}
	}

	public static void publish(String topic, Object message)
	{
		LAST_MESSAGE.put(topic, message);
		for(MessageListener listener : LISTENERS.getOrDefault(topic, List.of()))
		{
			deliver(topic, listener, message);
		}
	}

	private static void deliver(String topic, MessageListener listener, Object message)
	{
		DELIVERY.execute(() -> {
			try
			{
				listener.onMessage(message);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Listener of topic " + topic + " failed", e);
			}
		});
	}
}
