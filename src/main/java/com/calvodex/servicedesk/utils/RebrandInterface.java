/*
 * Lifecycle hooks that a rebranded installation's configured class implements, called at server
 * start-up and shutdown.
 */
package com.calvodex.servicedesk.utils;

/**
 * Implemented by the class that a rebranded installation names (rebrand property REBRANDCLASS); it is
 * started and shut down with the server.
 */
public interface RebrandInterface
{
	void startUp() throws Exception;

	void shutDown() throws Exception;
}
