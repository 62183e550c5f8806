// Stand-in for the directory framework's syslog forwarder class; callers only name it as a log forwarding configuration's FORWARDER_CLASS.
package com.calvodex.ads.fw.onpremise.logging.logforwarder.impl;

public class SyslogForwarder
{
}
