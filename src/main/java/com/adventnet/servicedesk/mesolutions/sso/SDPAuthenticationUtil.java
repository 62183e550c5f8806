package com.adventnet.servicedesk.mesolutions.sso;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAuthenticationUtil
{
	private static final Logger LOGGER = Logger.getLogger(SDPAuthenticationUtil.class.getName());
	private static SDPAuthenticationUtil instance = null;

	public static synchronized SDPAuthenticationUtil getInstance()
	{
		if (instance == null) {
			instance = new SDPAuthenticationUtil();
		}
		return instance;
	}
}
