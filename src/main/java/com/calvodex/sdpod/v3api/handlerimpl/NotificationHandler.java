/*
 * Fills notification templates. Each $name or ${a.b} in the subject and the description is looked
 * up in the entity bean, or in the notification bean when there is no entity bean, and both
 * results go into the output object. Variables that resolve to nothing stay as written, and a null
 * text or a null source is returned unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/** Handler of notifications; fills templates with the values of the entity they are about. */
public class NotificationHandler extends DefaultEntityHandler
{
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{?([A-Za-z_][A-Za-z0-9_.]*)\\}?");

	public NotificationHandler(Entity entity) {
		super(entity);
	}

	/** Puts "subject" and "description" into out with each $field (or ${a.b}) replaced by the bean's value. */
	public void replaceTemplateDollarVariables(String description, String subject, EntityBeanObject bean, JSONObject out, String notificationType, NotificationBean notifyBean, String mode) throws Exception {
		JSONObject source = bean != null ? bean : notifyBean;
		out.put("subject", replace(subject, source));
		out.put("description", replace(description, source));
	}

	private static String replace(String text, JSONObject source) {
		if (text == null || source == null) {
			return text;
		}
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object v = source;
			// A dotted path walks nested objects, so ${site.name} reads source.site.name; any step
			// that is not an object gives null.
			for (String part : m.group(1).split("\\.")) {
				v = v instanceof JSONObject ? ((JSONObject) v).opt(part) : null;
			}
			if (v instanceof JSONObject) {
				JSONObject o = (JSONObject) v;
				// A lookup object shows its name, else display_value, else value:
				// {"id":5,"name":"HR"} becomes HR.
				v = o.has("name") ? o.opt("name") : o.has("display_value") ? o.opt("display_value") : o.opt("value");
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null || v == JSONObject.NULL ? m.group() : String.valueOf(v)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
