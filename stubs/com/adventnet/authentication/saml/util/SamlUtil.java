// Stand-in for the sign-in framework's SAML helper: SAML is on when AUTHCONFIG.AUTH_MODE is SAML; settings come from the enabled SAMLIDP row.
package com.adventnet.authentication.saml.util;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class SamlUtil
{
	private static final Logger LOGGER = Logger.getLogger(SamlUtil.class.getName());
	private static volatile SamlSettings settings;
	private static volatile boolean loaded;

	public static boolean isSamlEnabled() throws Exception
	{
		DataObject authconfig = DataAccess.get("AUTHCONFIG", (Criteria) null);
		return !authconfig.isEmpty() && "SAML".equals(authconfig.getFirstRow("AUTHCONFIG").get("AUTH_MODE"));
	}

	/** Reads the enabled identity provider's settings again; null settings when none is enabled. */
	public static synchronized void loadSamlProperties() throws Exception
	{
		DataObject idp = DataAccess.get("SAMLIDP", new Criteria(Column.getColumn("SAMLIDP", "ENABLED"), true, QueryConstants.EQUAL));
		SamlSettings s = null;
		if(idp.containsTable("SAMLIDP"))
		{
			Row row = idp.getFirstRow("SAMLIDP");
			Object slo = row.get("SLO_URL");
			s = new SamlSettings(slo == null || slo.toString().trim().isEmpty() ? null : slo.toString());
		}
		settings = s;
		loaded = true;
		LOGGER.log(Level.INFO, "SAML settings loaded; identity provider enabled: {0}", s != null);
	}

	public static SamlSettings getSamlSettings() throws Exception
	{
		if(!loaded)
		{
			loadSamlProperties();
		}
		return settings;
	}

	/** A SAML ID: it must not start with a digit, so "_" and a random UUID's hex. */
	public static String generateUniqueID()
	{
		return "_" + UUID.randomUUID().toString().replace("-", "");
	}
}
