/*
 * Converts a field's input value into its stored form and may throw on input it rejects.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Field;

/** Turns an input value of a field into the value the API stores. */
public interface EntityTransformer
{
	Object getValueToStore(Field field, Object value) throws Exception;
}
