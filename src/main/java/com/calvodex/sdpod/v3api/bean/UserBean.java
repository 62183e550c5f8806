/*
 * Reads and writes a user's fields on the bean's JSON. Absent or null values become nulls, empty
 * strings or fresh arrays, as each getter needs. Only getId looks beyond the bean, to the request
 * held by APIContext, so its answer depends on the call in progress.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/** A user, technician or requester as the user entities send it. */
public class UserBean extends EntityBeanObject
{
	/** The bean's id, else (an edit's input carries none) the id of the user the current call works on. */
	public Long getId() {
		Long id = super.getId();
		APIRequest request = APIContext.getAPIRequest();
		// Example: a bean without an id, read during an edit whose input names entity 42, returns
		// 42. With no request, or no input data, it returns null.
		return id != null || request == null || request.inputData == null ? id : request.inputData.getCurrentEntityID();
	}

	public String getName() {
		return optString("name", null);
	}

	public void setName(String name) {
		put("name", name);
	}

	public String getEmail() {
		// Unlike getName, a missing email gives an empty string, so callers can use its string
		// methods without a null check.
		return optString("email_id", "");
	}

	public Object getDomain() {
		return isNull("domain") ? null : get("domain");
	}

	public void setDomain(JSONObject domain) {
		put("domain", domain);
	}

	public String getDomainName() {
		Object d = getDomain();
		return d instanceof JSONObject ? ((JSONObject) d).optString("name", null) : (d == null ? null : d.toString());
	}

	public Double getCostPerHour() {
		// Null is tested first, so an absent or null cost reads as null rather than the NaN that
		// optDouble gives for a missing key.
		return isNull("cost_per_hour") ? null : optDouble("cost_per_hour");
	}

	public void setCostPerHout(Double cost) {
		// A null cost is stored as JSON NULL, because putting a plain null would remove the key.
		// The key stays present and reads back as null.
		put("cost_per_hour", cost == null ? NULL : cost);
	}

	/** The roles given, or an empty list that callers add to. */
	public JSONArray getAssociatedRoles() {
		return has("associated_roles") && !isNull("associated_roles") ? getJSONArray("associated_roles") : new JSONArray();
	}

	public void setAssociatedRoles(JSONArray roles) {
		put("associated_roles", roles);
	}

	public JSONArray getAssociatedSites() {
		return optJSONArray("associated_sites");
	}

	public void setAssociatedSites(JSONArray sites) {
		put("associated_sites", sites);
	}

	public void setEnableDCLogin(boolean enable) {
		put("enable_dc_login", enable);
	}

	public void setDCRole(String role) {
		put("dc_role", role);
	}

	public boolean isLoginEnabled() {
		// isNull is true for a missing key as well as a JSON null, so only a present, non-empty
		// login_name enables login.
		return !isNull("login_name") && !optString("login_name").isEmpty();
	}

	public Boolean isOrgAdmin() {
		return optBoolean("is_org_admin");
	}

	public boolean isPOApprover() {
		return optBoolean("purchase_approver");
	}

	public boolean isServiceApprover() {
		return optBoolean("service_request_approver");
	}

	public Boolean isVipUser() {
		return optBoolean("is_vipuser");
	}
}
