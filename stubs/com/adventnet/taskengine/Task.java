// Stand-in for the outside library class com.adventnet.taskengine.Task.
package com.adventnet.taskengine;

public interface Task
{
}
