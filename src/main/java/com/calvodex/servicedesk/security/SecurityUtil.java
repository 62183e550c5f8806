package com.calvodex.servicedesk.security;

public class SecurityUtil
{
}
