// Stand-in for the outside library class com.adventnet.authentication.saml.settings.SamlSettings.
package com.adventnet.authentication.saml.settings;

public class SamlSettings
{
}
