/*
 * Wraps a java.util.logging logger named "workflow." plus the given name. That library returns one
 * logger per name, so every WFLogger made for a name shares that logger's level and handlers.
 * Routine messages go out at FINE, which the default INFO level hides.
 */
package com.calvodex.sdpod.v3api.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The workflow engine's log: one java.util.logging logger per name; routine lines at FINE unless forced. */
public class WFLogger
{
	private final Logger logger;

	private WFLogger(String name) {
		this.logger = Logger.getLogger("workflow." + name);
	}

	public static WFLogger getLogger(String name) {
		return new WFLogger(name);
	}

	public void log(String message, Object[] params) {
		logger.log(Level.FINE, message, params);
	}

	public void log(String message, boolean force) {
		// When force is true the message is written at INFO, which default logging shows; when
		// false it is written at FINE, which it hides.
		logger.log(force ? Level.INFO : Level.FINE, message);
	}

	public void log(String message, Exception e) {
		logger.log(Level.INFO, message, e);
	}

	public void logWarning(String message, Object[] params) {
		logger.log(Level.WARNING, message, params);
	}

	public void logSevere(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}

	public void logSevere(String message, Throwable t, boolean force) {
		logger.log(Level.SEVERE, message, t);
	}
}
