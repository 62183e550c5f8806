/*
 * Builds a by-name map of the features a module has, from two tables. getEntityFeatureMap first
 * loads every feature id and name and seeds the map with the category's default features. It then
 * adds or replaces entries with the module's mapped features and their configuration.
 * isFeatureEnabled instead asks the SDModule returned by SDModuleUtil.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONObject;

/**
 * Reads the module features: the feature definitions (EntityFeatureDefinition) and the features enabled on
 * each module (EntityFeatureMapping, with the administrator's configuration as JSON).
 */
public class SDConfigurationUtil
{
	private static final Logger logger = Logger.getLogger(SDConfigurationUtil.class.getName());

	/** Feature id to feature name, for every defined feature. */
	public static BidiMap<Long, String> getFeatureNameMap() throws Exception
	{
		BidiMap<Long, String> map = new DualHashBidiMap<Long, String>();
		DataObject dobj = DataAccessUtil.getInstance().get("EntityFeatureDefinition", (Criteria) null);
		for (Iterator it = dobj.getRows("EntityFeatureDefinition"); it.hasNext();) {
			Row row = (Row) it.next();
			// The map is bidirectional, so if two features shared a name, the later id would push
			// out the earlier one.
			map.put(row.getLong("FEATURE_ID"), row.getString("NAME"));
		}
		return map;
	}

	/**
	 * The features enabled on the module in the portal (or in every portal), and the features that the
	 * module's category has on by default, by name.
	 */
	public static Map<String, SDFeature> getEntityFeatureMap(Long entityId, Long categoryId, Long portalId) throws Exception
	{
		Map<String, SDFeature> features = new LinkedHashMap<String, SDFeature>();
		BidiMap<Long, String> names = getFeatureNameMap();
		if (categoryId != null) {
			Criteria defaultCrit = new Criteria(Column.getColumn("EntityFeatureDefinition", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("EntityFeatureDefinition", "IS_DEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
			DataObject defaults = DataAccessUtil.getInstance().get("EntityFeatureDefinition", defaultCrit);
			for (Iterator it = defaults.getRows("EntityFeatureDefinition"); it.hasNext();) {
				Row row = (Row) it.next();
				// Defaults carry no configuration. A mapping row with the same name replaces the
				// entry later, while the LinkedHashMap keeps that key at its first position.
				features.put(row.getString("NAME"), new SDFeature(row.getString("NAME"), null));
			}
		}
		Criteria crit = new Criteria(Column.getColumn("EntityFeatureMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
		// Rows whose HELPDESKID is null are always asked for. A portal id widens the match to that
		// portal's rows, so a null portal id gives only the rows without a helpdesk.
		Criteria portalCrit = new Criteria(Column.getColumn("EntityFeatureMapping", "HELPDESKID"), null, QueryConstants.EQUAL);
		if (portalId != null) {
			portalCrit = portalCrit.or(new Criteria(Column.getColumn("EntityFeatureMapping", "HELPDESKID"), portalId, QueryConstants.EQUAL));
		}
		DataObject dobj = DataAccessUtil.getInstance().get("EntityFeatureMapping", crit.and(portalCrit));
		for (Iterator it = dobj.getRows("EntityFeatureMapping"); it.hasNext();) {
			Row row = (Row) it.next();
			String name = names.get(row.getLong("FEATURE_ID"));
			String config = row.getString("CONFIGURATIONS");
			// Mapping rows whose feature id has no definition are skipped. An empty or null
			// CONFIGURATIONS gives a feature with a null configuration rather than an empty
			// object.
			if (name != null) {
				features.put(name, new SDFeature(name, config != null && !config.isEmpty() ? new JSONObject(config) : null));
			}
		}
		return features;
	}

	public static boolean isFeatureEnabled(String entityName, String featureName) throws Exception
	{
		SDModule module = SDModuleUtil.getModuleDetails(entityName);
		return module != null && module.isFeatureEnabled(featureName);
	}
}
