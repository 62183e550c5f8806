// Stand-in for the job scheduler's store of in-memory objects that go with a job input (callers add none).
package com.calvodex.jobscheduler;

public class JobInputObjectStore
{
}
