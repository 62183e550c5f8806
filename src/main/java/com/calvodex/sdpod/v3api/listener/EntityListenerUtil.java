/*
 * Builds events with their messages attached and sends the before-write callback to every listener
 * of the event's entity. Listeners are called in the order getListeners returns them, and the
 * first one that throws stops the rest.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import java.util.Map;

public class EntityListenerUtil
{
	public static EntityEvent getEntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> diff, EntityMessages messages) {
		EntityEvent event = new EntityEvent(request, oldBean, newBean, diff);
		event.messages = messages;
		return event;
	}

	/** Runs every listener's beforeDBEvent for the event's entity. */
	public static void fireBeforeDBEvent(EntityEvent event) throws Exception {
		for (EntityListener l : event.getEntity().getListeners()) {
			l.beforeDBEvent(event);
		}
	}
}
