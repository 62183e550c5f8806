/*
 * Holds one shared instance each of AccountUtilStub, MSPDeskUtil and MSPAssetUtil and hands them
 * out through static getters. The desk and asset helpers find the account of a site or user
 * through ACCOUNT_UTIL and read mapping tables through DataAccessUtil using the eq helper. They
 * also read or write the current account under key "1" of MSPThreadLocal. The monitoring and
 * notification methods read that key, so they depend on setAccountInThreadLocal or setThreadLocal
 * having run earlier on the same thread.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Hands out the service-provider (MSP/SCP) helpers: accounts, the desk rules that depend on the
 * account of a site or user, and the asset rules for shared domains and networks.
 */
public class MSPFactory
{
	private static final Logger LOGGER = Logger.getLogger(MSPFactory.class.getName());
	private static final AccountUtilStub ACCOUNT_UTIL = new AccountUtilStub();
	private static final MSPDeskUtil DESK_UTIL = new MSPDeskUtil();
	private static final MSPAssetUtil ASSET_UTIL = new MSPAssetUtil();

	public static AccountUtilStub getAccountUtil()
	{
		return ACCOUNT_UTIL;
	}

	public static MSPDeskUtil getMSPDeskUtil()
	{
		return DESK_UTIL;
	}

	public static MSPAssetUtil getMSPAssetUtil()
	{
		return ASSET_UTIL;
	}

	/**
	 * A single equality condition on one column; the helpers join these with and() when more than
	 * one column must match.
	 */
	private static Criteria eq(String table, String column, Object value)
	{
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/** Desk rules that depend on accounts. */
	public static class MSPDeskUtil
	{
		/**
		 * A per-thread flag that starts at false on every thread, so a value set by one request
		 * thread is not seen by another.
		 */
		private final ThreadLocal<Boolean> ecmspCall = ThreadLocal.withInitial(() -> Boolean.FALSE);

		/** Puts the account on the request thread (MSPThreadLocal "1"). */
		public void setAccountInThreadLocal(String accountId)
		{
			HashMap values = new HashMap();
			values.put("1", accountId);
			// Replaces the thread's whole map with a new one, so any other keys already on it are
			// dropped.
			MSPThreadLocal.set(values);
		}

		/** Puts the account of the site on the request thread. */
		public void setThreadLocal(Long siteId) throws Exception
		{
			Long accountId = ACCOUNT_UTIL.getAccountForSite(siteId);
			// A site with no account stores null under "1", and later readers treat that as no
			// account.
			setAccountInThreadLocal(accountId == null ? null : String.valueOf(accountId));
		}

		/** An account manager may work in a site of an account they serve. */
		public boolean checkSiteAccessForAccMgr(Long siteId) throws Exception
		{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Long accountId = ACCOUNT_UTIL.getAccountForSite(siteId);
			// All three must hold: the site has an account, the user has the SDAccountManager
			// role, and that account is among the user's accounts.
			return accountId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId) && ACCOUNT_UTIL.getAllAccounts(userId).containsKey(accountId);
		}

		/** The provider organisation's name. */
		public String getOrganizationName() throws Exception
		{
			return ACCOUNT_UTIL.getAccountName(ACCOUNT_UTIL.getMSPOrganization());
		}

		/** The sites of the accounts the user serves, id to name. */
		public Map<Long, String> getUserSites(Long userId) throws Exception
		{
			Map<Long, String> sites = new LinkedHashMap<>();
			Map<Long, String> accounts = ACCOUNT_UTIL.getAllAccounts(userId);
			// Walks the active sites in the order ServiceDeskUtil returns them; the LinkedHashMap
			// keeps that order for the sites that pass.
			for(Map.Entry<Long, String> site : ServiceDeskUtil.getInstance().getAllActiveSites().entrySet())
			{
				if(accounts.containsKey(ACCOUNT_UTIL.getAccountForSite(site.getKey())))
				{
					sites.put(site.getKey(), site.getValue());
				}
			}
			return sites;
		}

		/** Two-factor sign-in applies to users of accounts that require it (AccountDefinition.TFA_REQUIRED). */
		public Boolean isTFA_ApplicableforUser(Long userId) throws Exception
		{
			Long siteId = userId == null ? null : ServiceDeskUtil.getInstance().getRequesterSite(userId);
			// With no user or no requester site the provider organisation's account is used, so
			// its TFA setting applies.
			Long accountId = siteId == null ? ACCOUNT_UTIL.getMSPOrganization() : ACCOUNT_UTIL.getAccountForSite(siteId);
			Row account = accountId == null ? null : DataAccessUtil.getInstance().get("AccountDefinition", eq("AccountDefinition", "ACCOUNTID", accountId)).getFirstRow("AccountDefinition");
			// Only a stored Boolean true counts; a null or missing TFA_REQUIRED means not
			// applicable.
			return account != null && Boolean.TRUE.equals(account.get("TFA_REQUIRED"));
		}

		/** The AD self-service plugin is offered only to the provider's own users. */
		public boolean is_AD_SSP_ApplicableForUser(String appName, String plugin) throws Exception
		{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Long siteId = userId == null ? null : ServiceDeskUtil.getInstance().getRequesterSite(userId);
			Long provider = ACCOUNT_UTIL.getMSPOrganization();
			// True when there is no user or no site, or when the site's account is the provider
			// organisation; a null provider gives false for any user who has a site.
			return siteId == null || (provider != null && provider.equals(ACCOUNT_UTIL.getAccountForSite(siteId)));
		}

		/** Adds the accounts the integration is enabled for (IntegrationAccountMapping) to its JSON. */
		public void modifyIntegrationJSONForMSP(String name, Long serviceId, JSONObject integration) throws Exception
		{
			JSONArray accounts = new JSONArray();
			Iterator it = DataAccessUtil.getInstance().get("IntegrationAccountMapping", eq("IntegrationAccountMapping", "SERVICEID", serviceId)).getRows("IntegrationAccountMapping");
			while(it.hasNext())
			{
				Long accountId = (Long) ((Row) it.next()).get("ACCOUNTID");
				accounts.put(new JSONObject().put("id", accountId).put("name", ACCOUNT_UTIL.getAccountName(accountId)));
			}
			// Replaces any "accounts" entry already in the JSON; with no mapping rows it becomes
			// an empty array.
			integration.put("accounts", accounts);
		}

		/** Each monitoring action is tied to the account on the thread. */
		public JSONArray modifyJsonForOPMIntegrationForMSP(JSONArray actions, String operation)
		{
			Object accountId = MSPThreadLocal.get().get("1");
			for(int i = 0; i < actions.length(); i++)
			{
				JSONObject action = actions.optJSONObject(i);
				// Entries that are not objects are skipped and an existing account_id is kept; the
				// array is changed in place and the same array is returned.
				if(action != null && accountId != null && !action.has("account_id"))
				{
					action.put("account_id", accountId);
				}
			}
			return actions;
		}

		/** Replaces $account in subject and description with the entity's account name (HTML-encoded where asked). */
		public String[] modifyNotificationContentForMSP(String[] content, String parentEntity, Long parentEntityId, Object entity, boolean[] encode) throws Exception
		{
			String accountName = null;
			Object accountId = MSPThreadLocal.get().get("1");
			if(accountId != null)
			{
				accountName = ACCOUNT_UTIL.getAccountName(Long.valueOf(String.valueOf(accountId)));
			}
			// Null tells the caller there is nothing to substitute, either because no account is
			// on the thread or because it has no name.
			if(accountName == null)
			{
				return null;
			}
			String[] result = new String[content.length];
			for(int i = 0; i < content.length; i++)
			{
				// encode is read per index of content, and a missing or shorter array means plain
				// text. Example: content {"For $account", "<b>$account</b>"}, encode {false, true}
				// and the name "A&B" give "For A&B" and "<b>A&amp;B</b>".
				String value = encode != null && i < encode.length && encode[i] ? org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(accountName) : accountName;
				result[i] = content[i] == null ? null : content[i].replace("$account", value);
			}
			return result;
		}

		public void setMspEnableCallMadeForECMSP(boolean madeByEndpointServer)
		{
			ecmspCall.set(madeByEndpointServer);
		}

		/** Drops the account links of the endpoint server sync when the integration is removed. */
		public void handleECMSPSyncRemoval() throws Exception
		{
			// Deletes every ECAccountMapping row marked as synced, for all accounts at once; rows
			// not marked synced stay.
			DataAccessUtil.getInstance().delete(eq("ECAccountMapping", "SYNCED", Boolean.TRUE));
		}

		/**
		 * Keeps the technicians of the site's account mapped to the site: on add, or when the site
		 * refers to another site's technicians, the referred site's technicians are copied.
		 */
		public void handleTechAccMappings(Long siteId, DataObject oldSettings, Long referSiteId, String operation, boolean refer) throws Exception
		{
			// Without refer, or without a site to refer to, there is nothing to copy.
			if(!refer || referSiteId == null)
			{
				return;
			}
			DataObject mapped = DataAccessUtil.getInstance().get("UserSiteMapping", eq("UserSiteMapping", "SITEID", referSiteId));
			DataObject added = DataAccessUtil.getInstance().constructDataObject();
			Iterator it = mapped.getRows("UserSiteMapping");
			while(it.hasNext())
			{
				Object userId = ((Row) it.next()).get("USERID");
				// One query per referred user checks whether that user is already mapped to
				// siteId, so each user is added at most once; all new rows go into the single add
				// below.
				if(DataAccessUtil.getInstance().get("UserSiteMapping", eq("UserSiteMapping", "SITEID", siteId).and(eq("UserSiteMapping", "USERID", userId))).isEmpty())
				{
					Row row = new Row("UserSiteMapping");
					row.set("USERID", userId);
					row.set("SITEID", siteId);
					added.addRow(row);
				}
			}
			DataAccessUtil.getInstance().add(added);
			LOGGER.info(operation + " site " + siteId + ": technicians of site " + referSiteId + " mapped");
		}
	}

	/** Asset rules for accounts: shared domains and networks. */
	public static class MSPAssetUtil
	{
		/** A domain shared by accounts has rows in DomainAccountMapping for more than one account. */
		public boolean isSharedDomain(Long domainId) throws Exception
		{
			// Counts mapping rows, not distinct accounts, so any two rows for the domain give
			// true.
			return DataAccessUtil.getInstance().get("DomainAccountMapping", eq("DomainAccountMapping", "DOMAINID", domainId)).size("DomainAccountMapping") > 1;
		}

		public boolean isDomainSharedForAccount(Long domainId, Long accountId) throws Exception
		{
			return !DataAccessUtil.getInstance().get("DomainAccountMapping", eq("DomainAccountMapping", "DOMAINID", domainId).and(eq("DomainAccountMapping", "ACCOUNTID", accountId))).isEmpty();
		}

		/** Fails unless the network belongs to an account the signed-in user serves. */
		public void checkAccountMappedToUser(Long networkId) throws Exception
		{
			Row row = DataAccessUtil.getInstance().get("NetworkAccountMapping", eq("NetworkAccountMapping", "NETWORKID", networkId)).getFirstRow("NetworkAccountMapping");
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			// Only the first mapping row of the network is checked; no mapping, or an account
			// outside the user's accounts, throws.
			if(row == null || !ACCOUNT_UTIL.getAllAccounts(userId).containsKey(row.get("ACCOUNTID")))
			{
				throw new Exception("The network is not mapped to an account of the user");
			}
		}
	}
}
