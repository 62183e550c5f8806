/*
 * Creates integration keys. convertToDO gives the new row a random value from
 * generateRandomValue(32), stored encrypted, along with the current helpdesk. It also sets a
 * validity of -1 when none, or a non-positive one, was sent. add then decrypts the key in each
 * answered record, so the caller receives the clear secret once. Mapped collections such as the
 * roles point back at the key through INTEGRATIONKEYID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.zoho.framework.utils.crypto.CryptoUtil;
import org.json.JSONObject;

/**
 * Integration keys (integration_key): a new key gets a generated secret, stored encrypted and answered once in the
 * clear by the add; gets and lists give it as stored. A validity of 0 (or none) is a key that never expires (-1).
 * The key acts as its technician (technician_id) with its roles (IntegrationKeyRoles, stored as the framework stores a collection).
 * Keys are administration settings: only SDAdmin may use them.
 */
public class IntegrationKeyHandler extends AdminEntityHandler
{
	public IntegrationKeyHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void add(APIRequest apiRequest) {
		super.add(apiRequest);
		Object data = apiRequest.er.getData();
		// The answered data may be one record or an array of records; any other shape leaves
		// nothing to decrypt.
		JSONObject[] added = data instanceof JSONObject[] ? (JSONObject[]) data : data instanceof JSONObject ? new JSONObject[]{(JSONObject) data} : new JSONObject[0];
		for (JSONObject key : added) {
			if (key.opt("key") instanceof String) {
				key.put("key", CryptoUtil.decrypt(key.getString("key")));
			}
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Row key = dobj.getFirstRow(getTableName());
		key.set("KEY", CryptoUtil.encrypt(PersistenceUtil.generateRandomValue(32)));
		key.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		Object validity = key.get("VALIDITY");
		// A validity of 0 or -5 both become -1; a positive validity is kept as sent.
		if (validity == null || ((Number) validity).longValue() <= 0) {
			key.set("VALIDITY", -1L);
		}
		return dobj;
	}

	/** The roles' rows refer to the key by INTEGRATIONKEYID. */
	@Override
	public String getReferringColumnName(Field field) {
		return isMappedCollection(field) ? "INTEGRATIONKEYID" : super.getReferringColumnName(field);
	}
}
