package com.calvodex.servicedesk.mailutils;

public class MailAuthType
{
}
