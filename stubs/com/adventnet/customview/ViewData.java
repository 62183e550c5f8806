// Stand-in for the custom-view framework's view data: holds the table model built for a request.
package com.adventnet.customview;

public class ViewData
{
	private final Object model;

	ViewData(Object model)
	{
		this.model = model;
	}

	public Object getModel()
	{
		return model;
	}

	@Override
	public String toString()
	{
		return "ViewData[" + model + "]";
	}
}
