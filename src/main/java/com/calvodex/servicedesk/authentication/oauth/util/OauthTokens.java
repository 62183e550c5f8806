/*
 * Immutable holder for the tokens parsed from a token endpoint answer; OauthUtil always sets the
 * access token, while the refresh and ID tokens are null when the answer lacks them.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

/**
 * Tokens returned by an OAuth token endpoint: access token, refresh token and, for OpenID
 * Connect providers, the ID token (its compact JWT form as value). Absent ones are null.
 */
public class OauthTokens
{
	private final AccessToken accessToken;
	private final RefreshToken refreshToken;
	/**
	 * Kept as a plain identifier, so the JWT is neither parsed nor checked here.
	 */
	private final Identifier idToken;

	public OauthTokens(AccessToken accessToken, RefreshToken refreshToken, Identifier idToken)
	{
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.idToken = idToken;
	}

	public AccessToken getAccessToken()
	{
		return accessToken;
	}

	public RefreshToken getRefreshToken()
	{
		return refreshToken;
	}

	public Identifier getIdToken()
	{
		return idToken;
	}
}
