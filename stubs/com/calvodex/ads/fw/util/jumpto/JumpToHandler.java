// Stand-in for the directory framework's connection tester: checks that a TCP connection to the given HOST and PORT opens.
package com.calvodex.ads.fw.util.jumpto;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class JumpToHandler
{
	private static final Logger LOGGER = Logger.getLogger(JumpToHandler.class.getName());

	public static boolean testConnection(JSONObject details, boolean useProxy)
	{
		try(Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(details.getString("HOST"), Integer.parseInt(details.get("PORT").toString())), 5000);
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "No connection to {0}:{1}: {2}", new Object[]{details.opt("HOST"), details.opt("PORT"), e.toString()});
			return false;
		}
	}
}
