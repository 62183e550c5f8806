// Stand-in for the framework's query builder: an entity's fields and conditions, mapped to a table and columns by the settings sqlbuilder.<entity> and sqlbuilder.<entity>.<field>.
package com.calvodex.framework.sqlbuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class QueryGenerator
{
	private static final Properties MAPPING = new Properties();
	private final String entity;
	private final List<String> fields = new ArrayList<>();
	private final List<Compare> conditions = new ArrayList<>();

	static
	{
		try(InputStream in = QueryGenerator.class.getResourceAsStream("/servicedesk.properties"))
		{
			if(in != null)
			{
				MAPPING.load(in);
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Settings not read", e);
		}
	}

	public QueryGenerator(String entity)
	{
		this.entity = entity;
	}

	public void addFields(String[] names)
	{
		fields.addAll(List.of(names));
	}

	public void addCriteria(Compare condition)
	{
		conditions.add(condition);
	}

	/** All columns of the entity's table (so rows keep their keys), the fields checked to be mapped, the conditions ANDed. */
	SelectQuery toSelectQuery()
	{
		String table = map("sqlbuilder." + entity);
		SelectQuery sq = new SelectQueryImpl(new Table(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		fields.forEach(f -> map("sqlbuilder." + entity + "." + f));
		Criteria criteria = null;
		for(Compare c : conditions)
		{
			for(Object[] t : c.terms)
			{
				Criteria term = new Criteria(Column.getColumn(table, map("sqlbuilder." + entity + "." + t[0])), t[1], (Integer) t[2]);
				criteria = criteria == null ? term : criteria.and(term);
			}
		}
		if(criteria != null)
		{
			sq.setCriteria(criteria);
		}
		return sq;
	}

	private static String map(String key)
	{
		String name = MAPPING.getProperty(key);
		if(name == null || name.trim().isEmpty())
		{
			throw new IllegalArgumentException("No mapping " + key + " in servicedesk.properties");
		}
		return name.trim();
	}
}
