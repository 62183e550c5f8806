package com.calvodex.servicedesk.mailutils;

public class MailException extends Exception
{
}
