package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
		DataObject statusDO = DataAccessUtil.getInstance().get("AgreementStatus", new Criteria(Column.getColumn("AgreementStatus", "STATUSNAME"), statusName, 0, false));
		return statusDO.containsTable("AgreementStatus") ? (Long) statusDO.getFirstValue("AgreementStatus", "STATUSID") : null;
	}

	// The agreement with its status; withLicenses adds the licences it covers
	public DataObject getLicenseAgreementDetails(Long agreementId, boolean withLicenses) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
		sq.addSelectColumn(Column.getColumn("LicenseAgreement", "*"));
		sq.addSelectColumn(Column.getColumn("AgreementStatus", "*"));
		sq.addJoin(new Join("LicenseAgreement", "AgreementStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1));
		if (withLicenses) {
			sq.addSelectColumn(Column.getColumn("LAAssociation", "*"));
			sq.addJoin(new Join("LicenseAgreement", "LAAssociation", new String[]{"AGREEMENTID"}, new String[]{"AGREEMENTID"}, 1));
		}
		sq.setCriteria(new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"), agreementId, 0));
		return DataAccessUtil.getInstance().get(sq);
	}
}
