// Stand-in for the outside library class com.calvodex.jobscheduler.JobQueue.
package com.calvodex.jobscheduler;

public class JobQueue
{
}
