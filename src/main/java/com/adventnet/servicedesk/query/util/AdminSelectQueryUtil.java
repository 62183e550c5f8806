package com.adventnet.servicedesk.query.util;

public class AdminSelectQueryUtil
{
}
