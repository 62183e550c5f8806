package com.adventnet.servicedesk.tools;

public class ConnectionUtil
{
}
