package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class AssetUtil {

    /**
     * Fills request attributes for the asset detail view: currentHWData and wsdetails (the same
     * object), lastAuditData, rdsOptions, wsDetailsHash, resourceDetailsDO and ciId. The request
     * must already carry a Boolean "isWorkstation"; if it is missing, unboxing it throws a
     * NullPointerException.
     */
    public void setWSDetails(Long wsId, HttpServletRequest request)
            throws Exception {
        HashMap wsDetailsHash = new HashMap();

        boolean isWorkstation = ((Boolean) request.getAttribute("isWorkstation")).booleanValue();
        DataObject currentHWData = null;
        DataObject lastAuditData = null;

        if (isWorkstation) {
            currentHWData = AssetUtil.getInstance().getWorkstationInfo(wsId);
            // VMHosts and VMInfo are merged into the workstation data so the isHost and isVirtual
            // checks below can see them. An empty result is not merged.
            DataObject vmDO = getHWInfo(new String[]{"VMHosts", "VMInfo"}, wsId);
            if (!vmDO.isEmpty()) {
                currentHWData.merge(vmDO);
            }
        } else {
            currentHWData = AssetUtil.getInstance().getResourceDetails(wsId);
        }
		
        request.setAttribute("currentHWData", currentHWData);
        request.setAttribute("wsdetails", currentHWData);

        String name = null;
        String mbRamMemory = "-";
        String mbVirtualMemory = "-";
        String address = null;
        String product = null;
        String state = null;
        String resourceTag = null;
        String resourceSlNo = null;
        String barCode = null;
        String vendorName = null;
        String acqDate = null;
        String expDate = null;
        String warrantyExpDate = null;
        String partno = null;
        String POnumber = null;
        String leaseStart = null;
        String leaseEnd = null;
        String region = null;

        String site = null;
        String location = null;

        String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
        String currentAssetValue = null;
        String componentTypeStr = null;
        String osName = "-"; //NO18N
        String ownerDetails = null;
        String scanStatus = null;
        String agentVersion = "-";
        String domainNameForSummary = "-";
        String loggedUser = "-";
        String cpuName = "";
        String serviceTag = "";
        String scanTime = "";
        String errorString = null;
        String errorMessage = null;
        String ownerType = null;
        String ownerName = null;
        String ownerId = null;
        String vmHostName = null;
        String scanType = "-";
        String scanMode = "-";

        // CurrentCost may be absent from the map. The null case is handled where currentAssetValue
        // is built.
        Double currentBookValue = (Double) AssetCostUtil.getInstance().getAssetCostsAsHashMap(wsId).get("CurrentCost");

        boolean displayPONo = false;
        boolean displayLocation = false;
        boolean isAssociated = false;
        boolean isWSInExpiredDisposedState = false;
        boolean isAgentInstalled = false;
        boolean isHost = false;
        boolean isSoftware = false;
        boolean isPersonal = false;
        boolean isVirtual = false;
        boolean isDelta = false;
        boolean isScanEnabled = false;

        // Long variables
        Long poId = null;
        Long componentTypeID = null;
        Long siteId = null;
        Long userId = null;
        Long componentId = null;
        Long vmHostId = null;
        // Row variables
        Row resourceRow = null;
        Row systemInfoRow = null;
        Row memoryInfoRow = null;
        Row processorInfoRow = null;
        Row keyboardInfoRow = null;
        Row monitorInfoRow = null;
        Row networkDomainInfoRow = null;
        Row resourceLeaseRow = null;
        Row componentTypeRow = null;
        Row osInfoRow = null;

        // primitive transformations on currentDO

        if (currentHWData.containsTable("SystemInfo")) {
            systemInfoRow = currentHWData.getFirstRow("SystemInfo");
            // Unboxing requires ISAGENTINSTALLED to be non-null whenever SystemInfo is present.
            isAgentInstalled = (Boolean) systemInfoRow.get("ISAGENTINSTALLED");
            loggedUser = (String) systemInfoRow.get("LOGGEDUSER");
			serviceTag = (String) systemInfoRow.get("SERVICETAG");
        }

        if (currentHWData.containsTable("ComponentType")) {
            componentTypeRow = currentHWData.getFirstRow("ComponentType");
            componentTypeStr = (String) componentTypeRow.get("COMPONENTTYPENAME");
            componentTypeID = (Long) componentTypeRow.get("COMPONENTTYPEID");
        }

        if (currentHWData.containsTable("OsInfo")) {
            osInfoRow = currentHWData.getFirstRow("OsInfo");
            osName = (String) osInfoRow.get("OSNAME"); //NO18N
        }

        if (currentHWData.containsTable("VMHosts")) {
            isHost = true;
        }

        if (currentHWData.containsTable("VMInfo")) {
            isVirtual = true;
			// HOSTID refers to another workstation. Its name is read from SystemInfo by that id,
			// and stays null when there is no host id.
			vmHostId =(Long) currentHWData.getFirstValue("VMInfo", "HOSTID");
			if(vmHostId != null){
				vmHostName = (String)DBUtilities.getInstance().getResultObject("SystemInfo",new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),vmHostId , 0), "WORKSTATIONNAME"); //No I18n
			}
        }

        // Memory is stored in kilobytes and converted for display. A null column leaves the "-"
        // default.
        if (currentHWData.containsTable("MemoryInfo")) {
            memoryInfoRow = currentHWData.getFirstRow("MemoryInfo");
            Long ramMemory = (Long) memoryInfoRow.get("TOTALMEMORY");
            if (ramMemory != null) {
                mbRamMemory = AssetUtil.convertKilobyteIntoDisplayString(ramMemory);
            }
            ramMemory = (Long) memoryInfoRow.get("VIRTUALMEMORY");
            if (ramMemory != null) {
                mbVirtualMemory = AssetUtil.convertKilobyteIntoDisplayString(ramMemory);
            }
        }
        if (currentHWData.containsTable("ProcessorInfo")) {
            processorInfoRow = currentHWData.getFirstRow("ProcessorInfo");
            cpuName = (String) processorInfoRow.get("CPUNAME");
        }
        if (currentHWData.containsTable("KeyboardInfo")) {
            keyboardInfoRow = currentHWData.getFirstRow("KeyboardInfo");
        }

        if (currentHWData.containsTable("MonitorInfo")) {
            monitorInfoRow = currentHWData.getFirstRow("MonitorInfo");
        }

        if (currentHWData.containsTable("NetworkDomainInfo")) {
            networkDomainInfoRow = currentHWData.getFirstRow("NetworkDomainInfo");
        }

        currentHWData.getRows("DriveInfo");
        currentHWData.getRows("PhysicalDriveInfo");
        currentHWData.getRows("HardDiskInfo");
        currentHWData.getRows("MouseInfo");
        currentHWData.getRows("NetworkInfo");
        currentHWData.getRows("NetworkDnsInfo");

        DataObject userData = getInstance().getUserInfoForWS(wsId);

        Row userRow = null;
        Row userContactRow = null;
        if (userData.containsTable("AaaUser")) {
            userRow = userData.getFirstRow("AaaUser");
            userId = (Long) userRow.get("USER_ID");
        }

        if (userData.containsTable("AaaContactInfo")) {
            userContactRow = userData.getFirstRow("AaaContactInfo");
        }
        Row userInfoRow = null;
        if (userData.containsTable("SystemUserInfo")) {
            userInfoRow = userData.getFirstRow("SystemUserInfo");
        }

        Row deptRow = null;
        if (userData.containsTable("DepartmentDefinition")) {
            deptRow = userData.getFirstRow("DepartmentDefinition");
        }
        Row domainRow = null;
        // The link row is swapped for the DomainInfo row. It becomes null when the domain lookup
        // returns nothing.
        if (currentHWData.containsTable("SystemInfoDomain")) {
            domainRow = currentHWData.getFirstRow("SystemInfoDomain");
            Long domainId = (Long) domainRow.get("DOMAINID");
            DataObject domainDo = ScanUtil.getInstance().getDomainInfo(domainId);
            domainRow = null;
            if (!domainDo.isEmpty()) {
                domainRow = domainDo.getFirstRow("DomainInfo");
            }
        }

        // Workstation data from getWorkstationInfo is looked up separately from the resource
        // record. For other assets, currentHWData already came from getResourceDetails and is
        // reused here.
        DataObject resourceDetailsDO = null;
        if (isWorkstation) {
            resourceDetailsDO = AssetUtil.getInstance().getResourceDetails(wsId);
        } else {
            resourceDetailsDO = currentHWData;
        }

        Long resourceId = null;
        Long ciId = null;

        if (resourceDetailsDO.containsTable("Resources")) {
            resourceRow = resourceDetailsDO.getFirstRow("Resources");
            name = (String) resourceRow.get("RESOURCENAME");
            componentId = (Long) resourceRow.get("COMPONENTID");

            product = (String) resourceDetailsDO.getFirstValue("ComponentDefinition", "COMPONENTNAME");
            partno = (String) resourceDetailsDO.getFirstValue("ComponentDefinition", "PARTNO");
            if (partno == null) {
                partno = "-";
            }
            state = (String) resourceDetailsDO.getFirstValue("ResourceState", "DISPLAYSTATE");
            // Unboxing requires ISSCANENABLED to be non-null.
            isScanEnabled = (Boolean) resourceDetailsDO.getFirstValue("ResourceState", "ISSCANENABLED");
            resourceId = (Long) resourceRow.get("RESOURCEID");

			resourceTag = (String) resourceRow.get("ASSETTAG");
            if (resourceTag == null || resourceTag.equals("")) {
                resourceTag = "-";
            }
            resourceSlNo = (String) resourceRow.get("SERIALNO");
            if (resourceSlNo == null || resourceSlNo.equals("")) {
                resourceSlNo = "-";
            }
            Long barCodeId = (Long) resourceRow.get("BARCODEID");
            if (barCodeId != null) {
                barCode = (String) resourceDetailsDO.getFirstValue("Barcodes", "BARCODE");
            }
            if (barCode == null || barCode.equals("")) {
                barCode = "-";
            }
            Long vendorId = (Long) resourceRow.get("VENDORID");
            if (vendorId != null) {
                vendorName = VendorUtil.getInstance().getVendorName(vendorId);
            } else {
                vendorName = "-";
            }
            Long acqDateLong = (Long) resourceRow.get("ACQUISITIONDATE");

            // A null or zero date counts as unset and shows "-". The same rule applies to expiry
            // and warranty dates.
            if (acqDateLong != null && acqDateLong != 0) {
                acqDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), acqDateLong, "N/A");
            } else {
                acqDate = "-";
            }

            Long expiryDateLong = (Long) resourceRow.get("EXPIRYDATE");
            if (expiryDateLong != null && expiryDateLong != 0) {
                expDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), expiryDateLong, "N/A");
            } else {
                expDate = "-";
            }

            Long warrantyExpDatelong = (Long) resourceRow.get("WARRANTYEXPIRY");

            if (warrantyExpDatelong != null && warrantyExpDatelong != 0) {

                warrantyExpDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), warrantyExpDatelong, "N/A");
            } else {
                warrantyExpDate = "-";
            }

            if (resourceDetailsDO.containsTable("ResourceOwner")) {
                ownerDetails = getInstance().getOwnerDetails(resourceDetailsDO, request);
            }
            // Unboxing requires ISPERSONAL to be non-null.
            isPersonal = (Boolean) resourceRow.get("ISPERSONAL");
            address = (String) resourceRow.get("IPADDRESSES");
        }
        if (resourceDetailsDO.containsTable("PurchaseOrder")) {
            POnumber = (String) resourceDetailsDO.getFirstValue("PurchaseOrder", "POCUSTOMID");
            poId = (Long) resourceDetailsDO.getFirstValue("PurchaseOrder", "PURCHASEORDERID");
            displayPONo = true;
        }
        // The PO number is shown only when both the custom id and the PO id are present. Otherwise
        // the flag is cleared and "-" is shown, even if the table was there.
        if ((POnumber == null)|| (poId == null)) {
             displayPONo = false;
             POnumber="-";
        }

        if (resourceDetailsDO.containsTable("ResourceLease")) {

            resourceLeaseRow = resourceDetailsDO.getFirstRow("ResourceLease");

            // Unlike the resource dates above, only null falls back to "-" here. A zero time is
            // passed to the formatter.
            Long leaseStartLong = (Long) resourceLeaseRow.get("STARTTIME");
            if (leaseStartLong != null) {
                leaseStart = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), leaseStartLong, "N/A");
            } else {
                leaseStart = "-";
            }
            Long leaseEndLong = (Long) resourceLeaseRow.get("ENDTIME");
            if (leaseEndLong != null) {
                leaseEnd = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), leaseEndLong, "N/A");
            } else {
                leaseEnd = "-";
            }
        }
        if (resourceDetailsDO.containsTable("Resources")) {
            Row resourceLocationRow = resourceDetailsDO.getFirstRow("Resources");
            if (resourceLocationRow.get("LOCATION") != null) {
                location = (String) resourceLocationRow.get("LOCATION");
            }
            // An empty string, the literal "null" and "-" all count as no location.
            if((location != null) && !("".equals(location)) && !(location.equals("null")) && !(location.equals("-"))){
                displayLocation=true;
            }
        }
        if (resourceDetailsDO.containsTable("RegionDefinition")) {
            region = (String) resourceDetailsDO.getFirstValue("RegionDefinition", "REGIONNAME");
            // Presence of the region or site table alone sets displayLocation, even if the name is
            // later normalised to "-".
            displayLocation=true;
        }
        if (resourceDetailsDO.containsTable("SDOrganization")) {
            site = (String) resourceDetailsDO.getFirstValue("SDOrganization", "NAME");
            siteId = (Long) resourceDetailsDO.getFirstValue("SDOrganization", "ORG_ID");
            displayLocation=true;
        }

        if (region == null || region.equals("")) {
            region = "-";
        }
        if (site == null || site.equals("")) {
            site = "-";
        }

        if (location == null || location.equals("")) {
            location = "-";
        }
        if (resourceDetailsDO.containsTable("ResourceAssociation")) {
            isAssociated = true;
        }
        // Zero and null cost both display as "-". Locale.US fixes '.' as the decimal separator
        // whatever the server locale is. The pattern gives two decimals and no grouping, so 1234.5
        // becomes "1234.50". DecimalFormat rounds half-even, so 0.125 becomes "0.12".
        if ((currentBookValue != null) && (currentBookValue != 0)) {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
            NumberFormat nf = new DecimalFormat("############0.00", dfs);
            currentAssetValue = nf.format(new Double(currentBookValue.toString()));
        } else {
            currentAssetValue = "-";
        }

        if (currentHWData.containsTable("AgentInfo")) {
            Row aiRow = currentHWData.getFirstRow("AgentInfo");
            agentVersion = (String) aiRow.get("AGENTVERSION");
            if (agentVersion == null) {
                agentVersion = "-";
            }
        }

        if (currentHWData.containsTable("SystemInfoDomain")) {
            Row systemDomainRow = currentHWData.getFirstRow("SystemInfoDomain");
            Long domainId = (Long) systemDomainRow.get("DOMAINID");
            if (domainId != null) {
                DataObject domainDO = ScanUtil.getInstance().getDomainInfo(domainId);
                if (!domainDO.isEmpty() && domainDO.containsTable("DomainInfo")) {
                    domainNameForSummary = (String) domainDO.getFirstValue("DomainInfo", "DOMAINNAME");
                }
            }
        }

        // Owner fields are overwritten in this order: department, then user, then asset. When
        // several of these tables are present, the asset owner wins. Each id column must be
        // non-null for the toString call.
        if (resourceDetailsDO.containsTable("DepartmentDefinition")) {
            Row depRow = resourceDetailsDO.getFirstRow("DepartmentDefinition");
            ownerName = (String) depRow.get("DEPTNAME");
            ownerId = ((Long) depRow.get("DEPTID")).toString();
            ownerType = "Dept"; //No I18N
        }

        if (resourceDetailsDO.containsTable("AaaUser")) {
            Row aaaUserRow = resourceDetailsDO.getFirstRow("AaaUser");
            ownerName = (String) aaaUserRow.get("FIRST_NAME");
            // ISVIPUSER is put only outside asset builds and only when SDUser is present, so the
            // key may be absent from the map.
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && resourceDetailsDO.containsTable("SDUser")){
                Row sdRow = resourceDetailsDO.getFirstRow("SDUser");
                Boolean isVIPUser=(Boolean)sdRow.get("ISVIPUSER");
                wsDetailsHash.put("ISVIPUSER",isVIPUser);
            }
            ownerId = ((Long) aaaUserRow.get("USER_ID")).toString();
            ownerType = "user"; //No I18N
        }

        if (resourceDetailsDO.containsTable("AssetToAssetResource")) {
            Row assetRow = resourceDetailsDO.getFirstRow("AssetToAssetResource");
            ownerName = (String) assetRow.get("RESOURCENAME"); // No I18N
            ownerId = ((Long) assetRow.get("RESOURCEID")).toString();
            ownerType = "Asset"; // No I18N
        }

        boolean isITAsset = false;
        // Both tables are needed. Only TYPE "Asset" with CATEGORY "IT" qualifies, and a null TYPE
        // or CATEGORY throws.
        if (resourceDetailsDO.containsTable("ResourceType") && (resourceDetailsDO.containsTable("ResourceCategory"))) {

            Row resourceTypeRow = resourceDetailsDO.getFirstRow("ResourceType");
            String resourceType = (String) resourceTypeRow.get("TYPE");
            Row resourceCategoryRow = resourceDetailsDO.getFirstRow("ResourceCategory");
            String resourceCategory = (String) resourceCategoryRow.get("CATEGORY");
            if (resourceType.equals("Asset") && resourceCategory.equals("IT")) {
                isITAsset = true;
            }
        }
        // IT assets get a freshly constructed DataObject. For all other assets lastAuditData stays
        // null in the request.
        if(isITAsset){
                lastAuditData = DataAccessUtil.getInstance().constructDataObject();
        }
        
        request.setAttribute("lastAuditData", lastAuditData);
        // Requires state to be non-null, which only happens when the Resources table supplied
        // DISPLAYSTATE. Otherwise equals throws a NullPointerException.
        isWSInExpiredDisposedState = (state.equals("Expired") || state.equals("Disposed"));
        DepreciationUtil dUtil = new DepreciationUtil();
        // This flag is stored under the key "isSWLicenseForAction".
        if (dUtil.isSwOrConsumableType(componentId)) {
            isSoftware = true;
        }

        request.getHeader("User-Agent");

        // The options depend on osName, which stays "-" when there is no OsInfo table.
        ArrayList rdsList = getRDSMethods(osName);
        request.setAttribute("rdsOptions", rdsList);

        // These keys are read by name from the request attribute. Renaming one breaks its readers.
        // scanStatus, scanType, scanMode, scanTime, errorString, errorMessage and isDelta keep
        // their initial values in this method.
        wsDetailsHash.put("name", name);
        wsDetailsHash.put("mbRamMemory", mbRamMemory);
        wsDetailsHash.put("mbVirtualMemory", mbVirtualMemory);
        wsDetailsHash.put("address", address);
        wsDetailsHash.put("product", product);
        wsDetailsHash.put("state",state);
        wsDetailsHash.put("resourceTag", resourceTag);
        wsDetailsHash.put("resourceSlNo", resourceSlNo);

        wsDetailsHash.put("barCode", barCode);
        wsDetailsHash.put("acqDate", acqDate);
        wsDetailsHash.put("expDate", expDate);
        wsDetailsHash.put("warrantyExpDate", warrantyExpDate);
        wsDetailsHash.put("isPersonal", isPersonal);
        wsDetailsHash.put("partno", partno);
        wsDetailsHash.put("POnumber", POnumber);
        wsDetailsHash.put("leaseStart", leaseStart);
        wsDetailsHash.put("leaseEnd", leaseEnd);

        wsDetailsHash.put("region", region);
        wsDetailsHash.put("vendorName", vendorName);
        wsDetailsHash.put("site", site);
        wsDetailsHash.put("location", location);

        wsDetailsHash.put("currency", currency);
        wsDetailsHash.put("currentAssetValue", currentAssetValue);
        wsDetailsHash.put("displayPONo", displayPONo);
        wsDetailsHash.put("displayLocation", displayLocation);

        wsDetailsHash.put("isAssociated", isAssociated);

        wsDetailsHash.put("isSWLicenseForAction", isSoftware);

        wsDetailsHash.put("isWSInExpiredDisposedState", isWSInExpiredDisposedState);
        wsDetailsHash.put("isHost", isHost);
		wsDetailsHash.put("isAgentInstalled", isAgentInstalled);
        //Ids
		wsDetailsHash.put("poId", poId);
        wsDetailsHash.put("siteId", siteId);
        wsDetailsHash.put("userId", userId);

		wsDetailsHash.put("osName", osName);
		wsDetailsHash.put("componentTypeStr", componentTypeStr);
		wsDetailsHash.put("componentTypeID", componentTypeID);
		wsDetailsHash.put("ownerDetails", ownerDetails);
		wsDetailsHash.put("scanStatus", scanStatus);
		wsDetailsHash.put("agentVersion", agentVersion);
		wsDetailsHash.put("domainNameForSummary", domainNameForSummary);
		wsDetailsHash.put("loggedUser", loggedUser);
		wsDetailsHash.put("cpuName", cpuName);
		wsDetailsHash.put("serviceTag", serviceTag);
		wsDetailsHash.put("scanTime", scanTime);
		wsDetailsHash.put("errorString", errorString);
		wsDetailsHash.put("errorMessage", errorMessage);

		wsDetailsHash.put("ownerName", ownerName);
        wsDetailsHash.put("ownerId", ownerId);
        wsDetailsHash.put("ownerType", ownerType);
        wsDetailsHash.put("isITAsset", isITAsset);
        wsDetailsHash.put("isVirtual", isVirtual);
        wsDetailsHash.put("vmHostName",vmHostName);
        wsDetailsHash.put("vmHostId",vmHostId);
        wsDetailsHash.put("scanType",scanType);
        wsDetailsHash.put("scanMode",scanMode);
        wsDetailsHash.put("isDelta",isDelta);
        wsDetailsHash.put("isScanEnabled",isScanEnabled);

        request.setAttribute("wsDetailsHash", wsDetailsHash);
        request.setAttribute("resourceDetailsDO", resourceDetailsDO);
        // ciId is never assigned here, so this attribute is always null.
        request.setAttribute("ciId", ciId);
    }

    /**
     * Formats with Locale.US, two decimals and no grouping, so 1234567.891 becomes "1234567.89". A
     * null number returns "0.0" with one decimal, not the "0.00" that a zero value would give.
     */
    public String getNumberInDecimalFormat(Double number) throws Exception {
        if (number != null) {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
            NumberFormat nf = new DecimalFormat("###############0.00", dfs);
            return nf.format(new Double(number.toString()));
        } else {
            return "0.0";
        }
    }
}
