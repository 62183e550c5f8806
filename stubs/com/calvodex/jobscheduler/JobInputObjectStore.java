// Stand-in for the outside library class com.calvodex.jobscheduler.JobInputObjectStore.
package com.calvodex.jobscheduler;

public class JobInputObjectStore
{
}
