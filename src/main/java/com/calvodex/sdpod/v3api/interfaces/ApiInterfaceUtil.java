/*
 * Creates the ApiInterface once, lazily and under the class lock, from the class named by the
 * system property. A missing property, a class that is not an ApiInterface, or a failed
 * construction each fall back to the plain ApiInterface; only the last logs a warning. The choice
 * then holds for the life of the class.
 */
package com.calvodex.sdpod.v3api.interfaces;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The ApiInterface implementation named by the system property v3api.interface.impl (this framework's own if none). */
public class ApiInterfaceUtil
{
	private static final Logger LOGGER = Logger.getLogger(ApiInterfaceUtil.class.getName());
	private static ApiInterface impl;

	public static synchronized ApiInterface getApiInterfaceImpl() {
		if (impl == null) {
			String name = System.getProperty("v3api.interface.impl");
			try {
				Object o = name == null ? null : Class.forName(name).getConstructor().newInstance();
				impl = o instanceof ApiInterface ? (ApiInterface) o : new ApiInterface();
			} catch (ReflectiveOperationException e) {
				LOGGER.log(Level.WARNING, "Cannot create " + name, e);
				impl = new ApiInterface();
			}
		}
		return impl;
	}
}
