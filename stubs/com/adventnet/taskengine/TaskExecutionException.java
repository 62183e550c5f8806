// Stand-in for the task engine's exception for a failed task run.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception
{
}
