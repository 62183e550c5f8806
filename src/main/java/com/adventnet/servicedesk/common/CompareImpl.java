package com.adventnet.servicedesk.common;

public class CompareImpl
{
}
