// Stand-in for the task engine's TaskContext: carries the user object handed to a task run.
package com.adventnet.taskengine;

public class TaskContext
{
	private Object userObject;

	public Object getUserObject()
	{
		return userObject;
	}

	public void setUserObject(Object userObject)
	{
		this.userObject = userObject;
	}
}
