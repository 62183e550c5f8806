/*
 * Carries the caller's parameters plus a random nonce as a Base64url string of their JSON, used as
 * the OAuth state value. serialize produces the string placed in the authorization request, and
 * parse rebuilds an instance from the callback's state. equals then compares the two by their full
 * parameter maps, nonce included.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The OAuth "state" sent to the provider and checked on its callback: the caller's parameters
 * (module, credential id ...) plus a random nonce, carried as URL-safe Base64 of their JSON.
 */
public class OauthState
{
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Copied from the caller's map at construction, but handed out mutable by getParams.
	 */
	private final Map<String, String> params;

	public OauthState(Map<String, String> params)
	{
		// Copies the map so that later changes to the caller's map do not alter this state.
		this.params = new HashMap<String, String>(params);
		// A nonce already present is kept, which lets parse rebuild an equal instance from a
		// serialized one instead of adding a new nonce.
		if (!this.params.containsKey("nonce")) {
			// 16 random bytes give a 22-character unpadded Base64url nonce.
			byte[] nonce = new byte[16];
			RANDOM.nextBytes(nonce);
			this.params.put("nonce", Base64.getUrlEncoder().withoutPadding().encodeToString(nonce));
		}
	}

	public static OauthState parse(String state)
	{
		// Invalid Base64 throws IllegalArgumentException and text that is not a JSON object throws
		// JSONException; every value must be a string.
		JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(state), StandardCharsets.UTF_8));
		Map<String, String> params = new HashMap<String, String>();
		for (String key : json.keySet()) {
			params.put(key, json.getString(key));
		}
		return new OauthState(params);
	}

	public Map<String, String> getParams()
	{
		// This is the live map: changing it changes what serialize, equals and hashCode see.
		return params;
	}

	public String serialize()
	{
		// Key order follows the HashMap, so two equal states may serialize differently; compare
		// with equals after parse, not by string.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two states are equal only when every key and value match, so a changed nonce or
		// parameter fails the callback check.
		return obj instanceof OauthState && ((OauthState) obj).params.equals(params);
	}

	@Override
	public int hashCode()
	{
		return params.hashCode();
	}

	@Override
	public String toString()
	{
		return serialize();
	}
}
