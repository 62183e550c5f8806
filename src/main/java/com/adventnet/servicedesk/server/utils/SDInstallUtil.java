package com.adventnet.servicedesk.server.utils;

public class SDInstallUtil
{
}
