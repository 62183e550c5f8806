// Stand-in for the outside library class com.adventnet.mfw.service.Service.
package com.adventnet.mfw.service;

public interface Service
{
}
