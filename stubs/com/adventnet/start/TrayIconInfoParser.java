// Stand-in for the start-up tray-icon info reader: reads the server's settings (e.g. RequestScheme, WebPort) from the TrayIconInfo.xml file's attributes and leaf elements.
package com.adventnet.start;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import com.adventnet.iam.security.SecurityUtil;

public class TrayIconInfoParser
{
	private static final Logger LOGGER = Logger.getLogger(TrayIconInfoParser.class.getName());
	private final Properties systemInfo = new Properties();

	public TrayIconInfoParser(String filePath)
	{
		File file = new File(filePath);
		if(!file.isFile())
		{
			LOGGER.log(Level.WARNING, "No tray icon info file {0}", filePath);
			return;
		}
		try
		{
			NodeList elements = SecurityUtil.getDocumentBuilder().parse(file).getElementsByTagName("*");
			for(int i = 0; i < elements.getLength(); i++)
			{
				Element e = (Element) elements.item(i);
				NamedNodeMap attrs = e.getAttributes();
				for(int a = 0; a < attrs.getLength(); a++)
				{
					systemInfo.setProperty(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
				}
				if(e.getElementsByTagName("*").getLength() == 0 && !e.getTextContent().trim().isEmpty())
				{
					systemInfo.setProperty(e.getTagName(), e.getTextContent().trim());
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Tray icon info file not read: " + filePath, e);
		}
	}

	public Properties getSystemInfo()
	{
		return systemInfo;
	}
}
