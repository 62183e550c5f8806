/*
 * Service methods for software inventory and licensing, shared through one lazily created
 * instance. They read and change software, installations, licence types with their options,
 * manufacturers and additional fields, and find unlicensed workstations and users. Simple reads go
 * through DataAccessUtil criteria. Joined or filtered id lists are fetched with plain SQL through
 * queryIds and then loaded as full rows with an IN criteria. Removing an installation queues its
 * software for compliance recalculation through ComplianceCalculationUtil.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Software, its installations (SoftwareInfo rows, one per workstation and software) and the
 * licences that cover them (SoftwareLicenses, whose product maps to software through
 * ComponentDefinitionSoftware), licence types and their options, and software manufacturers.
 */
public class SoftwareUtil
{
	private static final Logger LOGGER = Logger.getLogger(SoftwareUtil.class.getName());
	private static SoftwareUtil instance = null;

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized SoftwareUtil getInstance()
	{
		if (instance == null) {
			instance = new SoftwareUtil();
		}
		return instance;
	}

	/**
	 * Opens its own connection per call, binds the parameters in order, and collects the first
	 * column of each row as a long. A NULL column reads as 0 through getLong. Package-private so
	 * CalculateCompliance can share it.
	 */
	static List<Long> queryIds(String sql, Object... params) throws Exception
	{
		List<Long> ids = new ArrayList<Long>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ids.add(rs.getLong(1));
				}
			}
		}
		return ids;
	}

	public DataObject getAllSoftware(Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareList", criteria);
	}

	// Discovered names mapped to the name their software was reconciled to (SoftwareReconciliation)
	public HashMap<String, String> getReconciledSoftwareMap(ArrayList<String> softwareNames) throws Exception
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// An empty list returns early, before any IN criteria is built.
		if (softwareNames.isEmpty()) {
			return map;
		}
		DataObject recDO = DataAccessUtil.getInstance().get("SoftwareReconciliation", new Criteria(Column.getColumn("SoftwareReconciliation", "DISCOVEREDNAME"), softwareNames.toArray(), QueryConstants.IN));
		if (recDO.containsTable("SoftwareReconciliation")) {
			for (java.util.Iterator it = recDO.getRows("SoftwareReconciliation"); it.hasNext();) {
				Row row = (Row) it.next();
				// When a discovered name has several reconciliation rows, the last one read
				// overwrites the others in the map.
				map.put((String) row.get("DISCOVEREDNAME"), (String) row.get("RECONCILEDNAME"));
			}
		}
		return map;
	}

	// The software is removed from the workstations; false when none had it
	public boolean deleteSoftwareForWs(Long[] workstationIds, Long softwareId) throws Exception
	{
		// Matches rows of that software on any of the given workstations.
		Criteria crit = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationIds, QueryConstants.IN).and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
		// The read comes first so the method can report false without deleting anything. The
		// delete then reuses the same criteria.
		if (!DataAccessUtil.getInstance().get("SoftwareInfo", crit).containsTable("SoftwareInfo")) {
			return false;
		}
		DataAccessUtil.getInstance().delete(crit);
		// Queues the software for the delayed compliance run instead of recalculating at once, so
		// its compliance counts lag the removal until that run.
		ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList(softwareId, null, false);
		return true;
	}

	// Parameters fieldName, fieldType (text, numeric or date) and description; false if the name is blank or taken
	public Boolean createNewAdditionalField(HttpServletRequest request) throws Exception
	{
		String name = request.getParameter("fieldName");
		// Blank names are refused. The name is trimmed both for the duplicate check and for the
		// stored value.
		if (name == null || "".equals(name.trim())) {
			return false;
		}
		Criteria crit = new Criteria(Column.getColumn("SoftwareAdditionalField", "FIELDNAME"), name.trim(), QueryConstants.EQUAL, false);
		if (DataAccessUtil.getInstance().get("SoftwareAdditionalField", crit).containsTable("SoftwareAdditionalField")) {
			return false;
		}
		String type = request.getParameter("fieldType");
		DataObject fieldDO = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SoftwareAdditionalField");
		row.set("FIELDNAME", name.trim());
		// A missing fieldType defaults to text; any other value is stored as given.
		row.set("FIELDTYPE", type == null ? "text" : type);
		row.set("DESCRIPTION", request.getParameter("description"));
		fieldDO.addRow(row);
		DataAccessUtil.getInstance().add(fieldDO);
		return true;
	}

	public DataObject addSoftwareLicenseType(String licenseType, Long manufacturerId, Long installationTypeId, Long userAccessTypeId, Long complianceTypeId, Boolean isPerpetual, Boolean isFree, Boolean isNodeLocked, String[] licenseOptions) throws Exception
	{
		DataObject typeDO = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SoftwareLicenseTypes");
		// CREATEDBY is set only on creation; updates leave the original creator.
		row.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
		setLicenseType(row, licenseType, manufacturerId, installationTypeId, userAccessTypeId, complianceTypeId, isPerpetual, isFree, isNodeLocked);
		typeDO.addRow(row);
		// The DataObject returned by add is used because it carries the LICENSETYPEID of the new
		// row, which the options need as their parent.
		typeDO = DataAccessUtil.getInstance().add(typeDO);
		addLicenseOptions((Long) typeDO.getFirstValue("SoftwareLicenseTypes", "LICENSETYPEID"), licenseOptions);
		return typeDO;
	}

	public DataObject updateSoftwareLicenseType(Long licenseTypeId, String licenseType, Long manufacturerId, Long installationTypeId, Long userAccessTypeId, Long complianceTypeId, Boolean isPerpetual, Boolean isFree, Boolean isNodeLocked, String[] licenseOptions) throws Exception
	{
		DataObject typeDO = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL));
		Row row = typeDO.getFirstRow("SoftwareLicenseTypes");
		// The stored row is overwritten field by field through setLicenseType, so columns that
		// method does not set keep their values.
		setLicenseType(row, licenseType, manufacturerId, installationTypeId, userAccessTypeId, complianceTypeId, isPerpetual, isFree, isNodeLocked);
		typeDO.updateRow(row);
		typeDO = DataAccessUtil.getInstance().update(typeDO);
		// Options in use by licences stay; the others are replaced by the given ones
		List<Long> inUse = queryIds("SELECT DISTINCT o.LICENSEOPTIONID FROM SoftwareLicenseOptions o JOIN SoftwareLicenses l ON l.LICENSEOPTIONID = o.LICENSEOPTIONID WHERE o.LICENSETYPEID = ?", licenseTypeId);
		List<String> kept = new ArrayList<String>();
		DataObject optionDO = getSoftwareLicenseOptions(licenseTypeId);
		for (java.util.Iterator it = optionDO.getRows("SoftwareLicenseOptions"); it.hasNext();) {
			Row option = (Row) it.next();
			// An option referenced by some licence is kept under its name. Every other option row
			// is deleted, even if its name is in the new list, and re-added below.
			if (inUse.contains((Long) option.get("LICENSEOPTIONID"))) {
				kept.add((String) option.get("OPTIONNAME"));
			}
			else {
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"), option.get("LICENSEOPTIONID"), QueryConstants.EQUAL));
			}
		}
		// Only names not kept are inserted. For example, with old options A (in use) and B and a
		// new list of A and C, A stays, B is deleted and C is added. An in-use option left out of
		// the new list also stays.
		List<String> added = new ArrayList<String>();
		// A null option list still deletes the unused options and adds none.
		for (String option : licenseOptions == null ? new String[0] : licenseOptions) {
			if (!kept.contains(option)) {
				added.add(option);
			}
		}
		addLicenseOptions(licenseTypeId, added.toArray(new String[added.size()]));
		return typeDO;
	}

	/**
	 * Shared by add and update so both write the same fields; DISPLAYNAME always copies the type
	 * name.
	 */
	private void setLicenseType(Row row, String licenseType, Long manufacturerId, Long installationTypeId, Long userAccessTypeId, Long complianceTypeId, Boolean isPerpetual, Boolean isFree, Boolean isNodeLocked)
	{
		row.set("LICENSETYPE", licenseType);
		row.set("DISPLAYNAME", licenseType);
		row.set("SWMANUFACTURERID", manufacturerId);
		row.set("INSTALLATIONTYPEID", installationTypeId);
		row.set("USERACCESSTYPEID", userAccessTypeId);
		row.set("COMPLIANCETYPEID", complianceTypeId);
		row.set("ISPERPETUAL", isPerpetual);
		row.set("ISFREE", isFree);
		row.set("ISNODELOCKED", isNodeLocked);
	}

	private void addLicenseOptions(Long licenseTypeId, String[] options) throws Exception
	{
		// Null or empty options add nothing. All given names, duplicates included, go into a
		// single add call.
		if (options == null || options.length == 0) {
			return;
		}
		DataObject optionDO = DataAccessUtil.getInstance().constructDataObject();
		for (String option : options) {
			Row row = new Row("SoftwareLicenseOptions");
			row.set("LICENSETYPEID", licenseTypeId);
			row.set("OPTIONNAME", option);
			optionDO.addRow(row);
		}
		DataAccessUtil.getInstance().add(optionDO);
	}

	// Types of the manufacturer and the general ones (no manufacturer); licenseTypeId picks one
	public DataObject getSoftwareLicenseType(Long manufacturerId, Long licenseTypeId) throws Exception
	{
		// Matches types of the manufacturer or types with no manufacturer. A licenseTypeId is
		// and-ed onto that whole criteria, narrowing it to the one type.
		Criteria crit = new Criteria(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), manufacturerId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), null, QueryConstants.EQUAL));
		if (licenseTypeId != null) {
			crit = crit.and(new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL));
		}
		return DataAccessUtil.getInstance().get("SoftwareLicenseTypes", crit);
	}

	public DataObject getSoftwareLicenseOptions(Long licenseTypeId) throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL));
	}

	public String getLicenseOptionName(Long licenseOptionId) throws Exception
	{
		DataObject optionDO = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"), licenseOptionId, QueryConstants.EQUAL));
		// Gives null when no option has the id.
		return optionDO.containsTable("SoftwareLicenseOptions") ? (String) optionDO.getFirstValue("SoftwareLicenseOptions", "OPTIONNAME") : null;
	}

	// Types with licences cannot go; the others are removed with their options
	public void deleteLicenseTypes(String[] licenseTypeIds) throws Exception
	{
		// Ids are processed one by one. A type in use stops the loop with an exception, and types
		// earlier in the array are already deleted by then.
		for (String idStr : licenseTypeIds) {
			Long id = Long.valueOf(idStr.trim());
			if (!queryIds("SELECT RESOURCEID FROM SoftwareLicenses WHERE LICENSETYPEID = ?", id).isEmpty()) {
				throw new Exception("The license type " + id + " is used by licenses");
			}
			// Options are removed before the type they belong to.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), id, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), id, QueryConstants.EQUAL));
		}
	}

	public DataObject addSoftwareManufacturer(String name, Long vendorId, String description) throws Exception
	{
		DataObject mfgDO = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SoftwareManufacturer");
		row.set("NAME", name);
		row.set("VENDORID", vendorId);
		row.set("DESCRIPTION", description);
		mfgDO.addRow(row);
		// Returns the DataObject from add, which holds the inserted row.
		return DataAccessUtil.getInstance().add(mfgDO);
	}

	// A licence in a disposed state no longer counts
	public boolean isLicenseDisposed(Long licenseId) throws Exception
	{
		// True only if the licence resource exists and its state's DISPLAYSTATE is Disposed. A
		// licence with no state counts as not disposed, as in the compliance queries.
		return !queryIds("SELECT r.RESOURCEID FROM Resources r JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID WHERE r.RESOURCEID = ? AND s.DISPLAYSTATE = ?", licenseId, "Disposed").isEmpty();
	}

	// The software is the server product itself, which client access licences cannot cover
	public boolean isServerSoftware(Long softwareId, Long serverProductId) throws Exception
	{
		// Checks the software against every software mapped to the server product's component.
		// contains compares Long values with equals, so it matches by value.
		return queryIds("SELECT SOFTWAREID FROM ComponentDefinitionSoftware WHERE COMPONENTID = ?", serverProductId).contains(softwareId);
	}

	public Long getSoftwareId(Long componentId) throws Exception
	{
		// Gives the first software mapped to the component, or null when none is mapped; with
		// several mappings the order the database returns decides.
		List<Long> ids = queryIds("SELECT SOFTWAREID FROM ComponentDefinitionSoftware WHERE COMPONENTID = ?", componentId);
		return ids.isEmpty() ? null : ids.get(0);
	}

	// Workstations with the software and no licence on it (or on this licence), in the site and with a matching name
	public DataObject getUnLicensedInstallations(Long softwareId, Long deptId, Long siteId, Long licenseId, String searchText) throws Exception
	{
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT DISTINCT si.WORKSTATIONID FROM SoftwareInfo si JOIN Resources r ON r.RESOURCEID = si.WORKSTATIONID");
		if (deptId != null && deptId > 0) {
			// The department filter sits in the join, so its parameter is added before the WHERE
			// parameters to keep the placeholders in order.
			sql.append(" JOIN ResourceOwner o ON o.RESOURCEID = r.RESOURCEID AND o.DEPTID = ?");
			params.add(deptId);
		}
		// A workstation qualifies if its installation has no licence or already uses this one. A
		// null licenseId binds -1, so then only unlicensed installations match.
		sql.append(" WHERE si.SOFTWAREID = ? AND (si.LICENSEID IS NULL OR si.LICENSEID = ?) AND LOWER(r.RESOURCENAME) LIKE ?");
		params.add(softwareId);
		params.add(licenseId == null ? -1L : licenseId);
		// The search text is trimmed, lower-cased and wrapped in % so it matches anywhere in the
		// lower-cased name; null or blank text matches every name.
		params.add("%" + (searchText == null ? "" : searchText.trim().toLowerCase()) + "%");
		// Zero or negative department and site ids mean no filter.
		if (siteId != null && siteId > 0) {
			sql.append(" AND r.SITEID = ?");
			params.add(siteId);
		}
		List<Long> ids = queryIds(sql.toString(), params.toArray());
		// A second query turns the ids into full Resources rows.
		return DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), ids.toArray(), QueryConstants.IN));
	}

	// Users of the software's workstations who do not yet hold this user licence
	public DataObject getUnLicensedUsers(Long softwareId, Long deptId, Long siteId, Long licenseId, String searchText) throws Exception
	{
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT DISTINCT u.USER_ID FROM SoftwareInfo si JOIN Resources r ON r.RESOURCEID = si.WORKSTATIONID JOIN ResourceOwner o ON o.RESOURCEID = r.RESOURCEID JOIN AaaUser u ON u.USER_ID = o.USERID");
		// Users whose UserLicenses already hold this licence are excluded; the name search looks
		// only at FIRST_NAME.
		sql.append(" WHERE si.SOFTWAREID = ? AND LOWER(u.FIRST_NAME) LIKE ? AND u.USER_ID NOT IN (SELECT USERID FROM UserLicenses WHERE LICENSEID = ?)");
		params.add(softwareId);
		params.add("%" + (searchText == null ? "" : searchText.trim().toLowerCase()) + "%");
		params.add(licenseId == null ? -1L : licenseId);
		// Department and site filters are plain WHERE conditions here, so their parameters follow
		// the three fixed ones.
		if (deptId != null && deptId > 0) {
			sql.append(" AND o.DEPTID = ?");
			params.add(deptId);
		}
		if (siteId != null && siteId > 0) {
			sql.append(" AND r.SITEID = ?");
			params.add(siteId);
		}
		List<Long> ids = queryIds(sql.toString(), params.toArray());
		return DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), ids.toArray(), QueryConstants.IN));
	}

	public DataObject getInstalledWorkstations(Long productId, Long siteId) throws Exception
	{
		// A single site becomes a one-element array; null keeps all sites.
		return getInstalledWorkstations(productId, siteId == null ? null : new Long[]{siteId});
	}

	// Workstations where the product's software is installed, in the given sites (all when null)
	public DataObject getInstalledWorkstations(Long productId, Long[] siteIds) throws Exception
	{
		// Installed workstations are found through the product's component mapping. The site
		// filter is applied afterwards to the Resources rows.
		List<Long> ids = queryIds("SELECT DISTINCT si.WORKSTATIONID FROM SoftwareInfo si JOIN ComponentDefinitionSoftware c ON c.SOFTWAREID = si.SOFTWAREID WHERE c.COMPONENTID = ?", productId);
		Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCEID"), ids.toArray(), QueryConstants.IN);
		if (siteIds != null) {
			crit = crit.and(new Criteria(Column.getColumn("Resources", "SITEID"), siteIds, QueryConstants.IN));
		}
		return DataAccessUtil.getInstance().get("Resources", crit);
	}

	public DataObject getAllManagedSoftwaresAsDObject(Long manufacturerId) throws Exception
	{
		// The Managed type id is looked up on every call through SoftwareRepository; it is null
		// when no type has that name.
		Criteria crit = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), manufacturerId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get("SoftwareList", crit);
	}

	// Sites of the signed-in technician
	public Map getUserSites() throws Exception
	{
		// Asks ServiceDeskUtil for the sites of the current user's id.
		return ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	}

	// Active users, by name
	public DataObject getUsersList() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		// The inner join keeps only users that have an SDUser row, and the criteria narrows these
		// to STATUS ACTIVE; the result is sorted by first name.
		sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		sq.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		LOGGER.log(Level.FINE, "Listing active users");
		return DataAccessUtil.getInstance().get(sq);
	}
}
