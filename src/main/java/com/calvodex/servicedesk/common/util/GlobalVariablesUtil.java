/*
 * Substitutes global variable placeholders in a text from all GlobalVariables rows, with one
 * literal replace per row.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Global variables that administrators define (GlobalVariables: NAME, VALUE, IS_SECURE) and that texts
 * name as ${{global_variables.NAME}}.
 */
public class GlobalVariablesUtil
{
	/**
	 * Puts the values of the global variables into the text; escape Java-escapes them (for JSON text),
	 * maskSecure puts ****** in place of secure ones (for texts shown to people).
	 */
	public static String replace(String text, boolean escape, boolean maskSecure) throws Exception
	{
		// A null text, or one without the placeholder prefix, is returned unchanged without a
		// database read.
		if (text == null || !text.contains("${{global_variables.")) {
			return text;
		}
		DataObject dobj = DataAccessUtil.getInstance().get("GlobalVariables", (Criteria) null);
		for (Iterator it = dobj.getRows("GlobalVariables"); it.hasNext();) {
			Row row = (Row) it.next();
			String value = maskSecure && Boolean.TRUE.equals(row.get("IS_SECURE")) ? "******" : String.valueOf(row.get("VALUE"));
			// The replacement is literal, not a pattern. With escape on, a VALUE such as a"b goes
			// in as a\"b. A placeholder that names no row stays as written.
			text = text.replace("${{global_variables." + row.get("NAME") + "}}", escape ? StringEscapeUtils.escapeJava(value) : value);
		}
		return text;
	}
}
