/*
 * Provides one shared object with helpers for software assets: licenses, suites, sites, products,
 * custom fields, compliance flags and running-scan bookkeeping. Many methods build a SelectQuery
 * or Criteria, run it through DataAccessUtil and read the first row, or every row, of the returned
 * DataObject, giving null, 0, "-" or an empty result when the table is absent. Free license seats
 * come from getAvailableSoftwareLicenses. It merges a purchased-count table with an
 * installed-count table into a list that holds one license id per free seat. Running-scan details
 * and enabled software ids live in instance fields and are mirrored into an external cache, which
 * readers check first. Several lookup sets are also cached in the framework cache, stored with the
 * table names they depend on.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.sdpod.v3api.utils.AssetCostFactorDOUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Every caller in the JVM shares the fields below, because they belong to the single instance from
 * getInstance. Only getInstance is synchronized; no other method locks them.
 */
public class CommonAssetUtil {

    /**
     * Created lazily by getInstance and null until its first call.
     */
    private static CommonAssetUtil util = null;
    private static Logger logger = Logger.getLogger(CommonAssetUtil.class.getName());
    /**
     * Local copy of scan id to scan time. getRunningScanDetails replaces it with the externally
     * cached map whenever one exists, so this starting empty map is used only while the cache has
     * no entry.
     */
    private Map<String, String> runningScanDetails = new LinkedHashMap<>();
    private File file = null;
    /**
     * Ids of software types whose ENABLESOFTWARECOMPLIANCE flag is true. Only
     * isComplianceCalculationEnabled fills it, and it is not written to the external cache, so
     * each JVM holds its own copy.
     */
    private Long enabledSoftwareTypeIds[] = null;
    /**
     * Software ids of those enabled types, kept in step with the external cache entry under
     * COMMONASSETUTIL_ENABLED_SOFTWARE_IDS by the private setter and getter.
     */
    private List enabledSoftwareIds = null;
    /**
     * Framework cache key whose presence tells isComplianceCalculationEnabled that the
     * SoftwareType-derived data is loaded; it is stored against the SoftwareType table.
     */
    private static final String IS_SOFTWARE_TYPE_UPDATED = "IS_SOFTWARE_TYPE_UPDATED";
    /**
     * External cache keys built from the upper-cased simple class name, giving
     * COMMONASSETUTIL_RUNNINGSCANDETAILS here and COMMONASSETUTIL_ENABLED_SOFTWARE_IDS below.
     */
    private final static String COMMONASSETUTIL_RUNNINGSCANDETAILS = CommonAssetUtil.class.getSimpleName().toUpperCase()+"_RUNNINGSCANDETAILS";
    private final static String COMMONASSETUTIL_ENABLED_SOFTWARE_IDS = CommonAssetUtil.class.getSimpleName().toUpperCase()+"_ENABLED_SOFTWARE_IDS";

    /**
     * Private, so instances come only from getInstance.
     */
    private CommonAssetUtil() throws Exception {
    }

    /**
     * Synchronized so that threads racing on the first call still create exactly one instance.
     */
    public static synchronized CommonAssetUtil getInstance() throws Exception {
        if (util == null) {
            util = new CommonAssetUtil();
        }
        return util;
    }
    
    /**
     * Writes the same list both to the field and to the external cache, so readers on the cache
     * path see the change.
     */
    private void setEnabledSoftwareIds(List enabledSoftwareIds){
        this.enabledSoftwareIds = enabledSoftwareIds;
        ExternalCacheRepositoryImpl.getInstance().addToCache(COMMONASSETUTIL_ENABLED_SOFTWARE_IDS, enabledSoftwareIds);
    }
    
    /**
     * Prefers the externally cached list and refreshes the field from it. With no cache entry it
     * returns the last local value, which is null until setEnabledSoftwareIds has run.
     */
    private List getEnabledSoftwareIds(){
        Object enabledSoftwareIdsObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(COMMONASSETUTIL_ENABLED_SOFTWARE_IDS);
        if(enabledSoftwareIdsObj != null){
            this.enabledSoftwareIds = ((List) enabledSoftwareIdsObj);
        }
        return enabledSoftwareIds;
    }

    /**
     * Counts the installations allocated to the license or to any license linked to it by upgrade
     * or downgrade. Example: getAssociatedLicenses returns [9, 5, 5]; two SoftwareInfo rows point
     * at 5 and one at 9. The IN query returns three rows, so the result is 3, because repeated ids
     * in an IN list do not repeat matching rows.
     */
    public Long getUsedLicenseCount(Long licenseId) throws Exception {
        Long usedLicenses = 0L;
        List availbleLicenses = getAssociatedLicenses(licenseId);
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), availbleLicenses.toArray(), QueryConstants.IN);
        DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo", cri);
        if (dObj.containsTable("SoftwareInfo")) {
            // An empty result leaves the SoftwareInfo table out of the DataObject, hence the
            // containsTable check that keeps the default of 0.
            usedLicenses = new Long(dObj.size("SoftwareInfo"));
        }
        return usedLicenses;
    }

    /**
     * Reads UPGRADEDFROM from the row found by getUpgradedFromSoftwareRow. Returns null when
     * licenseId is not the upgraded side of any UpgradeLicenses row.
     */
    public Long getUpgradedFromSoftware(Long licenseId) throws Exception {
        Row row = getUpgradedFromSoftwareRow(licenseId);
        if (row != null) {
            return (Long) row.get("UPGRADEDFROM");
        }
        return null;
    }

    /**
     * Matches licenseId against the upgraded side. When several rows share that UPGRADEDLICENSEID,
     * only the first one fetched is returned.
     */
    public Row getUpgradedFromSoftwareRow(Long licenseId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), licenseId, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("UpgradeLicenses", cri);
        if (dObj.containsTable("UpgradeLicenses")) {
            return dObj.getFirstRow("UpgradeLicenses");
        }
        return null;
    }

    /**
     * Same pattern as getUpgradedFromSoftware, for DowngradeLicenses. Reads DOWNGRADEDFROM of the
     * first row whose DOWNGRADEDLICENSEID is licenseId, or returns null.
     */
    public Long getDowngradedFromSoftware(Long licenseId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseId, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("DowngradeLicenses", cri);
        if (dObj.containsTable("DowngradeLicenses")) {
            return (Long) dObj.getFirstRow("DowngradeLicenses").get("DOWNGRADEDFROM");
        }
        return null;
    }

    /**
     * Collects license ids linked to licenseId in the upgrade and downgrade tables, whether
     * licenseId is the base or the derived license, and then licenseId itself. Duplicates are
     * kept. Example: licenseId 5 is the base of one upgrade, 9. The upgrade rows give 9, then base
     * 5, and the final add gives 5 again, so the result is [9, 5, 5].
     */
    public List getAssociatedLicenses(Long licenseId) throws Exception {
        ArrayList availbleLicenses = new ArrayList();
        Criteria upgradeCri = new Criteria(Column.getColumn("UpgradeLicenses", "BASELICENSEID"), licenseId, QueryConstants.EQUAL);
        // The second condition matches on the UPGRADEDLICENSEID column, so rows where licenseId is
        // the upgraded license are fetched as well.
        upgradeCri = upgradeCri.or(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), licenseId, 0);
        DataObject upgradeDO = DataAccessUtil.getInstance().get("UpgradeLicenses", upgradeCri);
        if (upgradeDO.containsTable("UpgradeLicenses")) {
            Iterator it = upgradeDO.getRows("UpgradeLicenses");
            while (it.hasNext()) {
                availbleLicenses.add(((Row) it.next()).get("UPGRADEDLICENSEID"));
            }
            // Only the first row's BASELICENSEID is added. If the rows have different bases, the
            // other bases contribute only their upgraded ids.
            availbleLicenses.add(upgradeDO.getFirstRow("UpgradeLicenses").get("BASELICENSEID"));
        }
        Criteria downgradeCri = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseId, QueryConstants.EQUAL);
        downgradeCri = downgradeCri.or(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseId, 0);
        DataObject downgradeDO = DataAccessUtil.getInstance().get("DowngradeLicenses", downgradeCri);
        if (downgradeDO.containsTable("DowngradeLicenses")) {
            Iterator it = downgradeDO.getRows("DowngradeLicenses");
            while (it.hasNext()) {
                availbleLicenses.add(((Row) it.next()).get("DOWNGRADEDLICENSEID"));
            }
            availbleLicenses.add(downgradeDO.getFirstRow("DowngradeLicenses").get("BASELICENSEID"));
            // Second lookup: the downgrade base found above is used to fetch all of its downgraded
            // licenses. A downgraded licenseId therefore pulls in its sibling downgrades, not only
            // itself.
            downgradeCri = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), (Long) downgradeDO.getFirstRow("DowngradeLicenses").get("BASELICENSEID"), QueryConstants.EQUAL);
            downgradeDO = DataAccessUtil.getInstance().get("DowngradeLicenses", downgradeCri);
            if (downgradeDO.containsTable("DowngradeLicenses")) {
                Iterator it1 = downgradeDO.getRows("DowngradeLicenses");
                while (it1.hasNext()) {
                    availbleLicenses.add(((Row) it1.next()).get("DOWNGRADEDLICENSEID"));
                }
            }
        }
        // licenseId is appended last, so the list is never empty and the IN criteria in
        // getUsedLicenseCount always has a value.
        availbleLicenses.add(licenseId);
        return availbleLicenses;
    }

    /**
     * Returns the base of the first DowngradeLicenses row whose DOWNGRADEDLICENSEID is licenseId.
     * Returns null when licenseId is not a downgraded license.
     */
    public Long getDowngradeBaseLicenseId(Long licenseId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        query.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
        query.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
        Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseId, QueryConstants.EQUAL);
        query.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        if (dObj.containsTable("DowngradeLicenses")) {
            return (Long) dObj.getFirstRow("DowngradeLicenses").get("BASELICENSEID");
        }
        return null;
    }

    /**
     * Counterpart for upgrades: the base of the first UpgradeLicenses row whose UPGRADEDLICENSEID
     * is licenseId, or null.
     */
    public Long getUpgradeBaseLicenseId(Long licenseId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
        query.addSelectColumn(Column.getColumn("UpgradeLicenses", "ULID"));
        query.addSelectColumn(Column.getColumn("UpgradeLicenses", "BASELICENSEID"));
        Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), licenseId, QueryConstants.EQUAL);
        query.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        if (dObj.containsTable("UpgradeLicenses")) {
            return (Long) dObj.getFirstRow("UpgradeLicenses").get("BASELICENSEID");
        }
        return null;
    }

    /**
     * Wraps two subqueries as DerivedColumns: downgraded ids whose base is licenseId, and
     * UPGRADEDLICENSEID values from UpgradeLicenses filtered on UPGRADEDLICENSEID. The outer
     * criteria tests SoftwareLicenses.RESOURCEID against both subqueries and against licenseId
     * itself. The result is TRUE when the SoftwareInfo fetch returns any row.
     */
    public Boolean isUDLicenseAllocated(Long licenseId) throws Exception {
        SelectQueryImpl downgradeSQL = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        downgradeSQL.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
        Column downgradeSubQuery = new DerivedColumn("DOWNGRADEDLICENSEID", downgradeSQL);
        downgradeSQL.setCriteria(new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseId, QueryConstants.EQUAL));
        SelectQueryImpl upgradeSQL = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
        upgradeSQL.addSelectColumn(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"));
        Column upgradeSubQuery = new DerivedColumn("UPGRADEDLICENSEID", upgradeSQL);
        upgradeSQL.setCriteria(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), licenseId, QueryConstants.EQUAL));
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), downgradeSubQuery, QueryConstants.IN);
        cri = cri.or(Column.getColumn("SoftwareLicenses", "RESOURCEID"), upgradeSubQuery, 8);
        cri = cri.or(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
        DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo", cri);
        if (dObj.containsTable("SoftwareInfo")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * TRUE when at least one SoftwareInfo row names this license as its LICENSEID. Unlike
     * isUDLicenseAllocated, related upgrade or downgrade licenses are not considered.
     */
    public Boolean isLicenseAllocated(Long resourceId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), resourceId, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo", cri);
        if (dObj.containsTable("SoftwareInfo")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * True when softwareId appears in the SUITESOFTWAREID column. getSuiteDetails never returns
     * null for a non-null criteria, so getRow can be called directly.
     */
    public boolean isSuiteSoftware(Long softwareId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL);
        Row suiteRow = getSuiteDetails(criteria).getRow("SuiteSoftwares");

        if (suiteRow != null) {
            return true;
        }
        return false;
    }

    /**
     * One query with two conditions: softwareId as SUITESOFTWAREID or softwareId in the SOFTWAREID
     * column. True when either matches.
     */
    public boolean isSuiteFamily(Long softwareId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL);
        criteria = criteria.or(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareId, 0);

        Row suiteRow = getSuiteDetails(criteria).getRow("SuiteSoftwares");

        if (suiteRow != null) {
            return true;
        }
        return false;
    }

    /**
     * True when softwareId appears in the SOFTWAREID column of SuiteSoftwares, the column
     * isSuiteSoftware does not check.
     */
    public boolean isSuiteComponentSoftware(Long softwareId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);

        Row suiteRow = getSuiteDetails(criteria).getRow("SuiteSoftwares");

        if (suiteRow != null) {
            return true;
        }
        return false;
    }

    /**
     * Has no containsTable guard, so an unknown status name cannot yield null. The first-row
     * lookup or the get on its result fails instead. updateCriteria and getSiteLicenses depend on
     * the Disposed and Expired rows existing.
     */
    public Long getLicenseStatusId(String statusName) throws Exception {
        return (Long) DataAccessUtil.getInstance().get("LicenseStatus", new Criteria(Column.getColumn("LicenseStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL)).getFirstRow("LicenseStatus").get("STATUSID");
    }

    /**
     * Counts SoftwareInfo rows reached by left-joining SoftwareLicenses to SoftwareInfo on
     * LICENSEID, for licenseId and the licenses downgraded from it. Unlike getUsedLicenseCount,
     * upgrade links are not followed.
     */
    public Long getAllocatedCount(Long licenseId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        SelectQueryImpl downgradeSQL = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        downgradeSQL.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
        downgradeSQL.setCriteria(new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseId, QueryConstants.EQUAL));
        Column downgradeSubQuery = new DerivedColumn("DOWNGRADEDLICENSEID", downgradeSQL);

        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), downgradeSubQuery, QueryConstants.IN);
        cri = cri.or(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
        String resId[] = {"RESOURCEID"};
        String licId[] = {"LICENSEID"};
        Join join = new Join("SoftwareLicenses", "SoftwareInfo", resId, licId, Join.LEFT_JOIN);
        query.addJoin(join);
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        query.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        return new Long(dObj.size("SoftwareInfo"));
    }

    /**
     * Replaces the query's criteria with license filters, built in this order: a STATUSID
     * condition excluding Disposed, a further STATUSID condition on Expired, then either the
     * software id (no licenseId) or the single license's RESOURCEID, then a TRACKBY condition
     * against "CAL". Site filtering and the restricted-access site scope are layered on
     * afterwards. The query must already join SoftwareLicenses, SoftwareList or Resources,
     * SoftwareComplianceTracking, SoftwareInstallationTypes and OrganizationLicenses, because the
     * conditions name their columns.
     */
    private void updateCriteria(SelectQuery query, Long softwareId, Long siteId, Long licenseId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), getLicenseStatusId("Disposed"), QueryConstants.NOT_EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareLicenses", "STATUSID"), getLicenseStatusId("Expired"), 1);

        if (licenseId == null) {
            criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
        } else {
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
        }
        criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);

        query.setCriteria(criteria);
        // Criteria are read back from the query, so the site conditions below extend exactly what
        // setCriteria stored.
        criteria = query.getCriteria();
        // A positive siteId ANDs a sub-condition: SITEID equal to the site, OR a second SITEID
        // condition against null.
        if (siteId != null && siteId > 0) {
            Criteria tmpCri = new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL);
            tmpCri = tmpCri.or(Column.getColumn("Resources", "SITEID"), null, 0);
            criteria = criteria.and(tmpCri);
            query.setCriteria(criteria);
        } else if (siteId != null && siteId == 0) {
            criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, 0);
            query.setCriteria(criteria);
        } else if (siteId != null && siteId == -2) {
            criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, 0); 
            query.setCriteria(criteria);
        }
        // With siteId -1 and a specific license, the SITEID null condition is added only to the
        // local criteria. It takes effect through the setCriteria call after the restricted-access
        // merge.
        if ((siteId != null && siteId == -1) && licenseId != null) {
            criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, 0);
        }

        // Under restricted access, the technician's site restriction for Resources.SITEID from
        // TechSiteMappingUtil is merged into the criteria after the site filter.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()){
         criteria = SDPAPIUtil.mergeCriteria(criteria,TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Resources", "SITEID"));
        }
        // Set again here because the -1 branch and the restricted-access merge changed only the
        // local variable.
        query.setCriteria(criteria);
        
        // A null siteId ORs the whole criteria built above with a clause for the same software:
        // installation type Unlimited, or TRACKBY not equal to CAL together with an
        // OrganizationLicenses.RESOURCEID condition against null. Because this is an OR at the top
        // level, rows matching the clause pass even when they fail the status and TRACKBY filters
        // above.
        if (siteId == null) {
            Criteria addcri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
            Criteria enterorg = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", QueryConstants.EQUAL);
            Criteria cal = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.NOT_EQUAL);
            cal = cal.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
            enterorg = enterorg.or(cal);
            addcri = addcri.and(enterorg);
            Criteria cri = query.getCriteria();
            cri = cri.or(addcri);
            query.setCriteria(cri);
  
        }
    }

    /**
     * Restricts the query to license ids that still have free seats for softwareId. siteId -1
     * becomes null, so getAvailableSoftwareLicenses applies no site filter and updateCriteria adds
     * its null-site OR clause. siteId must not be null, because the comparison with -1 unboxes it.
     * A license with three free seats appears three times in the IN list, which matches the same
     * rows as appearing once.
     */
    public void updateSiteCriteria(SelectQuery query, Long softwareId, Long siteId) throws Exception {
        Long tempSiteId = null;
        if (siteId != -1) {
            tempSiteId = siteId;
        }
        List availableLicenses = getAvailableSoftwareLicenses(softwareId, tempSiteId);
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), availableLicenses.toArray(), QueryConstants.IN);
        Criteria exist = query.getCriteria();
        // A query without criteria gets the IN condition alone; otherwise the condition is ANDed
        // onto the existing filter.
        if (exist == null) {
            exist = cri;
        } else {
            exist = exist.and(cri);
        }
        query.setCriteria(exist);
    }

    /**
     * Picks the site filter for a listing query. Restricted access hands everything to
     * updateCriteriaForRestrictedAccess. Otherwise a positive id uses ServiceDeskUtil's site
     * criteria, -2 adds a Resources.SITEID condition against null, and null, 0, -1 or any other
     * value leave the query unchanged.
     */
    public void updateSiteCriteria(SelectQuery query, Long siteId) throws Exception {
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            updateCriteriaForRestrictedAccess(query, siteId);
        } else if (siteId != null && siteId > 0) {
            ServiceDeskUtil.getInstance().addSiteCriteria(query, siteId);
        } else if (siteId != null && siteId == -2) {
            // The SITEID condition names the Resources table, so the caller's query must already
            // include Resources; this method adds no join.
            Criteria criteria = query.getCriteria();
            if (criteria == null) {
                criteria = new Criteria(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
            } else {
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, 0);
            }
            query.setCriteria(criteria);
        }
    }

    /**
     * Same choices as the unrestricted path for positive ids and -2. Every other value, including
     * null, 0 and -1, falls to the last branch, which applies the current user's site scope by
     * calling addSiteCriteria with a null site.
     */
    private void updateCriteriaForRestrictedAccess(SelectQuery query, Long siteId) throws Exception {
        if (siteId != null && siteId > 0) {
            ServiceDeskUtil.getInstance().addSiteCriteria(query, siteId);
        } else if (siteId != null && siteId == -2) {
            Criteria criteria = query.getCriteria();
            if (criteria == null) {
                criteria = new Criteria(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
            } else {
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, 0);
            }
            query.setCriteria(criteria);
        } else {
            ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
        }
    }

    /**
     * Builds the software-list filters from request parameters. When a parameter is missing or not
     * positive and the request has no fromSoftwareHome flag, the value falls back to a cookie
     * prefixed swlist_. Filters are read only when searchText is absent or "NIL", so a real search
     * returns an empty map. Non-numeric filter values make Long.valueOf throw
     * NumberFormatException.
     */
    public Map getParameterValues(HttpServletRequest request) throws Exception {
        Map params = new LinkedHashMap();
        if ("NIL".equals(request.getParameter("searchText")) || request.getParameter("searchText") == null) {
            String fromSoftwareHome = request.getParameter("fromSoftwareHome");
            String softwareManufacturer = request.getParameter("softwareManufacturer");

            // Example: softwareManufacturer=0 without fromSoftwareHome is replaced by the cookie
            // value, which may be null, and is then omitted. With fromSoftwareHome present, the 0
            // is kept and put in the map.
            if (((softwareManufacturer == null || Long.valueOf(softwareManufacturer) <= 0) && fromSoftwareHome == null)) {
                softwareManufacturer = getCookieValue(request, "swlist_softwareManufacturer");

            }
            if (softwareManufacturer != null) {
                params.put("softwareManufacturer", softwareManufacturer);
            }

            String swType = request.getParameter("swType");
            if (((swType == null || Long.valueOf(swType) <= 0) && fromSoftwareHome == null)) {
                swType = getCookieValue(request, "swlist_swType");
            }
            if (swType != null) {
                params.put("swType", swType);
            }

            String swComplianceType = request.getParameter("swComplianceType");
            if ((swComplianceType == null || Long.valueOf(swComplianceType) <= 0) && fromSoftwareHome == null) {
                swComplianceType = getCookieValue(request, "swlist_swComplianceType");
            }
            // The compliance type is kept only when swType, taken from the request or its cookie,
            // equals the id of the Managed software type, looked up through a new
            // SoftwareRepository on each call.
            if (swComplianceType != null && swType != null && Long.valueOf(swType).longValue() == new SoftwareRepository().getSoftwareTypeId("Managed").longValue()) {
                params.put("swComplianceType", swComplianceType);
            }

            String siteId = request.getParameter("siteId");

            // -2 is kept from the request as a valid site choice. Example: siteId=-2 stays -2,
            // while siteId=0 or siteId=-1 is replaced by the swlist_siteId cookie, and siteId is
            // left out of the map when that cookie is absent.
            if (((siteId == null || (Long.valueOf(siteId) <= 0 && Long.valueOf(siteId) != -2)) && fromSoftwareHome == null)) {
                siteId = getCookieValue(request, "swlist_siteId");
            }
            if (siteId != null) {
                params.put("siteId", siteId);
            }
        }
        return params;
    }

    /**
     * A new RememberMeUtil is created for each cookie lookup.
     */
    public String getCookieValue(HttpServletRequest request, String name) throws Exception {
        return new RememberMeUtil().getCookieValue(request, name);
    }

    /**
     * Returns every suite row joined to SoftwareList and caches it under "SuiteSoftwares". The
     * cache entry is stored with both table names, so the cache layer can tie it to either table.
     */
    public DataObject getSuiteDetails() throws Exception {
        // The 1 is only an initial capacity; the list grows to hold both table names.
        List tableName = new ArrayList(1);
        tableName.add("SuiteSoftwares");
        tableName.add("SoftwareList");
        DataObject suites = (DataObject) CacheManager.getCacheRepository().getFromCache("SuiteSoftwares", tableName, false);
        if (suites == null) {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
            query.addSelectColumn(Column.getColumn("SuiteSoftwares", "*"));
            query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
            query.addSelectColumn(Column.getColumn("SoftwareList", "SWMANUFACTURERID"));
            String softwareId[] = {"SOFTWAREID"};
            String suiteSoftwareId[] = {"SUITESOFTWAREID"};
            // The join is on SUITESOFTWAREID, so the selected SoftwareList columns (id, name,
            // manufacturer) describe the suite, not its component.
            Join suiteJoin = new Join("SuiteSoftwares", "SoftwareList", suiteSoftwareId, softwareId, Join.LEFT_JOIN);
            query.addJoin(suiteJoin);
            suites = DataAccessUtil.getInstance().get(query);
            CacheManager.getCacheRepository().addToCache("SuiteSoftwares", suites, tableName);
        }
        return suites;
    }

    /**
     * Uncached form of the query above, filtered by cri. A null cri returns an empty DataObject
     * from ResourcesUtil, not all suites, so callers such as isSuiteSoftware can call getRow on
     * the result without a null check.
     */
    public DataObject getSuiteDetails(Criteria cri) throws Exception {
        if (cri != null) {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
            query.addSelectColumn(Column.getColumn("SuiteSoftwares", "*"));
            query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
            query.addSelectColumn(Column.getColumn("SoftwareList", "SWMANUFACTURERID"));
            String softwareId[] = {"SOFTWAREID"};
            String suiteSoftwareId[] = {"SUITESOFTWAREID"};
            Join suiteJoin = new Join("SuiteSoftwares", "SoftwareList", suiteSoftwareId, softwareId, Join.LEFT_JOIN);
            query.addJoin(suiteJoin);
            query.setCriteria(cri);
            return DataAccessUtil.getInstance().get(query);
        }
        return ResourcesUtil.getInstance().constructDataObject();
    }

    /**
     * Filters the cached rule set in memory rather than querying the database. Returns RULEVALUE
     * of the first rule for suiteSoftwareId, or 0 when the suite has no rule.
     */
    public Long getSuiteScanRuleValue(Long suiteSoftwareId) throws Exception {
        DataObject ruleObj = getSuiteScanRules();
        Criteria cri = new Criteria(Column.getColumn("SuiteScanRule", "SOFTWAREID"), suiteSoftwareId, QueryConstants.EQUAL);
        Iterator it = ruleObj.getRows("SuiteScanRule", cri);
        if (it.hasNext()) {
            return (Long) ((Row) it.next()).get("RULEVALUE");
        }
        return 0L;
    }

    /**
     * Loads the whole SuiteScanRule table on a cache miss and stores it under the table's name,
     * tied to that table.
     */
    public DataObject getSuiteScanRules() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("SuiteScanRule");
        DataObject rules = (DataObject) CacheManager.getCacheRepository().getFromCache("SuiteScanRule", tableName, true);
        if (rules == null) {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SuiteScanRule"));
            query.addSelectColumn(Column.getColumn("SuiteScanRule", "*"));
            rules = DataAccessUtil.getInstance().get(query);
            CacheManager.getCacheRepository().addToCache("SuiteScanRule", rules, tableName);
        }
        return rules;
    }

    /**
     * Overload with no single-license restriction, used by updateSiteCriteria.
     */
    public List getAvailableSoftwareLicenses(Long softwareId, Long siteId) throws Exception {
        return getAvailableSoftwareLicenses(softwareId, siteId, null);
    }

    /**
     * Sorts each SoftwareLicenses row of the purchased query into standard or non-standard. For
     * non-standard licenses the free seats are computed here and appended to availableLicenses,
     * one entry per seat. Standard licenses are summed into purchased by RESOURCEID, so
     * getAvailableSoftwareLicenses can subtract installations later. A null INSTALLATIONSCOUNT
     * becomes -1, which the caller treats as a single free entry whatever the installation count.
     */
    private void updatePurchasedAndAvailableLicenses(DataObject dObject, Hashtable purchased, List availableLicenses) throws Exception
    {
        if (dObject.containsTable("SoftwareLicenses")) {
            Row row = null;
            Long licenseCount = null;
            Long tempLicenseId = null;
            Long purchasedCount = null;
            Iterator it = dObject.getRows("SoftwareLicenses");
            while (it.hasNext()) {
                row = (Row) it.next();
                tempLicenseId = (Long) row.get("RESOURCEID");
                purchasedCount = (Long) row.get("INSTALLATIONSCOUNT");
                boolean isStandardLicense = true;
                // UpgradeLicenses and DowngradeLicenses appear in the DataObject only when the
                // left joins matched some link row for a license in the result. When neither
                // appears, only rows flagged ISUPGRADELICENSE or ISDOWNGRADELICENSE are
                // non-standard, and their seats are reduced by the usage of the base license they
                // derive from.
                if (!dObject.containsTable("UpgradeLicenses") && !dObject.containsTable("DowngradeLicenses")) {
                    if (row.get("ISUPGRADELICENSE") != null && (Boolean) row.get("ISUPGRADELICENSE")) {
                        if (purchasedCount != null) {
                            // Example: an upgrade license with INSTALLATIONSCOUNT 10, whose base's
                            // associated licenses have 4 installations, gives 6 free seats. With
                            // 12 installations the result is floored to 0.
                            purchasedCount = purchasedCount - getUsedLicenseCount(getUpgradeBaseLicenseId(tempLicenseId));
                            if (purchasedCount < 0) {
                                purchasedCount = 0L;
                            }
                            isStandardLicense = false;
                        } else {
                            purchasedCount = -1L;
                        }
                    } else if (row.get("ISDOWNGRADELICENSE") != null && (Boolean) row.get("ISDOWNGRADELICENSE")) {
                        if (purchasedCount != null) {
                            purchasedCount = purchasedCount - getUsedLicenseCount(getDowngradeBaseLicenseId(tempLicenseId));
                            if (purchasedCount < 0) {
                                purchasedCount = 0L;
                            }
                            isStandardLicense = false;
                        } else {
                            purchasedCount = -1L;
                        }
                    }
                } else {
                    // When any upgrade or downgrade link row came back, every row in the result
                    // takes this path, whatever its flags. Each license is reduced by its own
                    // getUsedLicenseCount, which already covers its linked licenses. getInstance()
                    // returns this same object.
                    if (purchasedCount != null) {
                        purchasedCount = purchasedCount - getInstance().getUsedLicenseCount(tempLicenseId);
                        if (purchasedCount < 0) {
                            purchasedCount = 0L;
                        }
                        isStandardLicense = false;
                    } else {
                        purchasedCount = -1L;
                    }
                }
                // isStandardLicense stays true whenever the count was null, so -1 counts always go
                // into purchased. It also stays true for unflagged rows when no link tables came
                // back.
                if (isStandardLicense) {
                    licenseCount = (Long) purchased.get(tempLicenseId);
                    // A RESOURCEID seen again has its count added to the stored one. Example:
                    // stored 5 plus 5 gives 10, and a stored -1 plus 5 gives 4.
                    if (licenseCount != null) {
                        licenseCount = licenseCount + purchasedCount;
                        purchased.put(tempLicenseId, licenseCount);
                    } else {
                        licenseCount = purchasedCount;
                        if (licenseCount == null) {
                            licenseCount = -1L;
                        }
                        purchased.put(tempLicenseId, licenseCount);
                    }
                } else {
                    // purchasedCount is 0 or more here, because only non-null counts clear
                    // isStandardLicense. These licenses never enter purchased, so
                    // getAvailableSoftwareLicenses does not subtract installations from them a
                    // second time.
                    if (purchasedCount > 0) {
                        for (int i = 0; i < purchasedCount; i++) {
                            availableLicenses.add(tempLicenseId);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Runs the purchased-license query and returns license id to seat count for standard licenses.
     * As a side effect it appends the free seats of other licenses to availableLicenses, so the
     * same list must be passed on to getAvailableSoftwareLicenses' final result.
     */
    private Hashtable getPurchasedLicensesCount(Long softwareId, Long siteId, Long licenseId, List availableLicenses) throws Exception
    {
        SelectQuery query = getLicensesPurchasedSQL(softwareId, siteId, licenseId);
        Query q = query;
        // The query passes through RelationalAPI.getModifiedQuery before execution, and the result
        // is cast back to SelectQuery for DataAccessUtil.
        q = RelationalAPI.getInstance().getModifiedQuery(q);
        query = (SelectQuery)q;
        DataObject dObject = DataAccessUtil.getInstance().get(query);
        Hashtable purchased = new Hashtable();
        updatePurchasedAndAvailableLicenses(dObject, purchased, availableLicenses);
        return purchased;
    }
    
    /**
     * Returns one list entry per free seat: the list size is the free-seat count, and a license id
     * repeats once for each seat it has left. Non-standard licenses are already in the list from
     * the purchase step. For standard licenses this loop adds purchased minus installed, or
     * exactly one entry for a -1 count.
     */
    public List getAvailableSoftwareLicenses(Long softwareId, Long siteId, Long licenseId) throws Exception {
        List availableLicenses = new ArrayList();
        Hashtable purchased = getPurchasedLicensesCount(softwareId, siteId, licenseId, availableLicenses);
        Hashtable installed = getLicenseAllocatedCount(softwareId, siteId, licenseId);
        Long tempLicenseId = null;
        Long installedCount = null;
        Long purchasedCount = null;
        Iterator it = purchased.keySet().iterator();
        while (it.hasNext()) {
            tempLicenseId = (Long) it.next();
            if (installed.containsKey(tempLicenseId)) {
                installedCount = (Long) installed.get(tempLicenseId);
                purchasedCount = (Long) purchased.get(tempLicenseId);
                // Example: purchased 10 and installed 3 add 7 entries. Purchased -1 and installed
                // 3 reach the else branch, since 3 is not below -1, and add one entry. Purchased 4
                // and installed 6 add nothing.
                if (installedCount < purchasedCount) {
                    for (int i = 0; i < (purchasedCount - installedCount); i++) {
                        availableLicenses.add(tempLicenseId);
                    }
                } else {
                    // Comparing a Long with an int literal unboxes the Long, so this is a numeric
                    // comparison, not a reference check.
                    if (purchasedCount == -1) {
                        availableLicenses.add(tempLicenseId);
                    }
                }
            } else {
                // A license with no recorded installations has all of its seats free, or one entry
                // for -1. A count of 0 adds nothing.
                purchasedCount = (Long) purchased.get(tempLicenseId);
                if (purchasedCount == -1) {
                    availableLicenses.add(tempLicenseId);
                } else {
                    for (int i = 0; i < purchasedCount; i++) {
                        availableLicenses.add(tempLicenseId);
                    }
                }
            }
        }
        return availableLicenses;
    }

    /**
     * Counts installations per LICENSEID from the installed-software query. Example: SoftwareInfo
     * rows with LICENSEIDs 7, 7 and 9 give {7=2, 9=1}. The map is keyed like purchased, so
     * getAvailableSoftwareLicenses can match the two by license id.
     */
    private Hashtable getLicenseAllocatedCount(Long softwareId, Long siteId, Long licenseId) throws Exception {
        SelectQuery query = getInstalledSoftwareSQL(softwareId, siteId, licenseId);
        DataObject dObject = DataAccessUtil.getInstance().get(query);

        Hashtable installed = new Hashtable();
        if (dObject.containsTable("SoftwareInfo")) {
            Row row = null;
            Long tempLicenseId = null;
            Long licenseCount = null;
            Iterator it = dObject.getRows("SoftwareInfo");
            while (it.hasNext()) {
                row = (Row) it.next();
                tempLicenseId = (Long) row.get("LICENSEID");
                licenseCount = (Long) installed.get(tempLicenseId);
                if (licenseCount != null) {
                    installed.put(tempLicenseId, licenseCount + new Long(1));
                } else {
                    installed.put(tempLicenseId, new Long(1));
                }
            }
        }
        return installed;
    }

    /**
     * Selects the installations of softwareId, starting from SoftwareList and left-joining
     * SoftwareInfo and OrganizationLicenses, with a LICENSEID condition against null. licenseId is
     * not read here. Site filtering adds a Resources join on the workstation.
     */
    private SelectQuery getInstalledSoftwareSQL(Long softwareId, Long siteId, Long licenseId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
        String swIds[] = {"SOFTWAREID"};
        Join swgm = new Join("SoftwareList", "SoftwareInfo", swIds, swIds, Join.LEFT_JOIN);
        query.addJoin(swgm);
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
        String licId[] = {"LICENSEID"};
        String resourceId[] = {"RESOURCEID"};
        Join orglic = new Join("SoftwareInfo", "OrganizationLicenses", licId, resourceId, Join.LEFT_JOIN);
        query.addJoin(orglic);
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
        query.setCriteria(criteria);

        // A positive site lets ServiceDeskUtil add its site criteria to the existing criteria. 0
        // and -2 both add the same SITEID condition against null. null and other values add
        // neither the Resources join nor any site filter.
        if (siteId != null && siteId > 0) {
            query.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
			ServiceDeskUtil.getInstance().addSiteCriteria(query, siteId);
        } else if (siteId != null && siteId == 0) {
            query.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
            Criteria criteria1 = query.getCriteria();
            criteria1 = criteria1.and(Column.getColumn("Resources", "SITEID"), null, 0);
            query.setCriteria(criteria1);
        } else if (siteId != null && siteId == -2) {
            query.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
            Criteria criteria1 = query.getCriteria();
            criteria1 = criteria1.and(Column.getColumn("Resources", "SITEID"), null, 0);
            query.setCriteria(criteria1);
        }

        // Licenses assigned to the whole organization are counted regardless of the site
        criteria = criteria.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
        // At this point criteria is still the local filter built before the site branches
        // (software plus LICENSEID), now with the OrganizationLicenses condition. ORing it with
        // the site-filtered query criteria lets rows that match it pass whatever the site branch
        // added.
        criteria = query.getCriteria().or(criteria);
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Builds the purchased-license query. Without a licenseId it starts at SoftwareList and
     * reaches SoftwareLicenses through ComponentDefinitionSoftware and the Resources rows sharing
     * that COMPONENTID. With a licenseId it starts at SoftwareLicenses and joins Resources for
     * site filtering. Both shapes then join license type, compliance tracking, installation type,
     * organization licenses and the upgrade and downgrade link tables.
     */
    private SelectQuery getLicensesPurchasedSQL(Long softwareId, Long siteId, Long licenseId) throws Exception {
        SelectQuery query = null;
        if (licenseId == null) {
            query = new SelectQueryImpl(Table.getTable("SoftwareList"));
            String tempSoftwareId[] = {"SOFTWAREID"};
            Join component = new Join("SoftwareList", "ComponentDefinitionSoftware", tempSoftwareId, tempSoftwareId, Join.LEFT_JOIN);
            query.addJoin(component);
            String componentId[] = {"COMPONENTID"};
            Join resources = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, Join.LEFT_JOIN);
            query.addJoin(resources);
            String resourceId[] = {"RESOURCEID"};
            Join licenses = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, Join.LEFT_JOIN);
            query.addJoin(licenses);
        } else {
            query = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
            query.addJoin(new Join("SoftwareLicenses", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        }
        String licenseTypeId[] = {"LICENSETYPEID"};
        Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, Join.LEFT_JOIN);
        query.addJoin(licenseType);
        String trackbyId[] = {"TRACKBYID"};
        Join trackby = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackbyId, trackbyId, Join.LEFT_JOIN);
        query.addJoin(trackby);
        String installTypeId[] = {"INSTALLATIONTYPEID"};
        Join installType = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installTypeId, installTypeId, Join.LEFT_JOIN);
        query.addJoin(installType);
        String resourceId[] = {"RESOURCEID"};
        Join orglicense = new Join("SoftwareLicenses", "OrganizationLicenses", resourceId, resourceId, Join.LEFT_JOIN);
        query.addJoin(orglicense);

        String baseLicenseId[] = {"BASELICENSEID"};
        // Both link tables are joined with this license as BASELICENSEID. Whether their rows come
        // back decides which path updatePurchasedAndAvailableLicenses takes.
        Join upgradeLicense = new Join("SoftwareLicenses", "UpgradeLicenses", resourceId, baseLicenseId, Join.LEFT_JOIN);
        query.addJoin(upgradeLicense);
        Join downgradeLicense = new Join("SoftwareLicenses", "DowngradeLicenses", resourceId, baseLicenseId, Join.LEFT_JOIN);
        query.addJoin(downgradeLicense);

        query.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        Column installColumn = Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT");
        query.addSelectColumn(installColumn);
        Column licenseKeyColumn = Column.getColumn("SoftwareLicenses", "LICENSEKEY");
        query.addSelectColumn(licenseKeyColumn);
        Column licenseTypeColumn = Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE");
        query.addSelectColumn(licenseTypeColumn);

        Column productIdColumn = Column.getColumn("SoftwareLicenses", "PRODUCTID");
        query.addSelectColumn(productIdColumn);

        Column upgradeUniqueId = new Column("UpgradeLicenses", "ULID");        
        query.addSelectColumn(upgradeUniqueId);
        Column downgradeUniqueId = new Column("DowngradeLicenses", "ULID");        
        query.addSelectColumn(downgradeUniqueId);
        // Both flags are read per row by updatePurchasedAndAvailableLicenses to recognise upgrade
        // and downgrade licenses when no link rows came back.
        Column upgradeLicenseColumn = new Column("SoftwareLicenses", "ISUPGRADELICENSE");
        query.addSelectColumn(upgradeLicenseColumn);
        Column downgradeLicenseColumn = new Column("SoftwareLicenses", "ISDOWNGRADELICENSE");
        query.addSelectColumn(downgradeLicenseColumn);
		
        // Must run after the joins, because updateCriteria names columns of the tables they bring
        // in. In the licenseId shape there is no SoftwareList join, which matches updateCriteria
        // filtering on SoftwareLicenses.RESOURCEID in that case.
        updateCriteria(query, softwareId, siteId, licenseId);
        return query;
    }

    /**
     * When ServiceDeskUtil.isMSPOrSCP() is true, the name comes from MSPDeskUtil. Otherwise the
     * name is read from the framework cache under ORGNAME. On a miss it is loaded from the
     * SDOrganization row whose ORG_ID is not a site id: a join on "postgres", a NOT IN subquery on
     * "mssql". Any other database server runs the query unfiltered and takes the first row.
     */
    public String getOrganizationName() throws Exception {
        if (ServiceDeskUtil.isMSPOrSCP()) {
            return MSPFactory.getMSPDeskUtil().getOrganizationName();
        }

        List tableName = new ArrayList(1);
        tableName.add("SDOrganization");
        // The read passes only the key, while the add below also passes the SDOrganization table
        // list.
        String orgName = (String) CacheManager.getCacheRepository().getFromCache("ORGNAME");
        if (orgName == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
            sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));

            // The organization row is the one whose ORG_ID is not also a site
            if ("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
                String sdorganisation[] = {"ORG_ID"};
                String sitedefinition[] = {"SITEID"};
                Join j2 = new Join("SDOrganization", "SiteDefinition", sdorganisation, sitedefinition, Join.LEFT_JOIN);
                sql.addJoin(j2);
                // Left join to SiteDefinition followed by an EQUAL-null condition on the joined
                // SITEID.
                Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), null, QueryConstants.EQUAL);
                sql.setCriteria(c);
            } else if ("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
                List<DerivedColumn> list = getSiteInformation();
                // Uses the first DerivedColumn from getSiteInformation, the subquery over all
                // SiteDefinition SITEIDs.
                Criteria cri = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), list.get(0), QueryConstants.NOT_IN);
                sql.setCriteria(cri);
            }
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            if (dObject.containsTable("SDOrganization")) {
                Iterator it = dObject.getRows("SDOrganization");
                if (it.hasNext()) {
                    Row userRow = (Row) it.next();
                    orgName = (String) userRow.get("NAME");
                    CacheManager.getCacheRepository().addToCache("ORGNAME", orgName, tableName);
                }
            }
            // "NA" is returned but not cached, so a missing organization is looked up again on
            // every call.
            if (orgName == null) {
                orgName = "NA";
            }
        }
        return orgName;
    }

    /**
     * One-element list holding a DerivedColumn that selects every SiteDefinition.SITEID.
     * getOrganizationName uses it as a NOT IN subquery.
     */
    public List<DerivedColumn> getSiteInformation() throws Exception {
        List<DerivedColumn> list = new ArrayList<>();
        SelectQueryImpl sq1 = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        sq1.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        list.add(new DerivedColumn("SITEID", sq1));
        return list;
    }

    /**
     * Lists USER_ID and FIRST_NAME of portal technicians whose SDUser status is ACTIVE, ordered by
     * FIRST_NAME, with EMAILID conditions against null and against "". The join chain runs
     * PortalTechnicians, PortalUsers on ID, SDUser on USERID, AaaUser on USER_ID, then contact
     * info. Only the last join is inner, so technicians without an AaaContactInfo row drop out.
     */
    public DataObject getTechnicianList() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        String userId[] = {"USERID"};
        String technicianId[] = {"TECHNICIANID"};
        String id[] = {"ID"};
        Join portalTechniciansJoin = new Join("PortalTechnicians", "PortalUsers", id, id, Join.LEFT_JOIN);
        sql.addJoin(portalTechniciansJoin);
        Join helpCrew = new Join("PortalUsers", "SDUser", userId, userId, Join.LEFT_JOIN);
        sql.addJoin(helpCrew);
        String user_Id[] = {"USER_ID"};
        Join sduser = new Join("SDUser", "AaaUser", userId, user_Id, Join.LEFT_JOIN);
        sql.addJoin(sduser);
        Join aasuser = new Join("AaaUser", "AaaUserContactInfo", user_Id, user_Id, Join.LEFT_JOIN);
        sql.addJoin(aasuser);
        String contactInfoId[] = {"CONTACTINFO_ID"};
        Join contact = new Join("AaaUserContactInfo", "AaaContactInfo", contactInfoId, contactInfoId, Join.INNER_JOIN);
        sql.addJoin(contact);
        Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1);
        cri = cri.and(Column.getColumn("AaaContactInfo", "EMAILID"), "", 1);
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Leaves classObject null, so the three-argument version falls back to the form's direct
     * superclass.
     */
    public void setAdditionalFields(UDFForm udfForm, Hashtable fieldDetails) throws Exception {
        setAdditionalFields(udfForm, fieldDetails, null);
    }

    /**
     * Copies values from fieldDetails into the form by reflection. It calls setUDF_CHAR1 to 12 and
     * setUDF_LONG1, setUDF_DATE1 and setUDF_COST1 to 4, each with a single String argument.
     * Missing or null entries are skipped. getDeclaredMethod finds only methods declared on
     * classObject itself, not inherited ones, so classObject must be the class that declares the
     * setters, or NoSuchMethodException is thrown.
     */
    public void setAdditionalFields(UDFForm udfForm, Hashtable fieldDetails, Class classObject) throws Exception {
        if (classObject == null) {
            classObject = udfForm.getClass().getSuperclass();
        }
        // One parameter array is reused for every call; each invoke reads it before the next value
        // overwrites it.
        Class[] param_types = {Class.forName("java.lang.String")};
        Object[] param_values = new Object[1];
        String udfChar = "UDF_CHAR";
        String udfLong = "UDF_LONG";
        String udfDate = "UDF_DATE";
        String udfCost = "UDF_COST";

        for (int i = 1; i <= 12; i++) {
            if (fieldDetails.get(udfChar + i) != null) {
                param_values[0] = fieldDetails.get(udfChar + i).toString();
                classObject.getDeclaredMethod("set" + udfChar + i, param_types).invoke(udfForm, param_values);
            }
        }
        for (int i = 1; i <= 4; i++) {
            if (fieldDetails.get(udfLong + i) != null) {
                param_values[0] = fieldDetails.get(udfLong + i).toString();
                classObject.getDeclaredMethod("set" + udfLong + i, param_types).invoke(udfForm, param_values);
            }
        }
        Long dateValue = null;
        for (int i = 1; i <= 4; i++) {
            if (fieldDetails.get(udfDate + i) != null) {
                // Dates are expected as epoch milliseconds. A positive value is formatted as
                // yyyy-MM-dd in the JVM default time zone; 0 or a negative value becomes "-". A
                // non-numeric value makes the Long constructor throw NumberFormatException.
                dateValue = new Long(fieldDetails.get(udfDate + i).toString());
                if (dateValue > 0) {
                    param_values[0] = new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateValue));
                } else {
                    param_values[0] = "-";
                }
                classObject.getDeclaredMethod("set" + udfDate + i, param_types).invoke(udfForm, param_values);
            }
        }

        for (int i = 1; i <= 4; i++) {
            if (fieldDetails.get(udfCost + i) != null) {
                param_values[0] = fieldDetails.get(udfCost + i).toString();
                classObject.getDeclaredMethod("set" + udfCost + i, param_types).invoke(udfForm, param_values);
            }
        }
    }

    /**
     * Reads the form's UDF getters by reflection and writes the values into one row of tableName
     * inside dObj. It reuses the first existing row in edit mode, or adds a new row keyed by
     * pkColumnName. Blank strings and "-1" count as no value and leave the column untouched. Only
     * dObj is changed; the caller must persist it.
     */
    public void addAdditionalFields(String tableName, String pkColumnName, UDFForm additionalFieldForm, Object pkColumnValue, DataObject dObj, boolean isAddMode, Class classObj) throws Exception {
        Row tableRow = null;
        boolean isAlreadyAdded = false;

        // In add mode, or when dObj has no row for the table, a fresh row is created even if dObj
        // already holds one.
        if (dObj.containsTable(tableName) && !isAddMode) {
            isAlreadyAdded = true;
            tableRow = dObj.getFirstRow(tableName);
        } else {
            tableRow = new Row(tableName);
            tableRow.set(pkColumnName, pkColumnValue);
        }
        // Null parameter types and values select and invoke the no-argument getters.
        Class[] parameterTypes = null;
        Object[] parameterValues = null;

        for (int i = 1; i <= 12; i++) {
            String text = (String) classObj.getDeclaredMethod("getUDF_CHAR" + i, parameterTypes).invoke(additionalFieldForm, parameterValues);
            if (text != null && !((text).trim()).equals("") && !((text).trim()).equals("-1")) {
                tableRow.set("UDF_CHAR" + i, text);
            }
        }
        for (int i = 1; i <= 4; i++) {
            String text = (String) classObj.getDeclaredMethod("getUDF_LONG" + i, parameterTypes).invoke(additionalFieldForm, parameterValues);
            if (text != null && !((text).trim()).equals("") && !((text).trim()).equals("-1")) {
                tableRow.set("UDF_LONG" + i, text);
            }
        }

        for (int i = 1; i <= 4; i++) {
            String text = (String) classObj.getDeclaredMethod("getUDF_DATE" + i, parameterTypes).invoke(additionalFieldForm, parameterValues);
            if (text != null && !((text).trim()).equals("") && !((text).trim()).equals("-1") && !((text).trim()).equals("-")) {
                // A date may arrive as epoch milliseconds or as a yyyy-MM-dd string. The numeric
                // parse runs first, and DateTime.dateInLong converts the string when that parse
                // throws.
                try {
                    tableRow.set("UDF_DATE" + i, new Long(text));
                } catch (Exception e) {
                    tableRow.set("UDF_DATE" + i, new Long(DateTime.dateInLong(text, "yyyy-MM-dd")));
                }
            } else if ((text == null || text.equals("")) && ((tableName.equals("Contract_Fields") && !isAlreadyAdded) || (!tableName.equals("Contract_Fields")))) {
                tableRow.set("UDF_DATE" + i, null);
            }
        }
        for (int i = 1; i <= 4; i++) {
            String text = (String) classObj.getDeclaredMethod("getUDF_COST" + i, parameterTypes).invoke(additionalFieldForm, parameterValues);
            if (text != null && !((text).trim()).equals("") && !((text).trim()).equals("-1")) {
                tableRow.set("UDF_COST" + i, text);
            }
        }
        // isAlreadyAdded, decided at the top, picks updateRow for the reused row and addRow for
        // the new one.
        if (isAlreadyAdded) {
            dObj.updateRow(tableRow);
        } else {
            dObj.addRow(tableRow);
        }
    }

    /**
     * Returns every column of the ColumnAliases rows whose TABLENAME matches tableName.
     */
    public DataObject getAdditionalFields(String tableName) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Finds the first DowngradeLicenses row with BASELICENSEID equal to baseLicenseId and a
     * DOWNGRADEDTO condition on upgradedFromSoftwareId, and returns its DOWNGRADEDLICENSEID.
     * Returns null when no row matches.
     */
    public Long getUpgradedFromLicenseId(Long baseLicenseId, Long upgradedFromSoftwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
        Criteria criteria = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), baseLicenseId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), upgradedFromSoftwareId, 0);
        sql.setCriteria(criteria);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("DowngradeLicenses")) {
            return (Long) dObject.getFirstRow("DowngradeLicenses").get("DOWNGRADEDLICENSEID");
        }
        return null;
    }

    /**
     * Same lookup as getUpgradeBaseLicenseId: the base of the first UpgradeLicenses row whose
     * UPGRADEDLICENSEID matches, or null.
     */
    public Long getBaseLicenseId(Long upgradedLicenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
        sql.addSelectColumn(Column.getColumn("UpgradeLicenses", "ULID"));
        sql.addSelectColumn(Column.getColumn("UpgradeLicenses", "BASELICENSEID"));
        Criteria criteria = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), upgradedLicenseId, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("UpgradeLicenses")) {
            return (Long) dObject.getFirstRow("UpgradeLicenses").get("BASELICENSEID");
        }
        return null;
    }

    /**
     * Deletes the given licenses together with their downgrade links' licenses, but only when none
     * of the expanded set is installed and none of the given ids is tied to an agreement in
     * LAAssociation. Each refusal returns a status code and a message key before anything is
     * deleted. Exceptions are caught and reported in the returned object, so callers must check
     * statusCode rather than catch.
     */
    public DataTransferObject deleteLicenses(Long[] softwareLicenseIds) {
        DataTransferObject resObj = new DataTransferObject();
        try {
            if (softwareLicenseIds != null && softwareLicenseIds.length > 0) {
                ArrayList<Long> licenseList = getAllDowngradeLicenses(softwareLicenseIds);

                // The installation check covers the expanded list, so an installed downgrade
                // license blocks deleting its base.
                Criteria crit = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenseList.toArray(), QueryConstants.IN);
                DataObject dob = DataAccessUtil.getInstance().get("SoftwareInfo", crit);
                if (dob.containsTable("SoftwareInfo")) {
                    resObj.statusCode = SoftwareConstants.LICENSES_USEDBY_WORKSTATIONS;
                    resObj.message = "ae.software.license.delete.errormsg1";
                    return resObj;
                }

                // The agreement check uses only the ids passed in, not the ids added by
                // getAllDowngradeLicenses.
                Criteria crit1 = new Criteria(Column.getColumn("LAAssociation", "LICENSEID"), softwareLicenseIds, QueryConstants.IN);
                dob = DataAccessUtil.getInstance().get("LAAssociation", crit1);
                if (dob.containsTable("LAAssociation")) {
                    resObj.statusCode = SoftwareConstants.LICENSES_ASSOCIATEDTO_AGREEMENTS;
                    resObj.message = "ae.software.license.delete.errormsg2";
                    return resObj;
                }

                // Renewal-history rows pointing at each license are removed before any Resources
                // row. If a later call throws, the catch blocks run after the earlier delete calls
                // have already been made.
                for (Long licenseId : licenseList) {
                    ResourcesUtil.getInstance().getPersistenceLite().delete(new Criteria(Column.getColumn("LicenseRenewalHistory", "RENEWEDLICENSEID"), licenseId, QueryConstants.EQUAL));
                }
                for (Long licenseId : licenseList) {
                    // Each license is removed by deleting its Resources row through ResourcesUtil.
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
                }
                resObj.statusCode = SoftwareConstants.SUCCESS;
                resObj.message = "sdp.admin.common.deletedsuccessfully";
                return resObj;
            } else {
                resObj.statusCode = SoftwareConstants.NO_CHANGES;
                return resObj;
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            resObj.statusCode = SoftwareConstants.DATABASE_EXCEPTION;
            resObj.message = "Database exception while deleting software licenses.";
            resObj.nativeErrorMessage = dae.getMessage();
            resObj.nativeErrorCode = dae.getErrorCode();
        } catch (Exception e) {
            e.printStackTrace();
            resObj.statusCode = SoftwareConstants.UNKNOWN_EXCEPTION;
            resObj.message = "Exception while deleting software licenses.";
            resObj.nativeErrorMessage = e.getMessage();
        }
        return resObj;
    }

    /**
     * Expands the ids into a distinct list of bases and the licenses downgraded from them, in row
     * order. Example: [1], where 1 has downgrades 3 and 4, gives [3, 1, 4]. [2], with no
     * downgrades, takes the else branch and gives [2].
     */
    private ArrayList<Long> getAllDowngradeLicenses(Long[] licenseIds) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseIds, QueryConstants.IN);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        ArrayList<Long> licenseList = new ArrayList<Long>();
        if (dObj.containsTable("DowngradeLicenses")) {
            Row row = null;
            Long licenseId = null;
            Iterator it = dObj.getRows("DowngradeLicenses");
            while (it.hasNext()) {
                row = (Row) it.next();
                licenseId = (Long) row.get("DOWNGRADEDLICENSEID");
                // contains keeps the list free of duplicates, at the cost of a linear scan for
                // each id added.
                if (!licenseList.contains(licenseId)) {
                    licenseList.add(licenseId);
                }
                licenseId = (Long) row.get("BASELICENSEID");
                if (!licenseList.contains(licenseId)) {
                    licenseList.add(licenseId);
                }
            }
        } else {
            for (Long licenseId : licenseIds) {
                if (!licenseList.contains(licenseId)) {
                    licenseList.add(licenseId);
                }
            }
        }
        return licenseList;
    }

    /**
     * Accepts epoch milliseconds, or a yyyy-MM-dd date that is read at 23:59 of that day. Null or
     * blank input returns null, and a string matching neither form makes DateTime.dateInLong fail.
     */
    public Long getEndDateLongValue(String dateString) throws Exception {
        Long dateInMillis = null;
        if (dateString != null && !dateString.trim().equals("")) {
            try {
                dateInMillis = Long.valueOf(dateString);
            } catch (Exception ex) {
                dateInMillis = new Long(DateTime.dateInLong(dateString + " 23:59", "yyyy-MM-dd HH:mm"));
            }
        }
        return dateInMillis;
    }

    /**
     * Same parsing as getEndDateLongValue, except that a date string is read at 00:00, the start
     * of the day.
     */
    public Long getStartDateLongValue(String dateString) throws Exception {
        Long dateInMillis = null;
        if (dateString != null && !dateString.trim().equals("")) {
            try {
                dateInMillis = Long.valueOf(dateString);
            } catch (Exception ex) {
                dateInMillis = new Long(DateTime.dateInLong(dateString + " 00:00", "yyyy-MM-dd HH:mm"));
            }
        }
        return dateInMillis;
    }

    /**
     * OSNAME of the first OsInfo row for the workstation, or "-" when the workstation has none.
     */
    public String getOSName(Long workstationId) throws Exception {
        DataObject dObject = DataAccessUtil.getInstance().get("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
        if (dObject.containsTable("OsInfo")) {
            return (String) dObject.getFirstRow("OsInfo").get("OSNAME");
        }
        return "-";
    }

    /**
     * First NetworkInfo MACADDRESS for the workstation, with an extra MACADDRESS condition against
     * "-". Returns "-" when no row matches. With several network rows, only the first one fetched
     * is used.
     */
    public String getMACAddress(Long workstationId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("NetworkInfo"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo", "MACADDRESS"));
        Criteria criteria = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("NetworkInfo", "MACADDRESS"), "-", 1);
        sql.setCriteria(criteria);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("NetworkInfo")) {
            return (String) dObject.getFirstRow("NetworkInfo").get("MACADDRESS");
        }

        return "-";
    }

    /**
     * Cost factor name and id lookups go straight to AssetCostFactorDOUtil.
     */
    public String getCostFactor(Long costFactorId) throws Exception {
        return AssetCostFactorDOUtil.getInstance().getAssetCostFactorName(costFactorId);
    }

    public Long getCostFactorId(String costFactor) throws Exception {
        return AssetCostFactorDOUtil.getInstance().getAssetCostFactorID(costFactor);
    }

    /**
     * REGIONID of the site. Null both when the site does not exist and when its REGIONID is null.
     */
    public Long getRegionID(Long siteId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        Criteria criteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        sql.addSelectColumn(Column.getColumn("SiteDefinition", "REGIONID"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SiteDefinition")) {
            Iterator it = dObject.getRows("SiteDefinition");
            if (it.hasNext()) {
                return (Long) ((Row) it.next()).get("REGIONID");
            }
        }
        return null;
    }

    /**
     * Looks up RESOURCESTATEID by STATEDESC in the full state DataObject from
     * ResourceStateInfoUtil. The criteria passes false as its fourth argument. An input of "-1" or
     * a missing state DataObject gives null without a lookup.
     */
    public Long getAssetStateId(String assetStateName) throws Exception {
        Long assetStateId = null;
        DataObject resourceStateDO = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
        if ((resourceStateDO != null) && (!("-1".equals(assetStateName)))) {
            Criteria criteria = new Criteria(Column.getColumn("ResourceState", "STATEDESC"), assetStateName, QueryConstants.EQUAL, false);
            assetStateId = (Long) resourceStateDO.getValue("ResourceState", "RESOURCESTATEID", criteria);
            return assetStateId;
        }
        return assetStateId;
    }

    /**
     * SITEID of the resource. Null both when the resource is missing and when it has no site, so
     * callers cannot tell the two apart.
     */
    public Long getAssetSiteId(Long resourceId) throws Exception {
        Long siteId = null;
        SelectQueryImpl queryObj = new SelectQueryImpl(Table.getTable("Resources"));
        queryObj.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        queryObj.addSelectColumn(Column.getColumn("Resources", "SITEID"));

        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        queryObj.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(queryObj);
        if (dObj.containsTable("Resources")) {
            Iterator rows = dObj.getRows("Resources");
            if (rows.hasNext()) {
                siteId = (Long) ((Row) rows.next()).get("SITEID");
            }
        }
        return siteId;
    }

    /**
     * Maps every requested resource id to its SITEID, using -1 both for resources without a site
     * and for ids not found. Every input id is therefore a key. Example: ids [4, 5, 6], with 4 at
     * site 2, 5 without a site and 6 absent, give {4=2, 5=-1, 6=-1}.
     */
    public Map<Long, Long> getAssetsSite(Long[] resourceIds) throws Exception {
        SelectQueryImpl queryObj = new SelectQueryImpl(Table.getTable("Resources"));
        queryObj.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        queryObj.addSelectColumn(Column.getColumn("Resources", "SITEID"));

        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds, QueryConstants.IN);
        queryObj.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(queryObj);
        Map resourceSites = null;
        if (dObj.containsTable("Resources")) {
            resourceSites = new LinkedHashMap(dObj.size("Resources"));
            Long siteId = null;
            Iterator rows = dObj.getRows("Resources");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                siteId = (Long) row.get("SITEID");
                siteId = (siteId == null) ? -1L : siteId;
                resourceSites.put((Long) row.get("RESOURCEID"), siteId);
            }
        }
        if (resourceSites == null) {
            resourceSites = new LinkedHashMap();
        }
        for (Long resourceId : resourceIds) {
            if (!resourceSites.containsKey(resourceId)) {
                resourceSites.put(resourceId, -1L);
            }
        }
        return resourceSites;
    }

    /**
     * The whole ComponentDefinition table, cached through CacheUtil under PRODUCTMAP and stored
     * only when the fetch returned a DataObject.
     */
    public DataObject getAllProducts() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ComponentDefinition");
        DataObject compDefDO = (DataObject) CacheUtil.getFromCache("PRODUCTMAP", tableNames, true);
        if (compDefDO == null) {
            compDefDO = DataAccessUtil.getInstance().get("ComponentDefinition", (Criteria) null);
            
            if (compDefDO != null) {
                CacheUtil.addToCache("PRODUCTMAP", compDefDO, tableNames);
            }
        }
        return compDefDO;
    }
    
    /**
     * Matches COMPONENTNAME exactly in the cached product set, so no query runs after the first
     * load. Returns null when no product has that name.
     */
    public Long getComponentID(String componentName) throws Exception {
        DataObject dObject = getAllProducts();
        Row rowObj = dObject.getRow("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, QueryConstants.EQUAL));
        if(rowObj != null) {
        	return (Long) rowObj.get("COMPONENTID");
        }
        return null;
    }

    /**
     * All columns of the first UpgradeLicenses row whose BASELICENSEID is licenseId.
     * getUpgradedFromSoftwareRow, by contrast, matches the upgraded side.
     */
    public Row getUpgradedLicenseRow(Long licenseId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
        query.addSelectColumn(Column.getColumn("UpgradeLicenses", "*"));
        Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "BASELICENSEID"), licenseId, QueryConstants.EQUAL);
        query.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        if (dObj.containsTable("UpgradeLicenses")) {
            return dObj.getFirstRow("UpgradeLicenses");
        }
        return null;
    }

    /**
     * Returns the product id mapped to softwareId, creating the mapping when it is absent. It
     * reuses a product with the same name, or creates one whose type comes from getSoftwareTypeId.
     * It then adds the ComponentDefinitionSoftware link and records an admin audit entry. Any
     * exception, including a softwareId with no SoftwareList row, is logged and gives null.
     */
    public Long getComponentId(Long softwareId) throws Exception {
        Long componentId = null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
            String softId[] = {"SOFTWAREID"};
            Join cds = new Join("SoftwareList", "ComponentDefinitionSoftware", softId, softId, Join.LEFT_JOIN);
            query.addJoin(cds);
            query.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
            query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject softwareDO = DataAccessUtil.getInstance().get(query);
            // The left join returns ComponentDefinitionSoftware rows only when the software is
            // already mapped to a product.
            if (softwareDO.containsTable("ComponentDefinitionSoftware")) {
                Row compRow = softwareDO.getFirstRow("ComponentDefinitionSoftware");
                componentId = (Long) compRow.get("COMPONENTID");
            } else {
                // No product mapped yet: create one named after the software and map it
                Row swListRow = softwareDO.getFirstRow("SoftwareList");
                String swName = (String) swListRow.get("SOFTWARENAME");
                DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
                Object compId = getComponentID(swName);
                if (compId == null) {
                    Row componentRow = new Row("ComponentDefinition");
                    componentRow.set("COMPONENTNAME", swName);
					componentRow.set("COMPONENTTYPEID", getSoftwareTypeId());
                    dobj1.addRow(componentRow);
					compId = componentRow.get("COMPONENTID");
                }
                Row compDefSWRow = new Row("ComponentDefinitionSoftware");
                compDefSWRow.set("COMPONENTID", compId);
                compDefSWRow.set("SOFTWAREID", softwareId);
                dobj1.addRow(compDefSWRow);
                DataObject compDO = ResourcesUtil.getInstance().add(dobj1);
                componentId = (Long) compDO.getFirstValue("ComponentDefinition", "COMPONENTID");
				// The audit entry records module product, operation add and the component id, with
				// null passed as its second argument.
				Map<String, Object> paraMap = new HashMap<>();
				paraMap.put("module", "product");
				paraMap.put("operation", "add");
				paraMap.put("entityId", componentId);
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(compDO, null, paraMap);
            }
        }
        catch(Exception exp)
		{
			// Only the fixed message is logged; the exception is not passed to the logger.
			logger.log(Level.SEVERE, ("Error while fetching software component ID."));
        }
        return componentId;
    }

	/**
	 * Fetches the component types whose ResourceType.TYPE is "Software", then picks the one named
	 * "Software License" from that result in memory. Null when neither step finds a row.
	 */
	public Long getSoftwareTypeId() throws Exception
	{
		Long softwareTypeId = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentType"));
		query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
	
		String resourceTypeId[] = { "RESOURCETYPEID" };
		Join resourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
		query.addJoin(resourceType);
	
		query.setCriteria(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Software", QueryConstants.EQUAL));
		DataObject componentTypeDO = DataAccessUtil.getInstance().get(query);
		if(componentTypeDO.containsTable("ComponentType"))
		{
			softwareTypeId = (Long)componentTypeDO.getValue("ComponentType", "COMPONENTTYPEID", new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),"Software License",QueryConstants.EQUAL));
		}
		return softwareTypeId;
	}

    /**
     * All manufacturers ordered by NAME, cached under SWMFGLIST and tied to the
     * SoftwareManufacturer table.
     */
    public DataObject getSoftwareManufacturerList() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("SoftwareManufacturer");
        DataObject manufacturerDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SWMFGLIST", tableName, true);
        if (manufacturerDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
            sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
            sql.addSortColumn(new SortColumn(new Column("SoftwareManufacturer", "NAME"), true));
            manufacturerDO = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("SWMFGLIST", manufacturerDO, tableName);
        }
        return manufacturerDO;
    }

    /**
     * Wraps a single id in a list for the list overload.
     */
    public DataObject getDowngradeLicenses(Long licenseId) throws Exception {
        List<Long> licenseIds = new ArrayList<>(1);
        licenseIds.add(licenseId);
        return getDowngradeLicenses(licenseIds);
    }

    /**
     * Every downgrade link whose base is in licenseIds, with both ends and the DOWNGRADEDFROM and
     * DOWNGRADEDTO columns. allocateLicenseToSite uses it to add downgrades alongside their bases.
     */
    public DataObject getDowngradeLicenses(List<Long> licenseIds) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        sql.setCriteria(new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseIds.toArray(), QueryConstants.IN));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Ids of the licenses downgraded from licenseId, in row order, or an empty list. The result is
     * a new ArrayList, which is why deAllocateLicenses(Long) can append to it.
     */
    public List<Long> getDowngradeLicenseIds(Long licenseId) throws Exception {
        DataObject dObj = getDowngradeLicenses(licenseId);
        List<Long> downgradedLicenses = new ArrayList<>();
        if (dObj.containsTable("DowngradeLicenses")) {
            Row row = null;
            Iterator it = dObj.getRows("DowngradeLicenses");
            while (it.hasNext()) {
                row = (Row) it.next();
                downgradedLicenses.add((Long) row.get("DOWNGRADEDLICENSEID"));
            }
        }
        return downgradedLicenses;
    }

    /**
     * Builds two alternatives, ISUPGRADELICENSE TRUE or ISUPGRADELICENSE FALSE, each combined with
     * an ISDOWNGRADELICENSE FALSE condition. This filter is ANDed onto any existing criteria, or
     * used alone when there is none. The query must include SoftwareLicenses.
     */
    public void updateCriteriaToIgnoreDowngradedLicenses(SelectQuery query) throws Exception {
        Criteria upgradeLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.TRUE, QueryConstants.EQUAL);
        upgradeLicenses = upgradeLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
        Criteria standardLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.FALSE, QueryConstants.EQUAL);
        standardLicenses = standardLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
        upgradeLicenses = upgradeLicenses.or(standardLicenses);
        Criteria finalCriteria = query.getCriteria();
        if (finalCriteria != null) {
            finalCriteria = finalCriteria.and(upgradeLicenses);
        } else {
            finalCriteria = upgradeLicenses;
        }
        query.setCriteria(finalCriteria);
    }

    /**
     * License ids at the given site, excluding Disposed ones and any filtered out by
     * updateCriteriaToIgnoreDowngradedLicenses. Returns null, not an empty list, when nothing
     * matches, so callers must check for null.
     */
    public List<Long> getSiteLicenses(Long siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        query.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        String resourceId[] = {"RESOURCEID"};
        Join resourceJoin = new Join("SoftwareLicenses", "Resources", resourceId, resourceId, Join.LEFT_JOIN);
        query.addJoin(resourceJoin);
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), getLicenseStatusId("Disposed"), QueryConstants.NOT_EQUAL);
        criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId, 0);
        query.setCriteria(criteria);
        updateCriteriaToIgnoreDowngradedLicenses(query);
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        List<Long> siteLicenses = null;
        if (dObj.containsTable("SoftwareLicenses")) {
            siteLicenses = new ArrayList<>(dObj.size("SoftwareLicenses"));
            Iterator it = dObj.getRows("SoftwareLicenses");
            while (it.hasNext()) {
                siteLicenses.add((Long) ((Row) it.next()).get("RESOURCEID"));
            }
        }
        return siteLicenses;
    }

    /**
     * Requires the CreateInventoryWS role and throws otherwise. Clears LICENSEID on every
     * installation using one of the licenses and saves them in one update. It then deletes each
     * license's CAL usage, server CAL, node-locked and user license rows. Only the given ids are
     * handled; unlike the single-id overload, downgrades are not added.
     */
    public void deAllocateLicenses(List<Long> licenseIds) throws Exception {
        if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
            DataObject dObj = getAllocatedDetails(licenseIds);
            if (dObj.containsTable("SoftwareInfo")) {
                Row row = null;
                Iterator it = dObj.getRows("SoftwareInfo");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    row.set("LICENSEID", null);
                    dObj.updateRow(row);
                }
                ResourcesUtil.getInstance().update(dObj);
            }
            for (Long licenseId : licenseIds) {
                removeOtherLicenseAssociation(licenseId);
            }
        } else {
            throw new Exception("You do not have permission to do this operation.");
        }
    }

    /**
     * Clears the installations of licenseId and of its downgraded licenses. Unlike the list
     * overload, it checks no role and leaves the CAL, node-locked and user license rows in place.
     */
    public void deAllocateLicenses(Long licenseId) throws Exception {
        List downgradeLicenses = getDowngradeLicenseIds(licenseId);
        downgradeLicenses.add(licenseId);
        DataObject dObj = getAllocatedDetails(downgradeLicenses);
        if (dObj.containsTable("SoftwareInfo")) {
            Row row = null;
            Iterator it = dObj.getRows("SoftwareInfo");
            while (it.hasNext()) {
                row = (Row) it.next();
                row.set("LICENSEID", null);
                dObj.updateRow(row);
            }
            ResourcesUtil.getInstance().update(dObj);
        }
    }

    /**
     * Each delete targets the table named in its criteria. The four tables are cleared in order,
     * and an exception stops the remaining deletes.
     */
    private void removeOtherLicenseAssociation(Long licenseId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(criteria);
        criteria = new Criteria(Column.getColumn("ServerCALInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(criteria);
        criteria = new Criteria(Column.getColumn("NodeLockedLicenses", "LICENSEID"), licenseId, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(criteria);
        criteria = new Criteria(Column.getColumn("UserLicenses", "LICENSEID"), licenseId, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(criteria);
    }

    /**
     * All SoftwareInfo rows, with every column, whose LICENSEID is in licenseIds: the
     * installations the deAllocateLicenses methods unlink.
     */
    public DataObject getAllocatedDetails(List licenseIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenseIds.toArray(), QueryConstants.IN));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Moves licenses to a site; -1 does nothing and returns false, and -2 stands for the
     * organization level (no SITEID plus an OrganizationLicenses row). With deAllocateLicense
     * false, the list is first reduced by getUnAllocatedSWLicenses. With deAllocateLicense true,
     * every selected license is first unlinked from its installations. Downgrades are then
     * appended, existing Resources rows are updated, and leftover ids get new rows. The caller's
     * list is modified in place throughout.
     */
    public boolean allocateLicenseToSite(List<Long> selectedSWLicenses, Long selectedSiteId, boolean deAllocateLicense) throws Exception {
        boolean allocated = false;
        // Comparing the Long with an int literal unboxes it, so a null selectedSiteId throws
        // NullPointerException.
        if (selectedSiteId != -1) {
            List<Long> applicableSWlicenses = null;
            if (!deAllocateLicense) {
                applicableSWlicenses = getUnAllocatedSWLicenses(selectedSWLicenses);
            } else {
                applicableSWlicenses = selectedSWLicenses;
                // A deallocation failure, including a missing CreateInventoryWS role, is printed
                // and returns false before any site change.
                try {
                    deAllocateLicenses(applicableSWlicenses);
                } catch (Exception exp) {
                    exp.printStackTrace();
                    return false;
                }
            }
            if ((applicableSWlicenses.size() >0)) {
                DataObject downgradeDO = getDowngradeLicenses(applicableSWlicenses);
                if (downgradeDO.containsTable("DowngradeLicenses")) {
                    Iterator it = downgradeDO.getRows("DowngradeLicenses");
                    while (it.hasNext()) {
                        // Downgrade ids join the same list, so they move to the site together with
                        // their bases.
                        applicableSWlicenses.add((Long) ((Row) it.next()).get("DOWNGRADEDLICENSEID"));
                    }
                }

                Long regionId = getRegionID(selectedSiteId);
                // updateLicensesToSite removes every id it updated from applicableSWlicenses, so
                // the loop below sees only the remaining ids.
                allocated = updateLicensesToSite(applicableSWlicenses, selectedSiteId, regionId);
                // Licenses still left here have no Resources row yet
                DataObject newLicenses = ResourcesUtil.getInstance().constructDataObject();
                int size = applicableSWlicenses.size();
                // allocated becomes true whenever any id is left over, even if
                // updateLicensesToSite changed nothing.
                if (size > 0) {
                    allocated = true;
                    for (int i = 0; i < size; i++) {
                        Criteria cri = new Criteria(new Column("OrganizationLicenses", "RESOURCEID"), applicableSWlicenses.get(i), QueryConstants.EQUAL);
                        new DeleteUtil();
						// Any OrganizationLicenses row for the id is deleted before its new
						// placement is decided.
						DeleteUtil.executeDelete("OrganizationLicenses",cri);
						
						DataObject resSiteDO = DataAccessUtil.getInstance().get("Resources", 
                                new Criteria(Column.getColumn("Resources","RESOURCEID"),applicableSWlicenses.get(i),QueryConstants.EQUAL));
                        // For an id whose Resources row has a SITEID, the row's site is set to
                        // null and saved, and an OrganizationLicenses row is queued.
                        if(resSiteDO.containsTable("Resources") && resSiteDO.getFirstValue("Resources","SITEID")!=null){
							Row resLocRow = resSiteDO.getRow("Resources");
							resLocRow.set("SITEID", null);
							resSiteDO.updateRow(resLocRow);
							ResourcesUtil.getInstance().update(resSiteDO);
							
                            Row orgLicense = new Row("OrganizationLicenses");
                            orgLicense.set("RESOURCEID",applicableSWlicenses.get(i));
                            newLicenses.addRow(orgLicense);

                        }else {
							// Otherwise a new Resources row is queued with the chosen site, or
							// with a null site and an OrganizationLicenses row when selectedSiteId
							// is -2.
							Row loc = new Row("Resources");
							loc.set("RESOURCEID", applicableSWlicenses.get(i));
							if (selectedSiteId != -2) {
								loc.set("SITEID", selectedSiteId);
                            
                        } else {
							loc.set("SITEID", null);
                            Row orgLicense = new Row("OrganizationLicenses");
                            orgLicense.set("RESOURCEID",applicableSWlicenses.get(i));
                            newLicenses.addRow(orgLicense);
                        }

                        newLicenses.addRow(loc);
                        }
                    }
                    // All queued Resources and OrganizationLicenses rows are saved together in one
                    // add after the loop.
                    ResourcesUtil.getInstance().add(newLicenses);
                }
            }
        }
        return allocated;
    }

    /**
     * Removes ids from the given list, in place, when the query finds an installation for them
     * (SoftwareInfo.LICENSEID NOT_EQUAL null) or when they match the Unlimited installation-type
     * condition. It then drops ids whose downgrades are installed and returns the same list
     * object.
     */
    private List<Long> getUnAllocatedSWLicenses(List selectedSWLicenses) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String base[] = {"RESOURCEID"};
        String ref[] = {"LICENSEID"};
        Join j3 = new Join("SoftwareLicenses", "SoftwareInfo", base, ref, Join.LEFT_JOIN);
        sq.addJoin(j3);
        sq.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), selectedSWLicenses.toArray(), QueryConstants.IN);
        String typeId[] = {"LICENSETYPEID"};
        Join join2 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", typeId, typeId, Join.LEFT_JOIN);
        sq.addJoin(join2);
        Criteria addCriteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL);
        addCriteria = addCriteria.or(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"), getInstallationTypeId("Unlimited"), 0);
        cri = cri.and(addCriteria);
        sq.setCriteria(cri);
        DataObject licenseDO = DataAccessUtil.getInstance().get(sq);
        if (licenseDO.containsTable("SoftwareLicenses")) {
            Iterator licenseRows = licenseDO.getRows("SoftwareLicenses");
            Row licenseRow = null;
            while (licenseRows.hasNext()) {
                licenseRow = (Row) licenseRows.next();
                // The cast to Long selects List.remove(Object), so the id is removed by value
                // rather than treated as an index; only its first occurrence goes.
                selectedSWLicenses.remove((Long) licenseRow.get("RESOURCEID"));
            }
        }
        selectedSWLicenses = removeAllocatedDowngradeLicenses(selectedSWLicenses);
        return selectedSWLicenses;
    }

    /**
     * Queries downgrade links whose base is in the list, joined to SoftwareInfo on the downgraded
     * license with a LICENSEID condition against null. Each matching base is removed from the list
     * in place.
     */
    private List<Long> removeAllocatedDowngradeLicenses(List selectedSWLicenses) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        sq.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
        sq.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
        sq.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
        String base[] = {"DOWNGRADEDLICENSEID"};
        String ref[] = {"LICENSEID"};
        Join join = new Join("DowngradeLicenses", "SoftwareInfo", base, ref, Join.LEFT_JOIN);
        sq.addJoin(join);

        Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), selectedSWLicenses.toArray(), QueryConstants.IN);
        cri = cri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
        sq.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        if (dObject.containsTable("DowngradeLicenses")) {
            Iterator licenseRows = dObject.getRows("DowngradeLicenses");
            Row licenseRow = null;
            while (licenseRows.hasNext()) {
                licenseRow = (Row) licenseRows.next();
                selectedSWLicenses.remove((Long) licenseRow.get("BASELICENSEID"));
            }
        }
        return selectedSWLicenses;
    }

    /**
     * For each license that already has a Resources row, the site is set to the chosen one and any
     * OrganizationLicenses row is deleted. For -2, the site is cleared and an OrganizationLicenses
     * row is added when none exists. All changes go out in one update. Returns true when at least
     * one row was handled.
     */
    private boolean updateLicensesToSite(List applicableSWlicenses, Long selectedSite, Long regionId) throws Exception {
        boolean swlicenseAdded = false;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "SITEID"));
        sql.addSelectColumn(Column.getColumn("OrganizationLicenses", "*"));

        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), applicableSWlicenses.toArray(), QueryConstants.IN);
        sql.setCriteria(criteria);
        String resourceId[] = {"RESOURCEID"};
        Join j3 = new Join("Resources", "OrganizationLicenses", resourceId, resourceId, Join.LEFT_JOIN);
        sql.addJoin(j3);
        DataObject licenseDO = DataAccessUtil.getInstance().get(sql);
        if (licenseDO.containsTable("Resources")) {
            Iterator licenseRows = licenseDO.getRows("Resources");
            Row licenseRow = null;
            while (licenseRows.hasNext()) {
                licenseRow = (Row) licenseRows.next();
                if (selectedSite == -2) {
                    licenseRow.set("SITEID", null);
                    if(licenseDO.getRow("OrganizationLicenses",new Criteria(Column.getColumn("Resources","RESOURCEID"),(Long)licenseRow.get("RESOURCEID"),QueryConstants.EQUAL))==null){
                        Row orgLicense = new Row("OrganizationLicenses");
                        orgLicense.set("RESOURCEID",licenseRow.get("RESOURCEID"));
                        licenseDO.addRow(orgLicense);
                    }
                    
                } else {
                    licenseRow.set("SITEID", selectedSite);
                    Row orgLicense=licenseDO.getRow("OrganizationLicenses",new Criteria(Column.getColumn("OrganizationLicenses",
                            "RESOURCEID"), licenseRow.get("RESOURCEID"), QueryConstants.EQUAL));
                    if(orgLicense!=null)
                        licenseDO.deleteRow(orgLicense);
                }

                licenseDO.updateRow(licenseRow);
                // Removing the handled id tells allocateLicenseToSite which ids still need a new
                // Resources row.
                applicableSWlicenses.remove((Long) licenseRow.get("RESOURCEID"));
                swlicenseAdded = true;
            }
            ResourcesUtil.getInstance().update(licenseDO);
        }

        return swlicenseAdded;
    }

    /**
     * Id of the SoftwareInstallationTypes row with that NAME. Like getLicenseStatusId it has no
     * containsTable guard, so an unknown name cannot return null.
     */
    public Long getInstallationTypeId(String installationType) throws Exception {
        return (Long) DataAccessUtil.getInstance().get("SoftwareInstallationTypes", new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), installationType, QueryConstants.EQUAL)).getFirstRow("SoftwareInstallationTypes").get("INSTALLATIONTYPEID");
    }

    /**
     * Answers from a cached name-to-id Hashtable when one exists. On a miss it loads every
     * SWComplianceType row, records the requested id while building the table, and caches the
     * table tied to SWComplianceType. An unknown name returns null on both paths.
     */
    public Long getSWComplianceTypeId(String swComplianceType) throws Exception {
        Long swComplianceTypeId = null;
        List tableNames = new ArrayList();
        tableNames.add("SWComplianceType");
        Hashtable swCompTypeHash = (Hashtable) CacheManager.getCacheRepository().getFromCache("SWComplianceType_List", tableNames, true);
        if (swCompTypeHash != null) {
            swComplianceTypeId = (Long) swCompTypeHash.get(swComplianceType);
            return swComplianceTypeId;
        }
        DataObject swCompTypeDo = DataAccessUtil.getInstance().get("SWComplianceType", (Criteria) null);
        if (swCompTypeDo.containsTable("SWComplianceType")) {
            Hashtable swCompHash = new Hashtable();
            Iterator swCompTypeRows = swCompTypeDo.getRows("SWComplianceType");
            while (swCompTypeRows.hasNext()) {
                Row swCompTypeRow = (Row) swCompTypeRows.next();

                Long swCompTypeId = (Long) swCompTypeRow.get("SWCOMPLIANCETYPEID");
                String compType = (String) swCompTypeRow.get("COMPLIANCETYPE");
                if (compType.equals(swComplianceType)) {
                    swComplianceTypeId = swCompTypeId;
                }
                swCompHash.put(compType, swCompTypeId);
            }
            CacheManager.getCacheRepository().addToCache("SWComplianceType_List", swCompHash, tableNames);
        }
        return swComplianceTypeId;
    }

    /**
     * Runs a COUNT over USAGEINFOID for the license. The count column's alias, name and table
     * alias are set back to USAGEINFOID and CALUsageInfo, so the aggregate can be read from the
     * CALUsageInfo row under USAGEINFOID. The value is read as an Integer and widened to Long, and
     * 0 is returned when no row comes back.
     */
    public Long getCALUsageCount(Long licenseId) throws Exception {
        Integer count = 0;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
        Column col = Column.getColumn("CALUsageInfo", "USAGEINFOID").count();
        col.setColumnAlias("USAGEINFOID");
        col.setColumnName("USAGEINFOID");
        col.setTableAlias("CALUsageInfo");
        sql.addSelectColumn(col);
        Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("CALUsageInfo")) {
            count = (Integer) dObj.getFirstRow("CALUsageInfo").get("USAGEINFOID");
        }
        return new Long(count);
    }

    /**
     * Fetches the current map (cache first), adds or replaces the time for scanId, and writes the
     * whole map back to the field and the external cache.
     */
    public void addRunningScanDetail(String scanId, String scanTime) throws Exception {
        Map<String, String> runningScanDetails = getRunningScanDetails();
		runningScanDetails.put(scanId, scanTime);
		setRunningScanDetails(runningScanDetails);
    }

    /**
     * Same read, change and write-back as addRunningScanDetail. Removing an unknown scanId still
     * rewrites the cache entry.
     */
    public void removeRunningScanDetail(String scanId) {
        Map<String, String> runningScanDetails = getRunningScanDetails();
        runningScanDetails.remove(scanId);
        setRunningScanDetails(runningScanDetails);
    }

    /**
     * When the external cache has an entry, the field is replaced with it and returned. With no
     * entry the last local map is returned, initially the empty one from field initialisation.
     */
    public Map getRunningScanDetails() {
        Object runningScanDetailsObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(COMMONASSETUTIL_RUNNINGSCANDETAILS);
        if(runningScanDetailsObj != null){
            this.runningScanDetails =((Map<String, String>) runningScanDetailsObj);
        }        
        return runningScanDetails;
    }

    /**
     * Stores the map in the field and in the external cache under
     * COMMONASSETUTIL_RUNNINGSCANDETAILS, replacing the previous entry.
     */
    public void setRunningScanDetails(Map runningScanDetails) {
        this.runningScanDetails = runningScanDetails;
        ExternalCacheRepositoryImpl.getInstance().addToCache(COMMONASSETUTIL_RUNNINGSCANDETAILS, runningScanDetails);
    }

    /**
     * A scan counts as running while at least one scan id is registered in the map.
     */
    public boolean isAssetScanRunning() {
        return !this.getRunningScanDetails().isEmpty();
    }

    /**
     * Checks every live JVM thread through ThreadMXBean. Returns true when a thread's name
     * contains scanType after its first character and the thread's state is not WAITING. A name
     * starting with scanType does not match, because indexOf returns 0 there. TIMED_WAITING and
     * BLOCKED threads count as running.
     */
    public boolean isOtherChildThreadRunning(String scanType) {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        long[] tids = threadBean.getAllThreadIds();
        ThreadInfo[] tinfos = threadBean.getThreadInfo(tids, Integer.MAX_VALUE);
        for (ThreadInfo ti : tinfos) {
            if (ti.getThreadName().indexOf(scanType) > 0) {
                if (!"WAITING".equals(ti.getThreadState().toString())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Resets the stored compliance type for all software whose type id is in swTypeIds, in both
     * SWComplianceDetails and SWComplianceBySite. With isComplianceCalculation true it writes the
     * Compliant id and the Under Licensed id, each under a different operator code comparing
     * INSTALLED with 0L. With false it sets SWCOMPLIANCETYPEID to null, since swComplianceTypeId
     * is never assigned on that path. Exceptions are printed, not thrown.
     */
    public void updateComplianceCalculationForSWType(List swTypeIds, boolean isComplianceCalculation){
        try{
            logger.log(Level.INFO,"Inside of updateComplianceCalculationForSWType....");
            if(swTypeIds != null){
                Long swComplianceTypeId = null;
                Long swUnderLicensedTypeId = null;

                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("SoftwareList"));
                subQuery.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("SoftwareList","SOFTWARETYPEID"),swTypeIds.toArray(),QueryConstants.IN));
                // The subquery selects the SOFTWAREIDs of SoftwareList rows with the given types;
                // every update below uses it as its IN list.
                DerivedColumn swCondtlColumn = new DerivedColumn("SOFTWARETYPEID", subQuery);

                if(isComplianceCalculation){
                    swComplianceTypeId = getSWComplianceTypeId("Compliant");
                    swUnderLicensedTypeId = getSWComplianceTypeId("Under Licensed");
                    UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", swComplianceTypeId);
                    Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), swCondtlColumn, QueryConstants.IN);
                    cri = cri.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), 0L, 0);
                    update.setCriteria(cri);
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
                    update = new UpdateQueryImpl("SWComplianceDetails");
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", swUnderLicensedTypeId);
                    cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), swCondtlColumn, QueryConstants.IN);
                    // Same subquery as the Compliant update above; only the INSTALLED operator
                    // code (5 here, 0 there) and the id written differ. The two SWComplianceBySite
                    // updates below repeat the pair.
                    cri = cri.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), 0L, 5);
                    update.setCriteria(cri);
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
                    update = new UpdateQueryImpl("SWComplianceBySite");
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", swComplianceTypeId);
                    cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), swCondtlColumn, QueryConstants.IN);
                    cri = cri.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), 0L, 0);
                    update.setCriteria(cri);
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
                    update = new UpdateQueryImpl("SWComplianceBySite");
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", swUnderLicensedTypeId);
                    cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), swCondtlColumn, QueryConstants.IN);
                    cri = cri.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), 0L, 5);
                    update.setCriteria(cri);
                ResourcesUtil.getInstance().getPersistenceLite().update(update);
                }else{
                    UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", swComplianceTypeId);
                    update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), swCondtlColumn, QueryConstants.IN));
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);

                    update = new UpdateQueryImpl("SWComplianceBySite");
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", swComplianceTypeId);
                    update.setCriteria(new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), swCondtlColumn, QueryConstants.IN));
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the enabled type ids on first use by calling isComplianceCalculationEnabled(null),
     * then scans them linearly. The array is filled only by a load that runs while the
     * IS_SOFTWARE_TYPE_UPDATED marker is absent from the cache; otherwise it stays as it was.
     */
    public boolean isComplianceCalculationEnabledForType(Long softwareTypeId) throws Exception {
        logger.log(Level.INFO,"Inside of isComplianceCalculationEnabledForType...");
        if(enabledSoftwareTypeIds == null){
            isComplianceCalculationEnabled(null);
        }
        if(enabledSoftwareTypeIds != null){
            for(Long typeId : enabledSoftwareTypeIds){
                if(typeId.equals(softwareTypeId)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When the marker is missing, reloads the enabled type ids, sets the marker, rebuilds the
     * enabled software-id list in the external cache, and recomputes compliance for every enabled
     * type except Managed. Then it reports whether softwareId is in the enabled list. A null
     * softwareId returns false but still triggers the reload when the marker is missing.
     */
    public boolean isComplianceCalculationEnabled(Long softwareId) throws Exception {
        logger.log(Level.INFO,"Inside of isComplianceCalculationEnabled...");
        List softwareTypeTable = new ArrayList();
        softwareTypeTable.add("SoftwareType");
        // The cache entry is cleared whenever SoftwareType changes, triggering a reload
        Boolean isSoftwareTypeCacheCleared = (Boolean) CacheUtil.getFromCache(IS_SOFTWARE_TYPE_UPDATED,softwareTypeTable, true);
        if(isSoftwareTypeCacheCleared == null){
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareType"));
            sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
            Criteria c = new Criteria(Column.getColumn("SoftwareType", "ENABLESOFTWARECOMPLIANCE"),new Boolean(true),QueryConstants.EQUAL);
            sql.setCriteria(c);
            sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareType","SOFTWARETYPEID"),false));
            DataObject swTypeDO = DataAccessUtil.getInstance().get(sql);
            if(swTypeDO.containsTable("SoftwareType")){
                int i = 0;
                // The array is sized to the fetched row count, so it holds exactly the enabled
                // ids. With no enabled type, the array keeps its previous value, which is null on
                // a fresh instance.
                enabledSoftwareTypeIds = new Long[swTypeDO.size("SoftwareType")];
                Row rowObj = null;
                Long swTypeId = null;
                Iterator it = swTypeDO.getRows("SoftwareType");
                while(it.hasNext()){
                    rowObj = (Row)it.next();
                    swTypeId = (Long)rowObj.get("SOFTWARETYPEID");
                    enabledSoftwareTypeIds[i++] = swTypeId;
                }
            }
            // The marker is stored tied to the SoftwareType table, the same table list used when
            // reading it above.
            CacheUtil.addToCache(IS_SOFTWARE_TYPE_UPDATED, Boolean.TRUE, softwareTypeTable);
            List enabledSoftwareIds = new ArrayList();  
            // Software of the enabled types is fetched through SoftwareUtil with an IN on the
            // type-id array filled above.
            DataObject allSoftwareDO = SoftwareUtil.getInstance().getAllSoftware(new Criteria(Column.getColumn("SoftwareList","SOFTWARETYPEID"), enabledSoftwareTypeIds,QueryConstants.IN));
            Iterator it = allSoftwareDO.getRows("SoftwareList");
            while(it.hasNext()){
                enabledSoftwareIds.add((Long)((Row)it.next()).get("SOFTWAREID"));
            }
            setEnabledSoftwareIds(enabledSoftwareIds);
            List swTypeIdsArray = new ArrayList();
            // Managed is left out of swTypeIdsArray, so only the other enabled types have their
            // Compliant and Under Licensed values recomputed.
            Long managedSWTypeId = new SoftwareRepository().getSoftwareTypeId("Managed");
            for(Long typeId : enabledSoftwareTypeIds){
                if(!typeId.equals(managedSWTypeId)){
                    swTypeIdsArray.add(typeId);
                }
            }
            updateComplianceCalculationForSWType(swTypeIdsArray, true);
        }
        // Read through the external cache, so a list written there from elsewhere is seen even
        // when this call did not reload.
        if(getEnabledSoftwareIds() != null && softwareId !=null){
            return getEnabledSoftwareIds().contains(softwareId);
        }
        return false;
    }
    
    /**
     * Appends to the enabled list and writes it back without checking for duplicates. The list
     * must already be loaded; a null list makes add throw NullPointerException.
     */
    public void addSoftwareIdToCache(Long softwareId) throws Exception{
        List enabledSoftwareIds = getEnabledSoftwareIds();
        enabledSoftwareIds.add(softwareId);
        setEnabledSoftwareIds(enabledSoftwareIds);
    }
    
    /**
     * The parameter is a Long, so remove(Object) runs and drops only the first occurrence of that
     * id.
     */
    public void removeSoftwareIdFromCache(Long softwareId) throws Exception{
        List enabledSoftwareIds = getEnabledSoftwareIds();
        enabledSoftwareIds.remove(softwareId);
        setEnabledSoftwareIds(enabledSoftwareIds);
    }

    /**
     * COMPONENTTYPEID of the product with exactly that name in the cached product set, or null
     * when no product has that name.
     */
    public Long getComponentTypeId(String componentName) throws Exception {
        DataObject dObject = getAllProducts();
        Row rowObj = dObject.getRow("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, QueryConstants.EQUAL));
        if(rowObj != null) {
        	return (Long) rowObj.get("COMPONENTTYPEID");
        }
        return null;
    }
    
    /**
     * A null criteria throws NullPointerException, so this method never fetches the whole
     * SoftwareList table.
     */
    public DataObject getAllSoftware(Criteria cri) throws Exception{
        Objects.requireNonNull(cri,"Criteria is null");
        return DataAccessUtil.getInstance().get("SoftwareList",cri);
    }
    
    /**
     * The remote-server flag is held by ServiceDeskUtil; this setter and isRemoteServer only
     * forward to it.
     */
    public void setRemoteServer(boolean isRemoteServer) throws Exception{
        ServiceDeskUtil.getInstance().setRemoteServer(isRemoteServer);
    }
    
    public boolean isRemoteServer() throws Exception{
        return ServiceDeskUtil.getInstance().isRemoteServer(); 
    }

    /**
     * Component types with INACTIVE false, together with all columns of their resource type and
     * category. Cached under PRODUCTTYPESDO and tied to all three tables.
     */
    public DataObject getAllComponentTypes()throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ComponentType");
        tableNames.add("ResourceType");
        tableNames.add("ResourceCategory");
        DataObject productTypesDO = (DataObject)CacheManager.getCacheRepository().getFromCache("PRODUCTTYPESDO", tableNames, true);
        if (productTypesDO == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType")); 
            String typeId[] = {"COMPONENTTYPEID"};        
            sql.addSelectColumn(Column.getColumn("ComponentType", "*"));

            String resourceTypeId[] = {"RESOURCETYPEID"};
            Join resourceTypeJoin = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
            sql.addJoin(resourceTypeJoin);

            String resourceCategoryId[] = {"RESOURCECATEGORYID"};
            Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.LEFT_JOIN);
            sql.addJoin(resourceCategoryJoin);    	   
            sql.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
            sql.addSelectColumn(Column.getColumn("ResourceType", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("ComponentType","INACTIVE"), false,QueryConstants.EQUAL));
            productTypesDO = DataAccessUtil.getInstance().get(sql);    	  
            CacheManager.getCacheRepository().addToCache("PRODUCTTYPESDO", productTypesDO, tableNames);

        }

        return productTypesDO;
    }
	
	/**
	 * Map from software type name to id, in the fetched SOFTWARETYPE order, cached under
	 * cachedSoftwareTypeList. When the table has no rows nothing is cached and null is returned.
	 */
	public Map<String, Long> getSoftwareTypes() throws Exception
	{
		List tables = new ArrayList();
		tables.add("SoftwareType");
		Map cachedSoftwareType = (Map) CacheManager.getCacheRepository().getFromCache("cachedSoftwareTypeList", tables, true);
		if (cachedSoftwareType == null)
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareType"));
			sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
			sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));
			sql.addSortColumn(new SortColumn(new Column("SoftwareType", "SOFTWARETYPE"), true));
			DataObject typeObject = DataAccessUtil.getInstance().get(sql);
				
			if (typeObject.containsTable("SoftwareType"))
			{
				cachedSoftwareType = new LinkedHashMap(typeObject.size("SoftwareType"));
				Iterator softwareTypeRows = typeObject.getRows("SoftwareType");
				while (softwareTypeRows.hasNext())
				{
					Row softwareTypeRow = (Row) softwareTypeRows.next();
					cachedSoftwareType.put((String)softwareTypeRow.get("SOFTWARETYPE"), (Long)softwareTypeRow.get("SOFTWARETYPEID"));
				}
				CacheManager.getCacheRepository().addToCache("cachedSoftwareTypeList", cachedSoftwareType, tables);
			}
		}
		return cachedSoftwareType;
	}
	
	/**
	 * SOFTWARECATEGORYID for the given name, using a criteria with false as its fourth argument.
	 * Null when no row matches.
	 */
	public Long getSoftwareCategoryId(String softwareCategoryName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
		query.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
		query.setCriteria(new Criteria(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"), softwareCategoryName, QueryConstants.EQUAL, false));

		DataObject dObject = DataAccessUtil.getInstance().get(query);
		if (dObject.containsTable("SoftwareCategory"))
		{
			return (Long) dObject.getFirstRow("SoftwareCategory").get("SOFTWARECATEGORYID");
		}
		return null;
	}

    /**
     * Resolves the site id by name through ServiceDeskUtil.
     */
    public Long getSiteId(String siteName) throws Exception {
		return ServiceDeskUtil.getInstance().getSiteId(siteName);
    }
}
