// Stand-in for the canvas (page designer) framework's configuration: reads the handler entries (element attributes) of its persistence XML into memory.
package com.zoho.canvas.common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import com.adventnet.iam.security.SecurityUtil;

public class CanvasConfig
{
	private static final Logger LOGGER = Logger.getLogger(CanvasConfig.class.getName());
	private static final List<Map<String, String>> HANDLERS = new CopyOnWriteArrayList<>();

	public static void populateHandlerInfo(String confDir, String fileName)
	{
		File file = new File(confDir, fileName);
		if(!file.isFile())
		{
			LOGGER.log(Level.INFO, "No canvas handler file {0}", file);
			return;
		}
		try
		{
			NodeList elements = SecurityUtil.getDocumentBuilder().parse(file).getDocumentElement().getElementsByTagName("*");
			List<Map<String, String>> handlers = new ArrayList<>();
			for(int i = 0; i < elements.getLength(); i++)
			{
				NamedNodeMap attrs = ((Element) elements.item(i)).getAttributes();
				Map<String, String> handler = new HashMap<>();
				for(int a = 0; a < attrs.getLength(); a++)
				{
					handler.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
				}
				handlers.add(handler);
			}
			HANDLERS.clear();
			HANDLERS.addAll(handlers);
			LOGGER.log(Level.INFO, "{0} canvas handlers read from {1}", new Object[]{handlers.size(), file});
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Canvas handler file not read: " + file, e);
		}
	}
}
