/*
 * Answers account questions with single-table lookups that take the first matching row and give
 * null when there is none, and combines these lookups for site and requester queries. Access
 * checks treat holders of the SDAdmin role as serving every account, and other users only the
 * accounts named in their UserAccountMapping rows.
 */
package com.adventnet.servicedesk.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

/**
 * Accounts (customers) of a service-provider edition: AccountDefinition (ACCOUNTID, ACCOUNTNAME,
 * CUSTOMERID), the sites of each account (AccountSiteMapping) and the accounts a user serves
 * (UserAccountMapping). The provider's own organisation is the account flagged ISPROVIDER.
 */
public class AccountUtilStub
{
	private static final Logger LOGGER = Logger.getLogger(AccountUtilStub.class.getName());

	private static Row account(Criteria criteria) throws Exception
	{
		// Several matches still give only the first row, so a duplicated name or provider flag is
		// not reported.
		return DataAccessUtil.getInstance().get("AccountDefinition", criteria).getFirstRow("AccountDefinition");
	}

	private static Criteria eq(String table, String column, Object value)
	{
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	public Long getMSPOrganization() throws Exception
	{
		Row row = account(eq("AccountDefinition", "ISPROVIDER", Boolean.TRUE));
		return row == null ? null : (Long) row.get("ACCOUNTID");
	}

	public Long getMSPAccountId(String accountName) throws Exception
	{
		Row row = account(new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTNAME"), accountName, QueryConstants.EQUAL, false));
		return row == null ? null : (Long) row.get("ACCOUNTID");
	}

	public String getAccountName(Long accountId) throws Exception
	{
		// A null account id skips the query and gives null.
		Row row = accountId == null ? null : account(eq("AccountDefinition", "ACCOUNTID", accountId));
		return row == null ? null : (String) row.get("ACCOUNTNAME");
	}

	public Long getCustomerIdForRequiredAccount(Long accountId) throws Exception
	{
		Row row = accountId == null ? null : account(eq("AccountDefinition", "ACCOUNTID", accountId));
		return row == null ? null : (Long) row.get("CUSTOMERID");
	}

	public Long getAccountForSite(Long siteId) throws Exception
	{
		Row row = DataAccessUtil.getInstance().get("AccountSiteMapping", eq("AccountSiteMapping", "SITEID", siteId)).getFirstRow("AccountSiteMapping");
		return row == null ? null : (Long) row.get("ACCOUNTID");
	}

	/** The site of the account with the given names. */
	public Long getSiteForAccountNameAndSiteName(String accountName, String siteName) throws Exception
	{
		Long accountId = getMSPAccountId(accountName);
		Long siteId = ServiceDeskUtil.getInstance().getSiteId(siteName);
		// The site is returned only when it belongs to the named account; an unknown account, an
		// unknown site, or a site mapped to another account or to none all give null.
		return accountId != null && siteId != null && accountId.equals(getAccountForSite(siteId)) ? siteId : null;
	}

	/** The account of the requester's site. */
	public String getRequesterAccountName(long userId) throws Exception
	{
		Long siteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
		// The requester's site leads to its account through AccountSiteMapping. No site gives
		// null, and a site with no mapping passes null to getAccountName, which also returns null.
		return siteId == null ? null : getAccountName(getAccountForSite(siteId));
	}

	/** The accounts the user serves (all of them for an administrator), id to name. */
	public Map<Long, String> getAllAccounts(Long userId) throws Exception
	{
		// Administrators get every account; other users need a UserAccountMapping row for each
		// account, checked with one query per account row, and the LinkedHashMap keeps the order
		// the rows came in.
		boolean all = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
		Map<Long, String> accounts = new LinkedHashMap<>();
		Iterator it = DataAccessUtil.getInstance().get("AccountDefinition", (Criteria) null).getRows("AccountDefinition");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			if(all || isUserMapped(userId, (Long) row.get("ACCOUNTID")))
			{
				accounts.put((Long) row.get("ACCOUNTID"), (String) row.get("ACCOUNTNAME"));
			}
		}
		return accounts;
	}

	private static boolean isUserMapped(Long userId, Long accountId) throws Exception
	{
		// True when at least one mapping row holds both the user and the account.
		return !DataAccessUtil.getInstance().get("UserAccountMapping", eq("UserAccountMapping", "USERID", userId).and(eq("UserAccountMapping", "ACCOUNTID", accountId))).isEmpty();
	}

	public boolean isUserAuthorizedForAccount(String accountId) throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Administrators pass before the id is parsed, so any accountId text is accepted for them;
		// for other users, a non-numeric id throws NumberFormatException.
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) || isUserMapped(userId, Long.valueOf(accountId));
	}
}
