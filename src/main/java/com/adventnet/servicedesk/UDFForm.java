package com.adventnet.servicedesk;

public class UDFForm
{
}
