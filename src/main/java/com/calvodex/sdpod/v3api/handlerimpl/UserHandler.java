/*
 * Builds user beans and scopes user queries. convertToJSON lets the superclass build the bean. It
 * then adds each side value only when the entity declares that field, reading it through
 * ServiceDeskUtil, UserAPIUtil or a direct query. For the technician entity, both the single get
 * and list queries are narrowed to users that have a PortalTechnicians row. Links to other
 * entities use the user module's entity id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of the user entities (user, technician, orguser): the AaaUser row with what is kept beside it, for the
 * fields the entity declares: login_name (AaaLogin), domain (SDUser), department (UserDepartment), is_technician
 * (PortalTechnicians), the fields declared in SDUser and AaaContactInfo (names, job title, reporting_to, phone, mobile), associated_sites (UserSiteMapping, -1 for "not in any site") and associated_roles (the roles of
 * the user's account). The technician entity answers the technicians (PortalTechnicians) alone.
 */
public class UserHandler extends DefaultEntityHandler
{
	public UserHandler(Entity entity) {
		super(entity);
	}

	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		Long id = bean.getId();
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if (entity.getFieldByName("login_name") != null) {
			String login = sdUtil.getLoginNameFor(id);
			// A user without a login shows login_name as JSON null rather than leaving the key
			// out.
			bean.put("login_name", login == null ? JSONObject.NULL : login);
		}
		if (entity.getFieldByName("domain") != null) {
			DataObject sdUser = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), id, QueryConstants.EQUAL));
			// With no SDUser row, null is passed to toJSONValue as the domain.
			bean.put("domain", toJSONValue(entity.getFieldByName("domain"), sdUser.isEmpty() ? null : sdUser.getFirstValue("SDUser", "DOMAIN_ID")));
		}
		if (entity.getFieldByName("department") != null) {
			bean.put("department", toJSONValue(entity.getFieldByName("department"), UserAPIUtil.getInstance().getDeptIDForUser(id)));
		}
		if (entity.getFieldByName("is_technician") != null) {
			bean.put("is_technician", sdUtil.isTechnicianCheck(id));
		}
		// the fields kept in SDUser and in the user's contact row (AaaContactInfo), as getUserFromLRUCache reads them
		DataObject user = sdUtil.getUserFromLRUCache(id);
		for (Field f : entity.getFields()) {
			if (isDetailField(f)) {
				// A detail field whose table is absent from the cached user rows is given
				// toJSONValue of null.
				bean.put(f.getName(), toJSONValue(f, user.containsTable(f.getTableName()) ? user.getFirstValue(f.getTableName(), f.getColumnName()) : null));
			}
		}
		if (entity.getFieldByName("associated_sites") != null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
			sq.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), id, QueryConstants.EQUAL));
			// Sites come in ascending order of mapping id.
			sq.addSortColumn(new SortColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"), true));
			DataObject mapping = DataAccess.get(sq);
			JSONArray sites = new JSONArray();
			// An empty result gives no iterator, so the loop is skipped and associated_sites is an
			// empty array.
			for (Iterator it = mapping.isEmpty() ? null : mapping.getRows("UserSiteMapping"); it != null && it.hasNext();) {
				Object site = ((Row) it.next()).get("SITEID");
				// A mapping with no SITEID shows as site -1, which UserLoginListener turns back
				// into a mapping with a null site.
				sites.put(EntityBeanUtil.getTempObject("site", site == null ? -1L : (Long) site));
			}
			bean.put("associated_sites", sites);
		}
		if (entity.getFieldByName("associated_roles") != null) {
			JSONArray roles = new JSONArray();
			// The TreeMap orders roles by ascending id, so the list reads the same every time;
			// each entry becomes a role object with its name added.
			for (Map.Entry<Long, String> role : new TreeMap<>(sdUtil.getAssociatedRolesForUser(id)).entrySet()) {
				roles.put(EntityBeanUtil.getTempObject("role", role.getKey()).put("name", role.getValue()));
			}
			bean.put("associated_roles", roles);
		}
		return bean;
	}

	/** Organisation users and technicians are linked as the user module, as the sync rules link them. */
	protected Long getLinkEntityID() {
		return SDModuleUtil.getEntityID("user");
	}

	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery sq = super.getSelectQueryForEntityGet(id);
		if ("technician".equals(entity.getName())) {
			// The technician filter is ANDed onto the get criteria, so a user who is not a
			// technician is not found through the technician entity.
			sq.setCriteria(sq.getCriteria().and(getTechnicianCriteria()));
		}
		return sq;
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Only the technician entity is scoped. A query with no criteria gets the filter as its
		// whole criteria instead of an AND.
		if ("technician".equals(entity.getName())) {
			query.setCriteria(query.getCriteria() == null ? getTechnicianCriteria() : query.getCriteria().and(getTechnicianCriteria()));
		}
	}

	/** Users with a PortalTechnicians row (of the current helpdesk in an MDH setup, as MDHUsers.isPortalTechnician tells). */
	private Criteria getTechnicianCriteria() throws Exception {
		SelectQuery technicians = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		technicians.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// The helpdesk filter applies only when a helpdesk is set, the request is not in the ESM
		// directory and the setup is multi-helpdesk. Otherwise technicians of every helpdesk
		// count.
		if (helpdeskId != null && !MDHThreadLocal.isESMDirectory() && MDHSettings.getInstance().isMDHSetup()) {
			technicians.setCriteria(new Criteria(Column.getColumn("PortalTechnicians", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
		}
		// The result is key IN (SELECT USERID FROM PortalTechnicians ...), kept as a subquery
		// rather than a join.
		return new Criteria(Column.getColumn(getTableName(), getKeyColumn()), new DerivedColumn("USERID", technicians), QueryConstants.IN);
	}
}
