// Stand-in for the sign-in framework's SAML settings: the enabled identity provider's settings as read from the SAMLIDP table.
package com.adventnet.authentication.saml.settings;

public class SamlSettings
{
	private final String idpSingleLogoutServiceUrl;

	public SamlSettings(String idpSingleLogoutServiceUrl)
	{
		this.idpSingleLogoutServiceUrl = idpSingleLogoutServiceUrl;
	}

	/** The IdP's logout URL; null when the IdP has none. */
	public String getIdpSingleLogoutServiceUrl()
	{
		return idpSingleLogoutServiceUrl;
	}
}
