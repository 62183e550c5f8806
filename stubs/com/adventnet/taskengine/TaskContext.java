// Stand-in for the outside library class com.adventnet.taskengine.TaskContext.
package com.adventnet.taskengine;

public class TaskContext
{
}
