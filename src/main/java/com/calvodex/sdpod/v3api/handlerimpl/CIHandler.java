package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Handler of configuration items (CI entities); rows are read as Ci beans. */
public class CIHandler extends DefaultEntityHandler
{
	public CIHandler(Entity entity) {
		super(entity);
	}
}
