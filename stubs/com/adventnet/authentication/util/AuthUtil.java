// Stand-in for the sign-in framework's AuthUtil: the request's Credential (thread-local, else the HTTP session's "Credential") and string encryption.
package com.adventnet.authentication.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

public class AuthUtil
{
	/** Session attribute under which sign-in keeps the Credential. */
	public static final String CREDENTIAL = "Credential";
	private static final ThreadLocal<Credential> USER_CREDENTIAL = new ThreadLocal<>();

	/**
	 * The Credential set for this thread; on a request thread without one, the Credential kept in
	 * the current request's HTTP session. Null when nobody is signed in.
	 */
	public static Credential getUserCredential()
	{
		Credential cred = USER_CREDENTIAL.get();
		HttpServletRequest request = SecurityUtil.getCurrentRequest();
		if(cred == null && request != null)
		{
			HttpSession session = request.getSession(false);
			cred = session == null ? null : (Credential) session.getAttribute(CREDENTIAL);
		}
		return cred;
	}

	/** Sets the thread's Credential (e.g. a worker thread acting for the user); null clears it. */
	public static void setUserCredential(Credential cred)
	{
		if(cred == null)
		{
			USER_CREDENTIAL.remove();
		}
		else
		{
			USER_CREDENTIAL.set(cred);
		}
	}

	public static String encryptString(String value)
	{
		return CryptoUtil.encrypt(value);
	}

	public static String decryptString(String value)
	{
		return CryptoUtil.decrypt(value);
	}
}
