// Stand-in for the request-security library's HTML encoder: escapes text for HTML element content and attributes.
package com.adventnet.iam.xss;

public class IAMEncoder
{
	public static String encodeHTML(String value)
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
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#x27;"); break;
				case '/': sb.append("&#x2f;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
