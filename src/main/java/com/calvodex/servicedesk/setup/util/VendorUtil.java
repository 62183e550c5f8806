/*
 * Provides vendor lookups and checks through two separate paths. Vendor details, names, mail IDs,
 * the deleted flag by ID, lookup by name and vendor creation go through the v3 API helpers as the
 * current thread's user. Vendor lists, the deleted flag by name and the reference checks made
 * before a delete query VendorDefinition and related tables directly through DataAccessUtil. The
 * class keeps no state apart from its lazily created singleton.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class VendorUtil {
    /**
     * Created on the first getInstance call; the method is synchronized on the class, so only one
     * instance is built.
     */
    private static VendorUtil util=null;
    public static synchronized VendorUtil getInstance() throws Exception{
        if(util == null) {
            util = new VendorUtil();
        }
        return util;
    }
    
    /**
     * Fetches one vendor by ID with a GET call as the current thread user. The returned JSON holds
     * a "vendor" object and a "response_status" object, which isDeletedVendor reads.
     */
    public JSONObject getVendorDetails(Long id, String[] fieldsRequired) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("vendor", id, null, MDHThreadLocal.getUserId(), false, false, false, null);
        
        JSONObject resultObject = apiRequest.result.getResultJSON(EntityOperation.GET);
        return resultObject;
    }

    /**
     * Works in two modes. With an ID it returns that vendor's fields with upper-cased keys, so
     * "name" becomes "NAME". With null it returns a VENDORID to NAME map of all vendors not marked
     * deleted. LinkedHashMap keeps the order in which entries were read.
     */
    public HashMap getActiveVendors(Long id) throws Exception{
        HashMap hash=new LinkedHashMap<>();
        if(id != null) {
            JSONObject vendorJson = getVendorDetails(id, null);
            JSONObject vendorDetail =vendorJson.getJSONObject("vendor");
            Iterator<String> keys = vendorDetail.keys();
            while(keys.hasNext()) {
                 String fields = keys.next();
                // Custom-field data is left out, and so are JSON nulls, because
                // JSONObject.NULL.equals(null) is true.
                if(!fields.equals("vendor_udf_fields") && !vendorDetail.get(fields).equals(null)) {
                  hash.put(fields.toUpperCase(), vendorDetail.get(fields));
                }
                   
            }
        }
        else {
            // 0 = equal
            Criteria cri =  new Criteria(Column.getColumn("VendorDefinition","ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);

            DataObject dob = new DataAccessUtil().get("VendorDefinition",cri);
            Iterator it= dob.getRows("VendorDefinition");
            while(it.hasNext()) {
               Row rows= (Row)it.next();
               hash.put(rows.get("VENDORID"), rows.get("NAME"));
            }

        }
        return hash;
    }

    /**
     * No criteria are applied, so deleted vendors are included, unlike the null-ID mode of
     * getActiveVendors.
     */
    public HashMap getAllVendors() throws Exception{
        HashMap hash=new LinkedHashMap<>();
        SelectQuery sql = new SelectQueryImpl(new Table("VendorDefinition"));
        sql.addSelectColumn(Column.getColumn("VendorDefinition","VENDORID"));
        sql.addSelectColumn(Column.getColumn("VendorDefinition","NAME"));
        DataObject dob = new DataAccessUtil().get(sql);
        Iterator it= dob.getRows("VendorDefinition");
        while(it.hasNext()) {
        Row rows= (Row)it.next();
        hash.put(rows.get("VENDORID"), rows.get("NAME"));
        }
       return hash;
    }

    /**
     * Any failure, including an unknown ID or a missing name, gives an empty string instead of an
     * exception.
     */
    public String getVendorName(Long id) throws Exception {
        try {
           JSONObject vendorJson = getVendorDetails(id, new String[]{ "name" });
           return (String) vendorJson.getJSONObject("vendor").get("name");
        }
        catch(Exception ex) {
            return "";
        }
    }

    /**
     * Each ID is parsed with Long.valueOf, so a non-numeric ID throws. IDs whose name lookup fails
     * are left out of the result.
     */
    public ArrayList<String> getVendorNames(ArrayList<String> vendorIds) throws Exception {
        ArrayList<String> vendorNames = new ArrayList<>();
        for(String id : vendorIds){
            String vendorName = getVendorName(Long.valueOf(id));
            if(vendorName != ""){
                vendorNames.add(getVendorName(Long.valueOf(id)));
            }
        }
        return vendorNames;
    }


    /**
     * Unlike getVendorName this does not catch errors, so a failed call or a missing email_id
     * propagates to the caller.
     */
    public String getVendorMailId(Long id) throws Exception{       
        JSONObject vendorJson = getVendorDetails(id, new String[]{ "email_id" });
        return (String) vendorJson.getJSONObject("vendor").get("email_id");
    }


    /**
     * Returns true when any of the given vendors has a purchase order or purchase request whose
     * status is outside poStatusids, or a contract whose status is outside contractStatusids.
     * Purchase requests are filtered with the purchase order status list.
     */
    public boolean deleteCriteriaCheck(Long[] ids,ArrayList<Long> contractStatusids, ArrayList<Long> poStatusids) throws Exception{
 
    // 8 = in, 9 = not in
    Criteria checkPurchaseOrderCriteria = new Criteria(new Column("PurchaseOrder","VENDORID"),ids,QueryConstants.IN).and(new Criteria(new Column("PurchaseOrder","STATUSID"),poStatusids.toArray(),QueryConstants.NOT_IN))   ;
    Criteria checkContractCriteria =new Criteria(new Column("MaintenanceContract","MAINTENANCEVENDOR"),ids,QueryConstants.IN).and(new Column("MaintenanceContract","STATUSID"),contractStatusids.toArray(),9);
    Criteria checkPurchaseRequestCriteria = new Criteria(new Column("PurchaseRequest","VENDORID"),ids,QueryConstants.IN).and(new Criteria(new Column("PurchaseRequest","STATUSID"),poStatusids.toArray(),QueryConstants.NOT_IN))   ;

    DataObject poDO = DataAccessUtil.getInstance().get("PurchaseOrder",checkPurchaseOrderCriteria);
    DataObject contractDO = DataAccessUtil.getInstance().get("MaintenanceContract", checkContractCriteria);
    DataObject prDO = DataAccessUtil.getInstance().get("PurchaseRequest",checkPurchaseRequestCriteria);

    // containsTable is true only when the query matched at least one row, so three empty results
    // give false.
    if(poDO.containsTable("PurchaseOrder") || prDO.containsTable("PurchaseRequest") || contractDO.containsTable("MaintenanceContract")){
        return true;
    } else {
        return false;
    }
        
    }

    /**
     * Removes the vendor's product and service associations, then returns a comma-separated list
     * of the localized module names that still reference it. For example, matches in assets and
     * purchase orders build " Inventory, Purchase," and return "Inventory, Purchase". Labels come
     * from the current user's resource bundle.
     */
    public String deleteCriteriaModuleCheck(Long id) throws Exception{
        String modules = "";
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Criteria productVendorAssodel =  new Criteria(Column.getColumn("ComponentVendor","VENDORID"), id, QueryConstants.EQUAL);
        DataObject productDO = DataAccessUtil.getInstance().get("ComponentVendor", productVendorAssodel);
        Criteria serviceVendorAssodel =  new Criteria(Column.getColumn("ServiceVendor","VENDORID"), id, QueryConstants.EQUAL);
        DataObject serviceDO = DataAccessUtil.getInstance().get("ServiceVendor", serviceVendorAssodel);
        if (productDO.containsTable("ComponentVendor") || serviceDO.containsTable("ServiceVendor")) {
            // Both deletes run when either association table has rows; a criteria with no matching
            // rows simply removes nothing.
            DataAccessUtil.getInstance().delete(productVendorAssodel);
            DataAccessUtil.getInstance().delete(serviceVendorAssodel);
        }
        Criteria assetVendor =  new Criteria(Column.getColumn("Resources","VENDORID"), id, QueryConstants.EQUAL);                                                          
        DataObject assetDO = DataAccessUtil.getInstance().get("Resources", assetVendor);
        if (assetDO.containsTable("Resources")) {
            modules = modules + " " + bnd.getString("sdp.header.inventory")+",";
        }
        Criteria licenseVendor =  new Criteria(Column.getColumn("LicenseAgreement","VENDORID"), id, QueryConstants.EQUAL);
        DataObject licenseDO = DataAccessUtil.getInstance().get("LicenseAgreement", licenseVendor);
        if (licenseDO.containsTable("LicenseAgreement")) {
            modules = modules + " " + bnd.getString("sdp.software.license.listview.licenses.filter")+",";
        }
        Criteria checkPurchaseOrderCriteria = new Criteria(new Column("PurchaseOrder","VENDORID"),id,QueryConstants.EQUAL);
        DataObject purchaseOrderData = DataAccessUtil.getInstance().get("PurchaseOrder",checkPurchaseOrderCriteria);
        if (purchaseOrderData.containsTable("PurchaseOrder")) {
            modules = modules + " " + bnd.getString("sdp.purchase.addNew.item.home")+",";
        }
        Criteria checkPurchaseRequestCriteria = new Criteria(new Column("PurchaseRequest","VENDORID"),id,QueryConstants.EQUAL);
        DataObject purchaseRequestData = DataAccessUtil.getInstance().get("PurchaseRequest",checkPurchaseRequestCriteria);
        if (purchaseRequestData.containsTable("PurchaseRequest")) {
            modules = modules + " " + bnd.getString("common.purchase.request")+",";
        }
        Criteria checkContractCriteria =new Criteria(new Column("MaintenanceContract","MAINTENANCEVENDOR"), id, QueryConstants.EQUAL);
        DataObject contractVendorData = DataAccessUtil.getInstance().get("MaintenanceContract", checkContractCriteria);
        if (contractVendorData.containsTable("MaintenanceContract")) {
            modules = modules + " " + bnd.getString("sdp.header.newcontract")+",";
        }
        if (!modules.equals("")) {
            // Drops the leading space and the trailing comma that each appended label brings.
            modules = modules.substring(1, modules.length() - 1);
        }
        return modules;
    }

    /**
     * When the API reports a failed status, the first message is thrown wrapped in an
     * SDPAPIException with code 4001. Otherwise the vendor's deleted flag is returned.
     */
    public boolean isDeletedVendor(Long id) throws Exception {
        JSONObject vendorJson = getVendorDetails(id, null);
        if (vendorJson.getJSONObject("response_status").get("status").equals("failed")) {
            JSONObject message = (JSONObject) vendorJson.getJSONObject("response_status").getJSONArray("messages").get(0);
            throw new Exception(new SDPAPIException((String) message.get("message"), 4001));
        }
        if (vendorJson.getJSONObject("vendor").getBoolean("deleted")) {
            return true;
        }
        return  false;
    }

    /**
     * Searches vendors whose name exactly matches under the entity's path plus "/vendor", and
     * returns the first match's ID. Any failure, including no match, is printed and gives null.
     */
    public Long getVendorId(String entityName, String vendorName)throws Exception{
        Entity entity = Entity.getByName(entityName);

        JSONObject searchObj = new JSONObject();
        searchObj.put("field", "name");
        searchObj.put("condition", "is");
        searchObj.put("value", vendorName);
        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("search_criteria", searchObj);
       
        String reqPath = entity.getPath()+ "/vendor";
        APIRequest req;
        Long vendorID = null;
		try {
			req = SDPAPIUtil.invokeConvenienceOperation("vendor",null,reqPath,EntityOperation.GET,new JSONObject().put("list_info", searchCriteria),null,"allowed_values",null,false,false,false,true,null,false);
			vendorID = req.result.er.getResultJSON(EntityOperation.GET).optJSONArray("vendor").getJSONObject(0).getLong("id");
		} catch (Exception e) {
			e.printStackTrace();
		}
        return vendorID;
    }

    /**
     * Creates a vendor with the given name in the base currency and returns the new vendor's ID
     * from the add response.
     */
    public Long addVendorFromModuleImport(String vendorName) throws Exception{
        Long vendorId=null;
        JSONObject vendorJSON = new JSONObject();
        vendorJSON.put("name", vendorName);

        JSONObject currencyJSON = new JSONObject();
        currencyJSON.put("id", new CurrencyUtil().getBaseCurrencyID());
        vendorJSON.put("currency", currencyJSON);


        APIRequest apiReq = SDPAPIUtil.invokeAddAPI( "vendor",null, vendorJSON, MDHThreadLocal.getUserId(),false,false,true,false,null,false,true);
        JSONObject responseObj = apiReq.er.getResultJSON(EntityOperation.ADD);
        vendorId=responseObj.getJSONObject("vendor").getLong("id");

        return vendorId;
    }

    /**
     * This name-based check reads the table directly and is true only if a row with exactly this
     * name is marked deleted.
     */
    public Boolean isDeletedVendor(String name) throws Exception{
        Criteria cri =  new Criteria(Column.getColumn("VendorDefinition","ISDELETED"), Boolean.TRUE, QueryConstants.EQUAL).and( new Criteria(Column.getColumn("VendorDefinition","NAME"), new String[]{name}, QueryConstants.IN));
        DataObject dob = new DataAccessUtil().get("VendorDefinition",cri);
        if(dob.containsTable("VendorDefinition")) {
            return true;
        }
        return false;
    }
}
