// Stand-in for the outside library class com.adventnet.mfw.message.MessageListener.
package com.adventnet.mfw.message;

public class MessageListener
{
}
