package com.calvodex.servicedesk.v3api.impl;

public class ApiImpl
{
}
