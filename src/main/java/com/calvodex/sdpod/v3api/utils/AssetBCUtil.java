/*
 * Translates asset JSON between an older field layout and a newer one, in both directions, for the
 * entity named by the instance string given at construction. preProcessAssetData rewrites an
 * incoming payload into the newer layout: it renames fields and sub-entity keys, flattens
 * workstation groups, wraps memory values as base_value and unit objects, and moves UDF values
 * from old holders to new ones. postProcessAssetData and its helpers reverse each of these steps
 * on a response. List requests go through modifyListInfoJson, which rewrites search criteria, sort
 * fields, required fields, filters and grouping to the newer paths. getEntityForAdd and
 * updateAssetProduct split input records by the entity their product resolves to, and
 * updateAssetProduct first calls a modify_type update when a product moves a record to another
 * entity. All UDF handling reads one map of descriptors built from the APIMAPPING and
 * ColumnAliases tables and kept in the shared cache.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBCUtil {
    static protected final Logger LOGGER = Logger.getLogger(AssetBCUtil.class.getName());
    /**
     * Api name of the entity this instance serves. Branches compare it with "asset_asset" and
     * "asset_computer", and the add and update checks accept records whose entity equals it or is
     * one of its children.
     */
    protected String instance;
    
    public AssetBCUtil(String instance) {
        this.instance=instance;
    }

    /**
     * Returns the instance name fixed at construction and ignores any request data.
     */
    public String getEntityName() throws Exception{
        return this.instance;
    }

    //returns the entity for which the operation has been called
    public String getEntityName(JSONObject data) throws Exception {
        // optJSONObject yields null when "module" is absent or is not an object, so such input
        // ends in a NullPointerException, and a missing "api_name" makes getString throw a
        // JSONException.
        return data.optJSONObject("module").getString("api_name");
    }

    //Used to change the props of the resultant JSON for asset entity
    public void postProcessAssetData(JSONObject data, String current_entity) throws Exception{
        // For the generic asset entity, drops every response key that is a field of asset_computer
        // but not of asset_asset, so computer-only fields do not appear in plain asset output;
        // keys that are fields of neither entity are kept.
        if(this.instance.equals("asset_asset")){
            ArrayList<String>asset_fields=new ArrayList<String>();
            // Only field names are gathered, and the list is scanned linearly for each computer
            // field.
            Entity.getByName("asset_asset").getFields().forEach(field->{
                asset_fields.add(field.getName());
            });
            Entity.getByName("asset_computer").getFields().forEach(field->{
                if(!asset_fields.contains(field.getName())){
                    data.remove(field.getName());
                }
            });
        }

        // Each entry maps an old field name (key) to a new one (value). Here the new key is
        // renamed back, so with an entry x to y a response {"y":5} becomes {"x":5}, and a JSON
        // null value is carried over as null.
        HashMap<String, String> ht=BCAssetConstant.OLD_VS_NEW_FIELDS;
        Set<Entry<String, String>> es=ht.entrySet();
        for(Entry<String, String> entry: es){
            String old_field=entry.getKey();
            String new_field=entry.getValue();
            if(data.has(new_field)){
                data.put(old_field, data.opt(new_field));
                data.remove(new_field);
            }
        }

        // Each mapped key names an array of sub-entity objects. Its inner map is applied to every
        // element to rename new keys back to old ones, and isValid skips keys that are missing or
        // null.
        for(String key: BCAssetConstant.ASSET_SUB_ENTITY_OLD_VS_NEW_FIELD_MAPPING.keySet()){
            if(isValid(data, key)){
                JSONArray subEntities=data.optJSONArray(key);
                HashMap<String, String> old_vs_new_mapping = BCAssetConstant.ASSET_SUB_ENTITY_OLD_VS_NEW_FIELD_MAPPING.get(key);
                for(int i=0;i<subEntities.length();i++){
                    JSONObject subEntity = subEntities.optJSONObject(i);
                    Set<Entry<String, String>> es1=old_vs_new_mapping.entrySet();
                    for(Entry<String, String> entry: es1){
                        String old_field=entry.getKey();
                        String new_field=entry.getValue();
                        if(subEntity.has(new_field)){
                            subEntity.put(old_field, subEntity.opt(new_field));
                            subEntity.remove(new_field);
                        }
                    }
                }
            }
        }

        // Here each inner map key is the name read from the referenced object and its value is the
        // name it is written under, the reverse orientation of the two maps above; only referenced
        // objects that are present and non-null are touched.
        for(String key: BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD.keySet()){
            if(isValid(data, key)){
                JSONObject Obj= data.optJSONObject(key);
                HashMap<String, String> fields= BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD.get(key);
                for(String sub: (fields.keySet())){
                    // check if the sub fields are present
                    if(Obj.has(sub)){
                        Obj.put(fields.get(sub),Obj.opt(sub));
                        // remove the old field mapping
                        Obj.remove(sub);
                    }
                }
            }	
        }
        // UDF values are moved after the plain renames, and workstation regrouping runs last so it
        // sees the fields already renamed.
        postProcessUDFData(current_entity,data);
        if(this.instance.equals("asset_computer")){
            postProcessWorkstationData(data);
        }
        else{
            // Any other entity loses the workstation UDF holder, which only computers get back.
            data.remove("workstation_udf_fields");
        }
    }

    // moves the udf values from the new holders back to the old holders
    public void postProcessUDFData(String entity,JSONObject data) throws Exception{

        // Descriptors carry field_type, new_api_name, old_api_name and old_holder, and optionally
        // new_holder and is_refer_entity; they are grouped by the entity that defines them.
        HashMap<String,ArrayList<JSONObject>> udfMap = getUDFMap();
        // Collects converted values by old holder name. It is merged into data only after every
        // UDF has been handled, so new and old holders are never mixed while values are still
        // being read.
        JSONObject old_udf_holder=new JSONObject();
        JSONObject new_udf_holder=null;

        // The entity comes first and its parent types follow, so UDFs defined on any ancestor are
        // converted too.
        Collection<String> parentAPIs = getParentAPIs(entity);

        for(String entityName: parentAPIs){			
            ArrayList<JSONObject> udfList= udfMap.get(entityName);
            if(udfList==null){
                continue;
            }
            for(JSONObject udf:udfList){
                String new_holder=udf.has("new_holder")?udf.getString("new_holder"):null;
                // Reads from the named new holder when data has a non-null value there. Otherwise,
                // including when the descriptor has no new holder, the value is looked up at the
                // top level of data.
                new_udf_holder=(new_holder !=null && isValid(data, new_holder ))?data.optJSONObject(new_holder):data;
                String new_api_key=udf.getString("new_api_name");
                // UDFs absent from the response are skipped, and their old holder is not created.
                if(!new_udf_holder.has(new_api_key)){
                    continue;
                }
                // new_api_name is the name of the key to be modified
                String old_api_name=udf.getString("old_api_name");
                String old_holder=udf.getString("old_holder");
                String field_type=udf.getString("field_type");
                boolean is_refer_entity = udf.has("is_refer_entity");
                // Old holders are created lazily, and one that gets no value is dropped at the
                // merge below.
                if(!old_udf_holder.has(old_holder)){
                    old_udf_holder.put(old_holder,new JSONObject());
                }

                // A JSON null stays null and a reference-entity pick list keeps its object. Any
                // other pick list collapses to its name, so {"name":"High","id":7} becomes "High",
                // and getJSONObject throws if a non-null value is not an object.
                if(field_type.equals("Pick List")){
                    if(new_udf_holder.get(new_api_key)==JSONObject.NULL){
                        old_udf_holder.optJSONObject(old_holder).put(old_api_name, JSONObject.NULL);
                    }
                    else if(is_refer_entity){
                        old_udf_holder.optJSONObject(old_holder).put(old_api_name, new_udf_holder.optJSONObject(new_api_key));
                    }
                    else{
                        String pickListValue=new_udf_holder.getJSONObject(new_api_key).getString("name");
                        old_udf_holder.optJSONObject(old_holder).put(old_api_name, pickListValue);
                    }
                }
                else if(field_type.equals("Memory")){
                    if(new_udf_holder.get(new_api_key) == JSONObject.NULL){
                        old_udf_holder.optJSONObject(old_holder).put(old_api_name, JSONObject.NULL);
                    }
                    else{
                        String value =  new_udf_holder.optJSONObject(new_api_key).opt("base_value").toString() +" "+"bytes";
                        old_udf_holder.optJSONObject(old_holder).put(old_api_name,value);
                    }
                }
                else{
                    // Every other field type is copied unchanged, JSON null included.
                    old_udf_holder.optJSONObject(old_holder).put(old_api_name, new_udf_holder.opt(new_api_key));
                }
                // Removing the new key keeps the value from appearing under both its new and its
                // old name.
                new_udf_holder.remove(new_api_key);
            }
        }


        // The new-layout udf_fields holder is dropped as a whole, so any UDF in it without a
        // descriptor is not returned; an old holder that is also named udf_fields is put back by
        // the merge below.
        data.remove("udf_fields");
        old_udf_holder.keys().forEachRemaining(key->{
            // Only old holders that received at least one value are added, and each overwrites any
            // key of the same name in data.
            if(!old_udf_holder.optJSONObject(key).isEmpty()){
                data.put(key,old_udf_holder.optJSONObject(key));
            }
        });
    }


    // cur entity is the entity for which the http req is invoked for..
    public void preProcessAssetData(JSONObject entityJSON, String current_entity) throws Exception {

        // product_type is never forwarded in the newer layout.
        entityJSON.remove("product_type");

        // add the workstation related payload properly
        if(this.instance.equals("asset_computer")){
            // Workstation data is reshaped first, so fields lifted out of their groups are already
            // at the top level when the generic renames below run.
            preProcessWorkstationData(entityJSON);
        }

        // Same map as in postProcessAssetData, applied the other way: a present old key is moved
        // to its new name, and JSON null values are kept.
        HashMap<String, String> ht= BCAssetConstant.OLD_VS_NEW_FIELDS;
        Set<Entry<String,String>> es=ht.entrySet();
        for(Entry<String, String> entry: es){
            String old_field=entry.getKey();
            String new_field=entry.getValue();
            if(entityJSON.has(old_field)){
                entityJSON.put(new_field,entityJSON.opt(old_field));
                entityJSON.remove(old_field);
            }
        }

        // The array keeps its own key and only the keys inside each element are renamed, with the
        // inner map key old and its value new. A key that is present but not an array makes
        // optJSONArray return null.
        Set<Entry<String,HashMap<String,String>>> es1= BCAssetConstant.ASSET_SUB_ENTITY_OLD_VS_NEW_FIELD_MAPPING.entrySet();	
        for(Entry<String,HashMap<String,String>> entry: es1){
            String old_field=entry.getKey();
            if(entityJSON.has(old_field)){
                HashMap<String, String> old_vs_new_values=entry.getValue();
                JSONArray arr=entityJSON.optJSONArray(old_field);
                for(int i=0;i<arr.length();i++){
                    JSONObject currentObj=arr.optJSONObject(i);

                    for(String key: old_vs_new_values.keySet()){
                        if(currentObj.has(key))
                        {
                            currentObj.put(old_vs_new_values.get(key),currentObj.opt(key));
                            currentObj.remove(key);
                        }

                    }
                }
            }
        }

        // Generic assets drop workstation UDFs before UDF processing, so none of them is moved
        // into a new holder.
        if(this.instance.equals("asset_asset")){
            entityJSON.remove("workstation_udf_fields");
        }

        // process the udfs
        preProcessUDFData(entityJSON,current_entity);
    }

    public boolean isValid(JSONObject data, String key) throws Exception{
        // True only when data is non-null and holds the key with a value other than JSON null; for
        // example {"a":null} gives false for "a" and {"a":1} gives true.
        return !(data==null || !data.has(key) || data.get(key)==JSONObject.NULL);
    }


    // process udf fields 
    // current entity is the entity for which the operation has been called
    // udfs of the entity and of all its parent types are taken into account
    public void preProcessUDFData(JSONObject entityJSON,String current_entity) throws Exception{
        HashMap<String,ArrayList<JSONObject>> udfMap = getUDFMap();

        Collection<String> parentAPIs = getParentAPIs(current_entity);

        // Records each old holder that was present, whether or not any of its fields matched a
        // descriptor, so its leftovers can be swept after the loop.
        HashSet<String> udf_holders_list=new HashSet<>();

        // Output keyed by new holder name. A descriptor without a new holder writes straight into
        // this object, and the object is merged into the top level of entityJSON at the end.
        JSONObject new_udf_fields=new JSONObject();

        for(String entityName: parentAPIs){			
            ArrayList<JSONObject> udfList= udfMap.get(entityName);
            if(udfList==null){
                continue;
            }
            for(JSONObject udf:udfList){
                String new_holder=udf.has("new_holder")?udf.getString("new_holder"):null;
                String old_holder=udf.getString("old_holder");
                // A missing or null old holder skips this descriptor.
                if( !isValid(entityJSON, old_holder ) ){ 
                    continue;
                }
                udf_holders_list.add(old_holder);
                JSONObject old_udf_data=entityJSON.optJSONObject(old_holder);

                String old_api_key=udf.getString("old_api_name");

                // Fields the caller did not send are skipped and leave no trace in the new
                // holders.
                if(!old_udf_data.has(old_api_key)){
                    continue;
                }								

                if(new_holder!=null && !new_udf_fields.has(new_holder)){
                    new_udf_fields.put(new_holder,new JSONObject());
                }

                // With no new holder the value lands in new_udf_fields itself and so ends up at
                // the top level of entityJSON.
                JSONObject new_holder_data=new_holder!=null?new_udf_fields.optJSONObject(new_holder):new_udf_fields;

                String new_api_key=udf.getString("new_api_name");
                String field_type=udf.getString("field_type");
                boolean is_refer_entity = udf.has("is_refer_entity");

                // new data to be added -> type is picklist. name keys
                if(field_type.equals("Pick List")){
                    // Reference-entity pick lists and null values pass through unchanged, but a
                    // non-null reference value must already be an object, or SDPAPIException 4001
                    // is thrown naming the old key. A plain value is wrapped, so "High" becomes
                    // {"name":"High"}.
                    if(is_refer_entity || old_udf_data.isNull(old_api_key)){
                        if(!old_udf_data.isNull(old_api_key) && !(old_udf_data.get(old_api_key) instanceof JSONObject) ){
                            throw new SDPAPIException(4001,old_api_key);
                        }
                        new_holder_data.put(new_api_key,old_udf_data.opt(old_api_key));
                    }
                    else{
                        new_holder_data.put(new_api_key,new JSONObject().put("name",old_udf_data.opt(old_api_key)));
                    }
                }
                else if(field_type.equals("Memory")){
                    // "2048 bytes" and "2048" both become {"base_value":"2048","unit":"B"}.
                    // base_value stays a string and the unit is always B, and only a value ending
                    // in " bytes" is trimmed, cut at the first " bytes".
                    if(!old_udf_data.isNull(old_api_key)){
                        String value=old_udf_data.getString(old_api_key);
                        if(value.endsWith(" bytes")){
                            value=value.substring(0, value.indexOf(" bytes"));
                        }
                        new_holder_data.put(new_api_key,new JSONObject().put("base_value",value).put("unit","B"));
                    }
                    // a null value is passed as it is
                    else{
                        new_holder_data.put(new_api_key,old_udf_data.opt(old_api_key));
                    }
                }
                else{
                    new_holder_data.put(new_api_key,old_udf_data.opt(old_api_key));
                }
                // Mapped fields are removed from the old holder, so only unmapped fields remain
                // for the sweep below.
                old_udf_data.remove(old_api_key);
            }	
        }

        // Leftover fields of every touched old holder are copied unchanged into a new udf_fields
        // object, and the holder is then removed from entityJSON. The removal comes before the
        // merge below, so an old holder that shares its name with a new one, such as udf_fields,
        // is replaced rather than lost.
        for(String key: udf_holders_list){
            JSONObject udf_holder =entityJSON.optJSONObject(key);
            if(!udf_holder.isEmpty()){
                if(!new_udf_fields.has("udf_fields")){
                    new_udf_fields.put("udf_fields",new JSONObject());
                }
                JSONObject udf_data = new_udf_fields.optJSONObject("udf_fields");
                for(String field:udf_holder.keySet()){
                    udf_data.put(field, udf_holder.opt(field));
                }
            }
            entityJSON.remove(key); 	
        }

        // Each new holder replaces any existing key of the same name in entityJSON.
        new_udf_fields.keys().forEachRemaining(key ->{
            entityJSON.put(key, new_udf_fields.opt(key));
        });

    }

    // check for the validity of the product type..If invalid, then add to the error msgs
    public HashMap<String, JSONArray> getEntityForAdd(JSONArray data,ArrayList<EntityMessages> inValidInputs) throws Exception {
        String entity = this.instance;
        HashMap<String,JSONArray>dataHash = new HashMap<String,JSONArray>();

        for(int i=0;i<data.length();i++) {
            JSONObject entityBeanObject = data.optJSONObject(i);
            // Stays null when there is no product key, which is reported as an invalid product.
            Long productId = null;
            if(entityBeanObject.has("product")) {
                JSONObject productJSON = entityBeanObject.optJSONObject("product");
                productId = getProductId(productJSON);
            }
            if(productId != null) {
                String entityName = getEntityName(productId);
                // A product whose type maps to no entity also counts as invalid.
                if(entityName!=null && (entityName.equals(entity) || isParentOf(entity, entityName))) {
                    if(dataHash.containsKey(entityName)) {
                        JSONArray entityData = dataHash.get(entityName);
                        entityData.put(entityBeanObject);
                    }
                    else {
                        JSONArray entityData = new JSONArray();
                        entityData.put(entityBeanObject);
                        dataHash.put(entityName, entityData);
                    }
                }
                else {
                    inValidInputs.add(errorObj("product"));
                }
            }
            else {
                inValidInputs.add(errorObj("product"));
            }
        }
        return dataHash;
    }

    /**
     * Builds one message carrying failure code 4001 for the given field; preProcessUDFData throws
     * the same code for a non-object reference value.
     */
    private EntityMessages errorObj(String field) throws Exception{
        EntityMessages msg=new EntityMessages();
        //Invalid Value has been given to the field
        msg.addFailure(4001, field);
        return msg;
    }

    /**
     * An id wins over a name when both are sent. With neither key the result is null, which
     * callers report as an invalid product, and getLong throws if the id cannot be read as a
     * number.
     */
    private Long getProductId(JSONObject productJSON) throws Exception {
        Long productId = null;
        if(productJSON.has("id")) {
            productId = productJSON.getLong("id");
        }
        else if(productJSON.has("name")) {
            String productName = productJSON.getString("name");
            productId = ComponentDOUtil.getInstance().getComponentID(productName);
        }
        return productId;
    }

    //Returns the Entity of the given product ID
    private String getEntityName(Long productId) throws Exception {
        Long component_type_id = ComponentDOUtil.getInstance().getComponentTypeID(productId);
        if(component_type_id != null) {
            return AssetModuleEntityUtil.getInstance().getApiName(component_type_id);
        }
        return null;
    }

    //Used for computers and workstation to get the entity data of their child
    public HashMap<String,JSONArray> updateAssetProduct(JSONArray entityJSON,ArrayList<EntityMessages>invalid_inputs) throws Exception {
        HashMap<String,JSONArray> entityDataMapping = new HashMap<String,JSONArray>();
        for(int i=0;i<entityJSON.length();i++) {
            JSONObject data = entityJSON.optJSONObject(i);
            if(data.has("id")) {

                // Get the resource ID. Validate 
                Long id = data.getLong("id");
                String entityName = getEntityNameFromResourceId(id);
                //isParentOf used to check for Asset/Workstation
                if(entityName!=null && (entityName.equals(instance) || isParentOf(instance, entityName))) {
                    if(data.has("product")) {
                        JSONObject productJSON = data.optJSONObject("product");
                        // A product that resolves to no id is not reported here, and the record
                        // stays under its current entity.
                        Long productId  = getProductId(productJSON);
                        if(productId != null) {

                            // Get the ASset product ID
                            Long asset_product_Id = AssetDOUtil.getInstance().getComponentId(id);
                            String newEntityName = getEntityName(productId);
                            //if they are not equal, it means we need to call modify_type
                            if(!productId.equals(asset_product_Id) && !entityName.equals(newEntityName)) {

                                // The target entity must be the instance or a child of it;
                                // otherwise the record gets failure 4001 on "product" and is
                                // skipped.
                                if(newEntityName!=null && (newEntityName.equals(instance) || isParentOf(instance, newEntityName))) {
                                    // call modify_type 
                                    APIRequest api = SDPAPIUtil.invokeConvenienceOperation(entityName,id,null,EntityOperation.UPDATE,new JSONObject().put("product",productJSON).put("module",new JSONObject().put("id",SDModuleUtil.getEntityID(newEntityName))),ServiceDeskUtil.getInstance().getUserId(),"modify_type",null,false,false,false,false,null,false);
                                    EntityMessages entityMessages = api.er.getMessages().get(0);
                                    // Status code 2000 counts as success. Any other code puts the
                                    // first returned message into invalid_inputs and skips the
                                    // record.
                                    if(api.er.getMessages().get(0).getMessagesJSON(EntityOperation.UPDATE, false).getLong("status_code")!=2000) {
                                        invalid_inputs.add(api.er.getMessages().get(0));
                                        continue;
                                    }
                                    else {
                                        // Once successful, add the JSON to the newEntityName
                                        entityName = newEntityName;
                                    }

                                }
                                else {
                                    invalid_inputs.add(errorObj("product"));
                                    continue;
                                }
                            }
                        }
                    }
                    // Records with the same entity share one array, in input order.
                    if(entityDataMapping.get(entityName)!=null) {
                        (entityDataMapping.get(entityName)).put(data);
                    }
                    else {
                        entityDataMapping.put(entityName,new JSONArray().put(data));
                    }
                }
                else {
                    invalid_inputs.add(errorObj("id"));
                    continue;
                }
            }
            else {
                invalid_inputs.add(errorObj("id"));
                continue;
            }
        }
        return entityDataMapping;
    }

    // returns a map containing old field name vs new path name mapping.
    // includes date time fields, group fields, udf fields only custom fields from new API,
    public HashMap<String, String> getUDFDataForListInfo() throws Exception{
        HashMap<String, String> udfData=new HashMap<String, String>();

        HashMap<String,ArrayList<JSONObject>> udfMap= getUDFMap();

        Collection<String> parentAPIs=getParentAPIs(this.instance);

        // When the entity and a parent define the same old path, the later entry in getParentAPIs
        // order, the parent, overwrites the earlier one in the map.
        for(String entity: parentAPIs){
            ArrayList<JSONObject> udfList= udfMap.get(entity);
            if(udfList==null){
                continue;
            }
            for(JSONObject udf: udfList){
                String old_holder = udf.getString("old_holder");
                String new_holder=udf.has("new_holder")?udf.getString("new_holder"):null;
                String field_type=udf.getString("field_type");
                String new_api_key =udf.getString("new_api_name");
                String old_api_key =udf.getString("old_api_name");
                String old_field=old_holder+"."+old_api_key;
                String new_field=null;
                if(new_holder!=null){
                    new_field=new_holder+"."+new_api_key;
                }
                else{
                    new_field=new_api_key;
                }

                // For old holder A, old name a, new holder B and new name b, date kinds add "A.a"
                // to "B.b", "A.a.value" to "B.b.value" and "A.a.display_value" to
                // "B.b.display_value", and other kinds add only the first pair. Without a new
                // holder the new path is just b.
                if("Date".equals(field_type) || "Date/Time".equals(field_type) || "Date/Time Field".equals(field_type)){
                    udfData.put(old_field,new_field);
                    udfData.put(old_field+".value",new_field+".value");
                    udfData.put(old_field+".display_value",new_field+".display_value");
                }
                else{
                    udfData.put(old_field,new_field);
                }
            }
        }

        return udfData;
    }

    // returns the new field paths of all pick list udfs
    public ArrayList<String> getAllPickListFields()throws Exception{
        ArrayList<String> pickListFields=new ArrayList<String>();

        HashMap<String,ArrayList<JSONObject>> udfMap= getUDFMap();
        Collection<String> parentAPIs=getParentAPIs(this.instance);

        for(String entity: parentAPIs){
            ArrayList<JSONObject> udfList= udfMap.get(entity);
            if(udfList==null){
                continue;
            }
            for(JSONObject udf: udfList){
                String field_type=udf.getString("field_type");
                // Only pick list descriptors count. Their paths are built as in
                // getUDFDataForListInfo, and modifySearchCriteria relies on that when it matches a
                // rewritten field.
                if("Pick List".equals(field_type)){
                    String new_holder=udf.has("new_holder")?udf.getString("new_holder"):null;
                    String new_api_key =udf.getString("new_api_name");
                    String field=new_holder!=null?new_holder+"."+new_api_key :new_api_key;
                    pickListFields.add(field);
                }
            }
        }

        return pickListFields;
    }

    // returns the udf meta info grouped by the old udf holders
    public JSONObject getUDFForMetaInfo(String entityName) throws Exception{
        JSONObject toRet=null;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // Runs the metainfo GET internally for entityName as the current user; the newer field
        // meta is then read from metainfo.fields in its result.
        APIRequest internalAPIMetaInfoCall = SDPAPIUtil.invokeConvenienceOperation(
            entityName,
            null,
            null,
            EntityOperation.GET,
            null,
            userId,
            "metainfo",
            null,
            true,
            false,
            false,
            false,
            null,
            false);

        toRet = internalAPIMetaInfoCall.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");

        JSONObject holderObj=null;

        HashMap<String,ArrayList<JSONObject>> udfMap= getUDFMap();
        Collection<String> parentAPIs=getParentAPIs(entityName);

        JSONObject udf_json=new JSONObject();

        for(String entity: parentAPIs){
            ArrayList<JSONObject> udfList= udfMap.get(entity);
            if(udfList==null){
                continue;
            }

            for(JSONObject udf: udfList){
                // A descriptor with a new holder reads the fields object nested under that holder;
                // otherwise the top-level fields object is searched.
                holderObj=udf.has("new_holder")?toRet.optJSONObject(udf.getString("new_holder")).optJSONObject("fields"):toRet;
                String new_api_key=udf.getString("new_api_name");
                // Fields already taken by an earlier descriptor were removed below. So when an
                // entity and a parent define the same new name, the entity itself, which is listed
                // first, wins.
                if(!holderObj.has(new_api_key)){
                    continue;
                }

                JSONObject Obj=holderObj.optJSONObject(new_api_key);

                String holder=udf.getString("old_holder");
                if(!udf_json.has(holder)){
                    udf_json.put(holder, new JSONObject());
                }

                // Old holders named udf_fields or workstation_udf_fields get the older display
                // names, "Date/Time Field" for "Date/Time" and "Numeric Field" for "Numeric". Pick
                // lists become plain strings and lose lookup_entity, and any href is rebuilt as
                // "/assets/" plus the old api name, or "/workstations/" plus it for computers.
                if(holder.equals("udf_fields") || holder.equals("workstation_udf_fields")){

                    if(Obj.has("display_type") && "Date/Time".equals(Obj.getString("display_type"))){
                        Obj.put("display_type","Date/Time Field");
                    }
                    if(Obj.has("display_type") && "Numeric".equals(Obj.getString("display_type"))){
                        Obj.put("display_type","Numeric Field");
                    }
                    if(Obj.has("display_type") && "Pick List".equals(Obj.getString("display_type"))){

                        if(Obj.has("href")){
                            String href = (this.instance.equals("asset_computer")?"/workstations/":"/assets/");
                            href+=udf.getString("old_api_name");
                            Obj.put("href",href);
                        }
                        Obj.put("type","string");
                        Obj.remove("lookup_entity");
                    }
                }
                else{
                    // In other holders, pick lists record their new api name as fieldname and
                    // department lookups drop their nested fields, while plain Date fields are
                    // shown as Date/Time with type datetime. getString throws if a pick list lacks
                    // lookup_entity.
                    if(Obj.has("display_type") && "Pick List".equals(Obj.getString("display_type"))){
                        Obj.put("fieldname", new_api_key);
                        if("department".equals(Obj.getString("lookup_entity"))){
                            Obj.remove("fields");
                        }
                    }
                    // type should be passed as datetime
                    else if(Obj.has("display_type") && "Date".equals(Obj.getString("display_type"))){
                        Obj.put("display_type","Date/Time");
                        Obj.put("type","datetime");
                    }
                }
                // Meta is filed under the old holder by old api name. Removing it from holderObj
                // next keeps later descriptors from reusing the same entry.
                udf_json.optJSONObject(holder).put(udf.getString("old_api_name"),Obj);
                holderObj.remove(new_api_key);
            }
        }

        // Generic assets never expose workstation UDF meta.
        if(this.instance.equals("asset_asset")){
            udf_json.remove("workstation_udf_fields");
        }

        // Only the regrouped UDF meta is returned, not the rest of the metainfo.
        return udf_json;
    }

    public String getEntityNameFromResourceId(Long resourceId) {
        //resourceId → entityId → entityName
        Long entityId = AssetDOUtil.getInstance().getEntityID(resourceId);
        return AssetModuleAPIUtil.getInstance().getApiName(entityId);
    }


    // parentEntity will always be of the form asset_asset or asset_computer
    // childEntity is a normal entity
    private Boolean isParentOf(String parentEntity, String childEntity) throws Exception{
        // True when the id of childEntity is a child of parentEntity according to
        // ProductTypeEntityUtil; every call shown tests equality first.
        return ProductTypeEntityUtil.getInstance().isChildOf(parentEntity, AssetModuleEntityUtil.getInstance(childEntity).getID(childEntity));
    }
    // gets the udf fields available for each entity
    public HashMap<String,ArrayList<JSONObject>> getUDFMap() throws Exception{
        // The map under "BC_UDF_MAP" is shared by all callers, and every caller shown only reads
        // it.
        HashMap<String,ArrayList<JSONObject>> udfMap=(HashMap)CacheUtil.getFromCache("BC_UDF_MAP");

        // Built only on a cache miss, and an empty result is cached as an empty map too.
        if(udfMap==null){
            udfMap=new HashMap<String,ArrayList<JSONObject>>();

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("APIMAPPING"));
            sql.addJoin(new Join("APIMAPPING", "ColumnAliases", new String[] { "COLUMNALIASESID"}, new String[] { "COLUMNALIASESID" }, Join.INNER_JOIN));
            sql.addSelectColumn(Column.getColumn("APIMAPPING", "APIMAPPINGID"));
            sql.addSelectColumn(Column.getColumn("APIMAPPING", "ENTITYNAME"));
            sql.addSelectColumn(Column.getColumn("APIMAPPING", "NEWAPIKEY"));
            sql.addSelectColumn(Column.getColumn("APIMAPPING", "OLDAPIKEY"));
            sql.addSelectColumn(Column.getColumn("APIMAPPING", "NEWUDFHOLDER"));
            sql.addSelectColumn(Column.getColumn("APIMAPPING", "OLDUDFHOLDER"));
            sql.addSelectColumn(Column.getColumn("APIMAPPING", "COLUMNALIASESID"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
            // Restricted to column aliases of the asset category.
            Criteria c = new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"),CustomModuleUtil.getCategoryId("asset"), QueryConstants.EQUAL);
            sql.setCriteria(c);


            DataObject udfDO=DataAccessUtil.getInstance().get(sql);
            if(udfDO!=null && !udfDO.isEmpty() && udfDO.containsTable("APIMAPPING")){
                Iterator itr=udfDO.getRows("APIMAPPING");
                while(itr.hasNext()){
                    Row row=(Row)itr.next();
                    JSONObject udfJSON=new JSONObject();
                    Long columnAliasId=row.getLong("COLUMNALIASESID");
                    Criteria cr=new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),columnAliasId,QueryConstants.EQUAL);
                    // The ColumnAliases row with the same id is looked up in the fetched
                    // DataObject, and the inner join ensures each APIMAPPING row has one.
                    Row r=udfDO.getRow("ColumnAliases",cr);
                    String entity=row.getString("ENTITYNAME");
                    udfJSON.put("field_type",r.getString("FIELD_TYPE"));
                    udfJSON.put("new_api_name",row.getString("NEWAPIKEY"));
                    udfJSON.put("old_api_name",row.getString("OLDAPIKEY"));
                    // If a holder column reads null, org.json's put removes the key instead of
                    // storing null, which is why readers test has("new_holder").
                    udfJSON.put("new_holder",row.getString("NEWUDFHOLDER"));
                    udfJSON.put("old_holder",row.getString("OLDUDFHOLDER"));
                    // Only a reference-backed alias is flagged, and only with true, so readers
                    // test for it with has rather than reading the value.
                    if(r.getLong("REFERENCE_ENTITY_ID")!=null){
                        udfJSON.put("is_refer_entity",true);
                    }

                    // Rows are grouped by ENTITYNAME, in DataObject row order.
                    if(udfMap.get(entity)!=null){
                        udfMap.get(entity).add(udfJSON);
                    }
                    else{
                        ArrayList<JSONObject> udfList=new ArrayList<>();
                        udfList.add(udfJSON);
                        udfMap.put(entity,udfList);
                    }
                }    
            }

            ArrayList<String> udf_table = new ArrayList<String>();
            udf_table.add("ColumnAliases");
            udf_table.add("APIMAPPING");
            // Stored together with the names of the two tables it was built from.
            CacheUtil.addToCache("BC_UDF_MAP",udfMap,udf_table);
        }

        return udfMap;
    }	

    // modify list info
    public JSONObject modifyListInfoJson(JSONObject list_info) throws Exception{
        // Both lookups are rebuilt from the cached UDF map on every call.
        HashMap<String, String> udf_fields= getUDFDataForListInfo();
        ArrayList<String> udf_pick_fields=getAllPickListFields();	

        // search criteria can be either an object or an array
        if(!list_info.isNull("search_criteria")){
            if(list_info.opt("search_criteria") instanceof JSONObject){
                modifySearchCriteria(list_info.optJSONObject("search_criteria"),udf_fields,udf_pick_fields);	
            }
            else{
                modifySearchCriteria(list_info.optJSONArray("search_criteria"),udf_fields,udf_pick_fields);
            }
        }

        // A top-level sort_field is rewritten in place when present.
        modifySortField(list_info,"sort_field",udf_fields);

        if(!list_info.isNull("sort_fields")){
            JSONArray sort_fields=list_info.optJSONArray("sort_fields");
            for(int i=0;i<sort_fields.length();i++){
                modifySortField(sort_fields.optJSONObject(i),"field",udf_fields);
            }
        }

        // An absent, null or empty fields_required list is replaced by the default fields.
        // Otherwise each field is translated and "id" is put first.
        if(list_info.isNull("fields_required") || list_info.optJSONArray("fields_required").isEmpty()){
            list_info.put("fields_required",getDefaultFields());
        }
        else{
            if(list_info.has("fields_required")){
                list_info.put("fields_required",modifyFieldsRequired(list_info.optJSONArray("fields_required"),udf_fields));
            }
        }

        if(!list_info.isNull("filter_by")){
            JSONObject filter_by = list_info.optJSONObject("filter_by");
            // Only a filter named "Disposed" survives, as asset_filter_by disposed_assets, and any
            // other filter_by is dropped.
            if(filter_by.has("name") && filter_by.getString("name").equals("Disposed")){
                list_info.put("asset_filter_by",new JSONObject().put("name","disposed_assets"));
            }
            list_info.remove("filter_by");
        }


        if(!list_info.isNull("group_by")){
            // group_by is translated like fields_required, so it too gains "id" first.
            list_info.put("group_by",modifyFieldsRequired(list_info.optJSONArray("group_by"),udf_fields));
        }

        return list_info;
    }

    public void modifySearchCriteria(JSONObject search_criteria,HashMap<String, String> udf_fields, ArrayList<String> udf_pick_fields) throws Exception{

        // Rewrites one criterion in place, and its children recursively.
        if(search_criteria.has("field")){
            String field=search_criteria.getString("field");

            //Done to check if the field that needs to be modified belongs to the memory field.
            if(!this.instance.equals("asset_asset")){

                //Done when called for computer or workstation.

                if(BCAssetConstant.ASSET_BC_MEMORY_SEARCH_FIELDS.contains(field)){
                    //search_criteria should have the new value
                    if(search_criteria.has("value") && !search_criteria.isNull("value")){
                        // For every instance except the generic asset, each memory search value is
                        // wrapped with unit B, so 512 becomes {"value":512,"unit":"B"}, and a
                        // values array is wrapped element by element.
                        search_criteria.put("value", new JSONObject().put("value",search_criteria.opt("value")).put("unit","B"));
                    }	
                    else if(search_criteria.has("values") && !search_criteria.isNull("values")){
                        JSONArray values= search_criteria.optJSONArray("values");
                        JSONArray new_values=new JSONArray();	
                        for(int i=0;i<values.length();i++){
                            new_values.put(new JSONObject().put("value",values.opt(i)).put("unit","B"));
                        }
                        search_criteria.put("values",new_values);	

                    }
                }

                // is_server becomes a module.id IN condition over server or workstation type ids.
                if(field.equals("is_server")){
                    modifyIsServerField(search_criteria);
                }
            }

            // The constant field map takes precedence over UDF paths. field is updated only for
            // UDFs, so the pick list check below compares the new UDF path.
            if(BCAssetConstant.ASSET_BC_SEARCH_FIELDS.containsKey(field)){
                search_criteria.put("field",BCAssetConstant.ASSET_BC_SEARCH_FIELDS.get(field));
            }
            else if(udf_fields.containsKey(field)){
                search_criteria.put("field",udf_fields.get(field));
                field=udf_fields.get(field);
            }

            // Pick lists are matched on name, so with a value or values the path B.b becomes
            // B.b.name. A criterion with neither keeps the bare path.
            if(udf_pick_fields.contains(field) && 
                ((search_criteria.has("value") && !search_criteria.isNull("value") ) || 
                    ((search_criteria.has("values") && !search_criteria.isNull("values") ) )
            )
            ){
                search_criteria.put("field",search_criteria.getString("field")+".name");
            }

        }

        if(search_criteria.has("children")){
            // Children go through the array overload, which calls back into this method for each
            // child.
            modifySearchCriteria(search_criteria.optJSONArray("children"),udf_fields,udf_pick_fields);
        }
    }
    //ASSET_DEFAULT_FIELDS
    //append account fields property
    public JSONArray getDefaultFields() throws Exception{
        JSONArray default_fields=new JSONArray();

        for(String field: BCAssetConstant.ASSET_DEFAULT_FIELDS){
            default_fields.put(field);
        }

        if(this.instance.equals("asset_computer")){
            for(String field: BCAssetConstant.WORKSTATION_DEFAULT_FIELDS){
                default_fields.put(field);
            }
        }

        // MSP licenses also request account.
        if(ServiceDeskUtil.isMSPLicense()){
            default_fields.put("account");
        }

        return default_fields;
    }

    public void modifySearchCriteria(JSONArray search_criteria,HashMap<String, String> udf_fields, ArrayList<String> udf_pick_fields) throws Exception{

        for(int i=0;i<search_criteria.length();i++){
            // getJSONObject throws if an element is not an object.
            JSONObject criteria=search_criteria.getJSONObject(i);
            modifySearchCriteria(criteria,udf_fields,udf_pick_fields);
        }	
    }

    public void modifyIsServerField(JSONObject data) throws Exception{

        // field is changed even when neither value nor values is set.
        data.put("field","module.id");

        // check if it has a value. else it will have values.. iterate thru the values
        if(!data.isNull("value")){
            // optBoolean is true only for true or the string "true", and anything else selects
            // workstation types. With true, values becomes the ids of asset_server and its
            // children, the condition becomes IN and value is removed.
            if(data.optBoolean("value")){
                data.put("values",getProductTypeIds("asset_server"));
            }
            else{
                data.put("values",getProductTypeIds("asset_workstation"));
            }
            data.put("condition","IN");
            data.remove("value");
        }
        else if(!data.isNull("values")){
            JSONArray values=data.optJSONArray("values");
            JSONArray new_values=new JSONArray();

            // The type ids for each entry of values are added to one flat list.
            for(int i=0;i<values.length();i++){
                // Each true element adds the server ids and each other element the workstation
                // ids, so [true,false] yields both lists concatenated, and repeated elements
                // repeat ids.
                if(values.optBoolean(i)){
                    new_values.putAll(getProductTypeIds("asset_server"));
                }
                else{
                    new_values.putAll(getProductTypeIds("asset_workstation"));
                }
            }
            data.put("condition","IN");
            data.put("values",new_values);
        }
    }


    public JSONArray getProductTypeIds(String entity) throws Exception{
        JSONArray productTypeIds=new JSONArray();
        // The entity's own id comes first, followed by the ids of all its children when any are
        // returned.
        productTypeIds.put(AssetModuleEntityUtil.getInstance().getID(entity));	
        Collection<Long> TypeIds= AssetModuleEntityUtil.getInstance().getAllChildrenIDs(entity);
        if(TypeIds!=null){
            productTypeIds.putAll(TypeIds);
        }
        return productTypeIds;
    }

    public Collection<String> getParentAPIs(String entity) throws Exception{

        Collection<String> parentAPIs=new ArrayList<>();
        // The entity itself is listed first; getUDFForMetaInfo relies on this order to let an
        // entity's own UDFs win over a parent's.
        parentAPIs.add(entity);

        Collection<String>APIs=AssetModuleEntityUtil.getInstance().getParentApiNames(entity);
        if(APIs!=null){
            parentAPIs.addAll(APIs);
        }

        return parentAPIs;
    }	

    public JSONArray modifyFieldsRequired(JSONArray fields_required,HashMap<String, String> udf_fields) throws Exception{

        JSONArray modified_arr=new JSONArray();
        // The result always starts with "id", even for an empty input.
        modified_arr.put("id");
        for(int i=0;i<fields_required.length();i++){
            String field=fields_required.getString(i);
            if(BCAssetConstant.ASSET_BC_SEARCH_FIELDS.containsKey(field)){
                modified_arr.put(BCAssetConstant.ASSET_BC_SEARCH_FIELDS.get(field));	
            }
            else if(field.equals("udf_fields")){
                // get all udfs from the field
                for(String udf_field: udf_fields.keySet()){
                    // Each old path under udf_fields expands to its new path, including the .value
                    // and .display_value paths of date UDFs; workstation_udf_fields paths do not
                    // match this prefix.
                    if(udf_field.startsWith("udf_fields")){
                        modified_arr.put(udf_fields.get(udf_field));
                    }
                }
            }
            else if(field.equals("workstation_udf_fields")){
                for(String udf_field: udf_fields.keySet()){
                    if(udf_field.startsWith("workstation_udf_fields")){
                        modified_arr.put(udf_fields.get(udf_field));
                    }
                }
            }
            else{
                // this covers the group fields also.
                modified_arr.put(udf_fields.getOrDefault(field,field));
            }
        }

        return modified_arr;
    }

    public void modifySortField(JSONObject sortObj,String field, HashMap<String, String> udf_fields) throws Exception{

        // Missing or null sort values are left alone. Constants take precedence over UDF paths,
        // unknown names are kept, and getString throws if the value is not a string.
        if(!sortObj.isNull(field)){
            if(BCAssetConstant.ASSET_BC_SEARCH_FIELDS.containsKey(sortObj.getString(field))){
                sortObj.put(field,BCAssetConstant.ASSET_BC_SEARCH_FIELDS.get(sortObj.getString(field)));	
            }
            else if(udf_fields.containsKey(sortObj.getString(field))){
                sortObj.put(field,udf_fields.get(sortObj.getString(field)));  
            }
        }
    }
    //Method to add search criteria for passing ci attributes
    public void handleCIAttributes(APIRequest request,ListInfo list_info) throws Exception{
        // Each ci_attributes key becomes an "is" criterion joined with AND, in the key order of
        // the JSONObject.
        if(request.inputData.getInputJSON() != null && request.inputData.getInputJSON().has("ci_attributes")){
            JSONObject ci_attributes = request.inputData.getInputJSON().optJSONObject("ci_attributes");
            JSONArray arr=new JSONArray();
            ci_attributes.keys().forEachRemaining(keys -> {
                JSONObject criteria_obj=new JSONObject();
                criteria_obj.put("field",keys);
                criteria_obj.put("condition","is");
                criteria_obj.put("value",ci_attributes.opt(keys));
                criteria_obj.put("logical_operator","AND");
                arr.put(criteria_obj);
            });

            
            // Absent criteria are replaced by the new array, and an existing array is extended. An
            // existing object gets the new criteria as children, and its logical_operator defaults
            // to AND only when it had no children before.
            if(list_info.getListInfo().isNull("search_criteria")){
                //add the search_arr to list_info captured from api
                list_info.getListInfo().put("search_criteria",arr);
            }
            else{
                //add the array to the already existing search criteria. Either JSONObject or Array
                if(list_info.getListInfo().get("search_criteria") instanceof JSONObject){
                    JSONObject listInfo = list_info.getListInfo().optJSONObject("search_criteria");
                    if(listInfo.has("children")){
                        JSONArray child_criteria = listInfo.getJSONArray("children");
                        child_criteria.putAll(arr);
                    }
                    else{
                        listInfo.put("children",arr);
                        if(!listInfo.has("logical_operator")){
                            listInfo.put("logical_operator","AND");
                        }
                    }
                }
                else{
                    JSONArray search_criteria = list_info.getListInfo().optJSONArray("search_criteria");
                    search_criteria.putAll(arr);
                }
            }
        }
    } 

    public void preProcessWorkstationData(JSONObject data) throws Exception{
        JSONObject group_fields=null;

        // Each grouping key names an object whose listed fields are lifted to the top level of
        // data. The group is then removed, so any field it held outside the list is dropped.
        for(String key: BCAssetConstant.WORKSTATION_FIELD_GROUPING.keySet()){
            if(data.has(key)){
                //in this case, it will be an object
                group_fields= data.optJSONObject(key);
                for(String field:BCAssetConstant.WORKSTATION_FIELD_GROUPING.get(key)){
                    if(group_fields.has(field)){
                        data.put(field, group_fields.opt(field));
                    }
                }
                data.remove(key);
            }
        }


        for(String field:BCAssetConstant.WORKSTATION_OBJ_FIELDS){
            if(data.has(field)){
                // Single objects are wrapped in one-element arrays. The sub-entity and memory
                // steps below read their keys with optJSONArray, so for any key in both lists the
                // wrapping must come first.
                data.put(field, new JSONArray().put(data.optJSONObject(field)));
            }	
        }

        // Same rename pattern as for asset sub-entities, using the workstation map.
        Set<Entry<String,HashMap<String,String>>> es1= BCAssetConstant.WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.entrySet();
        for(Entry<String,HashMap<String,String>> entry: es1){
            String old_field=entry.getKey();
            if(data.has(old_field)){
                HashMap<String, String> old_vs_new_values=entry.getValue();
                JSONArray arr=data.optJSONArray(old_field);
                for(int i=0;i<arr.length();i++){
                    JSONObject currentObj=arr.optJSONObject(i);

                    for(String key: old_vs_new_values.keySet()){
                        if(currentObj.has(key))
                        {
                            currentObj.put(old_vs_new_values.get(key),currentObj.opt(key));
                            currentObj.remove(key);
                        }
                    }
                }
            }
        }	

        //handle the memory field for JSON object

        HashMap<String,ArrayList<String>> Obj=BCAssetConstant.MEMORY_FIELD_MAPPING;
        for(Entry<String,ArrayList<String>> entry: Obj.entrySet()){
            String old_field=entry.getKey();
            ArrayList<String> memory_fields=entry.getValue();

            if(data.has(old_field)){
                // Each element of a mapped array has its listed memory fields wrapped by
                // modifyMemoryField.
                JSONArray memory=data.optJSONArray(old_field);
                for(int i=0;i<memory.length();i++){
                    JSONObject Obj1=memory.optJSONObject(i);
                    for(String memoryField: memory_fields){
                        modifyMemoryField(Obj1,memoryField);
                    }
                }
            }
        }

        //modify the workstation specific memory fields
        for(String field: BCAssetConstant.WORKSTATION_MEMORY_FIELDS){
            // Top-level workstation memory fields are wrapped last.
            modifyMemoryField(data,field);
        }
    }

    private void modifyMemoryField(JSONObject data, String key){
        // Missing and null values are left as they are and a blank value becomes JSON null.
        // Anything else is wrapped with its type kept, so 4096 becomes
        // {"base_value":4096,"unit":"B"}.
        if(!data.isNull(key)){
            if(data.opt(key).toString().trim().isEmpty()){
                data.put(key,JSONObject.NULL);
            }
            else{
                data.put(key,getMemoryObject(data,key));
            }
        }
        
    }

    private JSONObject getMemoryObject(JSONObject data, String key){
        JSONObject memory=new JSONObject();
        // The value is stored as given, and the unit is always B.
        memory.put("base_value",data.opt(key));
        memory.put("unit","B");	
        return memory;
    }


    /**
     * Reverses preProcessWorkstationData. The object fields are unwrapped only at the end, since
     * the memory and rename steps read them as arrays.
     */
    public void postProcessWorkstationData(JSONObject data) throws Exception{
        for(String field: BCAssetConstant.WORKSTATION_MEMORY_FIELDS){
            if(data.has(field)){
                if(data.isNull(field)){
                    data.put(field,JSONObject.NULL);
                }
                else{
                    // The top-level value becomes the decimal string of base_value read as a long,
                    // so {"base_value":"4096","unit":"B"} becomes "4096", and a base_value that is
                    // not a number yields "0".
                    data.put(field,String.valueOf(data.optJSONObject(field).optLong("base_value")));
                }
            }
        }


        JSONObject group_fields=null;
        for(String key: BCAssetConstant.WORKSTATION_FIELD_GROUPING.keySet()){
            // A fresh group object is built for each key and added only when at least one of its
            // fields was present; those fields leave the top level.
            group_fields= new JSONObject();
            for(String field:BCAssetConstant.WORKSTATION_FIELD_GROUPING.get(key)){
                if(data.has(field)){
                    group_fields.put(field, data.opt(field));
                    data.remove(field);
                }
            }
            if(!group_fields.isEmpty()){
                data.put(key,group_fields);
            }
        }	

        for(String key: BCAssetConstant.MEMORY_FIELD_MAPPING.keySet()){
            if(isValid(data, key)){
                ArrayList<String> memory_fields =BCAssetConstant.MEMORY_FIELD_MAPPING.get(key);
                JSONArray arr=data.optJSONArray(key);
                for(int i=0;i<arr.length();i++){
                    JSONObject Obj=arr.getJSONObject(i);
                    for(String memoryField: memory_fields){
                        if(!Obj.isNull(memoryField)){
                            // Inside arrays the memory value becomes base_value read with
                            // optString rather than optLong, so "4096" stays "4096".
                            Obj.put(memoryField, Obj.optJSONObject(memoryField).optString("base_value"));
                        }
                    }
                }	
            }
        }


        // Reverse rename inside workstation sub-entity arrays, new keys back to old.
        for(String key: BCAssetConstant.WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.keySet()){
            if(isValid(data, key)){
                JSONArray subEntities=data.optJSONArray(key);
                HashMap<String, String> old_vs_new_mapping = BCAssetConstant.WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.get(key);
                for(int i=0;i<subEntities.length();i++){
                    JSONObject subEntity = subEntities.optJSONObject(i);
                    Set<Entry<String, String>> es1=old_vs_new_mapping.entrySet();
                    for(Entry<String, String> entry: es1){
                        String old_field=entry.getKey();
                        String new_field=entry.getValue();
                        if(subEntity.has(new_field)){
                            subEntity.put(old_field, subEntity.opt(new_field));
                            subEntity.remove(new_field);
                        }
                    }
                }
            }
        }

        for(String field:BCAssetConstant.WORKSTATION_OBJ_FIELDS){
            if(data.has(field)){
                // A null or empty array is replaced by an object with each field from
                // WORKSTATION_BC_EMPTY_FIELDS set to null, so a missing sub-entity still shows its
                // keys. A non-empty array is reduced to its first element, and the other elements
                // are dropped.
                if(data.isNull(field) || data.optJSONArray(field).isEmpty()){
                    ArrayList<String> fields=BCAssetConstant.WORKSTATION_BC_EMPTY_FIELDS.get(field);
                    JSONObject emptyObj=new JSONObject();
                    for(String emptyField:fields){
                        emptyObj.put(emptyField,JSONObject.NULL);
                    }
                    data.put(field,emptyObj);
                }
                else{
                    data.put(field,data.optJSONArray(field).optJSONObject(0));
                }
            }
        }
    }


}
