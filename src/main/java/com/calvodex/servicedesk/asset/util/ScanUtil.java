package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Callers reach the shared instance through getInstance; the constructor is protected, so only
 * this class, its package and subclasses can create one.
 */
public class ScanUtil {

  /**
   * Shared instance, null until the first getInstance call creates and initialises it.
   */
  private static ScanUtil util = null;
  /**
   * DBUtilities handle behind the single-value getResultObject lookups and the id-to-name
   * hashtable.
   */
  private DBUtilities dbUtils;
  public static boolean isRemoteDataProcessing = false;
  private static Logger logger = Logger.getLogger(ScanUtil.class.getName());
  /**
   * Unit suffixes for inventory columns, filled once by mapColumnUnitsForInventory; FREQUENCY maps
   * to MHz.
   */
  private static Properties unitProp = new Properties();
  /**
   * Table list passed with the ALL_DOMAINS cache entry, both when it is read and when it is
   * stored; init puts DomainInfo in it.
   */
  public ArrayList<String> domainTable = new ArrayList<String>(1);

  //Error codes from DC
  private static final String ERR_INVALID_AUTH_OR_CONN = "110044";
  private static final String ERR_SDP_NOT_INSTALLED = "110045";
  private static final String ERR_CONN_INVALID_HOST_PORT = "110047";
  private static final String ERR_INCORRECT_CONFIG = "110048";
  private static final String ERR_TLS_MISMATCH = "110055";
  private static final String ERR_SECONDARY_INSTALLED = "20101";
  private static final String ERR_LICENSE_EXPIRED = "LIC001";

  /**
   * These three codes are checked only in saveSDPConfigurationInEC, where each one selects a
   * localized message that replaces the server's own error text.
   */
  private static final String ERR_INVALID_PARAM = "1003";
  private static final String ERR_INVALID_PARAMETER = "IAM0025";
  private static final String ERR_INVALID_URL = "IAM0001";

  /**
   * Values for the status field that buildResponse writes and that isSuccess compares, ignoring
   * case.
   */
  private static final String STATUS_SUCCESS = "success";
  private static final String STATUS_FAILED = "failed";
  /**
   * NAME of the IntegrationKeyDefinition row that deleteSilentInstallKey looks up; the same text
   * appears in the audit and system log entries it writes.
   */
  private static final String SILENT_KEY_NAME = "UEMS SERVER SILENT INSTALLATION INTEGRATION KEY";

  /**
   * The logger and DBUtilities are set before init runs, so init and any override of it can
   * already use them.
   */
  protected ScanUtil() throws Exception {
    logger = Logger.getLogger(ScanUtil.class.getName());
    dbUtils = DBUtilities.getInstance();
    init();
  }

  /**
   * Names DomainInfo as the table tied to the ALL_DOMAINS cache entry.
   */
  protected void init() throws Exception {
    domainTable.add("DomainInfo");
  }

  /**
   * Creates the instance lazily. It first asks ServiceDeskUtil for a configured class. It logs and
   * falls back to new ScanUtil when that call throws or returns null. It then loads the free-space
   * threshold and the unit map. Later calls return the stored instance and skip all of this setup.
   */
  public static ScanUtil getInstance() throws Exception {
    if (util == null) {
      try {
        util = (ScanUtil) ServiceDeskUtil.getUtilClassInstance("ScanUtil", (String) null);
      } catch (Exception e) {
        logger.log(Level.INFO, "Error in ScanUtil getInstance() :: " + e.getMessage());
      }
      if (util == null) {
        util = new ScanUtil();
      }
      // This runs only when the instance is first created, so the FREESPACE value is read just
      // once per instance.
      util.initInventorySettings();
      mapColumnUnitsForInventory();
    }
    return util;
  }
  
  private static void mapColumnUnitsForInventory() {
    unitProp.setProperty("FREQUENCY", "MHz");
  }
  
  /**
   * Reads the GlobalConfig value whose CATEGORY is LIKE AUDIT CHANGES and whose PARAMETER is LIKE
   * FREESPACE from the cached config DataObject. It parses the value as a float into
   * AssetUtil.ignorableFreeSpace. A missing value gives 0 and "2.5" gives 2.5. Text that is not a
   * number makes Float.parseFloat throw, and that exception leaves getInstance.
   */
  private void initInventorySettings() throws Exception {
    DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
    Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"AUDIT CHANGES", QueryConstants.LIKE , false);
    cri = cri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"FREESPACE", QueryConstants.LIKE , false));
    String str = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", cri);
    
    AssetUtil.getInstance().ignorableFreeSpace = str != null ? Float.parseFloat(str) : 0;
  }

  /**
   * Returns DomainInfo rows from the cache and queries and stores them on a miss. An empty result
   * is cached as well, because nothing checks the table before addToCache.
   */
  public DataObject getAllDomainDetails() throws Exception {
    DataObject domainDO = (DataObject) CacheManager.getCacheRepository().getFromCache("ALL_DOMAINS", domainTable, true);
    if (domainDO == null) {
        SelectQuery query = getSelectQueryForDomain();
        domainDO = DataAccessUtil.getInstance().get(query);
        CacheManager.getCacheRepository().addToCache("ALL_DOMAINS", domainDO, domainTable);
    }
    return domainDO;
  }
  
  /**
   * Protected so that a subclass can change which domain rows are loaded when the ALL_DOMAINS
   * cache misses.
   */
  protected SelectQuery getSelectQueryForDomain() throws Exception {
    SelectQuery query = new SelectQueryImpl(new Table("DomainInfo"));
    query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
    return query;
  }

  /**
   * Maps DOMAINID to DOMAINNAME for every DomainInfo row. The empty Hashtable first assigned is
   * replaced by the DBUtilities result.
   */
  public Hashtable getAllDomains() throws Exception {
    Hashtable allDomains = new Hashtable();
    allDomains = dbUtils.getKeyValueListAsHashtable("DomainInfo", null, "DOMAINID", "DOMAINNAME");
    return allDomains;
  }

  public boolean isValidIp(String ip) {
    boolean correctFormat = ip.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$");
    if (correctFormat) {
      boolean validIp = true;
      String[] values = ip.split("\\.");
      for (int k = 0; k < values.length; k++) {
        // Parsing as a short cannot overflow, because the regex limits each group to at most 999.
        short v = Short.valueOf(values[k]).shortValue();
        if ((v < 0) || (v > 255)) {
          validIp = false;
          break;
        }
      }
      return validIp;
    } else {
      return false;
    }
  }

  /**
   * Resolves a scanned name to a Resources RESOURCEID. An exact RESOURCENAME match is tried first.
   * Name variants or a reverse DNS lookup follow only when toBePinged is true.
   */
  public Long getResourceIdForScan(String resName, String siteId, Boolean toBePinged) throws Exception {
    Long resId = null;
    if (resName != null) {
      // Trimming keeps stray whitespace in scan input from defeating the exact match.
      resName = resName.trim();
    }
    resId = (Long) dbUtils.getResultObject(
        "Resources",
        new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resName,
            QueryConstants.EQUAL, false), "RESOURCEID");
    // The fallbacks run only when the exact match found nothing. toBePinged is unboxed here, so it
    // must be non-null whenever the exact match fails.
    if (resId == null && toBePinged) {
      try {
        if (!isValidIp(resName)) {
          // Dotted host name: for pc1.corp.local the code tries RESOURCENAME pc1 exactly, then the
          // LIKE pattern pc1.*.
          if (resName.contains(".")) {
            StringTokenizer st = new StringTokenizer(resName, ".");
            if (st.hasMoreTokens()) {
              String simpleName = (String) st.nextElement();
              simpleName = simpleName.trim();
              resId = (Long) dbUtils.getResultObject("Resources", new Criteria(Column.getColumn(
                  "Resources", "RESOURCENAME"), simpleName, QueryConstants.EQUAL, false),
                  "RESOURCEID");
              resId = (resId != null) ? resId : (Long) dbUtils.getResultObject("Resources",
                  new Criteria(Column.getColumn("Resources", "RESOURCENAME"),
                      (Object) (simpleName + ".*"), QueryConstants.LIKE, false), "RESOURCEID");
            }
          } else {
            // A plain name such as pc1 is looked up only with the LIKE pattern pc1.*, to find a
            // stored dotted name that begins with it.
            String fqdn = resName + ".*";
            resId = (Long) dbUtils.getResultObject("Resources", new Criteria(Column.getColumn(
                "Resources", "RESOURCENAME"), fqdn, QueryConstants.LIKE, false),
                "RESOURCEID");
          }
        } else {
          // IP text: getHostName does a reverse lookup, and the name it returns must match
          // RESOURCENAME exactly.
          InetAddress ip = InetAddress.getByName(resName);
          String tmpWS = ip.getHostName();
          resId = (Long) dbUtils.getResultObject("Resources", new Criteria(Column.getColumn(
              "Resources", "RESOURCENAME"), tmpWS, QueryConstants.EQUAL),
              "RESOURCEID");
        }
      } catch (Exception e) {
        // Resolution failures, such as an unresolvable address, are logged and give null instead
        // of propagating.
        logger.log(Level.SEVERE, "Exception while get FQDN from host name: " + e.getMessage());
        resId = null;
      }
    }
    return resId;
  }

  public boolean isNodeAlreadyDiscovered(String nodeName) throws Exception {
    return NodeDiscovery.getInstance().isNodeAlreadyDiscovered(nodeName);
  }

  /**
   * Looks up TYPEID for a server type name in the cached VMServerTypes table. A null type or no
   * matching row gives null.
   */
  public Long getVMServerTypeId(String serverType) throws Exception {
    Long serverId = null;
    if (serverType != null) {
      DataObject dObj = getVMServerTypeDO();
      if ((dObj != null) && dObj.containsTable("VMServerTypes")) {
        serverId = (Long) dObj.getValue("VMServerTypes", "TYPEID", new Criteria(Column.getColumn(
            "VMServerTypes", "SERVERTYPE"), serverType, QueryConstants.EQUAL, false));
      }
    }

    return serverId;
  }

  private DataObject getVMServerTypeDO() throws Exception {
    // The whole VMServerTypes table is cached under VM_SERVER_TYPE with that table as its
    // dependency list. Each lookup then filters in memory instead of querying.
    DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("VM_SERVER_TYPE");
    if (dObj == null) {
        List tableNames = new ArrayList();
        tableNames.add("VMServerTypes");
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("VMServerTypes"));
        sq.addSelectColumn(Column.getColumn("VMServerTypes", "*"));
        dObj = DataAccessUtil.getInstance().get(sq);
        
        // The result is stored even when it holds no rows, so later calls reuse it as well.
        CacheManager.getCacheRepository().addToCache("VM_SERVER_TYPE", dObj, tableNames);
    }
    return dObj;
  }

  /**
   * Returns SERVERTYPEID from the VMHosts row whose WORKSTATIONID equals wsId, read from the
   * cached VMHosts table. A null wsId or no row gives null.
   */
  public Long getVMHostsServerTypeId(Long wsId) throws Exception {
    Long serverTypeId = null;
    if (wsId != null) {
      DataObject dObj = getVMHostsDO();
      if ((dObj != null) && dObj.containsTable("VMHosts")) {
        serverTypeId = (Long) dObj.getValue("VMHosts", "SERVERTYPEID", new Criteria(Column.getColumn("VMHosts",
            "WORKSTATIONID"), wsId, QueryConstants.EQUAL, false));
      }
    }

    return serverTypeId;
  }

  /**
   * Caches the full VMHosts table under VM_HOSTS on the first miss, including when the table is
   * empty.
   */
  private DataObject getVMHostsDO() throws Exception {
    DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("VM_HOSTS");
    if (dObj == null) {
        List tableNames = new ArrayList();
        tableNames.add("VMHosts");
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("VMHosts"));
        sq.addSelectColumn(Column.getColumn("VMHosts", "*"));
        dObj = DataAccessUtil.getInstance().get(sq);
        
        CacheManager.getCacheRepository().addToCache("VM_HOSTS", dObj, tableNames);
    }
    return dObj;
  }

  /**
   * Deletes scan audit data older than the configured interval in four passes: scan-sourced
   * AssetHistory rows, SwInfoHistory rows, AuditTokens rows, and SDPJobsInfo rows with no audit
   * token. Each pass fetches up to 100 matching ids, deletes them and queries again, and stops
   * once a fetch lacks the table. A missing AuditConfiguration row only logs and returns true;
   * every other failure is rethrown.
   */
  public boolean cleanupAuditRecords() throws Exception {
    try {
      logger.log(Level.INFO, "CleanupAuditRecords task started");
      Criteria crit = null;
      DataObject dObject = DataAccessUtil.getInstance().get("AuditConfiguration", crit);
      // With no AuditConfiguration row there is no interval to compute a cutoff from, so the run
      // ends here after writing to the error log.
      if (dObject.isEmpty()) {
        String msg = "Audit clean up interval data is not available.  Hence cannot clean audit records.";
        logger.log(Level.SEVERE, msg);
        ServiceDeskUtil.getInstance().populateErrorLog("Inventory", msg, "-");
        return true;
      }
      Row row = dObject.getFirstRow("AuditConfiguration");
      // CLEANUPINTERVAL is a day count. For example, 30 days becomes 2,592,000,000 ms, and the
      // cutoff is the current epoch time minus that value.
      Long cleanupInterval = (Long) row.get("CLEANUPINTERVAL");
      long cleanUp = convertDaysIntoMillis(cleanupInterval);
      cleanUp = System.currentTimeMillis() - cleanUp;
      // From here on, cleanupInterval holds the cutoff time in epoch ms; the SwInfoHistory and
      // AuditTokens passes reuse it.
      cleanupInterval = new Long(cleanUp);

      // Only history rows strictly older than the cutoff match.
      crit = new Criteria(Column.getColumn("AssetHistory", "OPERATIONTIME"), cleanupInterval,
          QueryConstants.LESS_THAN);

      SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AssetHistory"));
      sqImpl.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
      sqImpl.addSelectColumn(Column.getColumn("AssetHistory", "OPERATIONTIME"));
      sqImpl.addSelectColumn(Column.getColumn("AssetHistoryGroup", "HISTORYID"));
      sqImpl.addSelectColumn(Column.getColumn("AssetHistoryGroup", "SOURCE"));
      sqImpl.addSelectColumn(Column.getColumn("OperationSource", "SOURCEID"));
      sqImpl.addSelectColumn(Column.getColumn("OperationSource", "NAME"));

      // Left joins link AssetHistory.GROUP_ID to AssetHistoryGroup.HISTORYID, and that row's
      // SOURCE to OperationSource.SOURCEID. The NAME = SCAN criteria added below then keeps only
      // history that scans wrote.
      Join assethistoryGroupJoin = new Join("AssetHistory", "AssetHistoryGroup",
          new String[] { "GROUP_ID" }, new String[] { "HISTORYID" }, Join.LEFT_JOIN);
      sqImpl.addJoin(assethistoryGroupJoin);

      Join operationSourceJoin = new Join("AssetHistoryGroup", "OperationSource",
          new String[] { "SOURCE" }, new String[] { "SOURCEID" }, Join.LEFT_JOIN);
      sqImpl.addJoin(operationSourceJoin);

      crit = crit.and(new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN",
          QueryConstants.EQUAL, false));
      sqImpl.setCriteria(crit);
      // Range(1, 100) caps each fetch at 100 rows. The criteria stay the same, so rows already
      // deleted drop out and each new fetch returns the next batch.
      sqImpl.setRange(new Range(1, 100));
      
      while (true) {
          // A fresh clone of the prepared query goes to each fetch, so every iteration starts from
          // the same query.
          DataObject dOb = DataAccessUtil.getInstance().get((SelectQuery)sqImpl.clone());
          logger.log(Level.INFO, "CleanupAuditRecords audit history rows " + dOb);
          List auditList = new ArrayList();
          // This is the loop's only exit: a fetch with no AssetHistory rows means no matching scan
          // record is left.
          if (dOb.containsTable("AssetHistory")) {
            Iterator it = dOb.getRows("AssetHistory");
            while (it.hasNext()) {
              Row row1 = (Row) it.next();
              Long auditId = (Long) row1.get("HISTORYID");
              auditList.add(auditId);
            }
          } else {
              // no rows satisfying the condition
              break;
          }
          try {
            // The IN list holds exactly the HISTORYIDs fetched in this batch, so the delete
            // removes at most 100 rows.
            Criteria delCri = new Criteria(Column.getColumn("AssetHistory", "HISTORYID"), auditList.toArray(),
                QueryConstants.IN);
             logger.log(Level.INFO, "Clean up audit records - delete query being executed {0}", delCri);
            DataAccessUtil.getInstance().delete(delCri);
          } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while audit history {0}", new Object[] { ex });
            throw ex;
          }

      }

      // SwInfoHistory pass: the same 100-row batching, filtered only on AUDITTIME before the
      // cutoff, with no restriction on source.
      SelectQueryImpl swAuditQuery = new SelectQueryImpl(Table.getTable("SwInfoHistory"));
      swAuditQuery.addSelectColumn(Column.getColumn("SwInfoHistory", "SWINFOHISTORYID"));
      swAuditQuery.addSelectColumn(Column.getColumn("SwInfoHistory", "AUDITTIME"));
      swAuditQuery.setCriteria(new Criteria(Column.getColumn("SwInfoHistory", "AUDITTIME"),
          cleanupInterval, QueryConstants.LESS_THAN));
      swAuditQuery.setRange(new Range(1,100));
      logger.log(Level.INFO, "SWAudit History Cleanup Started");
      while (true) {
          DataObject swAuditObj = DataAccessUtil.getInstance().get((SelectQuery)swAuditQuery.clone());
          ArrayList<Long> swAuditIdList = new ArrayList<Long>();
          if (swAuditObj.containsTable("SwInfoHistory")) {
           Iterator<Row> itr = swAuditObj.getRows("SwInfoHistory");
              while (itr.hasNext()) {
                  Row swAuditRow = itr.next();
                  Long swAuditId = swAuditRow.getLong("SWINFOHISTORYID");
                  swAuditIdList.add(swAuditId);
              }
          } else {
              // no rows satisfying the condition
              break;
          }

          try {
              // The emptiness check keeps an IN criteria from being built with no values.
              if (!swAuditIdList.isEmpty()) {
                  Criteria swAuditDeleteCrit = new Criteria(Column.getColumn("SwInfoHistory", "SWINFOHISTORYID"), swAuditIdList.toArray(new Long[0]), QueryConstants.IN);
                  DataAccessUtil.getInstance().delete(swAuditDeleteCrit);
              }
          } catch(Exception e) {
              logger.log(Level.SEVERE, "Exception while cleaning up SWAuditHistory table. {0}", new Object[] { e });
              throw e;
          }
      }
      logger.log(Level.INFO, "SWAudit History Cleanup Ended");

      logger.log(Level.INFO, "Audit records cleaned up.");
      
      // AuditTokens Cleanup
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      // addAuditTokenForScan writes SCANSTARTTIME as a Timestamp, so the cutoff is turned into
      // yyyy-MM-dd HH:mm:ss.SSS text in the JVM's default time zone before the comparison.
      Date date = new Date(cleanupInterval);
      String formattedTimestamp = sdf.format(date);

      crit = new Criteria(Column.getColumn("AuditTokens", "SCANSTARTTIME"), formattedTimestamp,
              QueryConstants.LESS_THAN);
      SelectQueryImpl auditTokenSql = new SelectQueryImpl(Table.getTable("AuditTokens"));
      auditTokenSql.setCriteria(crit);
      auditTokenSql.setRange(new Range(1, 100));
      auditTokenSql.addSelectColumn(Column.getColumn("AuditTokens", "TOKENID"));

      logger.log(Level.INFO, "Audit Tokens, SDPJobsInfo, ScanToken Cleanup Started");

      while (true) {
          DataObject auditTokenDo = DataAccessUtil.getInstance().get((SelectQuery)auditTokenSql.clone());
          List auditTokensList = new ArrayList();
          // Besides the missing-table case below, a null result also ends this pass.
          if(auditTokenDo == null) {
              break;
          }
          if (auditTokenDo.containsTable("AuditTokens")) {
              Iterator it = auditTokenDo.getRows("AuditTokens");
              while (it.hasNext()) {
                  Row row1 = (Row) it.next();
                  Long tokenId = (Long) row1.get("TOKENID");
                  auditTokensList.add(tokenId);
              }
          } else {
              // no rows satisfying the condition
              break;
          }

          try {
              if (!auditTokensList.isEmpty()) {
                  Criteria delCri = new Criteria(Column.getColumn("AuditTokens", "TOKENID"),
                          auditTokensList.toArray(),
                          QueryConstants.IN);
                  DataAccessUtil.getInstance().delete(delCri);
              }
          } catch (Exception ex) {
              logger.log(Level.SEVERE, "Exception while delete Audit Tokens {0}", new Object[] { ex });
              throw ex;
          }

      }


      // Last pass: SDPJobsInfo rows matched by an EQUAL null criteria on AUDITTOKENID, with no
      // time filter, deleted in batches of 100 ids.
      SelectQueryImpl sdpJobsInfoQuery = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
      sdpJobsInfoQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID"));
      sdpJobsInfoQuery.setCriteria(new Criteria(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"),null, QueryConstants.EQUAL));
      sdpJobsInfoQuery.setRange(new Range(1,100));
      logger.log(Level.INFO, "SDPJobsInfo rows with null AuditToken Cleanup Started");

      while (true) {
          DataObject sdpJobsDO = DataAccessUtil.getInstance().get((SelectQuery)sdpJobsInfoQuery.clone());
          ArrayList<Long> sdpJobsList = new ArrayList<Long>();
          if (sdpJobsDO.containsTable("SDPJobsInfo")) {
              Iterator<Row> itr = sdpJobsDO.getRows("SDPJobsInfo");
              while (itr.hasNext()) {
                  Row sdpJobRow = itr.next();
                  Long sdpJobId = sdpJobRow.getLong("SDPJOBID");
                  sdpJobsList.add(sdpJobId);
              }
          } else {
              // no rows satisfying the condition
              break;
          }

          try {
              if (!sdpJobsList.isEmpty()) {
                  Criteria sdpJobsDeleteCri = new Criteria(Column.getColumn("SDPJobsInfo", "SDPJOBID"), sdpJobsList.toArray(new Long[0]), QueryConstants.IN);
                  DataAccessUtil.getInstance().delete(sdpJobsDeleteCri);
              }
          } catch(Exception e) {
              logger.log(Level.SEVERE, "Exception while cleaning up SDPJobsInfo table.{0}", new Object[] { e });
              throw e;
          }
      }
      logger.log(Level.INFO, "SDPJobsInfo rows with null AuditToken Cleanup Ended and Audit Tokens, SDPJobsInfo, ScanToken Cleanup Ended");


    } catch (Exception e) {
      // Any failure in any pass lands here. It is written to the Inventory error log and rethrown,
      // and the passes after the failing one do not run.
      String msg = "Problem while deleting audit records.";
      logger.log(Level.SEVERE, msg, e);
      ServiceDeskUtil.getInstance().populateErrorLog("Inventory", msg, "-");
      throw e;
    }

    return true;
  }

  /**
   * Multiplies in long arithmetic by 86,400,000 ms per day. For example, 7 days gives 604,800,000.
   */
  private long convertDaysIntoMillis(long days) {
    return days * 24L * 60L * 60L * 1000L;
  }

  /*
   * errorCode -1 denotes a successful scan. When commentsEng is null, the success/failure
   * comment is populated in this method itself.
   */
  public void addAudit(Long wsId, String status, String commentsEng, String auditToken,
      int errorCode, Long scanType, Long scanMode, DiscoveryObject disObj) throws Exception {
    // Records a scan result on the asset through the update API. The method normalises status and
    // error code, fills in a default comment, gets a scan token, and merges the asset history JSON
    // into an input keyed by the asset id. A successful update then refreshes the asset's last
    // scan history. A null wsId does nothing.
    if (wsId != null) {
      Boolean scanStatus = Boolean.FALSE;
      // Only the exact string SUCCESS counts as success. Any other value, including other casing,
      // is stored as ERROR with scanStatus false.
      if (status.equals("SUCCESS")) {
        status = "COMPLETE";
        errorCode = -1;
        scanStatus = Boolean.TRUE;
      } else {
        status = "ERROR";
      }
      // The code can still be 0 only on failure, because success has already forced it to -1. The
      // generic discovery-failure code replaces 0 so that the message lookup below finds an entry.
      if (errorCode == 0) {
        errorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DISCOVERY_FAILURE");
      }
      if (commentsEng == null) {
        if (scanStatus) {
          commentsEng = ServiceDeskUtil.getInstance().getI18nMessage(
              "sdp.asset.scan.inventory.success");
        } else {
          // The numeric code is mapped to its i18n key through the AdventNetErrorCode table, and
          // that key is then localized.
          ErrorCodes.AdventNetErrorCode aec = ErrorCodes
              .getErrorCodeMap("AdventNetErrorCode").get(errorCode);
          String i18nKey = aec.getErrorMessage();
          commentsEng = ServiceDeskUtil.getInstance().getI18nMessage(i18nKey);
        }
      }

      // Gets or creates the token id for this audit token and scan type. The same id goes into the
      // history JSON and the last-scan update.
      Long scanTokenId = ScanDataAPIHandler.getInstance().getOrGenerateToken(wsId, auditToken,
          NodeDiscovery.getInstance().getDiscoveryConstantString(scanType));

      JSONObject assetHisotry = ScanDataAPIHandler.getInstance().getAssetHistoryJson(
          NodeDiscovery.getInstance().getDiscoveryConstantString(scanType),
          NodeDiscovery.getInstance().getDiscoveryConstantString(scanMode), null, status,
          commentsEng, errorCode, scanTokenId);

      JSONObject input = new JSONObject();
      input.put("id", wsId);
      // Each history field is copied next to id, so the update payload is the history object plus
      // the asset id.
      for (String key : assetHisotry.keySet()) {
        input.put(key, assetHisotry.get(key));
      }

      // The asset's entity id is matched against ENTITY_ID in EntityDefinition to get its API
      // name. That name and its entity's path address the update call.
      DataObject entDob = DataAccessUtil.getInstance().get("EntityDefinition",
          (Criteria) null);
      Long comTypeId = AssetDOUtil.getInstance().getEntityID(wsId);
      String apiURL = (String) entDob.getValue("EntityDefinition", "API_NAME", new Criteria(
          Column.getColumn("EntityDefinition", "ENTITY_ID"), comTypeId, QueryConstants.EQUAL));
      Entity assetEntity = Entity.getByName(apiURL);
      HashMap<String, Boolean> transientMap = new HashMap<>();
      // FROM_SCAN travels with the update request as a transient flag.
      transientMap.put("FROM_SCAN", Boolean.TRUE);
      APIRequest parentApiRequest = SDPAPIUtil.invokeUpdateAPI(apiURL, wsId,
              assetEntity.getPath(), input, null, Boolean.valueOf(true),
              Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false),
              transientMap, Boolean.valueOf(false), Boolean.FALSE);
      JSONObject responseObjS = parentApiRequest.er.getResultJSON(EntityOperation.UPDATE);
      if (parentApiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
        logger.log(Level.INFO, "Operation : Asset audit added - success");
        // The updated asset comes back under asset_asset. optLong gives 0 when id is missing.
        responseObjS = responseObjS.optJSONObject("asset_asset");
        Long availableResourceId = responseObjS.optLong("id");
        // Updates the last scan status of the asset for this scan token
        ScanDataAPIHandler.getInstance().updateLastScanHistory(availableResourceId, scanTokenId, scanStatus, disObj);
      } else {
        // Any final status other than SUCCESS skips the last-scan update; only FAILED is logged.
        if (parentApiRequest.er.getFinalStatus() == MessageType.FAILED) {
          logger.log(Level.INFO, "Operation : Asset audit added - failure");
        }
      }
    }

  }

  /**
   * Stores a pair of workstations that share a service tag, once per pair. The query matches both
   * orderings, current with agent and agent with current. A row is added only when neither exists,
   * with the current name as MATCHEDWSNAME.
   */
  public void updateDuplicateServiceTags(String currentWsName, String agentWsName,
      String serviceTag, String macAddress) throws Exception {
    Criteria c1 = new Criteria(Column.getColumn("DuplicateServiceTags", "MATCHEDWSNAME"),
        agentWsName, QueryConstants.EQUAL);
    c1 = c1
        .and(Column.getColumn("DuplicateServiceTags", "SCANNEDWSNAME"), currentWsName,
            0);

    Criteria c2 = new Criteria(Column.getColumn("DuplicateServiceTags", "MATCHEDWSNAME"),
        currentWsName, QueryConstants.EQUAL);
    c2 = c2.and(Column.getColumn("DuplicateServiceTags", "SCANNEDWSNAME"), agentWsName,
        0);

    DataObject dObj = DataAccessUtil.getInstance().get("DuplicateServiceTags", c1.or(c2));
    if (!dObj.containsTable("DuplicateServiceTags")) {

      DataObject doNew = ResourcesUtil.getInstance().constructDataObject();
      Row row = new Row("DuplicateServiceTags");
      row.set("MATCHEDWSNAME", currentWsName);
      row.set("SCANNEDWSNAME", agentWsName);
      row.set("SERVICETAG", serviceTag);
      row.set("MACADDRESS", macAddress);
      doNew.addRow(row);
      ResourcesUtil.getInstance().add(doNew);
    }

  }

  /**
   * Fetches the DuplicateServiceTags rows filtered by a NOT_EQUAL null criteria on SERVICETAG.
   */
  public DataObject getDuplicateServiceTag() throws Exception {
    Criteria c = new Criteria(Column.getColumn("DuplicateServiceTags", "SERVICETAG"), null,
        QueryConstants.NOT_EQUAL);

    return DataAccessUtil.getInstance().get("DuplicateServiceTags", c);
  }

  /**
   * Returns all DiscoveryConfiguration rows, cached under NETWORKS_CONF. The cache is filled only
   * when the table came back non-empty, so an empty configuration is queried again on every call.
   */
  private DataObject getNetworkInfo() throws Exception {
    List tableNames = new ArrayList();
    tableNames.add("DiscoveryConfiguration");
    DataObject nwDO = (DataObject) CacheManager.getCacheRepository().getFromCache("NETWORKS_CONF", tableNames, true);
    if (nwDO == null) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DiscoveryConfiguration"));
        sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "*"));
        modifyNetworkInfoSqlForMsp(sq);
        nwDO = DataAccessUtil.getInstance().get(sq);
        if (nwDO.containsTable("DiscoveryConfiguration")) {
           CacheManager.getCacheRepository().addToCache("NETWORKS_CONF", nwDO, tableNames);
        }
    }
    return nwDO;
  }
  
  /**
   * Hook that runs on the network query before it executes. It is empty here, so every
   * DiscoveryConfiguration row is selected unless an override adds criteria.
   */
  protected void modifyNetworkInfoSqlForMsp(SelectQuery sq) {
  }

  /**
   * Cuts the cached network data down to the DiscoveryConfiguration row with the given NETWORKID,
   * as a separate DataObject.
   */
  public DataObject getNetworkInfo(Long id) throws Exception {
    DataObject nwDO = getNetworkInfo();
    Criteria c = new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKID"), id,
        QueryConstants.EQUAL);
    Row dcRow = nwDO.getRow("DiscoveryConfiguration", c);
    List tableNames = new ArrayList();
    tableNames.add("DiscoveryConfiguration");
    DataObject dObject = nwDO.getDataObject(tableNames, dcRow);
    logger.log(Level.FINE, "Details of the network : {0}", dObject);
    return dObject;
  }

  /**
   * True only when a SystemInfo row with this exact WORKSTATIONNAME has a non-blank AGENTID. A
   * null or blank name gives false without a query. When several rows match, only the first is
   * checked.
   */
  public Boolean isAgentInstalled(String wsName) throws Exception {
    Boolean isAgent = false;
    if ((wsName != null) && !"".equals(wsName.trim())) {
      Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), wsName,
          QueryConstants.EQUAL);
      DataObject agentDO = DataAccessUtil.getInstance().get("SystemInfo", criteria);
      if ((agentDO != null) && !agentDO.isEmpty()) {
        if (agentDO.containsTable("SystemInfo")) {
          Row agentRow = agentDO.getFirstRow("SystemInfo");
          String agentId = (String) agentRow.get("AGENTID");
          if ((agentId != null) && !"".equals(agentId.trim())) {
            isAgent = true;
          }
        }
      }
    }
    return isAgent;
  }

  /**
   * Reads the domain's default naming context through ADUtil and stores it as CANONICALNAME when
   * the stored value is blank, "-" or different. If another DomainInfo row named after the
   * canonical name, or after its first label, has no login, that row is merged into this domain
   * through updateDomainChanges instead. Returns true only when the plain update ran. A merge, or
   * a caught exception, leaves false; exceptions are logged, not thrown.
   */
  public boolean updateDomainCanonicalName(String domainName, String domainController,
      String userName, String password, DataObject domainDO) {
    boolean result = false;
    try {
      // A caller may pass in the domain DataObject it already holds. Otherwise the joined domain
      // query supplies the DomainInfo and DomainLoginInfo rows that the lookups below read.
      if (domainDO == null) {
        SelectQuery sq = getDomainInfoQuery();

        domainDO = DataAccessUtil.getInstance().get(sq);
      }
      Criteria domCri = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName,
          QueryConstants.EQUAL, false);
      String oldCanonicalName = (String) domainDO.getValue("DomainInfo", "CANONICALNAME", domCri);
      String canonicalName = null;
      // Failures from ADUtil are logged and leave canonicalName null. The condition below then
      // fails, so nothing changes.
      try {
        canonicalName = ADUtil.getInstance().getDefaultNamingContext(domainName, domainController, userName, password);
        logger.log(Level.INFO, "canonical name fetched from AD is " + canonicalName);
      } catch (Exception e) {
        logger
            .log(
                Level.SEVERE,
                "Exception occurred when we try to fetch the canonical name of the domain {0} : {1}",
                new Object[] { SecurityUtil.getInstance().getMaskedContent(domainName), e });
      }
      // Goes ahead only with a non-empty canonical name, and only when the stored value is
      // missing, blank, "-" or not equal to it.
      if ((((oldCanonicalName == null) || "".equals(oldCanonicalName.trim()) || "-"
          .equals(oldCanonicalName.trim())) || (((oldCanonicalName != null) && (canonicalName != null)) && !oldCanonicalName
          .equals(canonicalName)))
          && ((canonicalName != null) && !"".equals(canonicalName))) {
        // domain name has been changed or canonical name is newly added.
        boolean isUpdate = true;
        // The simple name is the text before the first dot: corp.example.local gives corp. A name
        // with no dot is used whole.
        int dotIndex = canonicalName.indexOf(".");
        String simpleName = null;
        if (dotIndex >= 0) {
          simpleName = canonicalName.substring(0, dotIndex);
        } else {
          simpleName = canonicalName;
        }

        Long domainId = (Long) domainDO.getValue("DomainInfo", "DOMAINID", domCri);

        Criteria dupRowCri = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), simpleName,
            QueryConstants.EQUAL, false);
        Long simpleNameId = (Long) domainDO.getValue("DomainInfo", "DOMAINID", dupRowCri);
        // A separate row for the simple name with an empty or "-" login is merged into this domain
        // id, and the plain update below is skipped.
        if (simpleNameId != null) {
          String domLogin = (String) domainDO.getValue(
              "DomainLoginInfo",
              "DOMAINLOGINNAME",
              new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINID"), simpleNameId,
                  QueryConstants.EQUAL));
          if (((domLogin == null) || "".equals(domLogin.trim())) || "-".equals(domLogin.trim())) {
            // simpleName Id is having empty dc login, so merging it with canonical name id.
            updateDomainChanges(simpleNameId, simpleName, domainId, domainName, canonicalName);
            isUpdate = false;
          }
        }

        // The same merge check for a row that already carries the full canonical name.
        dupRowCri = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), canonicalName,
            QueryConstants.EQUAL, false);
        Long dupDomainId = (Long) domainDO.getValue("DomainInfo", "DOMAINID", dupRowCri);
        if (dupDomainId != null) {
          String domLogin = (String) domainDO.getValue(
              "DomainLoginInfo",
              "DOMAINLOGINNAME",
              new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINID"), dupDomainId,
                  QueryConstants.EQUAL));
          if (((domLogin == null) || "".equals(domLogin.trim())) || "-".equals(domLogin.trim())) {
            // canonical name id is having empty dc login, so merging it with other id.
            updateDomainChanges(dupDomainId, canonicalName, domainId, domainName, canonicalName);
            isUpdate = false;
          }
        }
        // Runs only when neither merge happened; the canonical name is written straight to this
        // domain's row.
        if (isUpdate) {
          UpdateQuery uq = new UpdateQueryImpl("DomainInfo");
          uq.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId,
              QueryConstants.EQUAL));
          uq.setUpdateColumn("CANONICALNAME", canonicalName);
          ResourcesUtil.getInstance().update(uq);
          result = true;
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE,
          "Exception occurred while updating the canonical name of the domain {0} - {1}",
          new Object[] { SecurityUtil.getInstance().getMaskedContent(domainName), e });
    }
    return result;
  }

  /**
   * Moves every reference from oldDomainId to newDomainId and renames AaaLogin domain names. It
   * then deletes the old DomainInfo row and sets the canonical name on the new one, all in a fresh
   * transaction. The caller's transaction is suspended first and resumed in finally. Failures are
   * logged and rolled back through AssetUtil, not rethrown.
   */
  private void updateDomainChanges(Long oldDomainId, String oldName, Long newDomainId,
      String newName, String canonicalName) throws Exception {
    String[] tableNames = new String[] { "SystemInfoDomain", // No I18N
        "DiscoveryDetails" }; // No I18N
    int i = 0;
    int len = tableNames.length;
    Transaction txn1 = null;
    logger.log(Level.INFO, "Transction is being suspended to avoid dead lock.");
    // suspend detaches the caller's transaction, or returns null when there is none, so the begin
    // below starts a separate one. finally resumes it.
    txn1 = ResourcesUtil.getInstance().getUserTransaction().suspend();
    try {
      ResourcesUtil.getInstance().getUserTransaction().begin();

      UpdateQuery uq = null;

      // SystemInfoDomain and DiscoveryDetails both key on a DOMAINID column, so one loop repoints
      // both.
      for (i = 0; i < len; i++) {
        uq = new UpdateQueryImpl(tableNames[i]);
        uq.setCriteria(new Criteria(Column.getColumn(tableNames[i], "DOMAINID"), oldDomainId,
            QueryConstants.EQUAL));
        uq.setUpdateColumn("DOMAINID", newDomainId);
        ResourcesUtil.getInstance().update(uq);
      }
      uq = new UpdateQueryImpl("SDUser");
      uq.setCriteria(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), oldDomainId,
          QueryConstants.EQUAL));
      uq.setUpdateColumn("DOMAIN_ID", newDomainId);
      ResourcesUtil.getInstance().update(uq);

      // AaaLogin stores the domain by name, so rows are matched on oldName and renamed to newName.
      uq = new UpdateQueryImpl("AaaLogin");
      uq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), oldName,
          QueryConstants.EQUAL, false));
      uq.setUpdateColumn("DOMAINNAME", newName);
      ResourcesUtil.getInstance().update(uq);

      // Deleting old Domain Info
      Criteria delCri = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), oldDomainId,
          QueryConstants.EQUAL);
      // The old row is deleted only after every reference above points to the new id.
      ResourcesUtil.getInstance().delete(delCri);

      // mapping canonical name for the new domain Id
      uq = new UpdateQueryImpl("DomainInfo");
      uq.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), newDomainId,
          QueryConstants.EQUAL));
      uq.setUpdateColumn("CANONICALNAME", canonicalName);
      ResourcesUtil.getInstance().update(uq);

      // Commit covers every update and the delete together; an exception before it triggers the
      // rollback in the catch.
      ResourcesUtil.getInstance().getUserTransaction().commit();
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Unexcpected error occurred while updating the domain name changes {0}",new Object[]{e});
      AssetUtil.getInstance().rollback();
    } finally{
      if (txn1 != null) {
        ResourcesUtil.getInstance().getUserTransaction().resume(txn1);
        logger.log(Level.INFO, "Transaction is being resumed .....");
      }
    }
  }

  public Long getDeviceIdForScan(String deviceName) throws Exception {
	    Long deviceId = null;
	    if (deviceName != null) {
	      deviceId = (Long) DBUtilities.getInstance().getResultObject(
	          "Resources",
	          new Criteria(Column.getColumn("Resources", "RESOURCENAME"), deviceName,
	              QueryConstants.EQUAL, false), "RESOURCEID");
	      if (deviceId == null) {
	        try {
	          if (!getInstance().isValidIp(deviceName)) {
	            // Dotted name: the first label exactly, then the first label followed by the
	            // pattern .*.
	            if (deviceName.contains(".")) {
	              StringTokenizer st = new StringTokenizer(deviceName, ".");
	              if (st.hasMoreTokens()) {
	                String simpleName = (String) st.nextElement();
	                simpleName = simpleName.trim();
	                deviceId = (Long) DBUtilities.getInstance().getResultObject("Resources",
	                    new Criteria(Column.getColumn("Resources", "RESOURCENAME"),
	                        simpleName, QueryConstants.EQUAL, false), "RESOURCEID");
	                if (deviceId == null) {
	                  String fqdn = simpleName + ".*";
	                  deviceId = (Long) DBUtilities.getInstance().getResultObject(
	                      "Resources",
	                      new Criteria(Column.getColumn("Resources", "RESOURCENAME"),
	                          fqdn, QueryConstants.LIKE, false), "RESOURCEID");
	                }
	              }
	            } else {
	              // A name without a dot goes straight to the LIKE pattern name.*.
	              String fqdn = deviceName + ".*";
	              deviceId = (Long) DBUtilities.getInstance().getResultObject(
	                  "Resources",
	                  new Criteria(Column.getColumn("Resources", "RESOURCENAME"), fqdn,
	                      QueryConstants.LIKE, false), "RESOURCEID");
	            }
	          } else {
	            // IP text is reverse-resolved, and the host name is tried exactly before any
	            // variants.
	            InetAddress ip = InetAddress.getByName(deviceName);
	            String tmpWS = ip.getHostName();
	            deviceId = (Long) DBUtilities.getInstance().getResultObject(
	                "Resources",
	                new Criteria(Column.getColumn("Resources", "RESOURCENAME"), tmpWS,
	                    QueryConstants.EQUAL, false), "RESOURCEID");
	            if (deviceId == null) {
	              // The resolved host is split only when it is a dotted name and not IPv4 text. If
	              // the lookup returned the IP text itself, the else branch tries a pattern such
	              // as 10.0.0.5.*.
	              if (tmpWS.contains(".") && !getInstance().isValidIp(tmpWS)) {
	                StringTokenizer st = new StringTokenizer(tmpWS, ".");
	                if (st.hasMoreTokens()) {
	                  String simpleName = (String) st.nextElement();
	                  simpleName = simpleName.trim();
	                  deviceId = (Long) DBUtilities.getInstance().getResultObject(
	                      "Resources",
	                      new Criteria(Column.getColumn("Resources", "RESOURCENAME"),
	                          simpleName, QueryConstants.EQUAL, false), "RESOURCEID");
	                  if (deviceId == null) {
	                    String fqdn = simpleName + ".*";
	                    deviceId = (Long) DBUtilities.getInstance().getResultObject(
	                        "Resources",
	                        new Criteria(Column.getColumn("Resources", "RESOURCENAME"),
	                            fqdn, QueryConstants.LIKE, false), "RESOURCEID");
	                  }
	                }
	              } else {
	                String fqdn = tmpWS + ".*";
	                deviceId = (Long) DBUtilities.getInstance().getResultObject(
	                    "Resources",
	                    new Criteria(Column.getColumn("Resources", "RESOURCENAME"), fqdn,
	                        QueryConstants.LIKE, false), "RESOURCEID");
	              }
	            }
	          }
	        } catch (Exception e) {
	          logger.log(Level.SEVERE, "Exception while get FQDN from host name: {0}",
	                  e.getMessage());
	        }
	      }
	    }

	    return deviceId;
	  }

  public String getIpAddress(Long wsId) throws Exception {
    String ipAddress = null;
    String localIP = "127.0.0.1";
    String zeroIP = "0.0.0.0";
    if (wsId != null) {
      SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
      // The left join keeps the resource row even when it has no network rows; in that case the
      // result has no NetworkInfo table.
      Join join = new Join("Resources", "NetworkInfo", new String[] { "RESOURCEID" },
          new String[] { "WORKSTATIONID" }, Join.LEFT_JOIN);
      sqImpl.addJoin(join);
      Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId,
          QueryConstants.EQUAL);
      sqImpl.setCriteria(criteria);
      sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
      sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "WORKSTATIONID"));
      sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "IPADDRESS"));
      sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));

      DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
      if (dObj.containsTable("NetworkInfo")) {
        Iterator itr = dObj.getRows("NetworkInfo");
        while (itr.hasNext()) {
          Row r = (Row) itr.next();
          String ip = (String) r.get("IPADDRESS");
          if (ip != null) {
            if (!(zeroIP.equals(ip.split(",")[0]) || localIP.equals(ip.split(",")[0]))) {
              ipAddress = ip;
              break;
            }
          }
        }
      }
    }
    return ipAddress;
  }

  /**
   * Builds and adds one RdsSummary row from string properties. userId, rdsId, wsIdStr, STARTTIME
   * and the optional ENDTIME are parsed as longs, clientIP becomes a device label, and errorStr
   * gives the failure text. Errors are logged at INFO and swallowed, so the returned DataObject
   * may hold no row, or a row that was never stored.
   */
  public DataObject addRDSSummary(Properties rdsSummaryProps, boolean isSuccess) {
    DataObject rdsDO = null;
    DataObject rdsMethodsDO = null;
    try {
      rdsDO = ResourcesUtil.getInstance().constructDataObject();
      rdsMethodsDO = AssetUtil.getInstance().getRDSMethodsDO();
      String userIdStr = (String) rdsSummaryProps.get("userId");
      Long userId = Long.valueOf(userIdStr);
      Row row = rdsMethodsDO.getRow("RdsMethods", new Criteria(Column.getColumn("RdsMethods", "NAME"),
          "Agent", QueryConstants.EQUAL));
      Long defaultRdsId = null;
      if (row != null) {
        defaultRdsId = (Long) row.get("RDSID");
      }
      logger.log(Level.INFO, "defaultRdsId : {0}", new Object[] { defaultRdsId });
      String rdsId = (String) rdsSummaryProps.get("rdsId");
      // A missing rdsId falls back to the RDSID of the RdsMethods row named Agent.
      Long rdsIdL = (rdsId != null) ? Long.parseLong(rdsId) : defaultRdsId.longValue();
      String startTime = (String) rdsSummaryProps.get("STARTTIME");
      String clientIP = (String) rdsSummaryProps.get("clientIP");
      String clientDevice = getClientDeviceName(clientIP);

      String wsIdStr = (String) rdsSummaryProps.get("wsIdStr");
      Row rdsSummaryRow = new Row("RdsSummary");
      rdsSummaryRow.set("RDSID", rdsIdL);
      rdsSummaryRow.set("USERID", userId);
      rdsSummaryRow.set("WORKSTATIONID", Long.parseLong(wsIdStr));
      rdsSummaryRow.set("STARTTIME", Long.parseLong(startTime));
      rdsSummaryRow.set("REMOTEFROM", clientDevice);

      String endTime = (String) rdsSummaryProps.get("ENDTIME");
      if (endTime != null) {
        rdsSummaryRow.set("ENDTIME", Long.parseLong(endTime));
      }
      // A successful session stores "-" as the comment; a failed one stores errorStr.
      if (isSuccess) {
        rdsSummaryRow.set("ISSUCCESS", true);
        rdsSummaryRow.set("COMMENTS", "-");
      } else {
        String errorStr = (String) rdsSummaryProps.get("errorStr");
        rdsSummaryRow.set("ISSUCCESS", false);
        rdsSummaryRow.set("COMMENTS", errorStr);
      }
      String userComment = (String) rdsSummaryProps.get("userComment");
      // USERCOMMENT falls back to "-" when the caller supplied none.
      if (userComment != null) {
        rdsSummaryRow.set("USERCOMMENT", userComment);
      } else {
        rdsSummaryRow.set("USERCOMMENT", "-");
      }
      rdsDO.addRow(rdsSummaryRow);
      ResourcesUtil.getInstance().add(rdsDO);
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception occurred while updating rdsSummaryProps", e);
    }
    return rdsDO;
  }

  private String getClientDeviceName(String clientIP) throws Exception {
    String clientDevice = "-";
    String clientFQDN = null;
    if(getInstance().isValidIp(clientIP)) {
        try {
          InetAddress inet = InetAddress.getByName(clientIP);
          String tmpHost = inet.getCanonicalHostName();
          // getCanonicalHostName falls back to the address text when no name is found; the
          // isValidIp check screens that case out.
          if (!((tmpHost == null) || getInstance().isValidIp(tmpHost))) {
            clientFQDN = tmpHost;
          }
        } catch (Exception e) {
          logger.log(Level.SEVERE, "Error while getting the fqdn of the client machine - {0}", e.getMessage());
        }
    
        if (clientFQDN != null) {
          clientDevice = clientFQDN + " (" + clientIP + ")";
        } else {
          clientDevice = clientIP;
        }
    }
    logger.log(Level.SEVERE, "getClientDeviceName() clientIP - {0}, clientDevice ", new Object[] { clientIP, clientDevice });
    return clientDevice;
  }

  /**
   * Two lookups: the workstation's DOMAINID from SystemInfoDomain, then that domain's DOMAINNAME
   * from DomainInfo.
   */
  public String getDomainNameForWSid(Long wsId) throws Exception {
    Long domainid = (Long) DBUtilities.getInstance().getResultObject(
        "SystemInfoDomain",
        new Criteria(Column.getColumn("SystemInfoDomain", "WORKSTATIONID"), wsId,
            QueryConstants.EQUAL), "DOMAINID");
    String domainName = (String) DBUtilities.getInstance().getResultObject(
        "DomainInfo",
        new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainid,
            QueryConstants.EQUAL), "DOMAINNAME");
    return domainName;
  }

  /**
   * A null id, or a resource with no state, gives false. Otherwise ResourceStateInfoUtil decides
   * from the state id.
   */
  public boolean isDisposedORExpired(Long resourceId) throws Exception {
    boolean res = false;
    if (resourceId != null)
    {
      Long resStateId = getResourceStateId(resourceId);
      if (resStateId != null) {
        res = ResourceStateInfoUtil.getInstance().isDisposedORExpiredStateId(resStateId);
      }
    }
    return res;
  }

  /**
   * Accepts 1 to 65535 inclusive; 0 and 65536 are rejected.
   */
  public Boolean isValidPort(int port) {
    return (port < 1 || port > 65535) ? false : true;
  }
  
  /**
   * Finds the workstation for a VM by its instance UUID within one host. A null, blank or "-" UUID
   * gives null without a query.
   */
  public Long getWorkstationIdForUuid(String instanceUuid, Long hostId) throws Exception{
	  Long wsId = null;
	  if (instanceUuid != null && !"".equals(instanceUuid.trim()) && !"-".equals(instanceUuid.trim())) {
		  Criteria cr = new Criteria(Column.getColumn("VMInfo", "INSTANCEUUID"),
				  instanceUuid, QueryConstants.EQUAL, false);
		  // Adding HOSTID keeps a UUID seen under two hosts from matching the wrong one.
		  cr = cr.and(new Criteria(Column.getColumn("VMInfo", "HOSTID"), hostId, QueryConstants.EQUAL));
		  wsId = (Long) dbUtils.getResultObject("VMInfo", cr, "WORKSTATIONID");
	  }
	  return wsId;
  }
  
  /**
   * True when NodeDiscovery holds an id from the other application for this asset.
   */
  public Boolean isAssetFromDC(Long resourceId) throws Exception{
	  if(NodeDiscovery.getInstance().getOtherAppIdForAsset(resourceId, "UEM Agent") != null) {
		  return Boolean.TRUE;
	  }
	  return Boolean.FALSE;
  }
  
  /**
   * Disables the scan schedules when the Assets module is off, checking this under the default
   * helpdesk. The thread's helpdesk id is swapped in and restored in finally. Returns false only
   * when an exception was caught.
   */
  public boolean disableScanScheduleForStd() throws Exception{
	  logger.log(Level.INFO, "disableScanScheduleForStd invoked----------------");
	  boolean success = true;
	  Long existingId = MDHThreadLocal.getHelpdesk();
	  try {
		  MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		  boolean enabled = ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
		  if (!enabled) {
			  logger.log(Level.INFO, "Going to disable Scan schedules");
			  logger.log(Level.INFO, "Heldesk ID: "+MDHThreadLocal.getHelpdesk());
			  // Two calendar schedules are turned off through CalendarScheduler, and two task
			  // templates through disableSchedule.
			  CalendarScheduler.disableTaskInputForSchedule("WorkStationCalendarSchedule");
			  CalendarScheduler.disableTaskInputForSchedule("WorkstationSchedule");
			  disableSchedule("RediscoverWorkstation"); //disabling rediscover workstation scheduler
			  disableSchedule("CleanupAudit"); //disabling CleanupAudit scheduler
		  }
	  } catch (Exception e) {
		  success = false;
		  logger.log(Level.WARNING, "Exception while disableScanScheduleForStd {0}", new Object[]{e});
		  return success;
	  }finally {
		  MDHThreadLocal.setHelpdeskId(existingId);
	  }
	  return success;
  }
  /**
   * Sets every Task_Input of the first task whose TASK_NAME is LIKE the template to ADMIN_STATUS
   * 4, skipping inputs already at 4. A missing task only logs.
   */
  private void disableSchedule(String template) throws Exception {
	  String table1 = "TaskEngine_Task";
	  Criteria c = new Criteria(Column.getColumn(table1, "TASK_NAME"), template, QueryConstants.LIKE);
	  DataObject dObject = DataAccessUtil.getInstance().get(table1, c);
	  logger.log(Level.INFO, "Existing template : {0}", dObject);
	  if (dObject.isEmpty()) {
		  logger.log(Level.INFO, "Task is not currently scheduled.");
		  return;
	  }
	  // Only the first matching task is handled, even if the LIKE matches several.
	  Row taskEngineRow = dObject.getFirstRow(table1);
	  Long task_id = (Long)taskEngineRow.get("TASK_ID");

	  String table2 = "Task_Input";
	  c = new Criteria(Column.getColumn(table2, "TASK_ID"), task_id, QueryConstants.EQUAL);
	  dObject = DataAccessUtil.getInstance().get(table2, c);
	  Iterator iterator = dObject.getRows(table2);
	  while (iterator.hasNext()) {
		  Row row = (Row) iterator.next();
		  Integer opStatus = (Integer) row.get("ADMIN_STATUS");
		  if (opStatus != 4) {
			  Long instanceId = (Long) row.get("INSTANCE_ID");
			  AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, 4); // 4 - disabled
			  logger.log(Level.INFO, "Unscheduled task : {0}", row);
		  } else {
			  logger.log(Level.INFO, "The task is already disabled : {0}", row);
		  }
	  }
  }
  
  /**
   * Returns per-node UI flags built from the operations the DC server reports for this asset. An
   * empty map comes back unless the integration is on and the server is reachable. The node is
   * looked up by its mapped DC id, otherwise by workstation name. The CONVERTFREE global setting
   * is flipped to match the flags.
   */
  public HashMap<String, Boolean> isDCOperationAllowedForNode(Long resourceId) throws Exception {
	boolean isDCIntegratedMode = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
	boolean isDCReacable = UEMMetaDataUtil.getIsReachable();
	HashMap<String, Boolean> operationAllowedMap = new HashMap<String, Boolean>();
	if(isDCIntegratedMode && isDCReacable) {
    	Long rsIdFromDC = NodeDiscovery.getInstance().getOtherAppIdForAsset(resourceId, "UEM Agent");
    	JSONArray response = null;
    	DCAPIChannel apiChannel = DCAPIChannel.getInstance();
    	String wsName = AssetUtil.getInstance().getWorkstationName(resourceId);
    	// The value stays NOT_A_DC_NODE when neither id nor name is known or the response is
    	// empty. Only the first entry of the response array is read.
    	String operationsAllowed = "NOT_A_DC_NODE";
    	try {
			String apiKey = apiChannel.getAPIKeyOfDCForUser();
			if(rsIdFromDC != null) {
				response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(rsIdFromDC), null, "resource_ids", apiKey);
			} else if (wsName != null) {
				response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(wsName), null, "resuorce_names", apiKey);
			}
			if(response != null && response.length() > 0) {
				JSONObject obj = response.getJSONObject(0);
				logger.log(Level.INFO, "obj.supportedOperationinSDP: " + obj.get("supportedOperationinSDP"));
				operationsAllowed = obj.getString("supportedOperationinSDP");
				// A literal "null" or blank string from the server means no operations, and is
				// turned into null.
				if((operationsAllowed != null && "null".equalsIgnoreCase(operationsAllowed)) || "".equals(operationsAllowed.trim())) operationsAllowed = null;
			}
		} catch (DCAPIException dce) {
			// Only DCAPIException is caught here; other exceptions leave the method.
			logger.log(Level.SEVERE, "Exception while getting ws details from DC :{0} }", new Object[] { dce });
		}
    	logger.log(Level.INFO, "operationsAllowed: " + operationsAllowed);
    	// No operations: converttofree is true and the three feature flags are false. CONVERTFREE
    	// is switched to true when it was false.
    	if(operationsAllowed == null) {
    		operationAllowedMap.put("converttofree", true);
    		operationAllowedMap.put("sdpmanagedonly", false);
    		operationAllowedMap.put("showTools", false);
    		operationAllowedMap.put("showRC", false);
    		if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERTFREE", "DESKTOPCENTRAL"))) {
    			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CONVERTFREE", "DESKTOPCENTRAL", "true");
    		}
    	} else if(operationsAllowed.equals("NOT_A_DC_NODE")) {
    		operationAllowedMap.put("sdpmanagedonly", false);
    		operationAllowedMap.put("showTools", false);
    		operationAllowedMap.put("showRC", false);
    	}
    	// Substring checks on the lowercased list. For example, Asset,Tools sets sdpmanagedonly
    	// and showTools to true while showRC is never added. Any match switches CONVERTFREE to
    	// false when it was true.
    	if(operationsAllowed != null && operationsAllowed.toLowerCase().contains("asset")) {
    		operationAllowedMap.put("sdpmanagedonly", true);
    		if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERTFREE", "DESKTOPCENTRAL"))) {
    			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CONVERTFREE", "DESKTOPCENTRAL", "false");
    		}
    	}
    	if(operationsAllowed != null && operationsAllowed.toLowerCase().contains("tools")) {
    		operationAllowedMap.put("showTools", true);
    		if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERTFREE", "DESKTOPCENTRAL"))) {
    			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CONVERTFREE", "DESKTOPCENTRAL", "false");
    		}
    	}
    	if(operationsAllowed != null && operationsAllowed.toLowerCase().contains("remote_control")) {
    		operationAllowedMap.put("showRC", true);
    		if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERTFREE", "DESKTOPCENTRAL"))) {
    			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CONVERTFREE", "DESKTOPCENTRAL", "false");
    		}
    	}
	}
	return operationAllowedMap;
  }
  
  public boolean isScanInSyncWithLastScan(Document doc, Long wsId) throws Exception {
	  // Reads LASTAGENTSCANTIME of the workstation's SystemInfo row as a string, for comparison
	  // with the document's previous scan time.
	  String lastScanTime = (String)DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL)).getFirstValue("SystemInfo", "LASTAGENTSCANTIME");
	  String previousScanTime = XMLUtil.getInstance().getDCPreviousScanTime(doc);
	  // True only when both values are present and equal as strings.
	  if(lastScanTime != null && previousScanTime != null && lastScanTime.equals(previousScanTime)) {
		  return true;
	  }
	  return false;
  }
  
  /**
   * Collects ids of resources in any disposed or expired state. Returns null, not an empty array,
   * when none match.
   */
  public Long[] getInActiveWorkstationIds() throws Exception {
		ArrayList inActiveStateIds = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		sq.setCriteria(new Criteria(Column.getColumn("Resources","RESOURCESTATEID"),inActiveStateIds.toArray(),QueryConstants.IN));
		DataObject tempDo = DataAccessUtil.getInstance().get(sq);
		if(!tempDo.containsTable("Resources")) {
			return null;
		}
		// The array is sized from the row count, so the iterator below fills every slot.
		Long[] wsIds = new Long[tempDo.size("Resources")];
		int i=0;
		Iterator inActiveWsIdsItr = tempDo.get("Resources","RESOURCEID");
		while(inActiveWsIdsItr.hasNext()) {
			wsIds[i++] = (Long) inActiveWsIdsItr.next();
		}
		return wsIds;
  }

  /**
   * Sets SITEID on the first Resources row matched by the given criteria and merges the change
   * into dObj. Nothing is written until the caller stores dObj. No matching row means no change.
   */
  public void updateResourceLocation(DataObject dObj, Criteria resoLocationCriteria, Long siteId,Long regionId, Long resourceId) throws Exception {
	  DataObject resoLocationDO = DataAccessUtil.getInstance().get("Resources", resoLocationCriteria);
	  if(resoLocationDO.containsTable("Resources")) {
		  Row resoLocationRow = resoLocationDO.getFirstRow("Resources");
		  resoLocationRow.set("SITEID", siteId);
		  resoLocationDO.updateRow(resoLocationRow);
		  dObj.merge(resoLocationDO);
	  }
  }
  
  
  // domain management
  /**
   * Gets the list of all Domain Id and domain details
   * 
   * @return TreeMap
   * @throws Exception exception
   */
  public TreeMap getAllDomainInfo() throws Exception {
    // A null id makes getDomainInfo return the whole cached domain DataObject rather than one
    // domain.
    final Long id = null;
    DataObject dObject = getDomainInfo(id);
    return getDomainTree(dObject);
  }

  /**
   * Gets the list of all the domain details.
   * 
   * @param dObject DO which contains the domain info
   * @return Treemap which contains all domain details keyed by domain name
   * @throws Exception Generic exception
   */
  protected TreeMap getDomainTree(final DataObject dObject) throws Exception {
    logger.log(Level.FINE, "Domain info : {0}", dObject);
    // AlphabeticSortImpl orders the map by domain name. If a name repeats, only the last row's
    // form is kept.
    final TreeMap tm = new TreeMap(new AlphabeticSortImpl());
    if ((dObject == null) || dObject.isEmpty()) {
      return tm;
    }
    final Iterator domains = dObject.getRows("DomainInfo");
    Row row = null;
    String domainName = null;
    Long domainId = null;
    while (domains.hasNext()) {
      row = (Row) domains.next();
      domainName = (String) row.get("DOMAINNAME");
      domainId = (Long) row.get("DOMAINID");
      // The form's id carries the login name and its name carries the password. A domain with no
      // login row gets an empty form.
      final CommonListForm clf = new CommonListForm();
      try {
        Row loginRow = dObject.getFirstRow("DomainLoginInfo", row);
        String loginName = (String) loginRow.get("DOMAINLOGINNAME");
        clf.setId(loginName);
        Long passwordId = (Long) loginRow.get("PASSWORDID");
        // Template row with only PASSWORDID set, used to match the PasswordInfo row. If that
        // lookup throws, the template stays and its DOMAINPASSWORD is unset.
        Row passRow = new Row("PasswordInfo");
        passRow.set("PASSWORDID", passwordId);
        try {
          passRow = dObject.getFirstRow("PasswordInfo", passRow);
        } catch (DataAccessException dae1) {
          logger.log(Level.SEVERE, "No password row present for the domain : {0}", SecurityUtil
              .getInstance().getMaskedContent(domainName)); // No I18N
        }
        String password = (String) passRow.get("DOMAINPASSWORD");
        clf.setName(password);
      } catch (DataAccessException dae) {
        logger.log(Level.SEVERE, "No login row present for the domain : {0}", SecurityUtil
            .getInstance().getMaskedContent(domainName)); // No I18N
      }
      tm.put(domainName, clf);
    }
    return tm;
  }

  /**
   * Gets the domain info based on the Domain id.
   * 
   * @param domainId domain id
   * @return DataObject which contains the domain info
   * @throws Exception Generic exception
   */
  public DataObject getDomainInfo(final Long domainId) throws Exception {
    DataObject dObject = null;
    String tableName = "DomainInfo";
    String tableName1 = "SDActiveDirectoryInfo";
    List tableNames = new ArrayList();
    tableNames.add(tableName);
    tableNames.add(tableName1);
    tableNames.add("DomainLoginInfo");
    tableNames.add("PasswordInfo");
    // The four-table join is cached as DOMAINS_CONF, but only when DomainInfo rows exist, so an
    // empty result is fetched again on each call.
    DataObject domconfDO = (DataObject) CacheManager.getCacheRepository().getFromCache("DOMAINS_CONF", tableNames, true);
    if (domconfDO == null) {
        SelectQuery sq = getDomainInfoQuery();

        domconfDO = DataAccessUtil.getInstance().get(sq);
        
        if (domconfDO.containsTable(tableName)) {
            CacheManager.getCacheRepository().addToCache("DOMAINS_CONF", domconfDO, tableNames);
        }
    }
    // Returns null when there are no domains. A given id yields that domain's row together with
    // its related rows across the four tables.
    if (domconfDO.containsTable(tableName)) {
      if (domainId != null) {
        final Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId,
            QueryConstants.EQUAL);
        dObject = domconfDO.getDataObject(tableNames, domconfDO
            .getRow("DomainInfo", c));
      } else {
        dObject = domconfDO;
      }
    }
    return dObject;
  }
  
  /**
   * Left joins keep domains that have no AD server, login or password rows. DomainInfo.DOMAINID
   * joins SDActiveDirectoryInfo.DOMAIN_ID and DomainLoginInfo.DOMAINID, then
   * DomainLoginInfo.PASSWORDID joins PasswordInfo.PASSWORDID.
   */
  public SelectQuery getDomainInfoQuery() throws Exception {
    String tableName = "DomainInfo";
    String tableName1 = "SDActiveDirectoryInfo";
    String tableName2 = "DomainLoginInfo";
    String tableName3 = "PasswordInfo";

    final SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
    sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
    sq.addSelectColumn(Column.getColumn(tableName, "COMMENTS"));
    sq.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME"));
    sq.addSelectColumn(Column.getColumn(tableName, "DISCOVERYSTATUS"));
    sq.addSelectColumn(Column.getColumn(tableName, "ISPUBLIC"));
    sq.addSelectColumn(Column.getColumn(tableName1, "AD_ID"));
    sq.addSelectColumn(Column.getColumn(tableName1, "DOMAIN_ID"));
    sq.addSelectColumn(Column.getColumn(tableName1, "SERVER_NAME"));
    sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINID"));
    sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINLOGINNAME"));
    sq.addSelectColumn(Column.getColumn(tableName2, "PASSWORDID"));
    sq.addSelectColumn(Column.getColumn(tableName3, "PASSWORDID"));
    sq.addSelectColumn(Column.getColumn(tableName3, "DOMAINPASSWORD"));
    String baseColumns[] = { "DOMAINID" };
    String referenceColumns[] = { "DOMAIN_ID" };
    final Join j1 = new Join(tableName, tableName1, baseColumns, referenceColumns, Join.LEFT_JOIN);
    sq.addJoin(j1);
    final Join j2 = new Join(tableName, tableName2, baseColumns, baseColumns, Join.LEFT_JOIN);
    sq.addJoin(j2);
    baseColumns = new String[] { "PASSWORDID" };
    final Join j3 = new Join(tableName2, tableName3, baseColumns, baseColumns, Join.LEFT_JOIN);
    sq.addJoin(j3);
    
    return sq;
  }

  /**
   * Returns the Domain information of the given domain name
   * 
   * @param domainName domainName
   * @return Domain details
   * @throws Exception Generic exception
   */
  public DataObject getDomainInfo(final String domainName) throws Exception {
    // Filters the cached domain data with a LIKE match on DOMAINNAME. When no row matches, the
    // sub-DataObject lookup throws and an empty WritableDataObject is returned instead.
    DataObject dObj = new WritableDataObject();
    dObj = getDomainInfo((Long) null);
    List tableNames = new ArrayList();
    tableNames.add("DomainInfo");
    tableNames.add("SDActiveDirectoryInfo");
    tableNames.add("DomainLoginInfo");
    tableNames.add("PasswordInfo");
    if ((dObj == null) || dObj.isEmpty()) {
      dObj = new WritableDataObject();
    }
    if ((domainName != null) && (dObj != null) || !dObj.isEmpty()) {
    	Criteria c =  new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"),domainName, QueryConstants.LIKE, false);
      logger.log(Level.INFO, "Retrieving DomainName from DomainInfo table :: ");
      try {
    	  DataObject dObject = dObj.getDataObject(tableNames, dObj.getRow("DomainInfo", c));
    	  return dObject;
      } catch (Exception e) {
    	  dObj = new WritableDataObject();
    	  return dObj;
      }
    }
    return dObj;
  }

  /**
   * Defaults toBePinged to true, so name fallbacks and the reverse lookup are attempted.
   */
  public Long getWorkstationId(String wsName, String siteId) throws Exception {
    return getWorkstationId(wsName, siteId, Boolean.TRUE);
  }

  /**
   * Resolves a workstation name to SystemInfo WORKSTATIONID. Once an exact match fails and
   * toBePinged is true, there are three cases. A dotted name tries only its first label exactly. A
   * plain name tries the LIKE pattern name.*. IP text is reverse-resolved and matched exactly. So
   * pc1.corp.local falls back only to pc1, with no pc1.* attempt.
   */
  public Long getWorkstationId(String wsName, String siteId, Boolean toBePinged)
      throws Exception {
    Long wsId = null;
    if (wsName != null) {
      wsName = wsName.trim();
    }
    wsId = (Long) dbUtils.getResultObject(
        "SystemInfo",
        new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), wsName,
            QueryConstants.EQUAL, false), "WORKSTATIONID");
    if (wsId == null && toBePinged) {
      try {
        if (!isValidIp(wsName)) {
          if (wsName.contains(".")) {
            StringTokenizer st = new StringTokenizer(wsName, ".");
            if (st.hasMoreTokens()) {
              String simpleName = (String) st.nextElement();
              simpleName = simpleName.trim();
              wsId = (Long) dbUtils.getResultObject("SystemInfo", new Criteria(Column.getColumn(
                  "SystemInfo", "WORKSTATIONNAME"), simpleName, QueryConstants.EQUAL,
                  false), "WORKSTATIONID");

            }
          } else {
            String fqdn = wsName + ".*";
            wsId = (Long) dbUtils.getResultObject("SystemInfo", new Criteria(Column.getColumn(
                "SystemInfo", "WORKSTATIONNAME"), fqdn, QueryConstants.LIKE, false),
                "WORKSTATIONID");
          }
        } else {
          InetAddress ip = InetAddress.getByName(wsName);
          String tmpWS = ip.getHostName();
          wsId = (Long) dbUtils.getResultObject("SystemInfo", new Criteria(Column.getColumn(
              "SystemInfo", "WORKSTATIONNAME"), tmpWS, QueryConstants.EQUAL), "WORKSTATIONID");
        }
      } catch (Exception e) {
        // Lookup failures are logged and give null.
        logger.log(Level.SEVERE, "Exception while get FQDN from host name: " + e.getMessage());
        wsId = null;
      }
    }
    return wsId;
  }

  /**
   * Reads the resource's state id straight from Resources and asks ResourceStateInfoUtil. A
   * missing row or state gives false.
   */
  public boolean isWSInExpiredDisposedState(Long wSId) throws Exception {
		boolean isWSInExpiredDisposedState =  false;
		Criteria cri = new Criteria(new Column("Resources", "RESOURCEID"), wSId, QueryConstants.EQUAL);
		DataObject dObj = DataAccessUtil.getInstance().get("Resources", cri);
		if(dObj.containsTable("Resources")){    	
			Row row1 = dObj.getFirstRow("Resources");
			Long resStateId = (Long)row1.get("RESOURCESTATEID");
			if(resStateId!=null){
				isWSInExpiredDisposedState = ResourceStateInfoUtil.getInstance().isDisposedORExpiredStateId(resStateId);	
			}
		}
		return isWSInExpiredDisposedState;
	}

  /**
   * Returns OSNAME from OsInfo for the workstation, or null when no row exists.
   */
  public String getOSName(Long wsId) throws Exception {
    String osName = (String) DBUtilities.getInstance().getResultObject(
        "OsInfo",
        new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), wsId,
            QueryConstants.EQUAL), "OSNAME");
    return osName;
  }

  /**
   * Selects only RESOURCESTATEID for the resource. A null id or no row gives null.
   */
  public Long getResourceStateId(Long resourceId) throws Exception {
    if (resourceId != null) {
      SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
      Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId,
          QueryConstants.EQUAL);
      sql.setCriteria(cri);
      sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
      sql.addSelectColumn(Column.getColumn("Resources", "RESOURCESTATEID"));
      
      DataObject dObj = DataAccessUtil.getInstance().get(sql);
      if (dObj.containsTable("Resources")) {
        return (Long) dObj.getFirstValue("Resources", "RESOURCESTATEID");
      }
    }
    return null;
  }
  
  /**
   * Maps each COLUMNNAME of the AssetAdditionalFields aliases to its API_NAME. A failure prints
   * the stack trace and returns the map as filled so far.
   */
  public HashMap getAssetAdditionalfieldMapping(){
  	HashMap<String,String> udfApinameMap = new HashMap<String,String>();
    	try{
    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
    	SortColumn sc= new SortColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"), true);
    	sq.addSortColumn(sc);
    	sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
    	sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
    	sq.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
    	Criteria c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "AssetAdditionalFields", QueryConstants.EQUAL);
		sq.setCriteria(c);
    	DataObject ufdDO = DataAccessUtil.getInstance().get(sq);
		if(ufdDO.containsTable("ColumnAliases")){
			Iterator it = ufdDO.getRows("ColumnAliases");
			   while(it.hasNext()){
			   	Row row = (Row) it.next();
			   	udfApinameMap.put(String.valueOf(row.get("COLUMNNAME")),(String) row.get("API_NAME"));
			   }
		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return udfApinameMap;
  }

  /**
   * Creates the token row for a new scan. SCANSTARTTIME is the current time as a Timestamp, the
   * status is IN_PROGRESS, and TOTALCOUNT is set only for a non-zero count. cleanupAuditRecords
   * later removes tokens whose start time falls before its cutoff.
   */
  public void addAuditTokenForScan(String auditToken, int workstationCount, String scanType) throws Exception {
      Row atRow = new Row("AuditTokens");
      atRow.set("AUDITTOKEN",auditToken);
      atRow.set("SCANSTARTTIME", new Timestamp(System.currentTimeMillis()));
      atRow.set("DESCRIPTION", scanType + " initiated");
      // SCANTYPEID comes from NodeDiscovery's constant for the scanType string; the same string
      // also goes into DESCRIPTION.
      atRow.set("SCANTYPEID", NodeDiscovery.getInstance().getDiscoveryTypeConstant(scanType));
      if(workstationCount!=0) {
          atRow.set("TOTALCOUNT", workstationCount);
      }
      atRow.set("DISCOVERY_STATUS", "IN_PROGRESS");
      DataObject dob = DataAccessUtil.getInstance().constructDataObject();
      dob.addRow(atRow);
      DataAccessUtil.getInstance().add(dob);
  }
  
  private boolean isMigratedSetup() throws Exception{

    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
    sql.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
    sql.addSelectColumn(Column.getColumn("UpgradeHistory", "FROM"));
    Criteria criteria = new Criteria(Column.getColumn("UpgradeHistory", "FROM"), 15100, QueryConstants.LESS_THAN);
    sql.setCriteria(criteria);
    DataObject upgradeHistoryDO = DataAccessUtil.getInstance().get(sql);
    return !(upgradeHistoryDO.isEmpty());
 
  }
  
  /**
   * Logs the scanned data only when the integration config IS_INPUT_DATA_LOGGING_ENABLED is true,
   * in any case. Errors while reading the setting are logged and ignored.
   */
  public void printScannedInputData(Object inputData) {
    logger.log(Level.INFO,"Scanned input data method invoked");
    try{
      String isInputDataLoggingEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_INPUT_DATA_LOGGING_ENABLED", "integration");
      if("true".equalsIgnoreCase(isInputDataLoggingEnabled)){
        logger.log(Level.INFO,"Scanned input data : {0}",inputData.toString());
    }
    }catch(Exception e){
      logger.log(Level.SEVERE,"Exception while getting IS_INPUT_DATA_LOGGING_ENABLED config value",e);
    }
  }
  
  /**
   * True when a CMDBMigrationConfig row targets the server or workstation asset entity and has
   * COPY_WHOLE_HIERARCHY set. Errors are logged and give false.
   */
  public boolean copyCIhierarchyIsEnabled() {
	  boolean isEnabled = false;
	  try {
	  Criteria cri = new Criteria(Column.getColumn("CMDBMigrationConfig", "TARGET_PRODUCT_TYPE"),
				SDModuleUtil.getEntityID("asset_server"), QueryConstants.EQUAL);
		// The criteria are built in order, giving (server OR workstation) AND
		// COPY_WHOLE_HIERARCHY.
		cri = cri.or(new Criteria(Column.getColumn("CMDBMigrationConfig", "TARGET_PRODUCT_TYPE"),
				SDModuleUtil.getEntityID("asset_workstation"), QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("CMDBMigrationConfig", "COPY_WHOLE_HIERARCHY"),Boolean.TRUE,QueryConstants.EQUAL));
		isEnabled = ResourcesUtil.getInstance().get("CMDBMigrationConfig", cri).getFirstRow("CMDBMigrationConfig") != null;
	  } catch(Exception e) {
		  e.printStackTrace();
		  logger.log(Level.INFO,"Problem while performing copyCIhierarchyIsEnabled");
	  }
	  return isEnabled;
  }
  
  /*
   * Creates OS based CI Discovery Rules (criteria, formulas and rules) for the custom asset
   * product types, under the default helpdesk.
   */
  public void implyCIDiscoveryRule() throws Exception {
	  Long currentHelpdeskID = MDHThreadLocal.getHelpdesk(); //restored once the rules are created
	  try {
		  MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		  logger.log(Level.INFO,"inside implyCIDiscoveryRule");
		  // Runs only when the SCAN config ALLOW_TO_SYNC_CMDB_HIERARCHY_DR is true or the
		  // hierarchy copy is enabled. After a successful run that flag is set to false.
		  if(!("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_TO_SYNC_CMDB_HIERARCHY_DR", "SCAN")))&& !(copyCIhierarchyIsEnabled())) {
			  logger.log(Level.INFO,"Not allowed to imply CI Discovery Rule");
			  return;
		  }
		  
		  // Workstation rules use priority 350; the Windows and Solaris server rules below use
		  // 250.
		  Long workstationPriority = 350L;
		  Long serverPriority = 250L;
		  // Keys are product-type API name prefixes. Each listed OS text becomes a CONTAINS
		  // criterion on OSNAME, and the criteria for one key are joined by OR.
		  Map<String, List<String>> apiOsMap = new HashMap<>();
		  apiOsMap.put("custom_asset_hpux", Arrays.asList("HP-UX"));
		  apiOsMap.put("custom_asset_solaris", Arrays.asList("SunOS"));
		  apiOsMap.put("custom_asset_mac", Arrays.asList("Mac"));
		  apiOsMap.put("custom_asset_aix", Arrays.asList("AIX"));
		  apiOsMap.put("custom_asset_linux", Arrays.asList("Ubuntu", "CentOS", "Red Hat", "Debian", "SUSE", "Fedora", "Linux"));
		  apiOsMap.put("custom_asset_windows", Arrays.asList("Microsoft", "Windows"));
		  
		  DataObject discoveryRuleDO = ResourcesUtil.getInstance().constructDataObject();
		  
		  // Chains criteria into a left-nested OR. For [A, B, C], the second step builds F1 = A OR
		  // B and the third builds F2 = F1 OR C, and the rule points at the last formula. A
		  // one-item list never forms a pair, so a formula holding just that criterion is added
		  // after the loop.
		  for (Map.Entry<String, List<String>> entry : apiOsMap.entrySet()) {
			  List<String> osList = entry.getValue();
			  Object previousFormulaId = null;
			  Object previousCriteriaId = null;
			  for(String osName :osList) {
				  
				  Row criteriaRow = new Row("DiscoveryCriteria");
				  criteriaRow.set("PROPERTYFORM", "OperatingSystemInfo");
				  criteriaRow.set("PROPERTYNAME", "OSNAME");
				  criteriaRow.set("PROPERTYRULE", "CONTAINS");
				  criteriaRow.set("PROPERTYVALUE", osName);
				  criteriaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
				  discoveryRuleDO.addRow(criteriaRow);
				  
				  // The id is read from the row after addRow, so that formulas added later can
				  // refer to it before the whole DataObject is stored.
				  Object currentCriteriaId = criteriaRow.get("DISCOVERYCRITERIAID");
				  
				  if (previousCriteriaId != null) {
					  Row formulaRow = new Row("DiscoveryFormula");
					  formulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
					  formulaRow.set("OPERATOR", "OR");
					  
					  
					  // The first formula pairs two criteria. Each later one puts the previous
					  // formula in DISCOVERYFORMULAID2 and the new criterion in
					  // DISCOVERYCRITERIAID1.
					  if (previousFormulaId == null) {
						  formulaRow.set("DISCOVERYCRITERIAID1", previousCriteriaId);
						  formulaRow.set("DISCOVERYCRITERIAID2", currentCriteriaId);
					  } else {
						  formulaRow.set("DISCOVERYFORMULAID2", previousFormulaId);
						  formulaRow.set("DISCOVERYCRITERIAID1", currentCriteriaId);
					  }
					  
					  discoveryRuleDO.addRow(formulaRow);
					  previousFormulaId = formulaRow.get("DISCOVERYFORMULAID");
				  }
				  previousCriteriaId = currentCriteriaId;
			  }
			  
			  if (osList.size() == 1) {
				  Row singleFormula = new Row("DiscoveryFormula");
				  singleFormula.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
				  singleFormula.set("DISCOVERYCRITERIAID1", previousCriteriaId);
				  discoveryRuleDO.addRow(singleFormula);
				  previousFormulaId = singleFormula.get("DISCOVERYFORMULAID");
			  }
			  
			  String apiName = entry.getKey()+"workstation"; //appending workstation to denote non-server CI, which means always workstation
			  // For example, custom_asset_linux becomes custom_asset_linuxworkstation. A missing
			  // entity skips only the rule; its criteria and formulas stay in the DataObject.
			  Long entityId = SDModuleUtil.getEntityID(apiName);

			  if(entityId!=null) {
				  Row discoveryRuleRow = new Row("DiscoveryRule");
				  discoveryRuleRow.set("DISCOVERYFORMULAID", previousFormulaId);
				  discoveryRuleRow.set("COMPONENTTYPEID", entityId);
				  discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
				  discoveryRuleRow.set("PRIORITY", workstationPriority);
				  discoveryRuleDO.addRow(discoveryRuleRow);
			  } else {
				  logger.log(Level.INFO, "Couldn't imply CI Discovery Rule for this Product Type as it does not exist : {0}", new Object[] { apiName });
			  }
		  }
		  
		  // Windows Server Rule
		  String apiName = "custom_asset_windowsserver";
		  // Windows server: two AND formulas, Server with Microsoft and Server with Windows. Each
		  // formula gets its own rule at server priority, and both share the Server criterion.
		  Long entityId = SDModuleUtil.getEntityID(apiName);
		  if (entityId != null) {
			  Row criteriaRow1 = new Row("DiscoveryCriteria");
			  criteriaRow1.set("PROPERTYFORM", "OperatingSystemInfo");
			  criteriaRow1.set("PROPERTYNAME", "OSNAME");
			  criteriaRow1.set("PROPERTYRULE", "CONTAINS");
			  criteriaRow1.set("PROPERTYVALUE", "Server");
			  criteriaRow1.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			  discoveryRuleDO.addRow(criteriaRow1);

			  Row criteriaRow2 = new Row("DiscoveryCriteria");
			  criteriaRow2.set("PROPERTYFORM", "OperatingSystemInfo");
			  criteriaRow2.set("PROPERTYNAME", "OSNAME");
			  criteriaRow2.set("PROPERTYRULE", "CONTAINS");
			  criteriaRow2.set("PROPERTYVALUE", "Microsoft");
			  criteriaRow2.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			  discoveryRuleDO.addRow(criteriaRow2);

			  Row discoveryFormulaRow = new Row("DiscoveryFormula");
			  discoveryFormulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			  discoveryFormulaRow.set("OPERATOR", "AND");
			  discoveryFormulaRow.set("DISCOVERYCRITERIAID1", criteriaRow1.get("DISCOVERYCRITERIAID"));
			  discoveryFormulaRow.set("DISCOVERYCRITERIAID2", criteriaRow2.get("DISCOVERYCRITERIAID"));
			  discoveryRuleDO.addRow(discoveryFormulaRow);

			  Row discoveryRuleRow = new Row("DiscoveryRule");
			  discoveryRuleRow.set("DISCOVERYFORMULAID", discoveryFormulaRow.get("DISCOVERYFORMULAID"));
			  discoveryRuleRow.set("COMPONENTTYPEID", entityId);
			  discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			  discoveryRuleRow.set("PRIORITY", serverPriority);
			  discoveryRuleDO.addRow(discoveryRuleRow);

			  criteriaRow2 = new Row("DiscoveryCriteria");
			  criteriaRow2.set("PROPERTYFORM", "OperatingSystemInfo");
			  criteriaRow2.set("PROPERTYNAME", "OSNAME");
			  criteriaRow2.set("PROPERTYRULE", "CONTAINS");
			  criteriaRow2.set("PROPERTYVALUE", "Windows");
			  criteriaRow2.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			  discoveryRuleDO.addRow(criteriaRow2);

			  discoveryFormulaRow = new Row("DiscoveryFormula");
			  discoveryFormulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			  discoveryFormulaRow.set("OPERATOR", "AND");
			  discoveryFormulaRow.set("DISCOVERYCRITERIAID1", criteriaRow1.get("DISCOVERYCRITERIAID"));
			  discoveryFormulaRow.set("DISCOVERYCRITERIAID2", criteriaRow2.get("DISCOVERYCRITERIAID"));
			  discoveryRuleDO.addRow(discoveryFormulaRow);

			  discoveryRuleRow = new Row("DiscoveryRule");
			  discoveryRuleRow.set("DISCOVERYFORMULAID", discoveryFormulaRow.get("DISCOVERYFORMULAID"));
			  discoveryRuleRow.set("COMPONENTTYPEID", entityId);
			  discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			  discoveryRuleRow.set("PRIORITY", serverPriority);
			  discoveryRuleDO.addRow(discoveryRuleRow);
		  } else {
			  logger.log(Level.INFO, "Couldn't imply CI Discovery Rule for this Product Type as it does not exist : {0}", new Object[] { apiName });
		  }
		  
		  // Solaris Server Rule
		  apiName = "custom_asset_solarisserver";
		  // Solaris server: one AND formula over SunOS and Solaris, with one rule at server
		  // priority.
		  entityId = SDModuleUtil.getEntityID(apiName);
		  if (entityId != null) {
			  Row criteriaRow1 = new Row("DiscoveryCriteria");
			  criteriaRow1.set("PROPERTYFORM", "OperatingSystemInfo");
			  criteriaRow1.set("PROPERTYNAME", "OSNAME");
			  criteriaRow1.set("PROPERTYRULE", "CONTAINS");
			  criteriaRow1.set("PROPERTYVALUE", "SunOS");
			  criteriaRow1.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			  discoveryRuleDO.addRow(criteriaRow1);

			  Row criteriaRow2 = new Row("DiscoveryCriteria");
			  criteriaRow2.set("PROPERTYFORM", "OperatingSystemInfo");
			  criteriaRow2.set("PROPERTYNAME", "OSNAME");
			  criteriaRow2.set("PROPERTYRULE", "CONTAINS");
			  criteriaRow2.set("PROPERTYVALUE", "Solaris");
			  criteriaRow2.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			  discoveryRuleDO.addRow(criteriaRow2);

			  Row discoveryFormulaRow = new Row("DiscoveryFormula");
			  discoveryFormulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			  discoveryFormulaRow.set("OPERATOR", "AND");
			  discoveryFormulaRow.set("DISCOVERYCRITERIAID1", criteriaRow1.get("DISCOVERYCRITERIAID"));
			  discoveryFormulaRow.set("DISCOVERYCRITERIAID2", criteriaRow2.get("DISCOVERYCRITERIAID"));
			  discoveryRuleDO.addRow(discoveryFormulaRow);

			  Row discoveryRuleRow = new Row("DiscoveryRule");
			  discoveryRuleRow.set("DISCOVERYFORMULAID", discoveryFormulaRow.get("DISCOVERYFORMULAID"));
			  discoveryRuleRow.set("COMPONENTTYPEID", entityId);
			  discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			  discoveryRuleRow.set("PRIORITY", serverPriority);
			  discoveryRuleDO.addRow(discoveryRuleRow);
		  } else {
			  logger.log(Level.INFO, "Couldn't imply CI Discovery Rule for this Product Type as it does not exist : {0}", new Object[] { apiName });
		  }
		  
		  // Every row is stored in one add. The sync flag is cleared only after that add and the
		  // system log succeed; failures print, log and are not rethrown.
		  DataAccess.add(discoveryRuleDO);
		  logger.log(Level.INFO,"Synced CI Hierarchy to Discovery rule Successfully");
		  ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Discovery Rule Sync", "Synced CI Hierarchy to Discovery rule Successfully","", 2,4);
		  GlobalConfigUtil.getInstance().updateGlobalConfigValue("ALLOW_TO_SYNC_CMDB_HIERARCHY_DR", "SCAN", "false");
	  }catch(Exception e) {
		  e.printStackTrace();
		  ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Discovery Rule Sync", "Failed to Sync CI Hierarchy to Discovery rule","", 2,4);
		  logger.log(Level.INFO,"Problem while performing implyCIDiscoveryRule");
	  } finally {
		  MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
	  }
  }
  
  /**
   * Runs the integration check and reduces it to isError and message. It also sets the DC
   * parameters that show the message and record whether integration succeeded. An errorMessage
   * marks an error and copies errorCode and serverName; a successMessage is an error only with the
   * secondary-installed code. A build number of 0 is not treated as too old, so the check still
   * runs.
   */
  public HashMap<String, Object> getSDPConfiguration() throws Exception {
      HashMap<String, Object> resultMap = new HashMap<>();
      
      // EC builds below 114254001 do not support the SDP configuration check
      int ecBuildNumber = UEMMetaDataUtil.getBuildNumber();
      if (ecBuildNumber != 0 && ecBuildNumber < 114254001) {
          logger.log(Level.INFO, "EC build {0} is below supported version 114254001. Skipping SDP config check in EC, allowing scan to proceed.", new Object[]{ecBuildNumber});
          resultMap.put("isError", false);
          resultMap.put("message", "");
          return resultMap;
      }
      
      JSONObject jsonObject = new JSONObject();
      getSDPConfigurationInEC(jsonObject);

      DCBundlingUtil util = DCBundlingUtil.getInstance();
      String message = "";
      boolean isError = false;

      if (jsonObject.has("errorMessage")) {
          message = jsonObject.getString("errorMessage");
          if (jsonObject.has("errorCode")) {
              String errorCode = jsonObject.getString("errorCode");
              resultMap.put("errorCode", errorCode);
          }
          if (jsonObject.has("serverName")) {
              String serverName = jsonObject.getString("serverName");
              resultMap.put("serverName", serverName);
          }
          isError = true;
      } else if (jsonObject.has("successMessage")) {
          message = jsonObject.getString("successMessage");
          if (jsonObject.has("errorCode")) {
              String errorCode = jsonObject.getString("errorCode");
              if (ERR_SECONDARY_INSTALLED.equals(errorCode)) {
                  isError = true;
                  resultMap.put("errorCode", ERR_SECONDARY_INSTALLED);
              }
          } else {
              util.setDCParameter("SDP_SUCCESSFULLY_INTEGRATED", "true");
          }
      }

      // An empty message, meaning neither key was present, leaves the display parameters
      // untouched.
      if (!message.isEmpty()) {
          util.setDCParameter("SHOW_SDP_REACHABLE_MESSAGE", "true");
          util.setDCParameter("SHOW_SDP_CONNECTION_MESSAGE", message);
      }

      // The final SDP_SUCCESSFULLY_INTEGRATED value is set here from isError and overrides
      // whatever the check methods wrote.
      if (isError) {
          util.setDCParameter("SDP_SUCCESSFULLY_INTEGRATED", "false");
      } else {
          util.setDCParameter("SDP_SUCCESSFULLY_INTEGRATED", "true");
      }

      resultMap.put("isError", isError);
      resultMap.put("message", message);

      return resultMap;
  }
  
  /**
   * Fills responseJSON from the DC connection check. isAssetBuild decides which application is
   * primary; the other becomes secondary. A working primary gives a success result, and "primary
   * not installed" leads to checking the secondary. License expiry gets its own message, and other
   * codes go to handleFailure. Any exception leaves a generic localized errorMessage.
   */
  public void getSDPConfigurationInEC(JSONObject responseJSON) throws Exception {
      logger.log(Level.INFO, "Entered into getSDPConfigurationInEC()");
      SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
      
      try {
          String primaryApp = ServiceDeskUtil.getInstance().isAssetBuild() ?
                  "AssetExplorer" : "ServiceDeskPlus";
          String secondaryApp = ServiceDeskUtil.getInstance().isAssetBuild() ?
                  "ServiceDeskPlus" : "AssetExplorer";

          JSONObject primaryResponse = checkConnectionInDC(primaryApp);
          if (isConnectionSuccessful(primaryResponse)) {
              populateSuccessResponse(responseJSON, primaryApp, primaryResponse, false);
          } else {
              // Only the not-installed code leads to checking the secondary application.
              String errorCode = primaryResponse.optString("errorCode");
              if (ERR_SDP_NOT_INSTALLED.equals(errorCode)) {
                  logger.log(Level.INFO, "Primary product not installed, checking secondary product");
                  JSONObject secondaryResponse = checkConnectionInDC(secondaryApp);
                  if (isConnectionSuccessful(secondaryResponse)) {
                      logger.log(Level.INFO, "Secondary product installed " + secondaryApp);
                      populateSuccessResponse(responseJSON, secondaryApp, secondaryResponse, true);

                  } else {
                      errorCode = secondaryResponse.optString("errorCode");
                      // Neither application is installed, so the not-configured message names the
                      // primary one.
                      if (ERR_SDP_NOT_INSTALLED.equals(errorCode)) {
                          logger.log(Level.INFO, "SDP and AE both the products are not configured in Endpoint Central");
                          handlePrimaryProductNotInstalled(responseJSON, primaryApp, primaryResponse);
                      } else {
                          logger.log(Level.INFO, "Secondary product installed but some connection error");
                          handleSecondaryProductConnectionFailure(responseJSON, primaryApp, secondaryApp, secondaryResponse);
                      }
                  }
              } else if (ERR_LICENSE_EXPIRED.equals(errorCode)) {
                  responseJSON.put("connectionStatus", false);
                  String errorMessage = primaryResponse.getString("errorMsg");
              	  // The server's errorMsg text gets a fixed prefix before it is stored and shown.
              	  errorMessage = "UEM ".concat(errorMessage);
                  responseJSON.put("errorMessage", errorMessage);
                  responseJSON.put("serverName", "");
                  responseJSON.put("authKey", "");
                  responseJSON.put("secondProductInstallationStatus", false);
                  responseJSON.put("errorCode", primaryResponse.optString("errorCode"));

                  DCBundlingUtil.getInstance().setDCParameter("SHOW_SDP_REACHABLE_MESSAGE", "true");
                  DCBundlingUtil.getInstance().setDCParameter("SHOW_SDP_CONNECTION_MESSAGE", errorMessage);
                  DCBundlingUtil.getInstance().setDCParameter("SDP_SUCCESSFULLY_INTEGRATED", "false");
              } else {
                  logger.log(Level.INFO, "Some other error for primary product");
                  handleFailure(responseJSON, primaryResponse, primaryApp, false);
              }
          }

      } catch (Exception e) {
          logger.log(Level.SEVERE, "Error while getting SDP configuration in EC", e);
          responseJSON.put("errorMessage", bnd.getString("sdp.api.change.server.error"));
      }
      logger.log(Level.INFO, "Exiting from getSDPConfigurationInEC()");
  }

  /**
   * Writes a failed result saying that the primary application is not configured. Under an MSP
   * license, " MSP" is appended to the name used in that message.
   */
  private void handlePrimaryProductNotInstalled(JSONObject responseJSON, String primaryApp, JSONObject apiResponse) throws Exception {
      logger.log(Level.INFO, "handlePrimaryProductNotInstalled");
      if(ServiceDeskUtil.isMSPLicense()){
          primaryApp = primaryApp + " MSP";
      }

  	  SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
      responseJSON.put("connectionStatus", false);
      String errorMessage = bnd.getString("sdp.integration.not_configured", new Object[]{primaryApp});
      responseJSON.put("errorMessage", errorMessage);
      responseJSON.put("serverName", "");
      responseJSON.put("authKey", "");
      responseJSON.put("secondProductInstallationStatus", false);
      responseJSON.put("errorCode", apiResponse.optString("errorCode"));

      DCBundlingUtil.getInstance().setDCParameter("SHOW_SDP_REACHABLE_MESSAGE", "true");
      DCBundlingUtil.getInstance().setDCParameter("SHOW_SDP_CONNECTION_MESSAGE", errorMessage);
      DCBundlingUtil.getInstance().setDCParameter("SDP_SUCCESSFULLY_INTEGRATED", "false");
      logger.log(Level.INFO, "Setting SHOW_SDP_REACHABLE_MESSAGE and SHOW_SDP_CONNECTION_MESSAGE to true");
  }

  /**
   * GETs the connection check for one application name, sending the DC API key and user agent; the
   * response is cast to JSONObject.
   */
  private JSONObject checkConnectionInDC(String applicationName) throws Exception {
      String apiUrl = "/dcapi/integrations/connection/check?application=" + applicationName;
      HashMap<String, String> headers = new HashMap<>();
      headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
      headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);

      return (JSONObject) DCAPIChannel.getInstance().performHttpGet(apiUrl, headers, null);
  }

  /**
   * Success requires connectionStatus to be the string true; a null response counts as failure.
   */
  private boolean isConnectionSuccessful(JSONObject response) {
      return response != null && "true".equals(response.optString("connectionStatus"));
  }

  /**
   * Writes a connected result with the reported IntegratedServer. For the secondary application,
   * the message says the wrong product is configured, errorCode 20101 is added and integration is
   * marked false. For the primary application, integration is marked true.
   */
  private void populateSuccessResponse(JSONObject responseJSON, String appName, JSONObject apiResponse, boolean secondProduct) throws Exception {
      logger.log(Level.INFO, "SDP configuration found in DC: " + apiResponse.toString());
      SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

      responseJSON.put("connectionStatus", true);
      responseJSON.put("serverName", apiResponse.optString("IntegratedServer"));
      responseJSON.put("authKey", "");

      String successMessage = "";
      if (secondProduct) {
          responseJSON.put("secondProductInstallationStatus", true);
          responseJSON.put("secondProductName", appName);
          successMessage = bnd.getString("sdp.integration.incorrect_product_configured", new Object[] {
                  ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "ServiceDeskPlus", appName });
          responseJSON.put("successMessage", successMessage);
          responseJSON.put("errorCode", "20101");
          DCBundlingUtil.getInstance().setDCParameter("SDP_SUCCESSFULLY_INTEGRATED", "false");
      } else {
          successMessage = bnd.getString("sdp.integration.reachable", new Object[] { appName });

          responseJSON.put("successMessage", successMessage);
          DCBundlingUtil.getInstance().setDCParameter("SDP_SUCCESSFULLY_INTEGRATED", "true");
      }
      DCBundlingUtil.getInstance().setDCParameter("SHOW_SDP_REACHABLE_MESSAGE", "true");
      DCBundlingUtil.getInstance().setDCParameter("SHOW_SDP_CONNECTION_MESSAGE", successMessage);
      logger.log(Level.INFO, "Exiting from populateSuccessResponse()");
  }

  /**
   * Builds a failed result for a secondary application that is installed but cannot connect. The
   * wrong-product message is joined to the connection-failed text, which carries the server's
   * errorMessage, or an unknown-error text when that key is absent.
   */
  private void handleSecondaryProductConnectionFailure(JSONObject responseJSON, String primaryApp, String secondaryApp, JSONObject secondaryResponse) throws Exception {
      logger.log(Level.INFO, "Error message while getting SDP configuration in EC: " + secondaryResponse.toString());
      SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());


      String serverErrorMessage = secondaryResponse.optString("errorMessage", bnd.getString("sdp.api.errormessage.unknownerror"));
      String incorrectProductConfiguredMessage = bnd.getString("sdp.integration.incorrect_product_configured", new Object[]{ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "ServiceDeskPlus", secondaryApp});
      String fullErrorMessage = incorrectProductConfiguredMessage + bnd.getString("sdp.integration.connection_failed", new Object[]{serverErrorMessage});

      responseJSON.put("connectionStatus", false);
      responseJSON.put("errorMessage", fullErrorMessage);
      responseJSON.put("serverName", secondaryResponse.optString("IntegratedServer", ""));
      responseJSON.put("authKey", "");
      responseJSON.put("errorCode", secondaryResponse.optString("errorCode"));
      responseJSON.put("secondProductInstallationStatus", true);
      responseJSON.put("secondProductName", secondaryApp);

      DCBundlingUtil.getInstance().setDCParameter("SHOW_SDP_REACHABLE_MESSAGE", "true");
      DCBundlingUtil.getInstance().setDCParameter("SHOW_SDP_CONNECTION_MESSAGE", fullErrorMessage);
      DCBundlingUtil.getInstance().setDCParameter("SDP_SUCCESSFULLY_INTEGRATED", "false");
      logger.log(Level.INFO, "Exiting from handleSecondaryProductConnectionFailure()");
  }
  /**
   * Builds a failed result for the primary application. The message names the application and the
   * server's error text. When errorMessage is present but empty, a product-specific not-reachable
   * message is used instead.
   */
  private void handleFailure(JSONObject responseJSON, JSONObject apiResponse, String applicationName, boolean secondProductCheck) throws Exception {
      logger.log(Level.INFO, "Error message while getting SDP configuration in EC: " + apiResponse.toString());
  	  SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

      String errorCode = apiResponse.optString("errorCode");
      String baseErrorMessage = apiResponse.optString("errorMessage", bnd.getString("sdp.api.errormessage.unknownerror"));
          String errorMessage;
          errorMessage = bnd.getString("sdp.integration.not_reachable_error", new Object[]{applicationName, baseErrorMessage});
          if(baseErrorMessage.equals("")){
              if(applicationName.equals("AssetExplorer")){
                  errorMessage = bnd.getString("sdp.error.code.ae_not_reachable");
              } else {
                  errorMessage = bnd.getString("sdp.error.code.sdp_not_reachable");
              }
          }
          responseJSON.put("connectionStatus", false);
          responseJSON.put("errorMessage", errorMessage);

          String integratedServer = apiResponse.optString("IntegratedServer");
          // serverName keeps IntegratedServer only for the invalid host/port, invalid auth or
          // connection, and incorrect-config codes; every other code leaves it blank.
          switch (errorCode) {
              case ERR_CONN_INVALID_HOST_PORT:
                  responseJSON.put("serverName", integratedServer);
                  break;
              case ERR_INVALID_AUTH_OR_CONN:
                  responseJSON.put("serverName", integratedServer);
                  break;
              case ERR_INCORRECT_CONFIG:
                  responseJSON.put("serverName", integratedServer);
                  break;
              case ERR_SDP_NOT_INSTALLED:
                  responseJSON.put("serverName", "");
                  break;
              default:
                  responseJSON.put("serverName", "");
                  break;
          }
          responseJSON.put("authKey", "");
          responseJSON.put("errorCode", errorCode);
          // The flag is added only for callers that pass true; getSDPConfigurationInEC passes
          // false.
          if (secondProductCheck) {
              responseJSON.put("secondProductInstallationStatus", true);
          }

          // Logging the error message to the configuration file in DC
          DCBundlingUtil.getInstance().setDCParameter("SHOW_SDP_REACHABLE_MESSAGE", "true");
          DCBundlingUtil.getInstance().setDCParameter("SHOW_SDP_CONNECTION_MESSAGE", errorMessage);
          DCBundlingUtil.getInstance().setDCParameter("SDP_SUCCESSFULLY_INTEGRATED", "false");
          logger.log(Level.INFO, "Exiting from handleFailure()");
  }
  
  /**
   * This method handles the saving of SDP configuration in EC
   */
  public static void saveSDPConfigurationInEC(JSONObject responseJSON, JSONObject sdpConfigData) throws Exception {
      logger.log(Level.INFO, "Entered into saveSDPConfigurationInEC()");
      SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

      // Posts sdpConfigData, plus productName, to the DC configure endpoint for the application
      // chosen by isAssetBuild, and writes connectionStatus and a message into responseJSON.
      // Exceptions are caught and reported as a save error in the response, not thrown.
      try {
          String apiUri = "/dcapi/integrations/connection/configure?application=";
          String applicationName = ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "ServiceDeskPlus";
          String apiUrl = apiUri + applicationName;
          HashMap<String,String> headers = new HashMap<>();
          String apiKey = DCBundlingUtil.getDCAPIKey();
          headers.put("Content-Type", "application/saveIntegrationSettings.v1+json");
          headers.put("Authorization", apiKey);
          headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);

          // Add the productName to the sdpConfigData
          sdpConfigData.put("productName", applicationName);

          // The auth key is sent Base64-encoded; abc becomes YWJj. An absent key, or the string
          // "null", is removed so that no key is sent.
          if (sdpConfigData.has("sdpAuthKey") && sdpConfigData.get("sdpAuthKey") != null && !sdpConfigData.get("sdpAuthKey").equals("null")) {
              String plainSdpAuthKey = sdpConfigData.getString("sdpAuthKey");
              String encodeSdpAuthKey = Base64.getEncoder().encodeToString(plainSdpAuthKey.getBytes());
              logger.log(Level.INFO, "SDP/AE auth key encoded");
              sdpConfigData.put("sdpAuthKey", encodeSdpAuthKey);
          } else {
              sdpConfigData.remove("sdpAuthKey");
          }

          JSONObject jsonResponse = (JSONObject)DCAPIChannel.getInstance().performHttpPost(apiUrl, headers, null,
                  new StringEntity(sdpConfigData.toString(), ContentType.APPLICATION_JSON));

          // Check for null or empty response first
          if (jsonResponse == null || jsonResponse.isEmpty()) {
              logger.log(Level.INFO, "Empty or null response from DC while saving SDP configuration.");
              responseJSON.put("connectionStatus", false);
              responseJSON.put("errorMessage", bnd.getString("sdp.integration.empty_response"));
          } else {

          boolean isConnected = "true".equalsIgnoreCase(jsonResponse.optString("connectionStatus"));
          DCBundlingUtil util = DCBundlingUtil.getInstance();

          if (isConnected) {
              logger.log(Level.INFO, "SDP configuration saved successfully in DC");
              responseJSON.put("connectionStatus", true);
              responseJSON.put("successMessage", bnd.getString("sdp.integration.successfull"));
              String successMessage = bnd.getString("sdp.integration.reachable", new Object[]{applicationName});
              // Update the DC parameters
              util.setDCParameter("SHOW_SDP_REACHABLE_MESSAGE", "true");
              util.setDCParameter("SHOW_SDP_CONNECTION_MESSAGE", successMessage);
              util.setDCParameter("SDP_SUCCESSFULLY_INTEGRATED", "true");
          } else {
              // The error text prefers errorMessage, then errorMsg, and errorCode defaults to 0.
              // Known codes swap in localized messages for invalid parameter, TLS mismatch,
              // invalid auth key (only when the text mentions sdpAuthKey) and invalid API key.
              // License expiry only adds a prefix to the server's text.
              String errorMessage = jsonResponse.optString("errorMessage", jsonResponse.optString("errorMsg", "Unknown error occurred"));
              String errorCode = jsonResponse.optString("errorCode", "0");

              if (ERR_INVALID_PARAM.equals(errorCode)) {
                  errorMessage = bnd.getString("sdp.common.url.invalid.param");
              } else if (ERR_TLS_MISMATCH.equals(errorCode)) {
                  errorMessage = bnd.getString("sdp.integration.invalid_protocal");
              } else if (ERR_LICENSE_EXPIRED.equals(errorCode)){
              	  errorMessage = "UEM server ".concat(errorMessage);
              } else if (ERR_INVALID_PARAMETER.equals(errorCode)) {
                  if (errorMessage.contains("sdpAuthKey")) {
                      errorMessage = bnd.getString("sdp.admin.DCServerSettingsAction.apifailure.message");
                  }
              } else if (ERR_INVALID_URL.equals(errorCode)) {
                  errorMessage = bnd.getString("sdp.uem.apikey.invalid", new Object[] {applicationName});
              }

              logger.log(Level.INFO, "Error while saving SDP configuration in DC: {0}", errorMessage);
              responseJSON.put("connectionStatus", false);
              responseJSON.put("errorMessage", errorMessage);
              responseJSON.put("errorCode", errorCode);
          }
          }
      } catch (Exception e) {
          logger.log(Level.SEVERE, "Exception while saving SDP configuration in DC " + e.getMessage());
          responseJSON.put("connectionStatus", false);
          responseJSON.put("errorMessage", bnd.getString("sdp.integration.error_while_save"));
      }
      logger.log(Level.INFO, "Exiting from saveSDPConfigurationInEC()");
  }
  
  public String sanitizeServerUrl(String server) throws IAMSecurityException {

    try {
    	if (server == null || server.trim().isEmpty()) {
    	    logger.log(Level.WARNING, "sdpServer is null or empty");
    	    throw new IAMSecurityException("EMPTY_VALUE_NOT_ALLOWED");
    	}

        URL urlObj = new URL(server);

        String protocol = urlObj.getProtocol();
        String host = urlObj.getHost();
        int port = urlObj.getPort();
        String path = urlObj.getPath();

        if (port == -1) {
            try {
                // If the port lookup throws, the error is logged and the port stays -1.
                port = ServiceDeskUtil.getInstance().getPort();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while getting port from ServiceDeskUtil: " + e.getMessage(), e);
            }
        }
        // Sanitize protocol
        if (!protocol.equalsIgnoreCase("https")) {
            protocol = "http"; // Allow only https or http
        } else {
            protocol = "https";
        }

        // Remove special characters from host
        host = SecurityUtil.getInstance().removeURLCharacters(host);

        // Validate path
        if (path == null || (!path.equals("") && !path.startsWith("/"))) {
            logger.log(Level.INFO,"Servlet path is not valid");
            throw new IAMSecurityException("EMPTY_VALUE_NOT_ALLOWED");
        }

        String sanitizedUrl = protocol + "://" + host + ":" + port + path;

        // Only the masked form is logged; for example, host sdp.corp.local appears as sdp***.
        String maskedHost = maskHost(host);
        String maskedUrl = sanitizedUrl.replace(host, maskedHost);

        logger.log(Level.INFO ,"Sanitized SDP Server URL: {0}", maskedUrl);
        return sanitizedUrl;

    } catch (MalformedURLException e) {
      logger.log(Level.SEVERE, "Malformed SDP server URL: " + server, e);
      throw new IAMSecurityException("INVALID_URL");
    }
  }

  /**
   * Keeps the text before the first dot and appends ***. Null, empty or dotless hosts are returned
   * unchanged.
   */
  private String maskHost(String host) {
      if (host == null || host.isEmpty()) {
          return host;
      }

      if (host.contains(".")) {
          String firstPart = host.substring(0, host.indexOf("."));
          return firstPart + "***";
      }

      return host;
  }


  /**
   * Repairs the integration when the check reports an error and the EC_SILENT_INTEGRATION DC
   * parameter is true. The stored web URL, sanitized and split into parts, is the fallback target.
   * The error code decides which parts of the server name the check reported are tried first. Only
   * the outcome is logged; exceptions are logged and rethrown.
   */
  public void handleSDPConfigurationInEC() throws Exception {
	    logger.log(Level.INFO, "Entered into handleSDPConfigurationInEC()");

	    HashMap<String, Object> resultMap = getInstance().getSDPConfiguration();
	    if (resultMap == null) {
	        logger.log(Level.WARNING, "getSDPConfiguration returned null. Exiting.");
	        logger.log(Level.INFO, "Exiting from handleSDPConfigurationInEC()");
	        return;
	    }

	    boolean isError = Boolean.TRUE.equals(resultMap.get("isError"));
	    if (!isError) {
	        logger.log(Level.INFO, "UEM to ADP/AE integration connection already alive.");
	        logger.log(Level.INFO, "Exiting from handleSDPConfigurationInEC()");
	        return;
	    }

	    logger.log(Level.INFO, "UEM to ADP/AE integration failed.");
	    String isSilentIntegrationEnabled = DCBundlingUtil.getInstance().getDCParameter("EC_SILENT_INTEGRATION");
	    logger.log(Level.INFO, "isSilentIntegrationEnabled : {0}", new Object[]{isSilentIntegrationEnabled});
	    if (!"true".equalsIgnoreCase(isSilentIntegrationEnabled)) {
	        logger.log(Level.INFO, "Silent integration disabled. Exiting.");
	        logger.log(Level.INFO, "Exiting from handleSDPConfigurationInEC()");
	        return;

	    }



	    // errorCode is blank when the check set none, and a blank code takes the default branch.
	    String errorCode = resultMap.get("errorCode") != null ? resultMap.get("errorCode").toString() : "";

	    String apiKey = DCBundlingUtil.getInstance().getSDPAPIKeyforEC();
	    JSONObject response = null;

	    try {
	        String dbUrlStr = sanitizeServerUrl(ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol());
	        UrlParts dbParts = parseUrlParts(dbUrlStr);
	        if (dbParts == null) {
	      logger.log(Level.WARNING, "DB stored SDP URL invalid: {0}", dbUrlStr);
	      logger.log(Level.INFO, "Exiting from handleSDPConfigurationInEC()");
	            return;
	        }

	        // Not installed or secondary installed: configure straight to the stored URL. Invalid
	        // host/port or incorrect config: reported host first. TLS mismatch: reported host and
	        // port. Auth or connection error: the full reported URL. Any other code: the stored
	        // URL.
	        switch (errorCode) {
	            case ERR_SDP_NOT_INSTALLED:
	            case ERR_SECONDARY_INSTALLED:
	                response = attemptConfig(dbParts.protocol, dbParts.host, dbParts.port, apiKey);
	                break;

	            case ERR_CONN_INVALID_HOST_PORT:
	            case ERR_INCORRECT_CONFIG:
	                response = tryConfiguredHostThenDb(resultMap, dbParts, apiKey);
	                break;

	            case ERR_TLS_MISMATCH:
	                response = tryConfiguredPortThenDb(resultMap, dbParts, apiKey);
	                break;

	            case ERR_INVALID_AUTH_OR_CONN:
	                response = tryConfiguredFullThenDb(resultMap, dbParts, apiKey);
	                break;

	            default:
	                logger.log(Level.INFO, "Unhandled errorCode {0}. Trying DB host as fallback.", errorCode);
	                response = attemptConfig(dbParts.protocol, dbParts.host, dbParts.port, apiKey);
	                break;
	        }

	        // The outcome is judged only by whether the response has an errorMessage.
	        if (response != null && response.has("errorMessage")) {
	      logger.log(Level.INFO, "UEM Silent Integration failed, due to: {0}", new Object[]{response.optString("errorMessage")});

	        } else {
	            logger.log(Level.INFO, "UEM Silent Integration successfully completed.");

	        }

	    } catch (Exception e) {
	        logger.log(Level.SEVERE, "Exception in handleSDPConfigurationInEC: " + e.getMessage(), e);
	        throw e;
	    } finally {
	        logger.log(Level.INFO, "Exiting from handleSDPConfigurationInEC()");
	    }
	}

	//
	// --- Helper methods and small parser class ---
	//

	private JSONObject tryConfiguredHostThenDb(Map<String, Object> resultMap, UrlParts dbParts, String apiKey) {
	    // Tries the reported host with the stored protocol and port, then retries the stored URL
	    // when that attempt returns a connection-type error. Without a parsable server name, it
	    // goes straight to the stored URL. A serverName that is not a full URL makes
	    // sanitizeServerUrl throw out of this method.
	    String configuredUrl = resultMap.get("serverName") != null ? sanitizeServerUrl(resultMap.get("serverName").toString()) : null;
	    UrlParts cfg = parseUrlParts(configuredUrl);
	    JSONObject resp = null;

	    if (cfg != null) {
	        // Try configured host with DB protocol+port first
	        resp = attemptConfig(dbParts.protocol, cfg.host, dbParts.port, apiKey);
	        if (shouldRetryWithDb(resp)) {
	            resp = attemptConfig(dbParts.protocol, dbParts.host, dbParts.port, apiKey);
	        }
	    } else {
	        // configured null -> fallback to DB host with DB protocol+port
	        resp = attemptConfig(dbParts.protocol, dbParts.host, dbParts.port, apiKey);
	    }
	    return resp;
	}

	private JSONObject tryConfiguredPortThenDb(Map<String, Object> resultMap, UrlParts dbParts, String apiKey) {
	    // For a TLS mismatch, tries the reported host and port with the stored protocol, retrying
	    // the stored URL on a connection-type error. It uses the stored URL directly when no
	    // server name parses.
	    String configuredUrl = resultMap.get("serverName") != null ? sanitizeServerUrl(resultMap.get("serverName").toString()) : null;
	    UrlParts cfg = parseUrlParts(configuredUrl);
	    JSONObject resp = null;

	    if (cfg != null) {
	        // Use DB protocol but configured host + configured port
	        resp = attemptConfig(dbParts.protocol, cfg.host, cfg.port, apiKey);
	        if (shouldRetryWithDb(resp)) {
	            resp = attemptConfig(dbParts.protocol, dbParts.host, dbParts.port, apiKey);
	        }
	    } else {
	        // configured null -> fallback DB host + DB port
	        resp = attemptConfig(dbParts.protocol, dbParts.host, dbParts.port, apiKey);
	    }
	    return resp;
	}

	private JSONObject tryConfiguredFullThenDb(Map<String, Object> resultMap, UrlParts dbParts, String apiKey) {
	    // Tries the exact reported URL first. With no parsable server name, resp stays null;
	    // shouldRetryWithDb is false for null, so null is returned without trying the stored URL.
	    String configuredUrl = resultMap.get("serverName") != null ? sanitizeServerUrl(resultMap.get("serverName").toString()) : null;
	    UrlParts cfg = parseUrlParts(configuredUrl);
	    JSONObject resp = null;

	    if (cfg != null) {
	        // Exact configured URL (scheme + host + port)
	        resp = attemptConfig(cfg.protocol, cfg.host, cfg.port, apiKey);
	    }
	    // Fall back to the DB URL when the configured attempt failed with a connection error
	    if (shouldRetryWithDb(resp)) {
	        resp = attemptConfig(dbParts.protocol, dbParts.host, dbParts.port, apiKey);
	    }
	    return resp;
	}

	/**
	 * Posts one candidate in plug-in mode through saveSDPConfigurationInEC and returns its
	 * response. That method reports its own failures inside the response, so null comes only from
	 * exceptions raised outside its try block or while building the request here.
	 */
	private JSONObject attemptConfig(String protocol, String host, int port, String apiKey) {
	    try {
	        JSONObject sdpConfigMap = new JSONObject();
	        sdpConfigMap.put("serverProtocol", protocol);
	        sdpConfigMap.put("serverName", host);
	        sdpConfigMap.put("serverPort", port);
	        sdpConfigMap.put("sdpAuthKey", apiKey);
	        sdpConfigMap.put("isPlugInMode", "true");

	        JSONObject responseJSON = new JSONObject();
	        saveSDPConfigurationInEC(responseJSON, sdpConfigMap);
	        return responseJSON;
	    } catch (Exception e) {
	        logger.log(Level.WARNING, "attemptConfig exception for {0}://{1}:{2} - {3}",
	                   new Object[]{protocol, host, port, e.getMessage()});
	        return null;
	    }
	}

	/**
	 * Retries only for the three connection-type codes: invalid host/port, invalid auth or
	 * connection, and incorrect config. Null responses and responses with no code are not retried.
	 */
	private boolean shouldRetryWithDb(JSONObject resp) {
	    if (resp == null) return false;
	    if (!resp.has("errorCode")) return false;
	    String rc = resp.optString("errorCode");
	    return ERR_CONN_INVALID_HOST_PORT.equals(rc) ||
	           ERR_INVALID_AUTH_OR_CONN.equals(rc) ||
	           ERR_INCORRECT_CONFIG.equals(rc);
	}

	/**
	 * Immutable protocol, host and port that parseUrlParts splits out of a URL.
	 */
	private static class UrlParts {
	    final String protocol;
	    final String host;
	    final int port;
	    UrlParts(String p, String h, int pt) { protocol = p; host = h; port = pt; }
	}

	private UrlParts parseUrlParts(String urlStr) {
	    if (urlStr == null) return null;
	    try {
	        URL url = new URL(urlStr);
	        String protocol = url.getProtocol();
	        String host = url.getHost();
	        int port = url.getPort();
	        if (port == -1) port = url.getDefaultPort();
	        return new UrlParts(protocol, host, port);
	    } catch (Exception e) {
	        logger.log(Level.FINE, "parseUrlParts failed for {0}: {1}", new Object[]{urlStr, e.getMessage()});
	        return null;
	    }
	}
	
    /**
     * Finds the silent-install integration key by name and deletes it through the API, returning a
     * status JSON from buildSuccess or buildFailure. A missing key, or one already marked deleted,
     * counts as success. A successful delete writes a user audit entry and a system log entry.
     * Exceptions become a failure response.
     */
    public JSONObject deleteSilentInstallKey() throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String productName = ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "ServiceDesk Plus";
        try {
            Criteria criteria = new Criteria(Column.getColumn("IntegrationKeyDefinition", "NAME"), SILENT_KEY_NAME, QueryConstants.EQUAL);
            DataObject apiKeyDO = DataAccessUtil.getInstance().get("IntegrationKeyDefinition", criteria);
            if (apiKeyDO == null || !apiKeyDO.containsTable("IntegrationKeyDefinition")) {
                return buildSuccess(bnd.getString("uemserver.remove.key.not.found", new Object[]{productName}));
            }

            // Only the first row with this name is considered.
            Row keyRow = apiKeyDO.getFirstRow("IntegrationKeyDefinition");
            Long keyId = keyRow.getLong("ID");
            String keyStatus = keyRow.getString("STATUS");

            if ("deleted".equalsIgnoreCase(keyStatus)) {
                return buildSuccess(bnd.getString("uemserver.remove.key.already.deleted", new Object[]{productName}));
            }

            APIRequest deleteKey = SDPAPIUtil.invokeDeleteAPI(
                "integration_key",
                keyId,
                null,
                ServiceDeskUtil.getInstance().getUserId(),
                true, true, false, null
            );

            if (deleteKey.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                JSONObject userAudit = new JSONObject();
                userAudit.put("action", EntityOperation.DELETE);
                userAudit.put("module", "Inventory");
                userAudit.put("module_id", 0);
                userAudit.put("sub_module", "");
                userAudit.put("mode", "application");
                userAudit.put("name", SILENT_KEY_NAME + " removed due to UEM integration removed");
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);

                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", SILENT_KEY_NAME + " removed due to UEM integration removed", " ", 2, 3);

                return buildSuccess(bnd.getString("uemserver.remove.key.deleted", new Object[]{productName}));
            } else {
                return buildFailure(bnd.getString("uemserver.remove.key.delete.failure", new Object[]{productName}));
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while deleting Integration Key: {0}", e.getMessage());
            return buildFailure(bnd.getString("uemserver.remove.key.delete.exception", new Object[]{productName}));
        }
    }
    public static JSONObject buildSuccess(String msg) throws JSONException {
        return buildResponse(STATUS_SUCCESS, msg);
    }

    public static JSONObject buildFailure(String msg) throws JSONException {
        return buildResponse(STATUS_FAILED, msg);
    }

    /**
     * Creates a JSON object with status and message; isSuccess reads the status back.
     */
    public static JSONObject buildResponse(String status, String msg) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", status);
        json.put("message", msg);
        return json;
    }

    /**
     * A missing status reads as an empty string, so the result is false.
     */
    public static boolean isSuccess(JSONObject json) {
        return STATUS_SUCCESS.equalsIgnoreCase(json.optString("status"));
    }
    /**
     * Allowed only outside an MSP license, when DC is configured and its build number is at least
     * 114254001. Any exception gives false.
     */
    public Boolean uemLogsDownloadAllowed() {
        Boolean allowed = false;
        if (ServiceDeskUtil.isMSPLicense()) {
            return allowed;
        }
        try {
           
                if (DCBundlingUtil.getInstance().isDCConfigured(true) && UEMMetaDataUtil.getBuildNumber() >= 114254001) {

                    allowed = true;
                }
            

        } catch (Exception e) {
            logger.log(Level.FINE, "Problem while performing uemLogsDownloadAllowed", e.getMessage());
        }
        return allowed;
    }

  /**
   * Removes the domains (DomainInfo rows and their AD server rows) and drops the cached domain
   * lists, so the next read sees the change.
   */
  public void deleteDomains(ArrayList domainIds) throws Exception {
    // AD server rows are deleted before the DomainInfo rows they join to on DOMAIN_ID.
    Object[] ids = domainIds.toArray();
    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDActiveDirectoryInfo", "DOMAIN_ID"), ids, QueryConstants.IN));
    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), ids, QueryConstants.IN));
    CacheManager.getCacheRepository().removeCachedData("ALL_DOMAINS");
    CacheManager.getCacheRepository().removeCachedData("DOMAINS_CONF");
    logger.log(Level.INFO, "Domains deleted: {0}", domainIds);
  }
}
