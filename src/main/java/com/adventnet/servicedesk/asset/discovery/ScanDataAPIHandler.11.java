package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads software metering data from scan documents, updates scan tokens and
 * system records, and checks whether installed software differs from what a
 * scan reported.
 */
public class ScanDataAPIHandler {

    private static final Logger LOGGER = Logger.getLogger(ScanDataAPIHandler.class.getName());

    /**
     * Maps each metered software name to its user list. Only the first MeterSoftware element is
     * read. A missing element gives an empty table.
     */
    private Hashtable<String, ArrayList> retrieveSoftwareMeteringData(Document doc) {
        Hashtable<String, ArrayList> swMeteringHash = new Hashtable<>();
        try {
            Node meterSoftwareNode = doc.getElementsByTagName("MeterSoftware").item(0);
            if (meterSoftwareNode != null) {
                ArrayList<String> swList = getSwNameArray(meterSoftwareNode);
                HashMap<String, String> reconciledSwMap = SoftwareUtil.getInstance().getReconciledSoftwareMap(swList);
                NodeList nodeList = meterSoftwareNode.getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node currNode = nodeList.item(i);
                    // Only child elements whose name contains "MeterSoftware" and that have
                    // attributes are taken, so text and whitespace nodes are skipped.
                    if (currNode.getNodeName().contains("MeterSoftware") && currNode.hasAttributes()) {
                        ArrayList<String> meterUsersList = XMLUtil.getInstance().getInfoList(currNode);
                        String meterSwName = ((Element) currNode).getAttribute("Name");
                        // The scanned name is replaced by its reconciled name when one exists. If
                        // two entries end up with the same name, the later one overwrites the
                        // earlier.
                        if (reconciledSwMap != null && reconciledSwMap.containsKey(meterSwName)) {
                            meterSwName = reconciledSwMap.get(meterSwName);
                        }
                        swMeteringHash.put(meterSwName, meterUsersList);
                    }
                }
            }
        } catch (Exception e) {
            // On an error, the entries collected so far are still returned.
            LOGGER.log(Level.SEVERE, "Exception occurred while retrieving SWMeteringData {0}", new Object[]{e});
        }
        return swMeteringHash;
    }

    /**
     * Once the system is added , we need to update the resource id in scantoken
     * table
     *
     * @param scanTokenId
     * @param resourceId
     * @throws Exception
     */
    public void fillResourceIdForScanTokens(Long scanTokenId, Long resourceId) throws Exception {
        // Unlike the other updates here, failures propagate to the caller.
        UpdateQueryImpl uql = new UpdateQueryImpl("ScanToken");
        Criteria crit = new Criteria(Column.getColumn("ScanToken", "SCANTOKENID"), scanTokenId, 0);
        uql.setCriteria(crit);
        uql.setUpdateColumn("RESOURCEID", resourceId);
        DataAccessUtil.getInstance().update(uql);
    }

    /**
     * Looks up an asset operation source by exact name. A failed call throws. When several sources
     * match, the id of the first one is used.
     */
    private Long getScanOperationSourceId(String name) throws Exception {

        JSONObject listInfo = new JSONObject();

        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("field", "name");
        searchCriteria.put("values", name);
        searchCriteria.put("condition", "eq");
        searchCriteria.put("logical_operator", "and");
        listInfo.put("search_criteria", searchCriteria);
        APIRequest apiReq = SDPAPIUtil.invokeListAPICall("asset_operation_source", listInfo, null, null, Boolean.TRUE, Boolean.TRUE);
        if (!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
            throw new Exception("Exception while getting the Scan operation.");
        }
        return apiReq.er.getResultJSON(EntityOperation.GET).getJSONArray("asset_operation_source").getJSONObject(0).getLong("id");
    }

    private void updateLastAgentScanTime(Long ws, Hashtable ht) {
        try {
            Properties scanAgentInfo = (Properties) ht.get("ScanAgentInfo");
            // If ScanAgentInfo is present, only its currentScanTime is used. When that key is
            // missing there, the top-level currentScanTime is not tried and only the warning is
            // logged.
            String lastAgentScanTime = scanAgentInfo == null ? (String) ht.get("currentScanTime") : (String) scanAgentInfo.get("currentScanTime");
            if (lastAgentScanTime != null && !lastAgentScanTime.isEmpty())  {
                UpdateQuery updateQuery = new UpdateQueryImpl("SystemInfo");
                updateQuery.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), ws, 0));
                updateQuery.setUpdateColumn("LASTAGENTSCANTIME", lastAgentScanTime);
                ResourcesUtil.getInstance().update(updateQuery);
            } else {
                LOGGER.log(Level.WARNING, "lastAgentScanTime is null or empty for wsId: {0}", new Object[]{ws});
            }
        } catch (Exception e) {
            // Failures are logged and not thrown, so a missed update does not stop the caller.
            LOGGER.log(Level.SEVERE, "Exception occurred while updating lastagentscantime to systeminfo table {0}", new Object[]{e});
        }
    }

    /**
     * Returns true on the first stored field that differs from the request row, checking in order:
     * version, location, file size, install time, product id and key, then usage type. A field is
     * compared only when the request has its key and the stored value is not null. The
     * SoftwareInfo row for the given id is expected to be present in alreadyInstalledDO.
     */
    private boolean hasSoftwareDiff(JSONObject softwareRow, DataObject alreadyInstalledDO) throws Exception {
        Long id = softwareRow.getLong("id");
        Row softwareInfoRow = alreadyInstalledDO.getRow("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), id, 0));
        String version = softwareInfoRow.getString("FILEVERSION");
        if (softwareRow.has("version") && version != null && !(version.equals(softwareRow.getString("version")))) {
            return true;
        }
        String location = softwareInfoRow.getString("LOCATION");
        if (softwareRow.has("location") && location != null && !(location.equals(softwareRow.getString("location")))) {
            return true;
        }
        String file_size = softwareInfoRow.getString("FILESIZE");
        if (softwareRow.has("file_size") && file_size != null && !(file_size.equals(softwareRow.getString("file_size")))) {
            return true;
        }
        Long installedOn = softwareInfoRow.getLong("FILECREATEDTIME");
        if (softwareRow.has("installed_on") && installedOn != null) {
            // installed_on arrives as an object, and only its "value" number is compared with
            // FILECREATEDTIME.
            Long installedOnTime = softwareRow.getJSONObject("installed_on").getLong("value");
            if (!installedOn.equals(installedOnTime)) {
                return true;
            }
        }
        Row swInstallationKeyInfoRow = alreadyInstalledDO.getRow("SWInstallationKeyInfo", new Criteria(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID"), id, 0));
        if (swInstallationKeyInfoRow != null) {
            String productId = swInstallationKeyInfoRow.getString("PRODUCTID");
            if (softwareRow.has("product_id") && productId != null) {
                String productIdToCheck = softwareRow.optString("product_id");
                // An empty request value is compared as "-", so an empty product id in the request
                // matches a stored "-".
                if ("".equals(productIdToCheck)) {
                    productIdToCheck = "-";
                }
                if (!productId.equals(productIdToCheck)) {
                    return true;
                }
            }
            String productKey = swInstallationKeyInfoRow.getString("PRODUCTKEY");
            if (softwareRow.has("product_key") && productKey != null) {
                String productKeyToCheck = softwareRow.optString("product_key");
                // Same "-" rule as the product id.
                if ("".equals(productKeyToCheck)) {
                    productKeyToCheck = "-";
                }
                if (!productKey.equals(productKeyToCheck)) {
                    return true;
                }
            }
        }
        Row swUsageInfoRow = alreadyInstalledDO.getRow("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), id, 0));
        if (swUsageInfoRow != null) {
            Long typeId = swUsageInfoRow.getLong("SOFTWAREUSAGETYPEID");
            // The usage type row for the stored type id is expected to be in alreadyInstalledDO as
            // well.
            Row swUsageTypeRow = alreadyInstalledDO.getRow("SWUsageTypes", new Criteria(Column.getColumn("SWUsageTypes", "TYPEID"), typeId, 0));
            String typeName = swUsageTypeRow.getString("TYPENAME");
            if (softwareRow.has("usage") && typeName != null) {
                String typeNameFromJson = softwareRow.getJSONObject("usage").getString("name");
                if (!typeName.equals(typeNameFromJson)) {
                    return true;
                }
            }
        }
        return false;
    }
}
