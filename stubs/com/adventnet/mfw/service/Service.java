// Stand-in for the framework's service lifecycle interface; the product's start-up makes the calls.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service
{
	void create(DataObject serviceDO) throws Exception;

	void start() throws Exception;

	void startService() throws Exception;

	void stop() throws Exception;

	void destroy() throws Exception;
}
