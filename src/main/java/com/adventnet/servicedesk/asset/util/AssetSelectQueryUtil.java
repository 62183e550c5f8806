/*
 * Builds table models for asset lists by running SelectQuery objects through the custom view
 * manager that ResourcesUtil provides. Both query overloads go through the same call, and the
 * view-name overload builds the only named list, the domain list, before handing it over.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Table models of asset list queries, run through the custom view manager.
 */
public class AssetSelectQueryUtil
{
	private static AssetSelectQueryUtil instance = null;

	public static synchronized AssetSelectQueryUtil getInstance()
	{
		if (instance == null) {
			instance = new AssetSelectQueryUtil();
		}
		return instance;
	}

	public CVTableModel getCVModel(SelectQuery query) throws Exception
	{
		// Wraps the query in a CustomViewRequest and casts the returned model, so the view manager
		// must return a CVTableModel.
		return (CVTableModel) ResourcesUtil.getInstance().getCustomViewManager().getData(new CustomViewRequest(query)).getModel();
	}

	public CVTableModel getModuleTableModel(SelectQuery query) throws Exception
	{
		// Same result as getCVModel(query); it adds no filtering or paging of its own.
		return getCVModel(query);
	}

	// The list of a named view; "domain" lists the domains with their controllers
	public CVTableModel getCVModel(String viewName) throws Exception
	{
		// Any name other than "domain", null included, is rejected with IllegalArgumentException
		// before a query is built.
		if (!"domain".equals(viewName)) {
			throw new IllegalArgumentException("No list view named " + viewName);
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));
		sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
		sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
		sq.addSelectColumn(Column.getColumn("DomainInfo", "COMMENTS"));
		sq.addSelectColumn(Column.getColumn("DomainInfo", "DISCOVERYSTATUS"));
		sq.addSelectColumn(Column.getColumn("SDActiveDirectoryInfo", "SERVER_NAME"));
		// The left join keeps domains that have no SDActiveDirectoryInfo row, with a null
		// SERVER_NAME. A domain with several such rows appears once for each of them.
		sq.addJoin(new Join("DomainInfo", "SDActiveDirectoryInfo", new String[]{"DOMAINID"}, new String[]{"DOMAIN_ID"}, Join.LEFT_JOIN));
		sq.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
		return getCVModel(sq);
	}
}
