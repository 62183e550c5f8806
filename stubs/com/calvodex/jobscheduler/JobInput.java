// Stand-in for a job scheduler job input: the job's JSON data.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput
{
	final JSONObject data;

	public JobInput(JSONObject data)
	{
		this.data = data;
	}
}
