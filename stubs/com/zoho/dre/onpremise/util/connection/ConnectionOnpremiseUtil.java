// Stand-in for the outside library class com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil.
package com.zoho.dre.onpremise.util.connection;

public class ConnectionOnpremiseUtil
{
}
