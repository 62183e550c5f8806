// Stand-in for the outside library class com.calvodex.jobscheduler.JobInput.
package com.calvodex.jobscheduler;

public class JobInput
{
}
