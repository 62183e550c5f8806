/*
 * Looks up an EntityCategories id by category name by passing the name straight to
 * CustomModuleUtil.getCategoryId.
 */
package com.calvodex.servicedesk.utils;

/**
 * Module categories (asset, cmdb, custom_module, ...) of EntityCategories.
 */
public class CustomModuleCategoryUtil
{
	public static Long getEntityCategoryID(String categoryName) throws Exception
	{
		return CustomModuleUtil.getCategoryId(categoryName);
	}
}
