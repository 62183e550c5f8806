// Stand-in for the outside library class com.calvodex.zrmeinteg.sdputils.ZRUDFHandler.
package com.calvodex.zrmeinteg.sdputils;

public class ZRUDFHandler
{
}
