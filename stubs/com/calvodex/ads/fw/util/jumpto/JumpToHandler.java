// Stand-in for the outside library class com.calvodex.ads.fw.util.jumpto.JumpToHandler.
package com.calvodex.ads.fw.util.jumpto;

public class JumpToHandler
{
}
