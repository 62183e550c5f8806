/*
 * Builds query criteria and count queries over the Resources table, and reads or writes single
 * Resources columns, all through one lazily created shared instance. The criteria builders take
 * single values, arrays or collections of IDs, names, sites, helpdesks, states, categories and
 * types, and they usually return null for null input. Some builders narrow a one-element
 * collection to a single-value criteria, and most collection builders log at FINE and return null
 * above 5000 entries. The data object lookups build criteria here and pass them to the inherited
 * getDataObject(Criteria). Each column getter and setter creates a fresh Resource parser bound to
 * this instance and delegates to it by column name.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetDO extends CommonDO {
	private static final Logger LOGGER = Logger.getLogger(AssetDO.class.getName());
	/**
	 * Shared instance handed out by getInstance; it stays null until the first successful
	 * construction.
	 */
	private static AssetDO util = null;

	/**
	 * Creates the instance on the first call and returns the same object afterwards. If the
	 * constructor throws, the exception is logged at SEVERE, null is returned and util stays null,
	 * so the next call tries to construct it again.
	 */
	public static AssetDO getInstance() {
		if (util == null) {
			try {
				if (util == null) {
					util = new AssetDO();
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
			}
		}
		return util;
	}

	/**
	 * Parser for the Resources table. It is an inner, non-static class, so it can only be created
	 * from an AssetDO, whose reference it passes to ParserImpl.
	 */
	public class Resource<T> extends CommonDO.ParserImpl<T> {

		public Resource() {
			// Passes the enclosing AssetDO to ParserImpl, which ties the parser to this instance.
			super(AssetDO.this);
		}

		public String getTableName() {
			return "Resources";
		}
	}


	/**
	 * Returns a new raw Resource on every call; nothing is cached.
	 */
	public CommonDO.Parser getParserInstance() {
		return new Resource();
	}

	/**
	 * Builds a RESOURCEID criteria with the caller's comparator and passes id through untouched,
	 * so it may be a scalar, an array or a Column. A null id yields null instead of a criteria.
	 */
	public Criteria getCriteria(int comparator, Object id) {
		Criteria criteria = null;
		if (id != null) {
			criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, comparator);
		}
		return criteria;
	}
	
	/**
	 * A single Long uses comparator 0, as the UniqueValueHolder overload does; the Column and
	 * Long[] overloads use comparator 8.
	 */
	public Criteria getCriteria(Long id) {
		return getCriteria(0, id);
	}

	public Criteria getCriteria(Column ids) {
		return getCriteria(8, ids);
	}

	public Criteria getCriteria(UniqueValueHolder id) {
		return getCriteria(0, id);
	}
	
	/**
	 * Dispatches on the runtime type: a Column goes to comparator 8, a UniqueValueHolder goes to
	 * comparator 0, and anything else is converted with CommonUtil.getLong and used as a single
	 * ID. When that conversion yields null, the result is null.
	 */
	public Criteria getCriteria(Object idObj) {
		if (idObj instanceof Column) {
			return getCriteria((Column) idObj);
		}
		else if (idObj instanceof UniqueValueHolder) {
			return getCriteria((UniqueValueHolder) idObj);
		}
		Long id = CommonUtil.getLong(idObj);
		if (id == null) {
			if (CommonUtil.isValid(idObj)) {
				return null;
			}
			return null;
		}
		return getCriteria(id);
	}
	
	public Criteria getCriteria(Long[] ids) {
		return getCriteria(8, ids);
	}
	
	/**
	 * Example: null or empty gives null. {7} gives the comparator-0 criteria for 7. {7, 8, 9}
	 * becomes a Long[3] with comparator 8. A collection of 5001 IDs gives null after a FINE log.
	 */
	public Criteria getCriteria(Collection<Long> idCollection) {
		Criteria criteria = null;
		if (idCollection != null) {
			int size = idCollection.size();
			if (size == 1) {
				Long id = idCollection.iterator().next();
				criteria = getCriteria(id);
			}
			else if (size > 1) {
				// Above 5000 IDs no criteria is built and the caller gets null, the same result as
				// for empty input.
				if (5000 < size) {
					LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
				}
				else {
					Long[] ids = idCollection.toArray(new Long[size]);
					criteria = getCriteria(ids);
				}
			}
		}
		return criteria;
	}
	
	/**
	 * Unlike getCriteria(Collection), this overload does not narrow a single element. Even {7}
	 * becomes a one-element array used with the caller's comparator. A collection that
	 * CommonUtil.isValidCollection rejects, or one above 5000 entries, gives null.
	 */
	public Criteria getCriteria(int comparator, Collection<Long> ids) {
		if (CommonUtil.isValidCollection(ids)) {
			if (5000 >= ids.size()) {
				return getCriteria(comparator, ids.toArray(new Long[ids.size()]));
			}
			else {
				LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
			}
		}
		return null;
	}
	
	/**
	 * Same shape as the RESOURCEID builder, but on RESOURCENAME, with Boolean.FALSE passed as an
	 * extra Criteria argument that the ID criteria do not pass.
	 */
	public Criteria getNameCriteria(int comparator, Object name) {
		Criteria criteria = null;
		if (name != null) {
			criteria = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, comparator, Boolean.FALSE);
		}
		return criteria;
	}

	public Criteria getNameCriteria(String name) {
		return getNameCriteria(0, name);
	}

	public Criteria getNameCriteria(Column names) {
		return getNameCriteria(8, names);
	}

	/**
	 * Mirrors getCriteria(Object): a Column goes to comparator 8, and anything else is converted
	 * with CommonUtil.getString and used as one name. A null conversion gives null.
	 */
	public Criteria getNameCriteria(Object nameObj) {
		if (nameObj instanceof Column) {
			return getNameCriteria((Column) nameObj);
		}
		String name = CommonUtil.getString(nameObj);
		if (name == null) {
			if (CommonUtil.isValid(nameObj)) {
				return null;
			}
			return null;
		}
		return getNameCriteria(name);
	}

	public Criteria getNameCriteria(String[] names) {
		return getNameCriteria(8, names);
	}

	/**
	 * A single name gives the comparator-0 criteria, and two or more become a String[] with
	 * comparator 8. Unlike the ID version, this overload has no 5000 cap. Null or empty input
	 * gives null.
	 */
	public Criteria getNameCriteria(Collection<String> nameCollection) {
		Criteria criteria = null;
		if (nameCollection != null) {
			int size = nameCollection.size();
			if (size == 1) {
				String name = nameCollection.iterator().next();
				criteria = getNameCriteria(name);
			}
			else if (size > 1) {
				String[] names = nameCollection.toArray(new String[size]);
				criteria = getNameCriteria(names);
			}
		}
		return criteria;
	}

	/**
	 * The comparator-aware name version applies the 5000 cap and never narrows a single element.
	 */
	public Criteria getNameCriteria(int comparator, Collection<String> names) {
		if (CommonUtil.isValidCollection(names)) {
			if (5000 >= names.size()) {
				return getNameCriteria(comparator, names.toArray(new String[names.size()]));
			}
			else {
				LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
			}
		}
		return null;
	}
	
	/**
	 * Needs both values; if either is null the result is null. Name and site are matched by
	 * equality and joined with AND. The Boolean.FALSE argument used in getNameCriteria is not
	 * passed here.
	 */
	public Criteria getCriteria(String name, Long siteID) {
		Criteria criteria = null;
		if (name != null && siteID != null) {
			criteria = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("Resources", "SITEID"), siteID, QueryConstants.EQUAL));
		}
		return criteria;
	}
	
	/**
	 * Parameters come component first, but the ENTITY_ID part is built first. Example: (5, 9)
	 * gives ENTITY_ID = 9 AND COMPONENTID = 5. (null, 9) gives only ENTITY_ID = 9. (5, null) gives
	 * only COMPONENTID = 5. (null, null) gives null.
	 */
	public Criteria getCriteria(Long componentID, Long moduleID) {
		Criteria criteria = null;
		if (moduleID != null && componentID != null) {
			criteria = new Criteria(Column.getColumn("Resources", "ENTITY_ID"), moduleID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("Resources", "COMPONENTID"), componentID, QueryConstants.EQUAL));
		}
		else if (moduleID != null) {
			criteria = new Criteria(Column.getColumn("Resources", "ENTITY_ID"), moduleID, QueryConstants.EQUAL);
		}
		else if (componentID != null) {
			criteria = new Criteria(Column.getColumn("Resources", "COMPONENTID"), componentID, QueryConstants.EQUAL);
		}
		return criteria;
	}
	
	/**
	 * Only the component list is capped at 5000. When it exceeds that, the result is null, as
	 * with the other builders. The cap is not applied when there are
	 * no module IDs.
	 */
	public Criteria getCriteria(Collection<Long> componentIDs, Collection<Long> moduleIDs) {
		// Example: modules {1, 2} with components {3} gives ENTITY_ID IN (1, 2) AND COMPONENTID IN
		// (3). Modules {1, 2} with an empty component list keeps only the ENTITY_ID part. The
		// module list itself is never capped.
		Criteria criteria = null;
		if (moduleIDs != null && !moduleIDs.isEmpty()) {
			criteria = new Criteria(Column.getColumn("Resources", "ENTITY_ID"), moduleIDs.toArray(new Long[moduleIDs.size()]), QueryConstants.IN);
			if (componentIDs != null && !componentIDs.isEmpty()) {
				if (5000 < componentIDs.size()) {
					LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
					criteria = null;
				}
				else {
					criteria = criteria.and(new Criteria(Column.getColumn("Resources", "COMPONENTID"), componentIDs.toArray(new Long[componentIDs.size()]), QueryConstants.IN));
				}
			}
		}
		else if (componentIDs != null && !componentIDs.isEmpty()) {
			criteria = new Criteria(Column.getColumn("Resources", "COMPONENTID"), componentIDs.toArray(new Long[componentIDs.size()]), QueryConstants.IN);
		}
		return criteria;
	}	
	
	/**
	 * Built unconditionally, so this never returns null. It compares RESOURCEID against a null
	 * value.
	 */
	public Criteria getNullCriteria() {
		return new Criteria(Column.getColumn("Resources", "RESOURCEID"), null, QueryConstants.EQUAL);
	}
	
	public Criteria getSiteCriteria(Long siteID) {
		Criteria criteria = null;
		if (siteID != null) {
			criteria = new Criteria(Column.getColumn("Resources", "SITEID"), siteID, QueryConstants.EQUAL);
		}
		return criteria;
	}
	
	/**
	 * Same as getNullCriteria, but on SITEID; it always returns a criteria.
	 */
	public Criteria getNullSiteCriteria() {
		return new Criteria(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
	}
	
	/**
	 * Uses CommonUtil.isValid rather than a plain null check, so any ID that isValid rejects also
	 * yields null.
	 */
	public Criteria getHelpdeskCriteria(Long helpdeskID) {
		Criteria criteria = null;
		if (CommonUtil.isValid(helpdeskID)) {
			criteria = new Criteria(Column.getColumn("Resources", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
		}
		return criteria;
	}
	
	/**
	 * Builds an IN criteria on HELPDESKID for a valid collection of up to 5000 IDs. It does not
	 * narrow a single element, so {4} becomes IN (4).
	 */
	public Criteria getHelpdeskCriteria(Collection<Long> helpdeskIDs) {
		Criteria criteria = null;
		if(CommonUtil.isValidCollection(helpdeskIDs)) {
			if(5000 < helpdeskIDs.size()) {
				LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
			}
			else {
				criteria = new Criteria(Column.getColumn("Resources", "HELPDESKID"), helpdeskIDs.toArray(new Long[helpdeskIDs.size()]), QueryConstants.IN);
			}
		}
		return criteria;
	}
	
	public Criteria getResourceStateCriteria(Long resourceStateID) {
		Criteria criteria = null;
		if (CommonUtil.isValid(resourceStateID)) {
			criteria = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), resourceStateID, QueryConstants.EQUAL);
		}
		return criteria;
	}
	
	/**
	 * Accepts only a valid collection with fewer than 5000 entries, so exactly 5000 gives null
	 * here, while the other builders accept 5000. An invalid collection also gives null.
	 */
	public Criteria getResourceStateCriteria(Collection<Long> resourceStateIDs) {
		Criteria criteria = null;
		if (CommonUtil.isValidCollection(resourceStateIDs) && 5000 > resourceStateIDs.size()) {
			criteria = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), resourceStateIDs.toArray(new Long[resourceStateIDs.size()]), QueryConstants.IN);
		}
		else {
			LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
		}
		return criteria;
	}

	/**
	 * Passes the caller's comparator and value straight through to RESOURCESTATEID; only a null
	 * value yields null.
	 */
	public Criteria getResourceStateCriteria(int comparator, Object resourceStateObject) {
		Criteria criteria = null;
		if (resourceStateObject != null) {
			criteria = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), resourceStateObject, comparator);
		}
		return criteria;
	}
	
	public Criteria getAssetCategoryCriteria(Long assetCategoryID) {
		Criteria criteria = null;
		if (assetCategoryID != null) {
			criteria = new Criteria(Column.getColumn("Resources", "RESOURCECATEGORYID"), assetCategoryID, QueryConstants.EQUAL);
		}
		return criteria;
	}
	
	/**
	 * Same contract as the helpdesk collection builder, but on RESOURCECATEGORYID, with a plain
	 * null-or-empty check instead of CommonUtil.isValidCollection.
	 */
	public Criteria getAssetCategoryCriteria(Collection<Long> assetCategoryIDs) {
		Criteria criteria = null;
		if (assetCategoryIDs != null && !assetCategoryIDs.isEmpty()) {
			if(5000 < assetCategoryIDs.size()) {
				LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
			}
			else {
				criteria = new Criteria(Column.getColumn("Resources", "RESOURCECATEGORYID"), assetCategoryIDs.toArray(new Long[assetCategoryIDs.size()]), QueryConstants.IN);
			}
		}
		return criteria;
	}
	
	public Criteria getAssetTypeCriteria(Long assetTypeID) {
		Criteria criteria = null;
		if (assetTypeID != null) {
			criteria = new Criteria(Column.getColumn("Resources", "RESOURCETYPEID"), assetTypeID, QueryConstants.EQUAL);
		}
		return criteria;
	}
	
	/**
	 * Only a null array yields null. Any non-null array, including an empty one, is used as-is in
	 * an IN criteria with no size cap.
	 */
	public Criteria getAssetTypeCriteria(Long[] assetTypeIDs) {
		Criteria criteria = null;
		if (assetTypeIDs != null) {
			criteria = new Criteria(Column.getColumn("Resources", "RESOURCETYPEID"), assetTypeIDs, QueryConstants.IN);
		}
		return criteria;
	}
	
	/**
	 * Same narrowing as getCriteria(Collection): one ID uses EQUAL, and 2 to 5000 IDs use the
	 * Long[] IN overload. Null, empty or oversized input gives null.
	 */
	public Criteria getAssetTypeCriteria(Collection<Long> assetTypeIDCollection) {
		Criteria criteria = null;
		if (assetTypeIDCollection != null) {
			int size = assetTypeIDCollection.size();
			if (size == 1) {
				Long assetTypeID = assetTypeIDCollection.iterator().next();
				criteria = getAssetTypeCriteria(assetTypeID);
			}
			else if (size > 1) {
				if (5000 < size) {
					LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
				}
				else {
					Long[] assetTypeIDs = assetTypeIDCollection.toArray(new Long[size]);
					criteria = getAssetTypeCriteria(assetTypeIDs);
				}
			}
		}
		return criteria;
	}
	
	public Criteria getDepreciationCalculatedCriteria(Boolean isDepreciationCalculated) {
		Criteria criteria = null;
		if (isDepreciationCalculated != null) {
			criteria = new Criteria(Column.getColumn("Resources", "ISDEPRECIATIONCALCULATED"), isDepreciationCalculated, QueryConstants.EQUAL);
		}
		return criteria;
	}

	public DataObject getDataObjectWithAllRecords() {
		return null;
	}

	/**
	 * Counts RESOURCEID over the rows matching criteria. A null criteria returns null without
	 * running a query, so callers must tell that null apart from a real count.
	 */
	public Long getCount(Criteria criteria) throws Exception {
		Long count = null;
		if (criteria != null) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resources"));
			selectQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID").count());
			selectQuery.setCriteria(criteria);
			count = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
		}
		return count;
	}

	/**
	 * Needs both a criteria and a group-by clause, otherwise it returns null without querying.
	 * groupByColumn should match the grouping in groupByClause. Example: grouping by SITEID with
	 * result rows [301, 4] and [302, 1] gives the map {301=4, 302=1}.
	 */
	public HashMap getCounts(Criteria criteria, String groupByColumn, GroupByClause groupByClause) throws Exception {
		HashMap countMap = null;
		if (criteria != null && groupByClause != null) {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resources"));
				selectQuery.addSelectColumn(Column.getColumn("Resources", groupByColumn));
				selectQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID").count());
				selectQuery.setCriteria(criteria);
				selectQuery.setGroupByClause(groupByClause);
				List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(selectQuery, false);
				countMap = new HashMap<>();
				for (Object[] objArr : result) {
					// Relies on the select order above: index 0 is the group column value and
					// index 1 is the count. If two rows share the same first value, the later put
					// wins.
					countMap.put(objArr[0], objArr[1]);
				}
		}
		return countMap;
	}
	
	/**
	 * Sets no criteria, so the whole table is grouped. The count is selected first and the
	 * groupByColumns follow, so in each Object[] index 0 is the count, the reverse of the other
	 * getCounts.
	 */
	public List<Object[]> getCounts(List<Column> groupByColumns, GroupByClause groupByClause) throws Exception {
		List<Object[]> result = null;
		if (groupByClause != null) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resources"));
			selectQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID").count());
			for(Column column : groupByColumns) {
				selectQuery.addSelectColumn(column);
			}
			selectQuery.setGroupByClause(groupByClause);
			result = DButilities.getInstance().executeAndGetValueFromDB(selectQuery, false);
		}
		return result;
	}

	/**
	 * Java picks the getCriteria(Object) overload at compile time, so the runtime dispatch there
	 * decides how id becomes a criteria.
	 */
	public com.adventnet.persistence.DataObject getDataObject(Object id) throws DataAccessException {
		Criteria criteria = getCriteria(id);
		return getDataObject(criteria);
	}
	
	/**
	 * Goes through getCriteria(Collection<Long>), so the one-element narrowing and the 5000 cap
	 * apply before the lookup.
	 */
	public com.adventnet.persistence.DataObject getDataObject(Collection<Long> ids) throws DataAccessException {
		Criteria criteria = getCriteria(ids);
		return getDataObject(criteria);
	}	
	
	/**
	 * Uses the single-name, comparator-0 name criteria; a null name reaches getDataObject as a
	 * null criteria.
	 */
	public com.adventnet.persistence.DataObject getDataObject(String name) throws DataAccessException {
		Criteria criteria = getNameCriteria(name);
		return getDataObject(criteria);
	}
	
	public com.adventnet.persistence.DataObject getDataObject(String name, Long siteID) throws DataAccessException {
		Criteria criteria = getCriteria(name, siteID);
		return getDataObject(criteria);
	}
	
	public com.adventnet.persistence.DataObject getDataObject(Long componentID, Long moduleID) throws DataAccessException {
		Criteria criteria = getCriteria(componentID, moduleID);
		return getDataObject(criteria);
	}
	
	public com.adventnet.persistence.DataObject getDataObject(Collection<Long> componentIDs, Collection<Long> moduleIDs) throws DataAccessException {
		Criteria criteria = getCriteria(componentIDs, moduleIDs);
		return getDataObject(criteria);
	}
	
	/**
	 * An unchecked cast: the caller's target type decides T, and a mismatch surfaces as a
	 * ClassCastException where the result is assigned.
	 */
	public <T> T getResourceID(Row row) throws com.adventnet.persistence.DataAccessException {
		return (T) new Resource().getValue("RESOURCEID", row);
	}
	
	public void setResourceID(Object id, Row row) throws DataAccessException {
		new Resource().setValue("RESOURCEID", id, row);
	}

	public <T> T getResourceID(DataObject dataObject) throws com.adventnet.persistence.DataAccessException {
		return (T) new Resource().getValue("RESOURCEID", dataObject);
	}
	
	/**
	 * Passes the criteria and the data object to Resource.setValue for RESOURCEID; which rows
	 * change is decided there.
	 */
	public void setResourceID(Object id, Criteria criteria, DataObject dataObject) throws DataAccessException {
		new Resource().setValue("RESOURCEID", id, criteria, dataObject);
	}

	/**
	 * Reads RESOURCEID through getValues, the collection counterpart of getValue.
	 */
	public Collection<Long> getResourceIDs(DataObject dataObject) throws com.adventnet.persistence.DataAccessException {
		return new Resource().getValues("RESOURCEID", dataObject);
	}
	
	/**
	 * Each name accessor uses a fresh Resource parser, like the ID accessors; no parser state
	 * carries over between calls.
	 */
	public String getResourceName(Row row) throws com.adventnet.persistence.DataAccessException {
		return (String) new Resource().getValue("RESOURCENAME", row);
	}
	
	public void setResourceName(String name, Row row) throws DataAccessException {
		new Resource().setValue("RESOURCENAME", name, row);
	}
	
	public String getResourceName(DataObject dataObject) throws com.adventnet.persistence.DataAccessException {
		return (String) new Resource().getValue("RESOURCENAME", dataObject);
	}
	
	public void setResourceName(String name, Criteria criteria, DataObject dataObject) throws DataAccessException {
		new Resource().setValue("RESOURCENAME", name, criteria, dataObject);
	}
	
	public Collection<String> getResourceNames(DataObject dataObject) throws com.adventnet.persistence.DataAccessException {
		return new Resource().getValues("RESOURCENAME", dataObject);
	}
	
	/**
	 * The Long accessors below cast whatever getValue returns, so a column holding another type
	 * fails with a ClassCastException here.
	 */
	public Long getComponentID(Row row) throws com.adventnet.persistence.DataAccessException {
		return (Long) new Resource().getValue("COMPONENTID", row);
	}
	
	public Long getComponentID(DataObject dataObject) throws com.adventnet.persistence.DataAccessException {
		return (Long) new Resource().getValue("COMPONENTID", dataObject);
	}
	
	public Long getEntityID(Row row) throws com.adventnet.persistence.DataAccessException {
		return (Long) new Resource().getValue("ENTITY_ID", row);
	}
	
	public Long getEntityID(DataObject dataObject) throws com.adventnet.persistence.DataAccessException {
		return (Long) new Resource().getValue("ENTITY_ID", dataObject);
	}
	
	public Long getAssetCategoryID(Row row) throws com.adventnet.persistence.DataAccessException {
		return (Long) new Resource().getValue("RESOURCECATEGORYID", row);
	}
	
	public Long getAssetCategoryID(DataObject dataObject) throws com.adventnet.persistence.DataAccessException {
		return (Long) new Resource().getValue("RESOURCECATEGORYID", dataObject);
	}
	
	public Long getAssetTypeID(Row row) throws com.adventnet.persistence.DataAccessException {
		return (Long) new Resource().getValue("RESOURCETYPEID", row);
	}
	
	public Long getAssetTypeID(DataObject dataObject) throws com.adventnet.persistence.DataAccessException {
		return (Long) new Resource().getValue("RESOURCETYPEID", dataObject);
	}
	
	public Long getSiteID(Row row) throws com.adventnet.persistence.DataAccessException {
		return (Long) new Resource().getValue("SITEID", row);
	}
	
	public Long getSiteID(DataObject dataObject) throws com.adventnet.persistence.DataAccessException {
		return (Long) new Resource().getValue("SITEID", dataObject);
	}
	
	public Long getAssetStateID(Row row) throws com.adventnet.persistence.DataAccessException {
		return (Long) new Resource().getValue("RESOURCESTATEID", row);
	}
	
	public Long getAssetStateID(DataObject dataObject) throws DataAccessException {
		return (Long) new Resource().getValue("RESOURCESTATEID", dataObject);
	}
	
	/**
	 * Casts the IS_ASSET_DEPRECIATION value to Boolean; there is only a DataObject variant of this
	 * reader.
	 */
	public Boolean isAssetDepreciation(DataObject dataObject) throws DataAccessException {
		return (Boolean) new Resource().getValue("IS_ASSET_DEPRECIATION", dataObject);
	}
	
	public Long getDepreciationID(DataObject dataObject) throws DataAccessException {
		return (Long) new Resource().getValue("DEPRECIATIONID", dataObject);
	}
	
	public void setIsDepreciationConfigured(Boolean isDepreciationConfigured, Row row) throws DataAccessException {
		new Resource().setValue("ISDEPRECIATIONCONFIGURED", isDepreciationConfigured, row);
	}
	
	/**
	 * The criteria-based depreciation setters declare Exception rather than DataAccessException,
	 * unlike the Row-based setters.
	 */
	public void setIsDepreciationConfigured(Boolean isDepreciationConfigured, Criteria criteria, DataObject dataObject) throws Exception {
		new Resource().setValue("ISDEPRECIATIONCONFIGURED", isDepreciationConfigured, criteria, dataObject);
	}
	public void setIsDepreciationCalculated(Boolean isDepreciationCalculated, Row row) throws DataAccessException {
		new Resource().setValue("ISDEPRECIATIONCALCULATED", isDepreciationCalculated, row);
	}
	
	public void setIsDepreciationCalculated(Boolean isDepreciationCalculated, Criteria criteria, DataObject dataObject) throws Exception {
		new Resource().setValue("ISDEPRECIATIONCALCULATED", isDepreciationCalculated, criteria, dataObject);
	}

	public void setIsPersonal(Boolean isPersonal, Row row) throws DataAccessException {
		new Resource().setValue("ISPERSONAL", isPersonal, row);
	}

	/**
	 * Passes the criteria and the data object to setValue for ISPERSONAL, as the other
	 * criteria-based setters do.
	 */
	public void setIsPersonal(Boolean isPersonal, Criteria criteria, DataObject dataObject) throws DataAccessException {
		new Resource().setValue("ISPERSONAL", isPersonal, criteria, dataObject);
	}

}
