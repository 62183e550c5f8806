// Stand-in for the outside library class com.calvodex.framework.dto.DataTransferObject.
package com.calvodex.framework.dto;

public class DataTransferObject
{
}
