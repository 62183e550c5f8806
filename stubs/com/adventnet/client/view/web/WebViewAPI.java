// Stand-in for the outside library class com.adventnet.client.view.web.WebViewAPI.
package com.adventnet.client.view.web;

public class WebViewAPI
{
}
