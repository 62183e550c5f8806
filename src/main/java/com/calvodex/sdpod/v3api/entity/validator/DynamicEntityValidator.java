/*
 * Rejects a new bean whose UDF holder objects carry keys that the holder's dynamic fields do not
 * name, then hands over to the default validation. Each field of the entity is checked in turn;
 * fields that are not holders, and holders the bean leaves out, are skipped.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import java.util.Map;
import org.json.JSONObject;

/** Validator of entities with user defined fields: the values under a UDF holder field must name known fields. */
public class DynamicEntityValidator extends DefaultEntityValidator
{
	public DynamicEntityValidator(Entity entity) {
		super(entity);
	}

	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		for (Field holder : entity.getFields()) {
			// Only a UDF holder field yields an object here. Any other field, or a holder that is
			// absent from the bean or is not a JSON object there, gives null.
			JSONObject udfs = holder.isUDFFieldHolder() ? newBean.optJSONObject(holder.getName()) : null;
			if (udfs == null) {
				continue;
			}
			Map<String, Field> known = UDFValueHandler.getDynamicFields(holder);
			for (String key : udfs.keySet()) {
				if (!known.containsKey(key)) {
					// The first unknown key stops validation with code 4000 and the path
					// "holder.key". The default checks then never run.
					throw new SDPAPIException(4000, holder.getName() + "." + key);
				}
			}
		}
		// Runs only after every holder has passed.
		super.validateAndPreProcess(oldBean, newBean);
	}
}
