package com.calvodex.servicedesk.asset.dc;

public class DCAPIException extends Exception
{
}
