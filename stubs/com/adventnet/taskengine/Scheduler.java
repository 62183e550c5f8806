// Stand-in for the outside library class com.adventnet.taskengine.Scheduler.
package com.adventnet.taskengine;

public class Scheduler
{
}
