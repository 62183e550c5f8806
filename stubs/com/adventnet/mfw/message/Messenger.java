// Stand-in for the outside library class com.adventnet.mfw.message.Messenger.
package com.adventnet.mfw.message;

public class Messenger
{
}
