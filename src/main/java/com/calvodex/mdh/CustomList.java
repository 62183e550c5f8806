package com.calvodex.mdh;

public class CustomList
{
}
