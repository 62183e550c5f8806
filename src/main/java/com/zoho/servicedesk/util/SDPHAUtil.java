package com.zoho.servicedesk.util;

public class SDPHAUtil
{
}
