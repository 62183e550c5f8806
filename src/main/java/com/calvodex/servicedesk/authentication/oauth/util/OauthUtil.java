package com.calvodex.servicedesk.authentication.oauth.util;

public class OauthUtil
{
}
