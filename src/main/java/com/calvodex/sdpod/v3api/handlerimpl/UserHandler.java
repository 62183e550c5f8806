package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of the user entities (user, technician, orguser): the AaaUser row with what is kept beside it, for the
 * fields the entity declares: login_name (AaaLogin), domain (SDUser), department (UserDepartment), is_technician
 * (PortalTechnicians) and associated_roles (the roles of the user's account).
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
			bean.put("login_name", login == null ? JSONObject.NULL : login);
		}
		if (entity.getFieldByName("domain") != null) {
			DataObject sdUser = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), id, QueryConstants.EQUAL));
			bean.put("domain", toJSONValue(entity.getFieldByName("domain"), sdUser.isEmpty() ? null : sdUser.getFirstValue("SDUser", "DOMAIN_ID")));
		}
		if (entity.getFieldByName("department") != null) {
			bean.put("department", toJSONValue(entity.getFieldByName("department"), UserAPIUtil.getInstance().getDeptIDForUser(id)));
		}
		if (entity.getFieldByName("is_technician") != null) {
			bean.put("is_technician", sdUtil.isTechnicianCheck(id));
		}
		if (entity.getFieldByName("associated_roles") != null) {
			JSONArray roles = new JSONArray();
			for (Map.Entry<Long, String> role : new TreeMap<>(sdUtil.getAssociatedRolesForUser(id)).entrySet()) {
				roles.put(EntityBeanUtil.getTempObject("role", role.getKey()).put("name", role.getValue()));
			}
			bean.put("associated_roles", roles);
		}
		return bean;
	}
}
