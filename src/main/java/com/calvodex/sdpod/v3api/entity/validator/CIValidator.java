/*
 * Validates API writes to configuration item records and adjusts the bean before it is saved.
 * validate refuses requests made through the "cmdb" entity and checks the linked entity and
 * instance pair when they change or are both present. validateAndPreProcess clears a site id of -1
 * and maps an asset link to its product-type module. On create it copies the site from the linked
 * record and requires a site for users with restricted site access. getRefField and getSiteId map
 * the linked module's name to a reference field and a site lookup. Both entry points hand over to
 * the superclass last, so it sees the adjusted bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;

public class CIValidator extends DynamicEntityValidator {

    public CIValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

        // The "cmdb" entity is refused with 4007 before the bean is cast or inspected.
        if ("cmdb".equals(apiRequest.entity.getName())) {
            throw new SDPAPIException(4007);
        }

        Ci bean = (Ci) currentBean;

        // With a diff, the link is checked only when either link key changed. With no diff, it is
        // checked only when both links are set.
        if ((diff != null && (diff.containsKey("linked_entity") || diff.containsKey("linked_instance")))
                || (diff == null && bean.getLinkedEntity() != null && bean.getLinkedInstance() != null)) {
            validateLinkedInstance(diff, currentBean, apiRequest);
        }

        return super.validate(diff, currentBean, apiRequest);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    	
        Ci ciBean = (Ci) newBean;
        
        if (ciBean.getSite() != null) {
        	// A site id of -1 means "no site": for example, {"id": -1} leaves the bean with a null
        	// site id.
        	if(ciBean.getSite().has("id") && ciBean.getSite().optLong("id") == -1) {
        		ciBean.setSiteID(null);
        	}
        }
        
        Long linkedEntityId = null;

        if (ciBean.getLinkedEntity() != null && ciBean.getLinkedEntity().has("id")) {
            linkedEntityId = ciBean.getLinkedEntity().optLong("id");
            Long assetEntityId = SDModuleUtil.getEntityID("asset_asset");

            // An asset link is recorded against the asset's product-type module instead. The
            // instance id is resolved to that module id, and a temporary module bean with it
            // replaces linked_entity.
            if (linkedEntityId.equals(assetEntityId)) {
                Long assetID = ciBean.getLinkedInstance().optLong("id");
                Long productTypeID = AssetDOUtil.getInstance().getEntityID(assetID);

                // An asset id with no product type means the linked instance is invalid.
                if (productTypeID == null) {
                    throw new SDPAPIException(4001, "linked_instance");
                }

                EntityBeanObject tempBean = EntityBeanUtil.getTempObject(Entity.getByName("module"), productTypeID);
                ciBean.put("linked_entity", tempBean);

            }
        }

        // Only on create with both links set. It runs after the -1 clearing, so a site derived
        // from the linked record replaces a cleared or supplied site, but only when a site is
        // found.
        if (oldBean == null && newBean != null && !newBean.isNull("linked_instance") && !newBean.isNull("linked_entity")) {
            fillSiteDetails(newBean);
        }

        // This runs after the site fill, so a site derived from the linked record satisfies the
        // restricted-access rule.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")
                && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && ciBean.getSiteID() == null) {
            throw new SDPAPIException(4001, "site");
        }

        super.validateAndPreProcess(oldBean, newBean);

    }

    /**
     * Treats a missing or zero id as absent. If both links are absent the check passes. If only
     * one is present, 4012 names the missing key. Otherwise the instance is built as a bean of the
     * linked module and must be an allowed value of the matching reference field, or 4001 is
     * thrown.
     */
    private void validateLinkedInstance(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

        Ci ciBean = (Ci) currentBean;

        Long instanceId = null;
        Long entityId = null;

        if (ciBean.getLinkedInstance() != null && ciBean.getLinkedInstance().has("id") && ciBean.getLinkedInstance().optLong("id") != 0) {
            instanceId = ciBean.getLinkedInstance().optLong("id");
        }

        if (ciBean.getLinkedEntity() != null && ciBean.getLinkedEntity().has("id") && ciBean.getLinkedEntity().optLong("id") != 0) {
            entityId = ciBean.getLinkedEntity().optLong("id");
        }

        if ((instanceId == null && entityId == null)) {
            return;
        }
        if (instanceId == null) {
            throw new SDPAPIException(4012, "linked_instance");
        }

        if (entityId == null) {
            throw new SDPAPIException(4012, "linked_entity");
        }

        // An unsupported module makes getRefField throw 4001 on linked_entity before any lookup.
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityId);
        Field refField = getRefField(moduleDetail);

        EntityBeanObject linkedInstance = EntityBeanObject.getNewBeanObject(Entity.getByName(moduleDetail.getName()), ciBean.getLinkedInstance());
        Long id = APIFrameworkUtil.checkAllowedValueAndGetId(entity, refField, null, linkedInstance, null);

        if (id == null) {
            throw new SDPAPIException(4001, "linked_instance");
        }

    }

    private void fillSiteDetails(EntityBeanObject newBean) throws Exception {

        Ci ciBean = (Ci) newBean;
        Long linkedEntityId = ciBean.getLinkedEntity().optLong("id");
        Long linkedInstanceId = ciBean.getLinkedInstance().getLong("id");
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(linkedEntityId);
        Long siteId = getSiteId(moduleDetail, linkedInstanceId);
        if (siteId != null) {
            newBean.put("site", EntityBeanObject.getNewBeanObject(Entity.getByName("site")).put("id", siteId));
        }
    }

    /**
     * Picks the CI field that references the linked module: each named module has its own field,
     * any other module in the "asset" category uses "assets", and anything else is rejected as an
     * invalid linked_entity.
     */
    protected Field getRefField(SDModule moduleDetail) throws Exception {

        Field refField = null;
        switch (moduleDetail.getName()) {
            case "software_installation":
                refField = EntityFields.getFieldByName(entity, "software_installations");
                break;
            case "asset_sub_switch_port":
                refField = EntityFields.getFieldByName(entity, "switch");
                break;
            case "user":
                refField = EntityFields.getFieldByName(entity, "user");
                break;
            case "support_group":
                refField = EntityFields.getFieldByName(entity, "groups");
                break;
            case "department":
                refField = EntityFields.getFieldByName(entity, "department");
                break;
            case "service_category":
                refField = EntityFields.getFieldByName(entity, "service_category");
                break;
            default:
                if ("asset".equals(moduleDetail.getCategoryName())) {
                    refField = EntityFields.getFieldByName(entity, "assets");
                } else {
                    throw new SDPAPIException(4001, "linked_entity");
                }

                break;
        }

        return refField;
    }

    /**
     * Finds the site of the linked record. An installation uses its workstation's site, a user
     * uses their department's site, and a group, department or asset is looked up directly. A
     * switch port or service category yields null, so no site is filled, and an unknown module is
     * rejected as an invalid linked_instance.
     */
    protected Long getSiteId(SDModule moduleDetail, Long linkedInstanceId) throws Exception {

        Long siteId = null;

        switch (moduleDetail.getName()) {
            case "software_installation":
                Long workStationId = CMDBApiUtil.getInstance().getWorkstationIdForInstallation(linkedInstanceId);
                if (workStationId != null) {
                    siteId = AssetDOUtil.getInstance().getSiteId(workStationId);
                }
                break;

            case "asset_sub_switch_port":
                break;
            case "user":
                Long departmentId = UserAPIUtil.getInstance().getDeptIDForUser(linkedInstanceId);
                if (departmentId != null) {
                    siteId = UserAPIUtil.getInstance().getSiteIDForDepartment(departmentId);
                }
                break;
            case "support_group":
                // The bridge class is loaded by name and a new instance is created on each call.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                siteId = sdpBridge.getSiteIDForQueueID(linkedInstanceId);
                break;
            case "department":
                siteId = UserAPIUtil.getInstance().getSiteIDForDepartment(linkedInstanceId);
                break;
            case "service_category":
                break;
            default:
                if ("asset".equals(moduleDetail.getCategoryName())) {
                    siteId = AssetDOUtil.getInstance().getSiteId(linkedInstanceId);
                    break;
                }

                throw new SDPAPIException(4001, "linked_instance");
        }

        return siteId;
    }

    @Override
    protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {

        boolean isDynamicField = field.isDynamicField();
        APIRequest apiRequest = APIContext.getAPIRequest();
        // An absent transient value counts as false, so the skip applies only when the request
        // explicitly set it to true.
        Boolean canSkipLayoutValidation = apiRequest.getTransientValue("skip_layout_validation") != null
                ? (boolean) apiRequest.getTransientValue("skip_layout_validation")
                : false;

        // Dynamic fields pass without the superclass nullable check when layout validation is
        // skipped; other fields are always checked.
        if (isDynamicField && canSkipLayoutValidation) {
            return true;
        }

        return super.doNullableCheck(field, oper, currentBean);
    }

    @Override
    protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean)
            throws DataAccessException, Exception {

        boolean isDynamicField = field.isDynamicField();
        APIRequest apiRequest = APIContext.getAPIRequest();
        Boolean canSkipLayoutValidation = apiRequest.getTransientValue("skip_layout_validation") != null
                ? (boolean) apiRequest.getTransientValue("skip_layout_validation")
                : false;

        // Uniqueness follows the same rule: skipped only for dynamic fields when
        // skip_layout_validation is true.
        if (isDynamicField && canSkipLayoutValidation) {
            return true;
        }

        return super.doIndividualUniqueCheck(field, oper, diff, currentBean);

    }

}
