package com.calvodex.servicedesk.v3api.entity;

public class SDModule
{
}
