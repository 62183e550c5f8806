// Stand-in for the outside library class com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder.
package com.calvodex.ads.fw.onpremise.logging.logforwarder.impl;

public class SyslogForwarder
{
}
