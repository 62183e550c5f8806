package com.adventnet.servicedesk.security;

public class Encoder
{
}
