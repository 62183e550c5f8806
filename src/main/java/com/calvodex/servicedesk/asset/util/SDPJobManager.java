/*
 * Tracks per-resource scan jobs as rows of SDPJobsInfo, each tied to an AuditTokens row, and rolls
 * them up into that audit's summary. startJob or startJobInBulk inserts rows with the ONGOING
 * status. completeJob finds one row by the most specific identifiers it is given and writes its
 * final status. Once the number of job rows equals the token's TOTALCOUNT and every row's status
 * is final, it records per-status counts and marks the audit COMPLETED. Status names and ids are
 * translated through a cached copy of ScanJobStatuses, and static helpers update single
 * AuditTokens columns, while a static map keyed by job id, mirrored into an external cache,
 * carries scan diffs from one call to a later read.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPJobManager 
{
	/**
	 * Key under which the whole scan-diff map is stored in the external cache; it is built from
	 * the class's simple name, so renaming the class changes the key.
	 */
	private static final String SDPJOBMANAGER_SCANDIFFHOLDER = SDPJobManager.class.getSimpleName().toUpperCase()+"_SCANDIFFHOLDER";
    public static final String JOB_STATUS_ONGOING = "ONGOING";
    public static final String JOB_STATUS_SUCCESS ="SUCCESS";
    public static final String JOB_STATUS_FAILED = "FAILED";
    public static final String JOB_STATUS_AGENT_NOT_INSTALLED ="AGENT_NOT_INSTALLED";
    /**
     * The value here is AGENT_DOWN, the status string that updateSummaryAndCompleteScanStatus maps
     * to AGENT_NOT_LIVE_FINAL_COUNT.
     */
    public static final String JOB_STATUS_AGENT_NOT_LIVE ="AGENT_DOWN";
    public static final String JOB_STATUS_EXCLUDE = "SCAN_EXCLUDED";
    public static final String JOB_STATUS_SCAN_DISABLED = "SCAN_DISABLED";
    public static final String JOB_STATUS_SCAN_ALREADY_INITIATED = "SCAN_ALREADY_INITIATED";

    private static Logger logger = Logger.getLogger(SDPJobManager.class.getName());
    /**
     * Local copy of the scan-diff map; getScanDiffHolder replaces it with the cached map whenever
     * the cache has one, so this instance is used only while the cache holds nothing under the
     * key.
     */
    private static HashMap<Long, Object> scanDiffHolder = new HashMap();
    
    /**
     * Replaces the local map and writes the same map back to the external cache, so a change made
     * to the map is shared through the cache only after it passes through here.
     */
    private static void setScanDiffHolder(HashMap<Long, Object> scanDiffHolder)
    {
    	 SDPJobManager.scanDiffHolder = scanDiffHolder;
    	 ExternalCacheRepositoryImpl.getInstance().addToCache(SDPJOBMANAGER_SCANDIFFHOLDER, scanDiffHolder);
    }
    
    /**
     * Prefers the cached map over the local field and refreshes the field from it; callers change
     * the returned map and then hand it to setScanDiffHolder.
     */
    private static HashMap<Long, Object> getScanDiffHolder()
    {
    	Object obj = ExternalCacheRepositoryImpl.getInstance().getFromCache(SDPJOBMANAGER_SCANDIFFHOLDER);
    	if(obj != null)
    	{
    		scanDiffHolder = (HashMap)obj;
    	}
    	return scanDiffHolder;
    }

    /**
     * Inserts one ONGOING job row and returns the SDPJOBID read back from the added data. The name
     * is stored upper-cased so that completeJob's upper-cased name match can find it, and a null
     * resourceName throws NullPointerException here. USERID comes from the current thread's
     * context.
     */
    public Long startJob(Long resourceId, String resourceName, Long auditTokenId, Long dcJobId, Long dcResourceId) throws Exception {
        Row jobRow = new Row("SDPJobsInfo");
        jobRow.set("RESOURCEID", resourceId);
        jobRow.set("RESOURCENAME", resourceName.toUpperCase());
        jobRow.set("AUDITTOKENID", auditTokenId);
        jobRow.set("DCJOBID", dcJobId);
        jobRow.set("DCRESOURCEID", dcResourceId);
        jobRow.set("STATUSID", getScanStatusId("ONGOING"));
        jobRow.set("USERID", MDHThreadLocal.getUserId());
        DataObject dbo = DataAccessUtil.getInstance().constructDataObject();
        dbo.addRow(jobRow);
        dbo = DataAccessUtil.getInstance().add(dbo);
        return (Long) dbo.getFirstRow("SDPJobsInfo").get("SDPJOBID");
    }

    public Long startJob(Long resourceId, String resourceName, Long auditTokenId, Long dcJobId) throws Exception {
        return this.startJob(resourceId, resourceName, auditTokenId, dcJobId, null);
    }

    /**
     * Delegates with a null dcResourceId, which rules out the DCRESOURCEID branch of the match
     * priority and also writes null into DCRESOURCEID on the matched row.
     */
    public Long completeJob(Long sdpJobId, Long dcJobId, String status, Long resourceId, String resourceName, Long auditId) throws Exception {
        return this.completeJob(sdpJobId, dcJobId, status, resourceId, resourceName, auditId, null);
    }

    public Long completeJob(Long sdpJobId, Long dcJobId, String status, Long resourceId, String resourceName, Long auditId, Long dcResourceId) throws Exception {
        SelectQuery jobSelect = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
        jobSelect.addSelectColumn(Column.getColumn("SDPJobsInfo", "*"));
        // Upper-cased to match names stored by startJob; null is allowed because the name is only
        // the last-resort match key.
        if (resourceName != null) {
            resourceName = resourceName.toUpperCase();
        }

        Criteria c = this.getPrioritezedCriteriaForJobCompletion(sdpJobId, dcJobId, resourceId, resourceName, dcResourceId);
        // No usable identifier combination, so nothing is looked up or changed.
        if (c == null) {
            return null;
        } else {
            jobSelect.setCriteria(c);
            DataObject dObj = DataAccessUtil.getInstance().get(jobSelect);
            if (dObj.containsTable("SDPJobsInfo")) {
                // If the criteria match several rows, as the name prefix branch can, only the
                // first row returned is completed.
                Row row = dObj.getFirstRow("SDPJobsInfo");
                Long auditTokenId = (Long) row.get("AUDITTOKENID");
                // The id is re-read from the row because the match may have come from DC ids or
                // the name rather than sdpJobId; this is the value returned.
                sdpJobId = (Long) row.get("SDPJOBID");
                row.set("STATUSID", getScanStatusId(status));
                row.set("AUDITID", auditId);
                row.set("RESOURCEID", resourceId);
                row.set("DCRESOURCEID", dcResourceId);
                dObj.updateRow(row);
                dObj = DataAccessUtil.getInstance().update(dObj);
                // Reloads every job of the same audit after the update so the completion check
                // below sees this job's new status.
                DataObject jobDObj = DataAccessUtil.getInstance().get("SDPJobsInfo", new Criteria(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"), auditTokenId, QueryConstants.EQUAL));
                DataObject auditTokenDO = DataAccessUtil.getInstance().get("AuditTokens", new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, QueryConstants.EQUAL));
                // TOTALCOUNT is the expected number of jobs for the audit, written by
                // updateTotalCountForAuditTokens.
                long auditTokenCount = auditTokenDO.getFirstRow("AuditTokens").getLong("TOTALCOUNT");
                // Roll-up happens only when every expected job exists and each has a final status.
                // Example: TOTALCOUNT 3 with rows SUCCESS, SUCCESS, ONGOING does not roll up; when
                // the third turns FAILED, and those statuses are marked final, counts of SUCCESS 2
                // and FAILED 1 are written and the audit becomes COMPLETED. With only 2 rows for a
                // count of 3 nothing happens even if both are final.
                if (auditTokenId != null && (long) jobDObj.size("SDPJobsInfo") == auditTokenCount && this.areAllJobsCompletedForAudit(auditTokenId, jobDObj)) {
                    HashMap<Long, Long> counts = this.getCountByScanJobStatusForAudit(auditTokenId, jobDObj);
                    this.updateSummaryAndCompleteScanStatus(auditTokenId, counts);
                }
                logger.log(Level.INFO, "SDPJobID :: {0}", sdpJobId);
                return sdpJobId;
            } else {
                return null;
            }
        }
    }

    /**
     * The five AuditTokens setters below share one pattern: match by TOKENID when the id is given,
     * otherwise by the AUDITTOKEN string, and return without writing when both are null. This one
     * writes TOTALCOUNT, the job count completeJob waits for before rolling up.
     */
    public static void updateTotalCountForAuditTokens(Long count, Long auditTokenId, String auditTokenStr) throws Exception {
        Criteria c = null;
        if (auditTokenId != null) {
            c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, QueryConstants.EQUAL);
        } else {
            if (auditTokenStr == null) {
                return;
            }

            c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditTokenStr, QueryConstants.EQUAL);
        }

        UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
        upQuery.setUpdateColumn("TOTALCOUNT", count);
        upQuery.setCriteria(c);
        DataAccessUtil.getInstance().update(upQuery);
    }

    /**
     * Writes the flag to DC_STATUS, matching the token as in updateTotalCountForAuditTokens.
     */
    public static void setDCStatus(Boolean isDCReady, Long auditTokenId, String auditTokenStr) throws Exception {
        Criteria c = null;
        if (auditTokenId != null) {
            c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, QueryConstants.EQUAL);
        } else {
            if (auditTokenStr == null) {
                return;
            }

            c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditTokenStr, QueryConstants.EQUAL);
        }

        UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
        upQuery.setUpdateColumn("DC_STATUS", isDCReady);
        upQuery.setCriteria(c);
        DataAccessUtil.getInstance().update(upQuery);
    }

    /**
     * Writes the flag to ATTEMPT_SCAN_NON_DC_USER, with the same id-then-string matching.
     */
    public static void setNonDCUserStatus(Boolean isUserAvailable, Long auditTokenId, String auditTokenStr) throws Exception {
        Criteria c = null;
        if (auditTokenId != null) {
            c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, QueryConstants.EQUAL);
        } else {
            if (auditTokenStr == null) {
                return;
            }

            c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditTokenStr, QueryConstants.EQUAL);
        }

        UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
        upQuery.setUpdateColumn("ATTEMPT_SCAN_NON_DC_USER", isUserAvailable);
        upQuery.setCriteria(c);
        DataAccessUtil.getInstance().update(upQuery);
    }

    /**
     * Writes the flag to IS_DC_COMPATIBLE, with the same id-then-string matching.
     */
    public static void setDCNotCompatible(Boolean isDCCompatible, Long auditTokenId, String auditTokenStr) throws Exception {
        Criteria c = null;
        if (auditTokenId != null) {
            c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, QueryConstants.EQUAL);
        } else {
            if (auditTokenStr == null) {
                return;
            }

            c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditTokenStr, QueryConstants.EQUAL);
        }

        UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
        upQuery.setUpdateColumn("IS_DC_COMPATIBLE", isDCCompatible);
        upQuery.setCriteria(c);
        DataAccessUtil.getInstance().update(upQuery);
    }

    /**
     * Writes SITEID, with the same id-then-string matching; getSiteIdByDCJobId reads it back.
     */
    public static void updateSiteIdForAuditTokens(Long siteId, Long auditTokenId, String auditTokenStr) throws Exception {
        Criteria c = null;
        if (auditTokenId != null) {
            c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, QueryConstants.EQUAL);
        } else {
            if (auditTokenStr == null) {
                return;
            }

            c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditTokenStr, QueryConstants.EQUAL);
        }

        UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
        upQuery.setUpdateColumn("SITEID", siteId);
        upQuery.setCriteria(c);
        DataAccessUtil.getInstance().update(upQuery);
    }

    /**
     * Sets DISCOVERY_STATUS to COMPLETED and writes each status's job count in a single update.
     * Final-count columns for statuses with no jobs are not touched, and statuses without a
     * final-count column (excluded, scan disabled, already initiated) write nothing.
     */
    private void updateSummaryAndCompleteScanStatus(Long auditTokenId, HashMap<Long, Long> counts) throws Exception {
        Criteria c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, QueryConstants.EQUAL);
        UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
        upQuery.setUpdateColumn("DISCOVERY_STATUS", "COMPLETED");
        upQuery.setCriteria(c);
        // The map's keys are status ids, so each is turned back into a name to choose its column.
        Set<Long> statusId = counts.keySet();
        Iterator<Long> statusIter = statusId.iterator();

        while (statusIter.hasNext()) {
            Long statusid = statusIter.next();
            // Each branch calls getScanStatusString again, and each call clones and filters the
            // cached status table; an id with no status row throws NullPointerException before the
            // update runs, so DISCOVERY_STATUS is not set either.
            if ("SUCCESS".equals(getScanStatusString(statusid))) {
                upQuery.setUpdateColumn("SUCCESS_FINAL_COUNT", counts.get(statusid));
            } else if ("FAILED".equals(getScanStatusString(statusid))) {
                upQuery.setUpdateColumn("FAILED_FINAL_COUNT", counts.get(statusid));
            } else if ("AGENT_NOT_INSTALLED".equals(getScanStatusString(statusid))) {
                upQuery.setUpdateColumn("AGENT_NOT_INSTALLED_FINAL_COUNT", counts.get(statusid));
            } else if ("AGENT_DOWN".equals(getScanStatusString(statusid))) {
                upQuery.setUpdateColumn("AGENT_NOT_LIVE_FINAL_COUNT", counts.get(statusid));
            }
        }

        DataAccessUtil.getInstance().update(upQuery);
    }

    /**
     * Counts jobs per STATUSID, loading the audit's jobs when dObj is null. Example: rows with
     * status ids 1, 2, 1 give 1 mapped to 2 and 2 mapped to 1.
     */
    private HashMap<Long, Long> getCountByScanJobStatusForAudit(Long auditId, DataObject dObj) throws DataAccessException {
        HashMap<Long, Long> counts = new HashMap();
        if (dObj == null) {
            dObj = DataAccessUtil.getInstance().get("SDPJobsInfo", new Criteria(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"), auditId, QueryConstants.EQUAL));
        }

        Iterator<Row> iter = dObj.getRows("SDPJobsInfo");
        while (iter.hasNext()) {
            Row nextRow = iter.next();
            Long statusId = (Long) nextRow.get("STATUSID");
            Long currCount = counts.get(statusId);
            if (currCount != null) {
                counts.put(statusId, currCount + 1L);
            } else {
                counts.put(statusId, 1L);
            }
        }

        return counts;
    }

    /**
     * True only if the audit has at least one job row and each has a final status; an empty result
     * gives false, so an audit with no jobs never counts as done here. Returns at the first
     * non-final row.
     */
    private boolean areAllJobsCompletedForAudit(Long auditId, DataObject dObj) throws Exception {
        if (dObj == null) {
            dObj = DataAccessUtil.getInstance().get("SDPJobsInfo", new Criteria(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"), auditId, QueryConstants.EQUAL));
        }

        if (dObj.containsTable("SDPJobsInfo")) {
            Iterator<Row> rowIter = dObj.getRows("SDPJobsInfo");

            while (rowIter.hasNext()) {
                Row row = rowIter.next();
                Long statusId = (Long) row.get("STATUSID");
                if (!isJobStateFinal(statusId)) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads ISFINALSTATE from the cached status table; an unknown id gives false rather than the
     * exception getScanStatusString throws.
     */
    public static boolean isJobStateFinal(Long statusId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("ScanJobStatuses", "STATUSID"), statusId, QueryConstants.EQUAL);
        DataObject dObj = getScanJobStatusDO(c);
        if (dObj.containsTable("ScanJobStatuses")) {
            Boolean isFinalState = (Boolean) dObj.getFirstValue("ScanJobStatuses", "ISFINALSTATE");
            return isFinalState;
        } else {
            return false;
        }
    }

    /**
     * Chooses the match key by priority: SDPJOBID alone wins; otherwise dcJobId is required and is
     * paired with DCRESOURCEID, then RESOURCEID, then a name prefix. Example: sdpJobId null,
     * dcJobId 7, resourceId 42, dcResourceId null selects RESOURCEID = 42 AND DCJOBID = 7. Returns
     * null when neither sdpJobId nor dcJobId is present.
     */
    private Criteria getPrioritezedCriteriaForJobCompletion(Long sdpJobId, Long dcJobId, Long resourceId, String resourceName, Long dcResourceId) {
        Criteria c = null;
        if (sdpJobId != null) {
            c = new Criteria(Column.getColumn("SDPJobsInfo", "SDPJOBID"), sdpJobId, QueryConstants.EQUAL);
            return c;
        } else if (dcJobId != null && dcResourceId != null) {
            c = new Criteria(Column.getColumn("SDPJobsInfo", "DCRESOURCEID"), dcResourceId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("SDPJobsInfo", "DCJOBID"), dcJobId, QueryConstants.EQUAL));
            return c;
        } else if (dcJobId != null && resourceId != null) {
            c = new Criteria(Column.getColumn("SDPJobsInfo", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("SDPJobsInfo", "DCJOBID"), dcJobId, QueryConstants.EQUAL));
            return c;
        } else if (dcJobId != null && resourceName != null) {
            // The appended * makes this a prefix match, so a stored name that extends the given
            // one also matches, for example HOST against HOST.DOMAIN.
            c = new Criteria(Column.getColumn("SDPJobsInfo", "RESOURCENAME"), resourceName + "*", QueryConstants.LIKE);
            c = c.and(new Criteria(Column.getColumn("SDPJobsInfo", "DCJOBID"), dcJobId, QueryConstants.EQUAL));
            return c;
        } else {
            return null;
        }
    }

    /**
     * Builds one ONGOING row per map entry, the key being the resource name and the value the DC
     * resource id, and inserts all of them in a single add, returning the added data. RESOURCEID
     * is resolved from each name. Unlike startJob, the name is stored as given rather than
     * upper-cased, and no USERID is set.
     */
    public DataObject startJobInBulk(HashMap<String, Long> resourceNames, Long auditTokenId, Long dcJobId) throws Exception {
        Iterator<String> nameIterator = resourceNames.keySet().iterator();
        DataObject dbo = DataAccessUtil.getInstance().constructDataObject();

        while (nameIterator.hasNext()) {
            String resourceName = nameIterator.next();
            Long resourceId = AssetUtil.getInstance().getResourceID(resourceName);
            Row jobRow = new Row("SDPJobsInfo");
            jobRow.set("RESOURCEID", resourceId);
            jobRow.set("DCRESOURCEID", resourceNames.get(resourceName));
            jobRow.set("RESOURCENAME", resourceName);
            jobRow.set("AUDITTOKENID", auditTokenId);
            jobRow.set("DCJOBID", dcJobId);
            // The ONGOING id is looked up once per row, each time through the cached status table.
            jobRow.set("STATUSID", getScanStatusId("ONGOING"));
            dbo.addRow(jobRow);
        }

        return DataAccessUtil.getInstance().add(dbo);
    }

    /**
     * Maps a status name to its id through the cached table; an unknown name throws
     * NullPointerException with a message instead of returning null, so startJob and completeJob
     * fail on an unrecognised status.
     */
    public static Long getScanStatusId(String status) throws Exception {
        Criteria c = new Criteria(Column.getColumn("ScanJobStatuses", "STATUS"), status, QueryConstants.EQUAL);
        DataObject dObj = getScanJobStatusDO(c);
        if (dObj.containsTable("ScanJobStatuses")) {
            return (Long) dObj.getFirstValue("ScanJobStatuses", "STATUSID");
        } else {
            throw new NullPointerException("Unknown status for scan requested");
        }
    }

    /**
     * Inverse of getScanStatusId, throwing the same exception for an unknown id.
     */
    public static String getScanStatusString(Long statusId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("ScanJobStatuses", "STATUSID"), statusId, QueryConstants.EQUAL);
        DataObject dObj = getScanJobStatusDO(c);
        if (dObj.containsTable("ScanJobStatuses")) {
            return (String) dObj.getFirstValue("ScanJobStatuses", "STATUS");
        } else {
            throw new NullPointerException("Unknown status for scan requested");
        }
    }

    /**
     * Loads the three status columns once and keeps them in the application cache under
     * SCAN_JOB_STATUS_DO, registered with the ScanJobStatuses table name. Each call works on a
     * clone, so filtering with getDataObject leaves the cached copy as it was; with null criteria
     * the whole clone is returned.
     */
    public static DataObject getScanJobStatusDO(Criteria c) throws Exception {
        DataObject dObj = (DataObject) CacheUtil.getFromCache("SCAN_JOB_STATUS_DO");
        if (dObj == null) {
            SelectQuery selQuery = new SelectQueryImpl(Table.getTable("ScanJobStatuses"));
            selQuery.addSelectColumn(Column.getColumn("ScanJobStatuses", "STATUSID"));
            selQuery.addSelectColumn(Column.getColumn("ScanJobStatuses", "STATUS"));
            selQuery.addSelectColumn(Column.getColumn("ScanJobStatuses", "ISFINALSTATE"));
            dObj = DataAccessUtil.getInstance().get(selQuery);
            ArrayList<String> tableNames = new ArrayList();
            tableNames.add("ScanJobStatuses");
            CacheUtil.addToCache("SCAN_JOB_STATUS_DO", dObj, tableNames);
        }

        if (c == null) {
            return (DataObject) dObj.clone();
        } else {
            dObj = (DataObject) dObj.clone();
            dObj = dObj.getDataObject("ScanJobStatuses", c);
            return dObj;
        }
    }

    /**
     * Returns the TOKENID of the AuditTokens row with the latest SCANSTARTTIME, or null when there
     * are no rows. Ties keep the earlier row because after is strict. Example: start times 10:00,
     * 12:00, 12:00 return the second row's token.
     */
    public static Long getLatestScanFromDO(DataObject dObj) throws DataAccessException {
        Iterator<Row> scanRows = dObj.getRows("AuditTokens");
        Row nextRow = null;
        Long tokenId = null;
        Timestamp tempTs = null;
        Timestamp latestTime = null;
        if (scanRows.hasNext()) {
            nextRow = scanRows.next();
            tokenId = (Long) nextRow.get("TOKENID");
            latestTime = (Timestamp) nextRow.get("SCANSTARTTIME");

            while (scanRows.hasNext()) {
                nextRow = scanRows.next();
                tempTs = (Timestamp) nextRow.get("SCANSTARTTIME");
                if (tempTs.after(latestTime)) {
                    latestTime = tempTs;
                    tokenId = (Long) nextRow.get("TOKENID");
                }
            }
        }

        return tokenId;
    }

    /**
     * False when the id matches no job; otherwise whether its status is final.
     */
    public Boolean isJobCompleted(Long sdpJobId) throws Exception {
        DataObject jobDO = getScanJobDO(sdpJobId);
        if (jobDO.containsTable("SDPJobsInfo")) {
            Long statusId = (Long) jobDO.getFirstValue("SDPJobsInfo", "STATUSID");
            return isJobStateFinal(statusId);
        } else {
            return false;
        }
    }

    /**
     * Loads jobs together with their audit token through a left join, so jobs without a token row
     * still come back; a null id loads every job.
     */
    public static DataObject getScanJobDO(Long sdpJobId) throws DataAccessException {
        SelectQuery sel = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
        Join audTokenJoin = new Join("SDPJobsInfo", "AuditTokens", new String[]{"AUDITTOKENID"}, new String[]{"TOKENID"}, Join.LEFT_JOIN);
        sel.addJoin(audTokenJoin);
        sel.addSelectColumn(Column.getColumn("SDPJobsInfo", "*"));
        sel.addSelectColumn(Column.getColumn("AuditTokens", "*"));
        if (sdpJobId != null) {
            sel.setCriteria(new Criteria(Column.getColumn("SDPJobsInfo", "SDPJOBID"), sdpJobId, QueryConstants.EQUAL));
        }

        return DataAccessUtil.getInstance().get(sel);
    }

    public static DataObject getScanJobDOByDCJobId(Long dcJobId) throws DataAccessException {
        SelectQuery sel = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
        Join audTokenJoin = new Join("SDPJobsInfo", "AuditTokens", new String[]{"AUDITTOKENID"}, new String[]{"TOKENID"}, Join.LEFT_JOIN);
        sel.addJoin(audTokenJoin);
        sel.addSelectColumn(Column.getColumn("SDPJobsInfo", "*"));
        sel.addSelectColumn(Column.getColumn("AuditTokens", "*"));
        if (dcJobId != null) {
            // The column compared depends on the license check: DCJOBID under an MSP license,
            // otherwise SDPJOBID, so outside MSP the argument is matched as an SDP job id.
            sel.setCriteria(new Criteria(Column.getColumn("SDPJobsInfo", ServiceDeskUtil.isMSPLicense() ? "DCJOBID" : "SDPJOBID"), dcJobId, QueryConstants.EQUAL));
        }

        return DataAccessUtil.getInstance().get(sel);
    }

    /**
     * Stores the diff under the job id; a second call for the same id replaces the first value,
     * and getScanDiffHolder(Long) later hands it out.
     */
    public void updateScanDiffForJob(Long sdpJobId, Object scanDiff) 
    { 	
    	HashMap<Long, Object> scanDiffHolder = getScanDiffHolder();
    	scanDiffHolder.put(sdpJobId, scanDiff);
    	setScanDiffHolder(scanDiffHolder);
    }

    /**
     * Returns the stored diff only once: the entry is removed and the map written back, so a
     * second call for the same id gets null.
     */
    public Object getScanDiffHolder(Long sdpJobId) {
		HashMap<Long, Object> scanDiffHolder = getScanDiffHolder();
        Object scanDiff = scanDiffHolder.get(sdpJobId);
        scanDiffHolder.remove(sdpJobId);
        setScanDiffHolder(scanDiffHolder);
        return scanDiff;
    }

    /**
     * Finds the job row with the highest SDPJOBID for an exact RESOURCENAME and reports its state:
     * running if the status is not final, failure with DCKBLINK and DCERRORMESSAGE if it is
     * FAILED, otherwise success. The match is exact, so the name must have the stored case.
     * Returns null when the name has no jobs.
     */
    public static HashMap<String, Object> getLastJobInfoAsMapForWorkstation(String fqdn) throws Exception {
        HashMap<String, Object> infoMap = new HashMap();
        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
        selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID"));
        selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "*"));
        selQuery.setCriteria(new Criteria(Column.getColumn("SDPJobsInfo", "RESOURCENAME"), fqdn, QueryConstants.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get(selQuery);
        if (dobj.containsTable("SDPJobsInfo")) {
            Iterator<Row> iter = dobj.getRows("SDPJobsInfo");
            Long maxId = 0L;

            // The inner loop skips rows whose id is not above the current maximum, and the outer
            // loop records each new maximum. Example: ids 5, 9, 7 leave maxId at 9.
            while (true) {
                Long sdpJobId;
                do {
                    if (!iter.hasNext()) {
                        // maxId starts at 0, so only positive ids can be chosen; the winning row
                        // is then fetched back from the loaded data by that id.
                        Row maxRow = dobj.getRow("SDPJobsInfo", new Criteria(Column.getColumn("SDPJobsInfo", "SDPJOBID"), maxId, QueryConstants.EQUAL));
                        Long statusId = (Long) maxRow.get("STATUSID");
                        if (isJobStateFinal(statusId)) {
                            if (getScanStatusString(statusId).equals("FAILED")) {
                                infoMap.put("status", "failure");
                                infoMap.put("kblink", (String) maxRow.get("DCKBLINK"));
                                infoMap.put("errormessage", (String) maxRow.get("DCERRORMESSAGE"));
                            } else {
                                infoMap.put("status", "success");
                            }
                        } else {
                            infoMap.put("status", "running");
                        }

                        return infoMap;
                    }

                    Row nextRow = iter.next();
                    sdpJobId = (Long) nextRow.get("SDPJOBID");
                } while (sdpJobId <= maxId);

                maxId = sdpJobId;
            }
        } else {
            return null;
        }
    }

    /**
     * Token string of the job's audit, or null when neither the job nor its token row is found.
     */
    public static String getAuditTokenForJobId(Long jobId) throws DataAccessException {
        String auditToken = null;
        DataObject dObj = getScanJobDO(jobId);
        if (dObj.containsTable("AuditTokens")) {
            auditToken = (String) dObj.getFirstValue("AuditTokens", "AUDITTOKEN");
        }

        return auditToken;
    }

    /**
     * SITEID of the first joined token row; which column the argument is matched against follows
     * getScanJobDOByDCJobId's license check, and a null id reads the first row among all jobs.
     */
    public static Long getSiteIdByDCJobId(Long dcJobId) throws DataAccessException {
        Long siteId = null;
        DataObject dObj = getScanJobDOByDCJobId(dcJobId);
        if (dObj.containsTable("AuditTokens")) {
            siteId = (Long) dObj.getFirstValue("AuditTokens", "SITEID");
        }

        return siteId;
    }

    /**
     * Returns DISCOVERY_STATUS for the token string, or null when no row matches or the lookup
     * throws; errors are printed rather than rethrown.
     */
    public static String getProgressByAuditToken(String auditToken) {
        String status = null;

        try {
            SelectQuery ad = new SelectQueryImpl(Table.getTable("AuditTokens"));
            Criteria c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken, QueryConstants.EQUAL);
            ad.addSelectColumn(Column.getColumn("AuditTokens", "*"));
            ad.setCriteria(c);
            DataObject dObj = DataAccessUtil.getInstance().get(ad);
            if (dObj.containsTable("AuditTokens")) {
                status = (String) dObj.getFirstValue("AuditTokens", "DISCOVERY_STATUS");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Unlike the other setters, the token string takes precedence over the id here, and nothing is
     * written when both are null. Setting COMPLETED, in any letter case, also stamps SCANSTOPTIME
     * with the current time, which updateSummaryAndCompleteScanStatus does not write.
     */
    public static void setAuditProgress(String auditToken, Long tokenId, String status) throws Exception {
        Criteria c = null;
        if (auditToken != null) {
            c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken, QueryConstants.EQUAL);
        } else if (tokenId != null) {
            c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), tokenId, QueryConstants.EQUAL);
        }

        if (c != null) {
            UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
            upQuery.setUpdateColumn("DISCOVERY_STATUS", status);
            if ("COMPLETED".equalsIgnoreCase(status)) {
                upQuery.setUpdateColumn("SCANSTOPTIME", new Timestamp(System.currentTimeMillis()));
            }

            upQuery.setCriteria(c);
            DataAccessUtil.getInstance().update(upQuery);
            logger.log(Level.INFO, "Updated disocvery status as {0} for tokenId : {1} audittoken : {2}", new Object[]{status, tokenId, auditToken});
        }

    }
}
