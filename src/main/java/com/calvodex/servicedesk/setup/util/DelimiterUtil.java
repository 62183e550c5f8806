/*
 * Saves mail parser delimiters one by one into the global configuration under a single category,
 * keyed by delimiter name.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Delimiters the mail parser uses to find the fields of an incoming mail (the base delimiter
 * ...), kept in GlobalConfig under the MailParserDelimiter category.
 */
public class DelimiterUtil
{
	private static final Logger logger = Logger.getLogger(DelimiterUtil.class.getName());
	private static final String CATEGORY = "MailParserDelimiter";
	private static DelimiterUtil instance = null;

	public static synchronized DelimiterUtil getInstance()
	{
		if (instance == null) {
			instance = new DelimiterUtil();
		}
		return instance;
	}

	/** Saves each delimiter of the map (name to value). */
	public void callForDelimiterUpdate(Map delimiters) throws Exception
	{
		// The raw map's keys and values pass through String.valueOf, so a null value is stored as
		// the text null; an empty map saves nothing.
		Iterator it = delimiters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			// Each entry is its own update in the map's iteration order, so a failure partway
			// leaves the earlier delimiters saved and the later ones unchanged.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(String.valueOf(entry.getKey()), CATEGORY, String.valueOf(entry.getValue()));
			logger.log(Level.INFO, "Mail parser delimiter {0} set to {1}", new Object[]{entry.getKey(), entry.getValue()});
		}
	}
}
