package com.adventnet.servicedesk;

public class ServiceDeskException extends Exception
{
}
