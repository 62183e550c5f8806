/*
 * Reads the configuration row of one category from the entity's table and answers it as a bean
 * built for the current request. It fails with error 4001, naming "category", when no row matches.
 * The table and the column both come from the entity's metadata, so the handler keeps no state of
 * its own.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/** Handler of the per-category configuration (entity_category_config) rows. */
public class EntityCategoryConfigHandler extends DefaultEntityHandler
{
	public EntityCategoryConfigHandler(Entity entity) {
		super(entity);
	}

	/** The configuration of the category; 4001 when the category has none. */
	public EntityBeanObject getEntityCategoryConfigBean(Long categoryId) throws Exception {
		Field category = entity.getFieldByName("category");
		// The column is the one the entity's "category" field maps to.
		DataObject d = DataAccess.get(getTableName(), new Criteria(Column.getColumn(getTableName(), category.getColumnName()), categoryId, QueryConstants.EQUAL));
		if (d.isEmpty()) {
			throw new SDPAPIException(4001, "category");
		}
		return convertToJSON(APIContext.getAPIRequest(), d);
	}
}
