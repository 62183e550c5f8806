package com.calvodex.servicedesk.mvc;

public class ActionMapping
{
}
