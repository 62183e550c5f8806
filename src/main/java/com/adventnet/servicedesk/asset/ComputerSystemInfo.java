package com.adventnet.servicedesk.asset;

public class ComputerSystemInfo extends Exception
{
}
