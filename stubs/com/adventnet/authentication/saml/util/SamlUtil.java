// Stand-in for the outside library class com.adventnet.authentication.saml.util.SamlUtil.
package com.adventnet.authentication.saml.util;

public class SamlUtil
{
}
