package com.adventnet.servicedesk.software.servlet;

public class SWCompliance
{
}
