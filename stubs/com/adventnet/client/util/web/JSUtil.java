// Stand-in for the web client's JavaScript helper: escapes a string for use inside a JavaScript string literal.
package com.adventnet.client.util.web;

public class JSUtil
{
	public static String getEscapedString(String value)
	{
		if(value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for(char c : value.toCharArray())
		{
			switch(c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\x3C"); break;
				case '>': sb.append("\\x3E"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
