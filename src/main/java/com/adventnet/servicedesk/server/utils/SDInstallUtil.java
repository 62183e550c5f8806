/*
 * Reads the web server's HTTP port from its server.xml, taking the first Connector element, in
 * document order, that has a port and a protocol not starting with AJP.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Facts of the installation read from its files.
 */
public class SDInstallUtil
{
	private static final Logger LOGGER = Logger.getLogger(SDInstallUtil.class.getName());

	/** The port of the web server's first HTTP connector in its server.xml (a Connector's port attribute). */
	public static Integer getWebServerPort(String serverXmlPath) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With this feature a document that has a DOCTYPE fails to parse, so only plain server.xml
		// files are read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList connectors = factory.newDocumentBuilder().parse(new File(serverXmlPath)).getElementsByTagName("Connector");
		for(int i = 0; i < connectors.getLength(); i++)
		{
			Element connector = (Element) connectors.item(i);
			String protocol = connector.getAttribute("protocol");
			// An absent attribute reads as an empty string, so a connector without a protocol
			// counts as HTTP and one without a port is skipped. The AJP test is case-sensitive.
			if(!protocol.startsWith("AJP") && !connector.getAttribute("port").isEmpty())
			{
				// A port that is not a number throws NumberFormatException.
				return Integer.valueOf(connector.getAttribute("port").trim());
			}
		}
		throw new Exception("No HTTP connector in " + serverXmlPath);
	}
}
