package com.adventnet.servicedesk.mesolutions.sso;

public class SDPAuthenticationUtil
{
}
