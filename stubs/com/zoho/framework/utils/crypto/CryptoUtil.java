// Stand-in for the framework's crypto helper: AES encryption with the key kept in the setting crypto.key (servicedesk.properties).
package com.zoho.framework.utils.crypto;

import java.io.InputStream;
import java.util.Properties;

public class CryptoUtil
{
	private static final EnDecryptAESImpl AES = new EnDecryptAESImpl(2048, 256);
	private static String key;

	public static String encrypt(String plainText)
	{
		return AES.encrypt(plainText, key());
	}

	public static String decrypt(String cipherText)
	{
		return AES.decrypt(cipherText, key());
	}

	private static synchronized String key()
	{
		if(key == null)
		{
			Properties settings = new Properties();
			try(InputStream in = CryptoUtil.class.getResourceAsStream("/servicedesk.properties"))
			{
				if(in != null)
				{
					settings.load(in);
				}
			}
			catch(Exception e)
			{
				throw new IllegalStateException("Settings not read", e);
			}
			key = settings.getProperty("crypto.key", "").trim();
			if(key.isEmpty())
			{
				throw new IllegalStateException("crypto.key is not set in servicedesk.properties");
			}
		}
		return key;
	}
}
