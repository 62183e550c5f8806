/*
 * Gives the API framework its message lookups and the decryption of encrypted field values. Each
 * call passes straight to EntityMessages or AuthUtil, and a product can subclass the class to
 * change them.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/** The product's services the API framework uses: messages and stored secrets. The product may extend it. */
public class ApiInterface
{
	public String getI18nMsg(String key) {
		return EntityMessages.getI18NString(key);
	}

	public String getMessageForErrorCode(int code) {
		return EntityMessages.getMessageForCode(code);
	}

	/** The clear value of an encrypted field's stored value. */
	public String decrypt(String value, Field field) {
		return value == null || field == null || !field.isEncrypted() ? value : AuthUtil.decryptString(value);
	}
}
