// Stand-in for the outside library class com.adventnet.taskengine.TaskExecutionException.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception
{
}
