package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.SDPDCScanBundle;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class NodeDiscovery {

    private static Logger logger = Logger.getLogger(NodeDiscovery.class.getName());

    /**
     * Method used to get the resourceid for the other application asset id
     * @param otherAppAssetId id of the asset in the other application
     * @param scanType name of the discovery type
     * @return the mapped resourceid, or null if there is no mapping
     * @throws Exception
     */
    public Long getResourceIdForOtherAppId(Long otherAppAssetId, String scanType) throws Exception
    {
        Long scanTypeId = getDiscoveryTypeConstant(scanType);

        SelectQuery selQuery    =   new SelectQueryImpl( Table.getTable("Resources_OtherAppsMap"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"));

        // 0 is the "equal" comparator
        Criteria c =    new Criteria(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"), otherAppAssetId, 0);
        c   =   c.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), scanTypeId, 0));
        selQuery.setCriteria(c);

        DataObject dobj =   DataAccessUtil.getInstance().get(selQuery);

        // The table is absent from the data object when no mapping row matched.
        if( dobj.containsTable("Resources_OtherAppsMap") )
        {
            // If several mappings match, only the first row's resource id is returned.
            Row     row =   dobj.getFirstRow("Resources_OtherAppsMap");
            return (Long)row.get("RESOURCEID");
        }

        return null;
    }

    /**
     * This method will return the data object with the resources and their
     * Resources_OtherAppsMap rows for the given scan type
     * @param scanType name of the discovery type
     * @return the data object holding the mapped resources
     * @throws Exception
     */
    public DataObject getResourcesOtherAppDO(String scanType) throws Exception
    {
        Long scanTypeId = getDiscoveryTypeConstant(scanType);

        SelectQuery selQuery    =   new SelectQueryImpl( Table.getTable("Resources"));
        String[]    resId       =   {"RESOURCEID"};

        // join type 2 is the inner join
        selQuery.addJoin(new Join("Resources", "Resources_OtherAppsMap", resId, resId, 2));

        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"));
        selQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        selQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));

        // Unlike the single-id lookup, this filters on the scan type only, so every mapped
        // resource of that type is returned.
        Criteria    c       =   new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), scanTypeId, 0);
        selQuery.setCriteria(c);

        DataObject  dobj    =   DataAccessUtil.getInstance().get(selQuery);

        return dobj;
    }

    /**
     * Launch a bulk scan in DC for the DC resource ids of the bundle, store the returned
     * job id in the bundle and schedule the jobs in SDP
     * @param scanBundle the bundle to scan
     * @return the same bundle
     * @throws Exception
     */
    public SDPDCScanBundle launchBulkScanInDC(SDPDCScanBundle scanBundle) throws Exception {
        DCAPIChannel apiChannel = DCAPIChannel.getInstance();
        List<Long> dcResIds = scanBundle.getAllDCResourceIds();
        logger.log(Level.INFO, "Scanning DC Ids{0}", new Object[]{dcResIds});
        // An empty id list skips the DC call entirely and returns the bundle unchanged.
        if(!dcResIds.isEmpty()) {
            JSONObject response = apiChannel.initiateBulkWorkstationScan(dcResIds, scanBundle.getApiKey());
            logger.log(Level.INFO, "bulk scan initiate response :: {0}", new Object[]{response});
            // getString throws if the response has no status; any status other than success
            // returns the bundle with nothing scheduled.
            if("success".equals(response.getString("status"))) {  // no i18n
                Long dcJobId = response.optLong("jobID"); // no i18n
                // optLong yields 0 when jobID is absent or not numeric, so a success response
                // without a usable job id takes the else branch instead of being stored.
                if(dcJobId != null && dcJobId != 0)
                {
                    scanBundle.setDCJobId(dcJobId);
                    Boolean isJobScheduled = scanBundle.scheduleJobs(scanBundle.getAudiToken());
                    if(!isJobScheduled)
                    {
                        logger.log(Level.SEVERE, "Failed to schedule job in SDP for the following SDP-DC scan bundle: "); // no i18n
                    }
                }
                else
                {
                    String statusMessage = response.optString("statusMessage");
                    // Only this exact status message schedules jobs, with the
                    // SCAN_ALREADY_INITIATED marker; any other success without a job id leaves the
                    // bundle unscheduled.
                    if("Scan already initiated for the given resource".equals(statusMessage)) // no i18n
                    {
                        scanBundle.scheduleJobs(scanBundle.getAudiToken(), "SCAN_ALREADY_INITIATED");   // no i18n
                    }
                }
            }
        }
        return scanBundle;
    }

    /**
     * Looks up the Unknown Workstation product for the component type, calling getOrAddProduct
     * with true first and with false only when that returns null.
     */
    private JSONObject getOrAddUnknownWorkstationProduct(Long componentTypeId) throws Exception
    {
        JSONObject productJsonRes   =   AssetUtil.getInstance().getOrAddProduct(true, "Unknown Workstation", null, componentTypeId);
        if(productJsonRes!=null)
        {
            return productJsonRes;
        }
        return AssetUtil.getInstance().getOrAddProduct(false, "Unknown Workstation", null, componentTypeId);
    }

    /**
     * Builds the network JSON from a network row; a non-null ipAddress replaces the row's
     * IPADDRESS value.
     */
    private JSONObject createNetworkInfoJSON(Row networkRow, String ipAddress) throws Exception
    {
        JSONObject networkInfo  =   new JSONObject();
        // A null ipAddress falls back to the IPADDRESS column of the row.
        if(ipAddress != null)
        {
            networkInfo.put("ip_address", ipAddress);
        }
        else {
            networkInfo.put("ip_address", networkRow.getString("IPADDRESS"));
        }
        networkInfo.put("id", networkRow.getLong("NETWORKID"));
        networkInfo.put("description", networkRow.getString("NICDESCRIPTION"));
        networkInfo.put("dhcp_server", networkRow.getString("DHCPSERVER"));
        networkInfo.put("gateway", networkRow.getString("GATEWAY"));
        networkInfo.put("ipnet_mask", networkRow.getString("IPNETMASK"));
        networkInfo.put("is_dhcp", networkRow.getBoolean("IS_DHCP"));
        networkInfo.put("mac_address", networkRow.getString("MACADDRESS"));
        networkInfo.put("network", networkRow.getString("NETWORK"));
        networkInfo.put("nic_lease", networkRow.getString("NICLEASE"));
        networkInfo.put("name", networkRow.getString("NICNAME"));

        return networkInfo;
    }

}
