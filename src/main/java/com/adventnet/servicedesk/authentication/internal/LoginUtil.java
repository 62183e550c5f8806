package com.adventnet.servicedesk.authentication.internal;

public class LoginUtil
{
}
