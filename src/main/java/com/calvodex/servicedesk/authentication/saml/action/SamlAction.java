package com.calvodex.servicedesk.authentication.saml.action;

public class SamlAction
{
}
