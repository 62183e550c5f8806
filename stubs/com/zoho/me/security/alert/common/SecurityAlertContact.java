// Stand-in for the outside library class com.zoho.me.security.alert.common.SecurityAlertContact.
package com.zoho.me.security.alert.common;

public class SecurityAlertContact
{
}
