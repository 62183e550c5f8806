package com.calvodex.servicedesk.mailutils;

public class OutgoingMailBuilder
{
}
