// Stand-in for the directory framework's REST client: posts form parameters to a URL and returns the response body.
package com.calvodex.ads.fw.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RestAPIUtil
{
	public static String getConnectionResult(String url, String params) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try(OutputStream out = con.getOutputStream())
		{
			out.write(params.getBytes(StandardCharsets.UTF_8));
		}
		try(InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream())
		{
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		finally
		{
			con.disconnect();
		}
	}
}
