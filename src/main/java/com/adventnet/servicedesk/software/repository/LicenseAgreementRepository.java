/*
 * Reads licence agreement data through DataAccessUtil. One method looks up an agreement status id
 * by its name. The other builds one select query that fetches an agreement with its status and,
 * unless a summary is asked for, the chain of tables reaching the licences it covers. Every join
 * is a left join, so an agreement with no status, vendor or licences still comes back.
 */
package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Licence agreements and their statuses.
 */
public class LicenseAgreementRepository
{
	public Long getAgreementStatusId(String statusName) throws Exception
	{
		DataObject statusDO = DataAccessUtil.getInstance().get("AgreementStatus", new Criteria(Column.getColumn("AgreementStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL, false));
		// An unknown name leaves the AgreementStatus table absent from the result. The
		// containsTable check then gives null instead of reading a first value that is not there.
		return statusDO.containsTable("AgreementStatus") ? (Long) statusDO.getFirstValue("AgreementStatus", "STATUSID") : null;
	}

	// The agreement with its status; unless summaryOnly, also its manufacturer, vendor and the licences it covers (type, option, software, cost)
	public DataObject getLicenseAgreementDetails(Long agreementId, boolean summaryOnly) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
		sq.addSelectColumn(Column.getColumn("LicenseAgreement", "*"));
		sq.addSelectColumn(Column.getColumn("AgreementStatus", "*"));
		sq.addJoin(new Join("LicenseAgreement", "AgreementStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN));
		if (!summaryOnly) {
			// Each entry is {from table, to table, from column, to column}. The loop selects every
			// column of the to table and left-joins it, so a table must be joined before a later
			// entry joins from it: for example Resources, then ComponentDefinitionSoftware, then
			// SoftwareList.
			String[][] joins = {
				{"LicenseAgreement", "SoftwareManufacturer", "SWMANUFACTURERID", "SWMANUFACTURERID"},
				{"LicenseAgreement", "VendorDefinition", "VENDORID", "VENDORID"},
				{"LicenseAgreement", "LAAssociation", "AGREEMENTID", "AGREEMENTID"},
				{"LAAssociation", "SoftwareLicenses", "LICENSEID", "RESOURCEID"},
				{"SoftwareLicenses", "SoftwareLicenseTypes", "LICENSETYPEID", "LICENSETYPEID"},
				{"SoftwareLicenses", "SoftwareLicenseOptions", "LICENSEOPTIONID", "LICENSEOPTIONID"},
				{"SoftwareLicenses", "Resources", "RESOURCEID", "RESOURCEID"},
				{"Resources", "ComponentDefinitionSoftware", "COMPONENTID", "COMPONENTID"},
				{"ComponentDefinitionSoftware", "SoftwareList", "SOFTWAREID", "SOFTWAREID"},
				{"SoftwareLicenses", "ResourceCost", "RESOURCEID", "RESOURCEID"}};
			for (String[] join : joins) {
				sq.addSelectColumn(Column.getColumn(join[1], "*"));
				// Each entry joins on a single column pair. LAAssociation.LICENSEID is matched
				// against SoftwareLicenses.RESOURCEID, so a licence is identified by its resource
				// id.
				sq.addJoin(new Join(join[0], join[1], new String[]{join[2]}, new String[]{join[3]}, Join.LEFT_JOIN));
			}
		}
		// The agreement filter is set once, after all joins, and applies to both the summary query
		// and the full query.
		sq.setCriteria(new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"), agreementId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(sq);
	}
}
