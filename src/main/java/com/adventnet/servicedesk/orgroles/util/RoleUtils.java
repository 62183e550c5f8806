package com.adventnet.servicedesk.orgroles.util;

public class RoleUtils
{
}
