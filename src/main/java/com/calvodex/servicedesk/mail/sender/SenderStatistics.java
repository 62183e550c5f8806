package com.calvodex.servicedesk.mail.sender;

public class SenderStatistics
{
}
