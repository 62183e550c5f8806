package com.calvodex.servicedesk.mailutils;

public class OutgoingMail
{
}
