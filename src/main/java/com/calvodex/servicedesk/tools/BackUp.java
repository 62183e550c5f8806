package com.calvodex.servicedesk.tools;

public class BackUp
{
}
