/*
 * Collects computer names from a Windows domain's directory through the native directory handler,
 * searching with a computer-category filter and reading each object's cn. getADComputers uses
 * connection values supplied by the caller and merges the results of several OUs.
 * getComputersForRediscovery loads the domain's stored credentials by its id and searches from the
 * domain's default naming context.
 */
package com.adventnet.servicedesk.asset;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lists the computers of a Windows domain, or of chosen OUs in it, from the domain controller.
 */
public class OUHandler
{
	private static final Logger LOGGER = Logger.getLogger(OUHandler.class.getName());
	private static final String COMPUTER_FILTER = "(objectCategory=Computer)";

	// Computer names under each selected OU (distinguished names); duplicates are listed once
	public String[] getADComputers(String domainController, String domainName, String loginName, String password, String[] selectedOUs) throws Exception
	{
		Properties domainDetails = new Properties();
		domainDetails.setProperty("DOMAIN_NAME", domainName);
		// A null server, login or password is not set at all, since Properties rejects null
		// values.
		if (domainController != null) {
			domainDetails.setProperty("SERVER_NAME", domainController);
		}
		if (loginName != null) {
			domainDetails.setProperty("USER_NAME", loginName);
		}
		if (password != null) {
			domainDetails.setProperty("PASSWORD", password);
		}
		// LinkedHashSet drops a computer found under two overlapping OUs and keeps first-seen
		// order: OU=A yielding [pc1, pc2] and OU=B yielding [pc2, pc3] give [pc1, pc2, pc3].
		Set<String> names = new LinkedHashSet<String>();
		// A null selection returns an empty array without contacting the controller.
		if (selectedOUs != null) {
			for (String ou : selectedOUs) {
				names.addAll(getComputerNames(domainDetails, ou));
			}
		}
		LOGGER.log(Level.INFO, "{0} computers found in the selected OUs of {1}", new Object[]{names.size(), domainName});
		return names.toArray(new String[names.size()]);
	}

	// All computers of the domain, read with the domain's stored login
	public String[] getComputersForRediscovery(Long domainId) throws Exception
	{
		DataObject domainDO = DataAccessUtil.getInstance().get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, QueryConstants.EQUAL));
		if (!domainDO.containsTable("DomainInfo")) {
			// An unknown domain id gives an empty array rather than an error.
			return new String[0];
		}
		Properties domainDetails = ADSDomainHandler.getDomainCredentialValues((String) domainDO.getFirstValue("DomainInfo", "DOMAINNAME"));
		ArrayList<String> names = getComputerNames(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));
		return names.toArray(new String[names.size()]);
	}

	private ArrayList<String> getComputerNames(Properties domainDetails, String baseDN) throws Exception
	{
		ArrayList<String> attributes = new ArrayList<String>();
		attributes.add("cn");
		ArrayList objects = ADSNativeHandler.getObjectsWithOutListener(domainDetails, baseDN, attributes, COMPUTER_FILTER);
		ArrayList<String> names = new ArrayList<String>();
		for (Object object : objects) {
			ArrayList cn = (ArrayList) ((Properties) object).get("cn");
			// Only the first cn value is kept; objects with no cn are skipped.
			if (cn != null && !cn.isEmpty()) {
				names.add(String.valueOf(cn.get(0)));
			}
		}
		return names;
	}
}
