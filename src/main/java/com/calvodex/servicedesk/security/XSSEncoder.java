package com.calvodex.servicedesk.security;

public class XSSEncoder
{
}
