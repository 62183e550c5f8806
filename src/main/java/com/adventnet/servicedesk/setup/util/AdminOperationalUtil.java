/*
 * Creates and edits sites from a SiteDefForm and manages each site's configuration settings,
 * sharing one lazily created instance and its ResourcesUtil handle. addSiteInfo and updateSiteInfo
 * build or edit the organization, site definition, address, contact and optional location rows in
 * one DataObject, persist it, then write audit and system log entries.
 * setSiteConfigurationSettings must run after the site exists, because every SiteConfigSettings
 * row it writes is keyed on the site id; each setting is custom, copy (duplicate the SITEID-null
 * rows through copyDefaultSettingsForSite and handleSLACopySettings) or refer (point
 * REFER_TO_SITE_ID at another site, or null for the defaults). addConfigToReferedSites,
 * updateReferredSitesSettings and deleteReferingSiteConfigs carry additions, edits and deletions
 * of default holidays, departments, SLAs and groups over to the sites returned by
 * getCopyDefaultSettingsSites, remapping group ids by group name through getSiteSpecificGroup.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AdminOperationalUtil {
    private static Logger logger = Logger.getLogger(AdminOperationalUtil.class.getName());
    /**
     * Lazily created single instance; getInstance assigns it only after the constructor succeeds,
     * so a failed construction leaves it null and the next call tries again.
     */
    private static AdminOperationalUtil util = null;
    /**
     * Persistence handle fetched once in the constructor; most adds, deletes and DataObject
     * construction here go through it, while some methods call ResourcesUtil.getInstance() again
     * instead of using this field.
     */
    private ResourcesUtil persistenceRemote = null;
    public static final String STRING_EMPTY = "";

    /**
     * Synchronized so that concurrent first calls cannot build two instances; later calls only
     * take the lock and return the stored instance.
     */
    public static synchronized AdminOperationalUtil getInstance() throws Exception {
        if (util == null) {
            util = new AdminOperationalUtil();
        }
        return util;
    }

    /**
     * Private so that instances come only from getInstance; any exception from
     * ResourcesUtil.getInstance() propagates to the caller of getInstance.
     */
    private AdminOperationalUtil() throws Exception {
        persistenceRemote = ResourcesUtil.getInstance();
    }

    /**
     * To add new Site Details
     *
     * @param form
     * @param userId
     *            User who is adding the Site
     * @return DataObject
     * @throws Exception
     */
    public DataObject addSiteInfo(SiteDefForm form, Long userId) throws Exception {
        // Delegates with copy set to true, so configuration settings are written unless the build
        // is an asset build; the userId argument is not passed on.
        return addSiteInfo(form, userId, true);
    }

    /**
     * Builds every row of the new site in one DataObject and persists it with a single add. It
     * then records audit history and a system log entry, drops site caches for MSP licenses,
     * writes configuration settings when copy is true, and finally syncs the site through
     * DCCommonUtil. The returned DataObject is the add result, so it carries the keys assigned on
     * persistence.
     */
    public DataObject addSiteInfo(SiteDefForm form, Long userId, boolean copy) throws Exception {
        logger.log(Level.INFO, "Inside addSiteInfo() ...");

        SiteDefForm f = form;
        // Collects a readable summary of the submitted values while the rows are built; it becomes
        // the system log message only after the add succeeds.
        StringBuffer addBuf = new StringBuffer();

        String name = f.getSiteName();
        String description = f.getDescription();
        String region = f.getRegion();

        // An empty or missing region or time zone becomes the literal "None", which later leaves
        // REGIONID or TIMEZONEID unset. Any other value must parse as a long: "3" becomes 3L,
        // while a non-numeric value makes new Long throw NumberFormatException before anything is
        // saved.
        if (region == null || region.equals("")) {
            region = "None";
        }
        String timeZone = f.getTimeZone();
        if (timeZone == null || timeZone.equals("")) {
            timeZone = "None";
        }
        addBuf.append("Add New Site Information - ");
        addBuf.append("\nSiteName : " + name + ", ");
        addBuf.append("\nDesc : " + description + ", ");
        addBuf.append("\nRegion : " + region + ", ");
        // The log uses the raw form value rather than the normalized one, so a missing time zone
        // appears as null in the log while a missing region appears as None.
        addBuf.append("\nTimezone : " + f.getTimeZone() + ", ");

        DataObject addCatgDO = null;
        // All rows for the new site are gathered here and stored together by the add call further
        // down, so their key links can be set before any row is persisted.
        DataObject dobj1 = persistenceRemote.constructDataObject();

        Row r_org = new Row("SDOrganization");
        r_org.set("NAME", name);
        List columns = r_org.getColumns();
        // Besides NAME, every column of the SDOrganization row whose name contains SITE_NAME_
        // receives the same name, so all such columns start equal to NAME whatever columns the
        // table defines.
        for (Object column : columns) {
            if (column.toString().contains("SITE_NAME_")) {
                r_org.set(column.toString(), name);
            }
        }
        r_org.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        r_org.set("DESCRIPTION", description);
        dobj1.addRow(r_org);

        Row r_dep = new Row("SiteDefinition");
        // The ORG_ID read from the unsaved organization row links SiteDefinition to it inside the
        // same DataObject; the mapping rows below use POSTALADDR_ID and CONTACTINFO_ID in the same
        // way.
        r_dep.set("SITEID", r_org.get("ORG_ID"));
        // REGIONID is set only for a real region; "None" leaves the column unset rather than
        // writing null.
        if (!region.equals("None")) {
            r_dep.set("REGIONID", new Long(region));
        }
        if (timeZone != null && !"None".equals(timeZone)) {
            r_dep.set("TIMEZONEID", new Long(timeZone));
        }
        dobj1.addRow(r_dep);

        // Adding Address
        Row r_address = new Row("AaaPostalAddress");
        String country = f.getCountry();
        // A country of "None", or one that is blank after trimming, is stored as null, and a null
        // country stays null; any other value is stored as given.
        if (country != null && ("None".equals(country) || "".equals(country.trim()))) {
            country = null;
        }
        r_address.set("DOOR_NO", f.getDoorNumber());
        r_address.set("STREET", f.getStreet());
        r_address.set("CITY", f.getCity());
        r_address.set("LANDMARK", f.getLandmark());
        r_address.set("POSTALCODE", f.getPostalCode());
        r_address.set("STATE", f.getState());
        r_address.set("COUNTRY", country);
        dobj1.addRow(r_address);

        addBuf.append("\n***Address Info***");
        addBuf.append("\nDoor No:" + f.getDoorNumber() + ",");
        addBuf.append("\nStreet:" + f.getStreet() + ",");
        addBuf.append("\nCity:" + f.getCity() + ",");
        addBuf.append("\nLandMark:" + f.getLandmark() + ",");
        addBuf.append("\nPostalCode:" + f.getPostalCode() + ",");
        addBuf.append("\nState:" + f.getState() + ",");
        addBuf.append("\nCountry:" + f.getCountry());

        // Adding Relation between Organisation and Address
        Row r_org_address = new Row("SDOrgPostalAddr");
        // The mapping row ties the organization to the address through the ids of the two rows in
        // this DataObject, so no separate lookup is needed after persisting.
        r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
        r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
        dobj1.addRow(r_org_address);

        // Adding Contact Information
        Row r_contact = new Row("AaaContactInfo");
        r_contact.set("EMAILID", f.getOrganizationEmail());
        r_contact.set("LANDLINE", f.getOrganizationPhone());
        r_contact.set("FAX", f.getOrganizationFax());
        r_contact.set("WEB_URL", f.getOrganizationUrl());
        dobj1.addRow(r_contact);

        addBuf.append("\n***Contact Information***");
        addBuf.append("\nOrgEmail:" + f.getOrganizationEmail() + ",");
        addBuf.append("\nOrgPhone:" + f.getOrganizationPhone() + ",");
        addBuf.append("\nOrgFax:" + f.getOrganizationFax() + ",");
        addBuf.append("\nOrgUrl:" + f.getOrganizationUrl());

        // Adding Relation between Organisation and ContactInfo
        Row r_org_contact = new Row("SDOrgContactInfo");
        // Same linking pattern as for the address: the contact row and the organization are joined
        // through the ids held by their rows in this DataObject.
        r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
        r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
        dobj1.addRow(r_org_contact);

        // The SiteLocation row is written only when isMSPOrSCP() is true, IS_MAPS_ENABLED is set
        // and the global config value Enabled/Maps parses as true. Boolean.parseBoolean gives
        // false for null or any text other than true (ignoring case), so a missing config entry
        // skips the location.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            if (ServiceDeskUtil.IS_MAPS_ENABLED) {// to check whether products have this module or not
                boolean isMapsEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Maps")); // whether this module is enabled or not
                if (isMapsEnabled) {
                    Row r_location = new Row("SiteLocation");
                    r_location.set("SITEID", r_org.get("ORG_ID"));
                    r_location.set("LATITUDE", f.getLatitude());
                    r_location.set("LONGITUDE", f.getLongitude());
                    dobj1.addRow(r_location);

                    addBuf.append("\n***Location Information***");
                    addBuf.append("\nLatitude:" + f.getLatitude() + ",");
                    addBuf.append("\nLongitude:" + f.getLongitude() + ",");
                }
            }
        }
        // One add persists every collected row; the returned DataObject is used from here on
        // because the generated keys are read from it, not from the rows built above.
        addCatgDO = persistenceRemote.add(dobj1);

        // The new organization id becomes the audit entity id; the audit is recorded with null as
        // the previous state, since nothing existed before this add.
        Long org_id = (Long) addCatgDO.getFirstRow("SDOrganization").get("ORG_ID");
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("module", "site");
        paraMap.put("operation", "add");
        paraMap.put("entityId", org_id);
        paraMap.put("isCommonData", true);
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(addCatgDO, null, paraMap);

        // Outside an MDH setup the summary goes to the common system log, otherwise to the regular
        // system log; the final argument is 1 here, while the update paths of this class pass 2.
        if (!MDHSettings.getInstance().isMDHSetup()) {
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", addBuf.toString(), "", 2, 1);
        } else {
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Site", addBuf.toString(), "", 2, 1);
        }
        ServiceDeskUtil.getInstance();
        // For MSP licenses, cached data of SiteDefinition, AccountSiteMapping and
        // AccountDefinition is dropped so that later reads see the new site; a failure while
        // dropping is logged at SEVERE and neither undoes nor aborts the add.
        if (ServiceDeskUtil.isMSPLicense()) {
            logger.log(Level.INFO, "Dropping site related cache");
            try {
                List<String> tables = new ArrayList<>();
                tables.add("SiteDefinition");
                tables.add("AccountSiteMapping");
                tables.add("AccountDefinition");
                CacheManager.getCacheRepository().removeCachedData(tables);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in dropping site related cache:", ex);
            }
        }
        logger.log(Level.INFO, "Inside addSiteInfo().. Site info added ...");
        // Settings are written after the add because they are keyed on the generated ORG_ID; asset
        // builds and calls with copy false skip them, so this method then writes no
        // SiteConfigSettings rows for the site.
        if (!(ServiceDeskUtil.getInstance().isAssetBuild()) && copy) {
            setSiteConfigurationSettings((Long) addCatgDO.getFirstValue("SDOrganization", "ORG_ID"), f);
        }
        // The DC sync runs last, with the persisted name and id, so an exception from it reaches
        // the caller after the site, its audit entry and its settings are already stored.
        DCCommonUtil.getInstance().syncronizeSiteToDC((String) addCatgDO.getFirstValue("SDOrganization", "NAME"), (Long) addCatgDO.getFirstValue("SDOrganization", "ORG_ID"));

        return addCatgDO;
    }

    public DataObject updateSiteInfo(SiteDefForm form, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, "updateSiteInfo invoked...");
        // The form's item id must be a numeric site id: a null or non-numeric value makes new Long
        // throw, and an id with no site makes getSiteDetails throw, so the update never starts in
        // either case.
        String siteID = form.getItemID();
        DataObject depDO = this.getSiteDetails(new Long(siteID));

        return updateSiteInfo(form, depDO, request);
    }

    public DataObject updateSiteInfo(SiteDefForm form, DataObject depDO, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, "updateSiteInfo with DataObject invoked...");

        // The request is not used; saveSiteInfo does all the work on the DataObject the caller
        // loaded, and its result is either the persisted data or an unchanged copy, depending on
        // the user's role.
        DataObject dep_saved = saveSiteInfo(form, depDO);

        return dep_saved;
    }

    /**
     * To fetch a site's information
     *
     * @param siteID
     * @return DataObject
     * @throws Exception
     */
    public DataObject getSiteDetails(Long siteID) throws Exception {
        // Reads one site with everything the edit form needs, in a single query rooted at
        // SiteDefinition. The inner join to SDOrganization keeps only sites that have an
        // organization row, while region, contact, address and location are left joins, so a
        // missing part only leaves its table absent from the result.
        logger.entering("SiteDefAction", "getSiteDetails", siteID);
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteID, QueryConstants.EQUAL);
        Table tb = Table.getTable("SiteDefinition");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        String baseTableColumns2[] = { "REGIONID" };
        String referencedTableColumns2[] = { "REGIONID" };
        Join join2 = new Join("SiteDefinition", "RegionDefinition", baseTableColumns2, referencedTableColumns2, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);

        String baseTableColumns3[] = { "SITEID" };
        String referencedTableColumns3[] = { "ORG_ID" };
        Join join3 = new Join("SiteDefinition", "SDOrganization", baseTableColumns3, referencedTableColumns3, Join.INNER_JOIN);
        sqImpl.addJoin(join3);

        Join j1 = new Join("SDOrganization", "SDOrgContactInfo", new String[] { "ORG_ID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN);
        sqImpl.addJoin(j1);
        Join j2 = new Join("SDOrgContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" },
                new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN);
        sqImpl.addJoin(j2);
        Join j3 = new Join("SDOrganization", "SDOrgPostalAddr", new String[] { "ORG_ID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN);
        sqImpl.addJoin(j3);
        Join j4 = new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[] { "POSTALADDR_ID" },
                new String[] { "POSTALADDR_ID" }, Join.LEFT_JOIN);
        sqImpl.addJoin(j4);
        // SiteLocation is always joined, but its columns are selected only under the same maps
        // conditions that let addSiteInfo write a location row, so saveSiteInfo finds a
        // SiteLocation table only when location data can be edited.
        Join j5 = new Join("SiteDefinition", "SiteLocation", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.LEFT_JOIN);
        sqImpl.addJoin(j5);
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrgContactInfo", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));
        if (ServiceDeskUtil.isMSPOrSCP()) {
            if (ServiceDeskUtil.IS_MAPS_ENABLED) {
                boolean isMapsEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Maps"));
                if (isMapsEnabled) {
                    sqImpl.addSelectColumn(Column.getColumn("SiteLocation", "*"));
                }
            }
        }
        sqImpl.setCriteria(criteria);
        DataObject depDO = DataAccessUtil.getInstance().get(sqImpl);

        // An empty result lacking SDOrganization is turned into a ServiceDeskException carrying
        // the ER_NO_DATA_EXISTS code, so callers get an error rather than an empty DataObject for
        // an unknown id.
        if (depDO.isEmpty() && !depDO.containsTable("SDOrganization")) {
            ServiceDeskException sde = new ServiceDeskException("Site does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        return depDO;
    }

    private DataObject saveSiteInfo(SiteDefForm f, DataObject depDObefore) throws Exception {
        // A clone of the loaded state is kept before any edit: it is compared afterward to detect
        // a rename, and it is returned untouched when the role check below prevents persisting.
        DataObject depDObeforeCopy = (DataObject) depDObefore.clone();
        StringBuffer updBuf = new StringBuffer();
        String name = f.getSiteName();
        String description = f.getDescription();
        String region = f.getRegion();
        Long selectedRegionId = null;
        String timeZone = f.getTimeZone();
        // ISDELETED comes from a checkbox value: only the exact string "on" marks the site
        // deleted, and anything else, null included, yields false.
        String checkIsDeleted = f.getSiteisDeleted();
        Boolean isDeleted = false;
        if (checkIsDeleted != null && checkIsDeleted.equals("on")) {
            isDeleted = true;
        }
        // A missing or empty region is normalized to "None", which clears REGIONID further down;
        // any other non-"None" value is parsed as a long.
        if (region != null && !region.equals("")) {
            if (!"None".equals(region)) {
                selectedRegionId = new Long(region);
            }
        } else {
            region = "None";
        }
        updBuf.append("Update Site Information - ");
        updBuf.append("\nSiteName:" + name + ",");
        updBuf.append("\nDesc:" + description + ",");
        if (region != null && !region.equals("")) {
            updBuf.append("\nRegion:" + region + ",");
        } else {
            updBuf.append("\nRegion:None,");
        }
        if (timeZone != null && !timeZone.equals("")) {
            updBuf.append("\nTimeZone:" + timeZone + ",");
        } else {
            updBuf.append("\nTimeZone:None,");
        }

        Long siteId = null;
        String oldSiteName = null;
        // Every row edit sits inside this check, so a DataObject without an SDOrganization table
        // is not modified here, and only the role check below decides what is saved and returned.
        if (depDObefore.containsTable("SDOrganization")) {
            Row r_org = depDObefore.getFirstRow("SDOrganization");

            siteId = (Long) r_org.get("ORG_ID");
            oldSiteName = (String) r_org.get("NAME");
            // A null form field keeps the stored value, so a form that carries only some fields
            // updates only those; the address and contact fields below follow the same
            // null-means-keep rule.
            if (name != null) {
                r_org.set("NAME", name);
            }
            if (description != null) {
                r_org.set("DESCRIPTION", description);
            }
            depDObefore.updateRow(r_org);

            Row site = depDObefore.getFirstRow("SiteDefinition");

            // Region and time zone clear rather than keep: an empty string or "None" sets the
            // column to null, and a numeric string replaces it; a null time zone is the one case
            // that keeps the current TIMEZONEID.
            if (region != null) {
                if (region.equals("") || region.equals("None")) {
                    site.set("REGIONID", null);
                } else {
                    site.set("REGIONID", new Long(region));
                }
            }
            if (timeZone != null) {
                if (timeZone.equals("") || timeZone.equals("None")) {
                    site.set("TIMEZONEID", null);
                } else {
                    site.set("TIMEZONEID", new Long(timeZone));
                }
            }
            // ISDELETED is written on every save, so submitting the form without the checkbox
            // makes a deleted site active again.
            site.set("ISDELETED", isDeleted);
            depDObefore.updateRow(site);

            // Adding Address
            Row r_address = null;
            // Address, address link, contact, contact link and location all follow one pattern:
            // reuse the first existing row and mark it updated, or create a new row and add it,
            // with containsTable choosing between the two.
            if (depDObefore.containsTable("AaaPostalAddress")) {
                r_address = depDObefore.getFirstRow("AaaPostalAddress");
            } else {
                r_address = new Row("AaaPostalAddress");
            }
            if (f.getDoorNumber() != null) {
                r_address.set("DOOR_NO", f.getDoorNumber());
            }
            if (f.getStreet() != null) {
                r_address.set("STREET", f.getStreet());
            }
            if (f.getCity() != null) {
                r_address.set("CITY", f.getCity());
            }
            if (f.getLandmark() != null) {
                r_address.set("LANDMARK", f.getLandmark());
            }
            if (f.getPostalCode() != null) {
                r_address.set("POSTALCODE", f.getPostalCode());
            }
            if (f.getState() != null) {
                r_address.set("STATE", f.getState());
            }
            // Country has a third rule: null keeps the stored value, while "None" or a blank
            // string clears it to null, matching how addSiteInfo stores a missing country.
            if (f.getCountry() != null) {
                if (!"None".equals(f.getCountry()) && !"".equals(f.getCountry().trim())) {
                    r_address.set("COUNTRY", f.getCountry());
                } else {
                    r_address.set("COUNTRY", null);
                }
            }
            if (depDObefore.containsTable("AaaPostalAddress")) {
                depDObefore.updateRow(r_address);
            } else {
                depDObefore.addRow(r_address);
            }

            updBuf.append("\n***Address Info***");
            updBuf.append("\nDoor No:" + f.getDoorNumber() + ",");
            updBuf.append("\nStreet:" + f.getStreet() + ",");
            updBuf.append("\nCity:" + f.getCity() + ",");
            updBuf.append("\nLandMark:" + f.getLandmark() + ",");
            updBuf.append("\nPostalCode:" + f.getPostalCode() + ",");
            updBuf.append("\nState:" + f.getState() + ",");
            updBuf.append("\nCountry:" + f.getCountry());

            Row r_org_address = null;
            if (depDObefore.containsTable("SDOrgPostalAddr")) {
                r_org_address = depDObefore.getFirstRow("SDOrgPostalAddr");
            } else {
                r_org_address = new Row("SDOrgPostalAddr");
            }
            // The link row is refreshed with the current organization and address ids, so a newly
            // created address row becomes the one mapped to this site.
            r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
            r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
            if (depDObefore.containsTable("SDOrgPostalAddr")) {
                depDObefore.updateRow(r_org_address);
            } else {
                depDObefore.addRow(r_org_address);
            }

            // Adding Contact Information
            Row r_contact = null;
            if (depDObefore.containsTable("AaaContactInfo")) {
                r_contact = depDObefore.getFirstRow("AaaContactInfo");
            } else {
                r_contact = new Row("AaaContactInfo");
            }
            if (f.getOrganizationEmail() != null) {
                r_contact.set("EMAILID", f.getOrganizationEmail());
            }
            if (f.getOrganizationPhone() != null) {
                r_contact.set("LANDLINE", f.getOrganizationPhone());
            }
            if (f.getOrganizationFax() != null) {
                r_contact.set("FAX", f.getOrganizationFax());
            }
            if (f.getOrganizationUrl() != null) {
                r_contact.set("WEB_URL", f.getOrganizationUrl());
            }
            if (depDObefore.containsTable("AaaContactInfo")) {
                depDObefore.updateRow(r_contact);
            } else {
                depDObefore.addRow(r_contact);
            }

            updBuf.append("\n***Contact Information***");
            updBuf.append("\nOrgEmail:" + f.getOrganizationEmail() + ",");
            updBuf.append("\nOrgPhone:" + f.getOrganizationPhone() + ",");
            updBuf.append("\nOrgFax:" + f.getOrganizationFax() + ",");
            updBuf.append("\nOrgUrl:" + f.getOrganizationUrl());

            // Adding Relation between Organisation and ContactInfo
            Row r_org_contact = null;
            if (depDObefore.containsTable("SDOrgContactInfo")) {
                r_org_contact = depDObefore.getFirstRow("SDOrgContactInfo");
            } else {
                r_org_contact = new Row("SDOrgContactInfo");
            }
            r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
            // As with the address, the contact link always carries the id of the contact row in
            // this DataObject, whether that row was loaded or just created.
            r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
            if (depDObefore.containsTable("SDOrgContactInfo")) {
                depDObefore.updateRow(r_org_contact);
            } else {
                depDObefore.addRow(r_org_contact);
            }

            Row r_location = null;
            // Unlike the address fields, latitude and longitude are written even when the form
            // values are null, so a save under these maps conditions can clear a stored location.
            if (ServiceDeskUtil.isMSPOrSCP()) {
                if (ServiceDeskUtil.IS_MAPS_ENABLED) {
                    boolean isMapsEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Maps"));
                    if (isMapsEnabled) {
                        if (depDObefore.containsTable("SiteLocation")) {
                            r_location = depDObefore.getFirstRow("SiteLocation");
                        } else {
                            r_location = new Row("SiteLocation");
                        }
                        r_location.set("SITEID", r_org.get("ORG_ID"));
                        r_location.set("LATITUDE", f.getLatitude());
                        r_location.set("LONGITUDE", f.getLongitude());
                        if (depDObefore.containsTable("SiteLocation")) {
                            depDObefore.updateRow(r_location);
                        } else {
                            depDObefore.addRow(r_location);
                        }
                        updBuf.append("\n***Location Information***");
                        updBuf.append("\nLatitude:" + f.getLatitude() + ",");
                        updBuf.append("\nLongitude:" + f.getLongitude() + ",");
                    }
                }
            }
            // Settings are rewritten only on non-asset builds for a user holding SDAdmin, and in
            // an MDH setup such a user who also holds SDOrgAdmin is left out. Example: in MDH a
            // user with both roles skips this step, while outside MDH the same user rewrites the
            // settings.
            if (!(ServiceDeskUtil.getInstance().isAssetBuild())
                    && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {

                if (!MDHSettings.getInstance().isMDHSetup()
                        || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
                    // setSiteConfigurationSettings is called before the site rows are persisted,
                    // and it makes its own persistence calls rather than adding rows to
                    // depDObefore.
                    setSiteConfigurationSettings((Long) site.get("SITEID"), f);
                }
            }
        }
        DataObject depDO_after = null;
        // The edited rows are persisted only outside an MDH setup, or in MDH when the user holds
        // SDOrgAdmin; in every other case nothing from the edited DataObject is stored and the
        // untouched clone is returned.
        if ((ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup())
                || !MDHSettings.getInstance().isMDHSetup()) {
            depDO_after = ResourcesUtil.getInstance().update(depDObefore);
            // A rename, found by comparing the clone's NAME with the edited NAME, marks the site
            // translations as outdated through handleOutDatedTranslations.
            if (!depDObeforeCopy.getFirstValue("SDOrganization", "NAME").equals(depDObefore.getFirstValue("SDOrganization", "NAME"))) {
                TranslationUtil.getInstance().handleOutDatedTranslations("site");
            }
            // The name captured before editing is passed alongside the new name and id, so the DC
            // side receives both the old and the current name.
            DCCommonUtil.getInstance().updateSitesToDC((String) depDO_after.getFirstValue("SDOrganization", "NAME"), oldSiteName, (Long) depDO_after.getFirstValue("SDOrganization", "ORG_ID"));
            if (!MDHSettings.getInstance().isMDHSetup()) {
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", updBuf.toString(), "", 2, 2);
            } else {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Site", updBuf.toString(), "", 2, 2);
            }
            return depDO_after;
        }
        // Returning the clone gives callers the state as it was loaded, with none of the form's
        // edits applied.
        return depDObeforeCopy;
    }

    //Configuration related settings in site
    public void setSiteConfigurationSettings(Long addedSiteID, SiteDefForm f) throws Exception {
        // Rebuilds all configuration rows of one site from the form. It reads the current rows,
        // adjusts technician-account mappings and deletes the rows, then copies default data for
        // every setting that is copy, adds six new SiteConfigSettings rows, records an audit diff
        // and repoints sites that referred to this one. The form must carry non-null
        // associate-technician, holidays, groups, SLA and (outside MDH) departments settings,
        // because they are compared directly with equals or equalsIgnoreCase.
        StringBuffer addBuff = new StringBuffer();

        String update = f.getUpdateButton();
        String updateAndAdd = f.getUpdateAndAddNew();
        // The call counts as an update when either button value is non-null, whatever its text;
        // the log wording further down instead checks the exact texts "Save" and "Save and Add
        // New".
        Boolean isUpdateOperation = (update != null || updateAndAdd != null);
        // A null site id skips every settings write; only the final log step runs, and with the
        // buffer still empty it writes nothing.
        if (addedSiteID != null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
            sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
            Criteria crt = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), addedSiteID, QueryConstants.EQUAL);
            sq.setCriteria(crt);
            // The settings stored before this call are read first because the rows are deleted
            // shortly after; the old values feed the technician-account mapping, the
            // refer-transition checks and the audit diff.
            DataObject oldSiteConfSettingDO = DataAccessUtil.getInstance().get(sq);

            //for technician site-organization mapping, associate tech setting, site refer settings
            boolean isDeleted = false;
            // Unlike saveSiteInfo, the deleted flag here accepts "on" in any letter case.
            if (f.getSiteisDeleted() != null && f.getSiteisDeleted().equalsIgnoreCase("on")) {
                isDeleted = true;
            }
            // siteRefer is the site that the technician, group and SLA settings refer to: a
            // positive form value, else null for default settings, and the site's own id when
            // technicians are custom. Example: a form value of 0 with setting refer gives null;
            // any value with setting custom gives addedSiteID.
            Long siteRefer = null;
            if (f.getSiteRefer() != null && f.getSiteRefer() > 0L) {
                siteRefer = f.getSiteRefer();
            }
            if (f.getAssocTechSetting().equals("custom")) {
                siteRefer = addedSiteID;
            }
            String assocTechSetting = f.getAssocTechSetting();
            // Technician-account mappings are adjusted only for MSP licenses and only for a site
            // not being marked deleted, and this happens before the old settings are deleted, so
            // the mapping code still receives them in oldSiteConfSettingDO.
            if (ServiceDeskUtil.isMSPLicense() && !isDeleted) {
                MSPFactory.getMSPDeskUtil().handleTechAccMappings(addedSiteID, oldSiteConfSettingDO, siteRefer, isUpdateOperation.booleanValue() ? "update" : "add", assocTechSetting.equalsIgnoreCase("refer"));
            }

            // Every existing SiteConfigSettings row of the site is deleted here; a complete new
            // set of six rows is built below and added in one call after all copying has run.
            persistenceRemote.delete(new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), addedSiteID, QueryConstants.EQUAL)); //Deleting all the Config settings

            //Attributes to handle the unique key constraint
            Hashtable uniqueColumns = new Hashtable<>();
            // Maps each copyable table to the column that must stay unique within a site;
            // copyDefaultSettingsForSite uses it to skip default rows whose value already exists
            // at the target. Tables without an entry, such as SLAEscalation or EscalateToN, are
            // copied without that filter.
            uniqueColumns.put("HolidayDefinition", "HOLIDAYDATE");
            uniqueColumns.put("QueueDefinition", "QUEUENAME");
            uniqueColumns.put("DepartmentDefinition", "DEPTNAME");
            uniqueColumns.put("SLADefinition", "SLANAME");

            DataObject siteConfigSettingsDO = persistenceRemote.constructDataObject();

            //RelatedSettings
            Long siteReferHoli = null;
            // Holidays and the related-settings row use their own reference: a positive form
            // value, else null for default settings, and the site's own id when holidays are
            // custom.
            if (f.getSiteReferHoli() != null && f.getSiteReferHoli() > 0L) {
                siteReferHoli = f.getSiteReferHoli();
            }
            if (f.getHolidaysSetting().equals("custom")) {
                siteReferHoli = addedSiteID;
            }
            String relatedSettings = "refer";
            // The related-settings row (CONFIGID 8) defaults to refer when the form sends nothing;
            // the audit diff below leaves this row out.
            if (f.getRelatedSettings() != null) {
                relatedSettings = f.getRelatedSettings();
            }
            Row siteConfigSettingsRow = new Row("SiteConfigSettings");
            siteConfigSettingsRow.set("SITEID", addedSiteID);
            siteConfigSettingsRow.set("CONFIGID", new Integer(8));
            siteConfigSettingsRow.set("SETTINGDETAIL", relatedSettings);
            siteConfigSettingsRow.set("REFER_TO_SITE_ID", siteReferHoli);
            siteConfigSettingsDO.addRow(siteConfigSettingsRow);
            // The exact button texts decide whether the log describes an update or an addition;
            // for an update with no site name in the form, the name is looked up by id so that the
            // log still shows it.
            if ((update != null && update.equals("Save")) || (updateAndAdd != null && updateAndAdd.equals("Save and Add New"))) {
                addBuff.append("Update Site (Related Settings) -");
                addBuff.append("Site Id : " + addedSiteID + ", ");
                if (f.getSiteName() != null) {
                    addBuff.append("Site Name : " + f.getSiteName() + ",");
                } else {
                    addBuff.append("Site Name : " + (ServiceDeskUtil.getInstance().getSiteName(addedSiteID)) + ",");
                }
            } else {
                addBuff.append("Add new Site (Related Settings) -");
                addBuff.append("Site Name : " + f.getSiteName() + ",");
            }

            //Holidays
            String holidaysSetting = f.getHolidaysSetting();
            // Each setting becomes one SiteConfigSettings row holding SITEID, CONFIGID, the chosen
            // setting text and the referenced site; the holidays row uses CONFIGID 2 and
            // siteReferHoli.
            siteConfigSettingsRow = new Row("SiteConfigSettings");
            siteConfigSettingsRow.set("SITEID", addedSiteID);
            siteConfigSettingsRow.set("CONFIGID", new Integer(2));
            siteConfigSettingsRow.set("SETTINGDETAIL", holidaysSetting);

            addBuff.append("Holidays : " + holidaysSetting + " ,");
            siteConfigSettingsRow.set("REFER_TO_SITE_ID", siteReferHoli);
            // The log names the referred site only for refer; a null reference is logged as
            // Default Settings.
            if ("refer".equalsIgnoreCase(holidaysSetting)) {
                if (siteReferHoli != null) {
                    addBuff.append("Referring Site id: " + siteReferHoli + " name:");
                    addBuff.append(ServiceDeskUtil.getInstance().getSiteName(siteReferHoli));
                    addBuff.append(",");
                } else {
                    addBuff.append("Referring Site name:Default Settings,");
                }
            }
            siteConfigSettingsDO.addRow(siteConfigSettingsRow);

            // copy duplicates the default holidays into this site, skipping any HOLIDAYDATE the
            // site already has, because HolidayDefinition is listed in uniqueColumns.
            if (holidaysSetting.equalsIgnoreCase("copy")) {
                copyDefaultSettingsForSite("HolidayDefinition", "SITEID", null, addedSiteID, uniqueColumns);
            } else if ("refer".equalsIgnoreCase(holidaysSetting)) {
                //check old value if old value is not refer, then
                //update all the entries where that siteid is referring
                String oldHoliSetting = (String) oldSiteConfSettingDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(2), QueryConstants.EQUAL));
                // When holidays change to refer from any other value, or from no stored row at all
                // (old value null), sites that referred to this site for holidays are repointed to
                // siteReferHoli by updateSiteReferConfigSettings.
                if (!"refer".equalsIgnoreCase(oldHoliSetting)) {
                    updateSiteReferConfigSettings(addedSiteID, siteReferHoli, 2, "update");
                }
            }

            //Associate technicians
            Boolean associateTech = false;
            // Technician association is stored as CONFIGID 7, with siteRefer as its reference.
            siteConfigSettingsRow = new Row("SiteConfigSettings");
            siteConfigSettingsRow.set("SITEID", addedSiteID);
            siteConfigSettingsRow.set("CONFIGID", new Integer(7));
            siteConfigSettingsRow.set("SETTINGDETAIL", assocTechSetting);
            addBuff.append("associateTech : " + assocTechSetting + " ,");
            siteConfigSettingsRow.set("REFER_TO_SITE_ID", siteRefer);
            // Referring technicians forces groups and SLA to refer as well by rewriting the form,
            // so the group and SLA rows written below say refer whatever the form sent.
            if ("refer".equalsIgnoreCase(assocTechSetting)) {
                f.setGroupsSetting("refer");
                f.setSlaSetting("refer");

                if (siteRefer != null) {
                    addBuff.append("Referring Site id:" + siteRefer + " name:");
                    addBuff.append(ServiceDeskUtil.getInstance().getSiteName(siteRefer));
                    addBuff.append(",");
                } else {
                    addBuff.append("Referring Site name:Default Settings,");
                }
            }
            siteConfigSettingsDO.addRow(siteConfigSettingsRow);

            // associateTech is true for any setting other than custom; it decides whether default
            // group technicians and escalation recipients are copied in full or filtered to this
            // site's own technicians.
            if (!assocTechSetting.equalsIgnoreCase("custom")) {
                associateTech = true;
            }

            //Groups
            String groupsSetting = f.getGroupsSetting();
            // Groups use CONFIGID 4 and, like SLA, share siteRefer with technician association.
            siteConfigSettingsRow = new Row("SiteConfigSettings");
            siteConfigSettingsRow.set("SITEID", addedSiteID);
            siteConfigSettingsRow.set("CONFIGID", new Integer(4));
            siteConfigSettingsRow.set("SETTINGDETAIL", groupsSetting);
            siteConfigSettingsRow.set("REFER_TO_SITE_ID", siteRefer);
            // Switching groups to refer deletes, in one statement, every Queue_Technician row
            // whose QUEUEID belongs to a group of this site, found through a subquery on
            // QueueDefinition.SITEID; the groups themselves are kept.
            if ("refer".equalsIgnoreCase(groupsSetting)) {
                //If groups are referred, remove the technicians of this site's groups
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                subQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), addedSiteID, QueryConstants.EQUAL));
                DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", subQuery);
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), subColumn, QueryConstants.IN));
            }

            siteConfigSettingsDO.addRow(siteConfigSettingsRow);

            addBuff.append("Groups : " + groupsSetting + " ,");
            Map map = null;
            if (groupsSetting.equalsIgnoreCase("copy")) {
                // copyDefaultSettingsForSite returns the newly added group rows, or null when no
                // default group was copied, in which case no technicians or escalations are copied
                // either.
                DataObject groupDO = copyDefaultSettingsForSite("QueueDefinition", "SITEID", null, addedSiteID, uniqueColumns);
                if (groupDO != null) {
                    Boolean copyEscalationTime = null;
                    // With custom technicians, map holds this site's technicians and
                    // copyEscalationTime starts false; otherwise map stays null and so does
                    // copyEscalationTime.
                    if (assocTechSetting.equals("custom")) {
                        map = ServiceDeskUtil.getInstance().getAllTechnician(addedSiteID);
                        copyEscalationTime = false;
                    }
                    Iterator itr1 = groupDO.getRows("QueueDefinition");
                    Row groupRoleRow = null;
                    // The default groups are loaded with their technicians and escalations in one
                    // query, so each copied group can be matched to its source by QUEUENAME.
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                    sql.addJoin(new Join("QueueDefinition", "Queue_Technician", new String[] { "QUEUEID" }, new String[] { "QUEUEID" }, Join.LEFT_JOIN));
                    sql.addJoin(new Join("QueueDefinition", "QueueEscalation", new String[] { "QUEUEID" }, new String[] { "QUEUEID" }, Join.LEFT_JOIN));
                    sql.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL));
                    sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
                    sql.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
                    sql.addSelectColumn(Column.getColumn("QueueEscalation", "*"));
                    DataObject copyDO = DataAccessUtil.getInstance().get(sql);
                    DataObject queue_TechDO = persistenceRemote.constructDataObject();
                    while (itr1.hasNext()) {
                        Row grpRow = (Row) itr1.next();
                        Row copyRow = copyDO.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), grpRow.get("QUEUENAME"), QueryConstants.EQUAL));
                        // Technicians are copied when associateTech holds (all of them, since map
                        // is null) or under custom technicians (only those in map). Example:
                        // default technicians 5 and 9 with a map containing only 9 copy just 9 and
                        // set copyEscalationTime to true, which then stays true for later groups.
                        if (associateTech || map != null) {
                            Iterator itr2 = copyDO.getRows("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), copyRow.get("QUEUEID"), QueryConstants.EQUAL));
                            while (itr2.hasNext()) {
                                Row grpTechRow = (Row) itr2.next();
                                if (map == null || (map != null && (map.containsKey((Long) grpTechRow.get("TECHNICIANID"))))) {
                                    Row temp1 = new Row("Queue_Technician");
                                    temp1.set("QUEUEID", grpRow.get("QUEUEID"));
                                    temp1.set("TECHNICIANID", grpTechRow.get("TECHNICIANID"));
                                    queue_TechDO.addRow(temp1);
                                    copyEscalationTime = true;
                                }
                            }
                        }
                        // Each escalation of the source group is recreated for the new group in
                        // escDO11, which is added once per group after its escalations are built.
                        Iterator itr11 = copyDO.getRows("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), copyRow.get("QUEUEID"), QueryConstants.EQUAL));
                        DataObject escDO11 = persistenceRemote.constructDataObject();
                        while (itr11.hasNext()) {
                            Row copyRow10 = (Row) itr11.next();
                            Row copyRow11 = new Row("QueueEscalation");
                            // A source escalation with recipients gets a new EscalateToMediator
                            // row that is added at once, so its ESCALATETOID exists before the
                            // recipient rows and the copied escalation point to it.
                            if (copyRow10.get("ESCALATETOID") != null) {
                                DataObject tempDO3 = persistenceRemote.constructDataObject();
                                Row escMediatorRow = new Row("EscalateToMediator");
                                tempDO3.addRow(escMediatorRow);
                                persistenceRemote.add(tempDO3);
                                copyRow11.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                                // With associateTech, every recipient of the source mediator is
                                // copied through copyDefaultSettingsForSite; otherwise
                                // copyEscalationForSetting adds to escDO11 only the recipients
                                // found in this site's technician map.
                                if (associateTech) {
                                    copyDefaultSettingsForSite("EscalateToN", "ESCALATETOID", copyRow10.get("ESCALATETOID"), escMediatorRow.get("ESCALATETOID"), uniqueColumns);
                                } else {
                                    copyEscalationForSetting(map, copyRow10, escDO11, escMediatorRow);
                                }
                            }

                            copyRow11.set("QUEUEID", grpRow.get("QUEUEID"));

                            copyRow11.set("CATEGORY", copyRow10.get("CATEGORY"));
                            // Escalation delays are copied only with associateTech or once
                            // copyEscalationTime is true; otherwise the new escalation keeps its
                            // category but gets no days, hours or minutes.
                            if (associateTech || (copyEscalationTime != null && copyEscalationTime)) {
                                copyRow11.set("ESCAFTERDAYS", copyRow10.get("ESCAFTERDAYS"));
                                copyRow11.set("ESCAFTERHOURS", copyRow10.get("ESCAFTERHOURS"));
                                copyRow11.set("ESCAFTERMINUTES", copyRow10.get("ESCAFTERMINUTES"));
                            }
                            escDO11.addRow(copyRow11);
                        }
                        persistenceRemote.add(escDO11);
                    }
                    // Technician rows for all copied groups are collected and added in one call
                    // after every group is processed.
                    persistenceRemote.add(queue_TechDO);
                }
            }

            //Departments
            String departmentsSetting = f.getDepartmentsSetting();
            // In an MDH setup departments are forced to custom, so default departments are never
            // copied there and the form value is not read.
            if (MDHSettings.getInstance().isMDHSetup()) {
                departmentsSetting = "custom";
            }
            siteConfigSettingsRow = new Row("SiteConfigSettings");
            siteConfigSettingsRow.set("SITEID", addedSiteID);
            siteConfigSettingsRow.set("CONFIGID", new Integer(3));
            siteConfigSettingsRow.set("SETTINGDETAIL", departmentsSetting);
            // The departments row always refers to the site itself, unlike the holiday and
            // technician-related rows, which refer to siteReferHoli or siteRefer.
            siteConfigSettingsRow.set("REFER_TO_SITE_ID", addedSiteID);
            siteConfigSettingsDO.addRow(siteConfigSettingsRow);
            addBuff.append("Department : " + departmentsSetting + " ");
            if (departmentsSetting.equalsIgnoreCase("copy")) {
                addBuff.append("Department : Default ");
                copyDefaultSettingsForSite("DepartmentDefinition", "SITEID", null, addedSiteID, uniqueColumns);
            }

            //sla
            String slaSetting = f.getSlaSetting();
            siteConfigSettingsRow = new Row("SiteConfigSettings");
            siteConfigSettingsRow.set("SITEID", addedSiteID);
            siteConfigSettingsRow.set("CONFIGID", new Integer(6));
            siteConfigSettingsRow.set("SETTINGDETAIL", slaSetting);
            siteConfigSettingsRow.set("REFER_TO_SITE_ID", siteRefer);
            siteConfigSettingsDO.addRow(siteConfigSettingsRow);
            addBuff.append("SLA : " + slaSetting + ",");
            // SLA copy brings in the default SLAs with their queries, escalations, work-order
            // states and recipients through handleSLACopySettings, using associateTech to filter
            // technicians.
            if (slaSetting.equalsIgnoreCase("copy")) {
                handleSLACopySettings(addedSiteID, associateTech, f);
            }
            // All six rebuilt rows (CONFIGID 8, 2, 7, 4, 3 and 6) are added in this one call,
            // after every copy step above has run.
            persistenceRemote.add(siteConfigSettingsDO);

            // Audit history for the changed site configuration settings (related settings row excluded)
            HashMap<String, Object> paramMap = new HashMap<>();
            // The site entity handler computes a field-level difference between the old and new
            // settings, excluding CONFIGID 8, and an audit entry is written only when at least one
            // field differs.
            paramMap.put("entityId", addedSiteID);
            paramMap.put("module", "site");
            paramMap.put("operation", "edit");
            Entity entity = Entity.getByName((String) paramMap.get("module"));
            DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
            siteConfigSettingsDO = siteConfigSettingsDO.getDataObject("SiteConfigSettings",
                    new Criteria(new Column("SiteConfigSettings", "CONFIGID"), Integer.valueOf(8), QueryConstants.NOT_EQUAL));
            DataObject oldSiteConfSettingDO1 = oldSiteConfSettingDO.getDataObject("SiteConfigSettings",
                    new Criteria(new Column("SiteConfigSettings", "CONFIGID"), Integer.valueOf(8), QueryConstants.NOT_EQUAL));
            List<FieldDiff> historyDiffValues = defaultEntityHandler.getFieldDifference(oldSiteConfSettingDO1, siteConfigSettingsDO);
            if (historyDiffValues != null && historyDiffValues.size() > 0) {
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paramMap);
            }
            // On an update that switches technician association to refer from any other value,
            // sites referring to this site for technicians, groups and SLA (configs 7, 4 and 6)
            // are repointed to siteRefer.
            if ("refer".equalsIgnoreCase(assocTechSetting) && isUpdateOperation) {
                String oldTechSetting = (String) oldSiteConfSettingDO.getValue("SiteConfigSettings", "SETTINGDETAIL",
                        new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(7), QueryConstants.EQUAL));
                if (!"refer".equalsIgnoreCase(oldTechSetting)) {
                    updateSiteReferConfigSettings(addedSiteID, siteRefer, 7, "update");
                    updateSiteReferConfigSettings(addedSiteID, siteRefer, 4, "update");
                    updateSiteReferConfigSettings(addedSiteID, siteRefer, 6, "update");
                }
            }
        }
        // An update, identified by the exact button texts, is logged to the MDH-dependent target
        // with 2 as the final argument; anything else goes to the common system log with 1.
        if (addBuff.length() != 0) {
            if ((update != null && update.equals("Save"))
                    || (updateAndAdd != null && updateAndAdd.equals("Save and Add New"))) {
                if (!MDHSettings.getInstance().isMDHSetup()) {
                    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", addBuff.toString(), "", 2, 2);
                } else {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Site", addBuff.toString(), "", 2, 2);
                }
            } else {
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", addBuff.toString(), "", 2, 1);
            }
        }
    }

    /**
     * Method to copy default settings
     *
     * @param tableName
     * @param replaceColumnName
     * @param findColumnValue
     * @param replaceColumnValue
     * @throws Exception
     */
    private DataObject copyDefaultSettingsForSite(String tableName, String replaceColumnName,
            Object findColumnValue, Object replaceColumnValue, Hashtable uniqueColumns)
            throws Exception {
        //Common method to copy dept, groups, sla settings, holidays for site
        DataObject copyDO = null;
        // Copies the rows of tableName whose replaceColumnName equals findColumnValue, giving each
        // copy replaceColumnValue in that column. Callers here pass null with SITEID to copy the
        // default rows, or an old parent id with SLAID, ESCALATIONID or ESCALATETOID to copy child
        // rows to a new parent. Each row is added separately; the returned DataObject holds the
        // added rows, or is null when nothing matched.
        Criteria criteria = null;

        DataObject ciDo = null;
        // For departments and groups, the target site's CI rows are loaded once, so each copied
        // row can be matched to a CI by name.
        if (tableName.equals("DepartmentDefinition") || tableName.equals("QueueDefinition")) {
            Criteria siteFilter = new Criteria(Column.getColumn("CI", "SITEID"), replaceColumnValue, QueryConstants.EQUAL);
            ciDo = persistenceRemote.get("CI", siteFilter);
        }
        // For tables with a unique column, the values already present at the target are collected
        // and excluded with NOT_IN. Example: if the site already has a holiday on some date, the
        // default holiday for that date is not copied; a target with no rows gets no exclusion.
        if (uniqueColumns.get(tableName) != null) {
            ArrayList arrayList = new ArrayList<>();
            criteria = new Criteria(Column.getColumn(tableName, replaceColumnName), replaceColumnValue, QueryConstants.EQUAL);
            copyDO = DataAccessUtil.getInstance().get(tableName, criteria);
            if (copyDO.containsTable(tableName)) {
                Iterator itr = copyDO.getRows(tableName);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    arrayList.add(row.get((String) uniqueColumns.get(tableName)));
                }
                criteria = new Criteria(Column.getColumn(tableName, (String) uniqueColumns.get(tableName)), arrayList.toArray(), QueryConstants.NOT_IN, false);
            } else {
                criteria = null;
            }
        }

        // The source filter is combined with any exclusion built above; with no exclusion it
        // stands alone.
        if (criteria == null) {
            criteria = new Criteria(Column.getColumn(tableName, replaceColumnName), findColumnValue, QueryConstants.EQUAL);
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, replaceColumnName), findColumnValue, QueryConstants.EQUAL));
        }
        copyDO = DataAccessUtil.getInstance().get(tableName, criteria);

        boolean addConfigItem = true;
        if (copyDO != null && copyDO.containsTable(tableName)) {
            List copyColumns = null;
            DataObject finalDO = persistenceRemote.constructDataObject();
            Iterator copyRowsIte = copyDO.getRows(tableName);
            while (copyRowsIte.hasNext()) {
                DataObject tempDO = persistenceRemote.constructDataObject();
                Row copyRow = (Row) copyRowsIte.next();
                // The column list is built once from the first source row: all columns minus the
                // primary-key columns and the replaced column, so copies keep neither the source
                // keys nor the source's parent or site value.
                if (copyColumns == null) {
                    copyColumns = (List) ((ArrayList) copyRow.getColumns()).clone();

                    Iterator priColumnsIte = copyRow.getPKColumns().iterator();
                    while (priColumnsIte.hasNext()) {
                        copyColumns.remove(priColumnsIte.next());
                    }
                    copyColumns.remove(replaceColumnName);
                }
                copyColumns.add("USERID");
                Row newRow = new Row(tableName);
                Iterator copyColumnsIte = copyColumns.iterator();
                while (copyColumnsIte.hasNext()) {
                    String copyColName = (String) copyColumnsIte.next();
                    // Original values are copied, but DEPTHEADID, SENDERNAME and REPLYADDRESS
                    // never are, so those columns stay unset in the new rows.
                    Object copyValue = copyRow.getOriginalValue(copyColName);
                    if (!(copyColName.equals("DEPTHEADID")) && !(copyColName.equals("SENDERNAME")) && !(copyColName.equals("REPLYADDRESS"))) {
                        newRow.set(copyColName, copyValue);
                        // A row whose ISSERVICESLA is true is not added; addConfigItem is reset
                        // after every row, so the skip applies to that row only.
                        if (copyColName.equals("ISSERVICESLA") && ((Boolean) copyValue)) {
                            addConfigItem = false;
                        }
                    }
                }
                newRow.set(replaceColumnName, replaceColumnValue);

                if (tableName.equals("DepartmentDefinition")) {
                    Criteria cr = new Criteria(Column.getColumn("CI", "CINAME"), newRow.get("DEPTNAME"), QueryConstants.EQUAL);
                    ciDo.getRow("CI", cr);
                }

                // A group is added only when the target site has a CI whose CINAME equals the
                // group name; otherwise addConfigItem is cleared and that group is skipped.
                if (tableName.equals("QueueDefinition")) {
                    Criteria cr = new Criteria(Column.getColumn("CI", "CINAME"), newRow.get("QUEUENAME"), QueryConstants.EQUAL);
                    Row ciRow = ciDo.getRow("CI", cr);
                    if (ciRow != null) {
                        Long ciid = (Long) ciRow.get("CIID");
                    } else {
                        // groups without a matching CI in the site are not copied
                        addConfigItem = false;
                    }
                }

                // Each row is added by its own add call inside the try, so a failing row (logged
                // as a unique key constraint) is skipped while the rest continue; finalDO collects
                // only the rows that were added.
                try {
                    if (addConfigItem) {
                        tempDO.addRow(newRow);
                        tempDO = persistenceRemote.add(tempDO);
                        finalDO.addRow(newRow);
                        // Each added department gets an add audit entry keyed by the new DEPTID,
                        // so copied departments show up in the department audit history.
                        if (tempDO.containsTable("DepartmentDefinition")) {
                            DataObject departmentDO = ResourcesUtil.getInstance().constructDataObject();
                            Row depRow = tempDO.getFirstRow("DepartmentDefinition");
                            departmentDO.addRow(depRow);
                            Map<String, Object> paraMap = new HashMap<>();
                            paraMap.put("module", "department");
                            paraMap.put("operation", "add");
                            paraMap.put("entityId", depRow.getLong("DEPTID"));
                            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(departmentDO, null, paraMap);
                        }
                    }
                } catch (Exception dae) {
                    logger.log(Level.INFO, "Unique Key constraint Exception---->{0}", tableName);
                }
                addConfigItem = true;
            }
            // finalDO may be empty when every row was skipped or failed; null is returned only
            // when no source row matched at all.
            return finalDO;
        }
        return null;
    }

    /**
     * Rewrites a query's criteria tree for a site: a node with an operator has both sides
     * processed recursively, a leaf goes through processSiteBasedCriteria, and a side that comes
     * back null is dropped so its sibling stands alone. Example: DEPTID = 5 AND STATUS = 1, where
     * the site has no department with department 5's name, becomes STATUS = 1; if both sides
     * vanish, the node becomes null.
     */
    private Criteria processSelectQueryCriteria(Criteria crit, Long siteId) throws Exception {
        if ((crit != null) && crit.getOperator() != null) {
            Criteria right_criteria = crit.getRightCriteria();
            Criteria left_criteria = crit.getLeftCriteria();
            String oper = (crit.getOperator()).trim();
            if (right_criteria.getOperator() != null) {
                right_criteria = processSelectQueryCriteria(right_criteria, siteId);
            } else if (right_criteria != null) {
                right_criteria = processSiteBasedCriteria(right_criteria, siteId);
            }
            if (left_criteria.getOperator() != null) {
                left_criteria = processSelectQueryCriteria(left_criteria, siteId);
            } else if (left_criteria != null) {
                left_criteria = processSiteBasedCriteria(left_criteria, siteId);
            }
            if ((left_criteria == null) && (right_criteria == null)) {
                crit = null;
            } else if (left_criteria == null) {
                crit = right_criteria;
            } else if (right_criteria == null) {
                crit = left_criteria;
            } else if (oper.equalsIgnoreCase("or")) {
                crit = left_criteria.or(right_criteria);
            } else {
                crit = left_criteria.and(right_criteria);
            }
        } else if (crit != null) {
            crit = processSiteBasedCriteria(crit, siteId);
        }
        return crit;
    }

    /**
     * Only DEPTID leaves with a value are rewritten; any other leaf comes back unchanged.
     */
    private Criteria processSiteBasedCriteria(Criteria crit, Long siteId) throws Exception {
        String name = crit.getColumn().getColumnName();
        // The department id is turned into its name, and the same-named department of the target
        // site supplies the new value under the original comparator. Example: department 5 named
        // Sales, with the site's Sales department being 21, turns DEPTID = 5 into DEPTID = 21;
        // with no Sales department at the site the leaf becomes null.
        if (name.equals("DEPTID") && crit.getValue() != null) {
            String value = crit.getValue().toString();
            String deptName = ServiceDeskUtil.getInstance().getDeptName(new Long(value));
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
            sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
            Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL);
            c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
            sql.setCriteria(c1);
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob.containsTable("DepartmentDefinition")) {
                Long value1 = (Long) dob.getFirstValue("DepartmentDefinition", "DEPTID");
                return new Criteria(crit.getColumn(), value1, crit.getComparator());
            }
            return null;
        }
        return crit;
    }

    /**
     * Edits the row that getRow returns for columnName = columnValue: clears TECHNICIANID unless
     * associateTech, maps QUEUEID to the same-named group of siteId (null when the site has none)
     * and persists the change. The DataObject is returned unchanged when nothing matched.
     */
    private DataObject processSiteSpecificChanges(String tableName, String columnName, Long columnValue, Long siteId, Boolean associateTech) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL));
        if (dob != null && dob.containsTable(tableName)) {
            Row row = dob.getRow(tableName);
            if (!associateTech) {
                row.set("TECHNICIANID", (Long) null);
            }
            if (row.get("QUEUEID") != null) {
                row.set("QUEUEID", getSiteSpecificGroup(row.get("QUEUEID"), siteId, null));
            }
            dob.updateRow(row);
            dob = persistenceRemote.update(dob);
        }
        return dob;
    }

    public void addConfigToReferedSites(DataObject addedDO, String config, Criteria crit) throws Exception {
        // Passes no CI ids; the Department branch reads ciIDs by index, so department additions
        // need the four-argument form.
        addConfigToReferedSites(addedDO, config, crit, null);
    }

    /**
     *
     * @param addedDO DataObject of form which is modified and added
     * @param config Site configuration like holidays, sla, groups etc
     * @param crit criteria of the above site
     * @param ciIDs CI ids used for the departments added to the referring sites
     * @throws Exception
     */
    public void addConfigToReferedSites(DataObject addedDO, String config, Criteria crit, ArrayList ciIDs) throws Exception {
        // Pushes a row just added to the default settings into every site that refers to the
        // defaults for that config. Holidays and groups are added only where the site has no
        // matching row; departments and SLAs that already exist at the site are reactivated by
        // setting ISDELETED false, and missing ones are copied. Any other config text does
        // nothing.
        if (config != null) {

            ArrayList refSites = null; // referedSites list
            DataObject temp = null;

            // Parent tables: each copied parent row gets a fresh primary key, which child rows in
            // the same call reuse, plus the target SITEID and, when given, the CI id.
            ArrayList baseTableList = new ArrayList<>();
            baseTableList.add("HolidayDefinition");
            baseTableList.add("DepartmentDefinition");
            baseTableList.add("SLADefinition");
            baseTableList.add("QueueDefinition");

            // Columns left out of every copy, so new rows keep freshly assigned values for these
            // ids instead of the source's; SLA_WOStates gets its ESCALATIONID from the old-to-new
            // map instead.
            ArrayList uniqueKeyColumnList = new ArrayList<>();
            uniqueKeyColumnList.add("ESCALATIONID");
            uniqueKeyColumnList.add("SLASQID");
            uniqueKeyColumnList.add("RULEWOSID");
            uniqueKeyColumnList.add("RULESQID");
            uniqueKeyColumnList.add("RULEWOFID");
            uniqueKeyColumnList.add("NOTIFICATIONTYPE");
            uniqueKeyColumnList.add("NOTIFICATIONCONTENTID");
            uniqueKeyColumnList.add("SLAWOSID");
            uniqueKeyColumnList.add("ACTIONID");
            uniqueKeyColumnList.add("NEGATEACTIONID");
            uniqueKeyColumnList.add("SCRIPTACTIONID");

            // Config ids follow the SiteConfigSettings rows written for a site: 2 for holidays, 3
            // for departments, 6 for SLA and 4 for groups.
            if (config.equals("Holidays")) {
                refSites = this.getCopyDefaultSettingsSites(new Integer(2));
                DataObject dobRefSite = null;
                DataObject finalDO = ResourcesUtil.getInstance().constructDataObject();
                for (int i = 0; i < refSites.size(); i++) {
                    dobRefSite = this.getHolidayDefDO((Long) refSites.get(i), crit);
                    // crit picks the added row's counterpart at the referring site; a null or
                    // empty result means the site lacks it and gets a copy.
                    if (dobRefSite == null || dobRefSite.isEmpty()) {
                        String tableList[] = { "HolidayDefinition" };
                        temp = addConfigToReferingSiteDO(addedDO, tableList, (Long) refSites.get(i), "HOLIDAYDEFINITIONID", baseTableList, uniqueKeyColumnList, null);
                        finalDO.append(temp);
                        // Copies pile up in finalDO and are flushed whenever a copied site's index
                        // is a multiple of 20 (0, 20, 40, ...), with the rest added after the
                        // loop. Example: with 45 sites all needing copies, adds happen after sites
                        // 0, 20 and 40, and the final add stores sites 41 to 44.
                        if (i % 20 == 0) {
                            ResourcesUtil.getInstance().add(finalDO);
                            finalDO = ResourcesUtil.getInstance().constructDataObject();
                        }
                    }
                }
                ResourcesUtil.getInstance().add(finalDO);
            } else if (config.equals("Department")) {
                refSites = this.getCopyDefaultSettingsSites(new Integer(3));
                DataObject dobRefSite = null;
                DataObject finalDO = ResourcesUtil.getInstance().constructDataObject();
                for (int i = 0; i < refSites.size(); i++) {
                    dobRefSite = this.getDepartmentDefDO((Long) refSites.get(i), crit);
                    // A referring site that already has the department has it reactivated and
                    // updated right away instead of receiving a duplicate.
                    if (dobRefSite != null && !dobRefSite.isEmpty()) {
                        dobRefSite.set("DepartmentDefinition", "ISDELETED", new Boolean(false));
                        ResourcesUtil.getInstance().update(dobRefSite);
                    } else {
                        String tableList[] = { "DepartmentDefinition" };
                        // ciIDs must run parallel to the referring-site list: entry i is the CI id
                        // set on the department copied to site i.
                        temp = addConfigToReferingSiteDO(addedDO, tableList, (Long) refSites.get(i), "DEPTID", baseTableList, uniqueKeyColumnList, null, (Long) ciIDs.get(i));
                        finalDO.append(temp);
                        if (i % 20 == 0) {
                            ResourcesUtil.getInstance().add(finalDO);
                            finalDO = ResourcesUtil.getInstance().constructDataObject();
                        }
                    }
                }
                ResourcesUtil.getInstance().add(finalDO);
            } else if (config.equals("SLA")) {
                refSites = this.getCopyDefaultSettingsSites(new Integer(6));
                DataObject dobRefSite = null;
                DataObject finalDO = ResourcesUtil.getInstance().constructDataObject();
                for (int i = 0; i < refSites.size(); i++) {
                    dobRefSite = this.getSLADefintionDO((Long) refSites.get(i), crit);
                    if (dobRefSite != null && !dobRefSite.isEmpty()) {
                        dobRefSite.set("SLADefinition", "ISDELETED", new Boolean(false));
                        ResourcesUtil.getInstance().update(dobRefSite);
                    } else {
                        // Only technicians associated with the referring site become escalation
                        // recipients in its copy of the SLA.
                        Map map = TechSiteMappingUtil.getInstance().getAssociatedTechNames((Long) refSites.get(i));
                        String tableList[] = { "SLADefinition", "SLA_SelectQuery", "EscalateToMediator", "EscalateToN", "SLAEscalation",
                            "SLA_WOStates" };
                        temp = addConfigToReferingSiteDO(addedDO, tableList, (Long) refSites.get(i), "SLAID", baseTableList, uniqueKeyColumnList, map);
                        finalDO.append(temp);
                        if (i % 20 == 0) {
                            ResourcesUtil.getInstance().add(finalDO);
                            finalDO = ResourcesUtil.getInstance().constructDataObject();
                        }
                    }
                }
                ResourcesUtil.getInstance().add(finalDO);
            } else if (config.equals("Queue")) {
                refSites = this.getCopyDefaultSettingsSites(new Integer(4));
                DataObject dobRefSite = null;
                DataObject finalDO = ResourcesUtil.getInstance().constructDataObject();
                for (int i = 0; i < refSites.size(); i++) {
                    dobRefSite = this.getQueueDefintionDO((Long) refSites.get(i), crit);
                    // Groups are copied only where missing; an existing group at the referring
                    // site is left as it is.
                    if (dobRefSite == null || dobRefSite.isEmpty()) {
                        Map map = TechSiteMappingUtil.getInstance().getAssociatedTechNames((Long) refSites.get(i));
                        String tableList[] = { "QueueDefinition", "Queue_Technician", "EscalateToMediator", "EscalateToN", "QueueEscalation" };
                        temp = addConfigToReferingSiteDO(addedDO, tableList, (Long) refSites.get(i), "QUEUEID", baseTableList, uniqueKeyColumnList, map);
                        finalDO.append(temp);
                        if (i % 20 == 0) {
                            ResourcesUtil.getInstance().add(finalDO);
                            finalDO = ResourcesUtil.getInstance().constructDataObject();
                        }
                    }
                }
                ResourcesUtil.getInstance().add(finalDO);
            }
        }
    }

    private Boolean copyEscalationForSetting(Map map, Row escRow, DataObject escDO, Row escMediatorRow) throws Exception {
        Boolean isCopied = false;
        Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escRow.get("ESCALATETOID"), QueryConstants.EQUAL);
        DataObject escalateDO = DataAccessUtil.getInstance().get("EscalateToN", criteria);
        Long userId = null;
        if (escalateDO.containsTable("EscalateToN")) {
            Iterator escalateToRowsIte = escalateDO.getRows("EscalateToN");
            while (escalateToRowsIte.hasNext()) {
                Row row = (Row) escalateToRowsIte.next();
                userId = (Long) row.get("USERID");
                if (map != null && map.containsKey(userId)) {
                    Row newR = new Row("EscalateToN");
                    newR.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                    newR.set("USERID", userId);
                    escDO.addRow(newR);
                    isCopied = true;
                }
            }
        }
        return isCopied;
    }

    public DataObject addConfigToReferingSiteDO(DataObject addedDO, String tableList[], Long siteId, String pkColumn, ArrayList baseTableList, ArrayList uniqueKeyColumnList, Map map) throws Exception {
        return addConfigToReferingSiteDO(addedDO, tableList, siteId, pkColumn, baseTableList, uniqueKeyColumnList, map, null);
    }

    /**
     * Adds the modified data to the referring site
     *
     * @param addedDO Dataobject of the modified site
     * @param tableList tables associated
     * @param siteId to got to site
     * @param pkColumn the tables primary key
     * @param baseTableList tables of this list are the parent tables for the tables in the tableList
     * @param uniqueKeyColumnList these are the unique key columns and these will not be copied
     * @param map techlist associated to the site, only these will be populated
     * @param ciID CI id to set on the parent table rows, if any
     * @return added dataobject
     * @throws Exception
     */
    public DataObject addConfigToReferingSiteDO(DataObject addedDO, String tableList[], Long siteId, String pkColumn, ArrayList baseTableList, ArrayList uniqueKeyColumnList, Map map, Long ciID) throws Exception {
        // Copies the rows of tableList from addedDO into new rows for siteId without persisting
        // them. List order matters: the parent table comes first so newPkValue is set,
        // EscalateToMediator precedes EscalateToN and the escalation tables so escalationHash
        // holds the new mediator ids, and SLAEscalation precedes SLA_WOStates so newEscalationId
        // is filled. The callers here pass their lists in that order.
        Row rowTemp = null;
        Iterator itr1 = null;
        List pkList = null;
        List columnList = new ArrayList<>();
        Object newPkValue = null;
        Object newBRActionPkValue = null;
        HashMap newEscalationId = new HashMap<>(); // old escalation id -> new escalation id, used for the wostates copy
        Hashtable escalationHash = new Hashtable<>(); // old escalatetoid -> new escalatetoid
        TableDefinition tableDef = null;
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();

        for (int i = 0; i < tableList.length; i++) {
            if (addedDO.containsTable(tableList[i])) {
                itr1 = addedDO.getRows(tableList[i]);
                rowTemp = new Row(tableList[i]);
                // columnList is reused for every table: cleared, refilled with the table's columns
                // from an empty Row, then stripped of the excluded unique-key columns.
                columnList.clear();
                columnList.addAll(rowTemp.getColumns()); // This is the list of columns in the table
                columnList.removeAll(uniqueKeyColumnList); // These are the uniquekey constraint columns
                // Mediator rows copy no columns: each gets a new row, and its id is recorded
                // against the old id.
                if (tableList[i].equals("EscalateToMediator")) {
                    while (itr1.hasNext()) {
                        Row row = (Row) itr1.next();
                        Row row1 = new Row(tableList[i]);
                        escalationHash.put(row.get("ESCALATETOID"), row1.get("ESCALATETOID")); // This will just hold old escalationid, new escalation id values
                        dob.addRow(row1);
                    }
                } else if (tableList[i].equals("EscalateToN")) {
                    while (itr1.hasNext()) {
                        Row row = (Row) itr1.next();
                        Row row1 = new Row(tableList[i]);
                        row1.set("ESCALATETOID", escalationHash.get(row.get("ESCALATETOID"))); //set new pk value for the fk relation
                        // A recipient is kept only when its USERID is a key of map, so map must be
                        // non-null whenever EscalateToN is copied; callers pass the referring
                        // site's associated technicians.
                        if (!map.containsKey(row.get("USERID"))) {
                            continue;
                        }
                        row1.set("USERID", row.get("USERID"));
                        dob.addRow(row1);
                    }
                } else {
                    while (itr1.hasNext()) {
                        Row row = (Row) itr1.next();
                        Row row1 = new Row(tableList[i]); // Empty Row is created
                        // For a parent table the new row's generated key is remembered, and child
                        // rows of later tables reuse it in their pkColumn.
                        if (baseTableList.contains(tableList[i])) {
                            newPkValue = row1.get(pkColumn); // This new PK Value for the row if that row is parent DB
                        }
                        if (tableList[i].equals("SLAEscalation")) {
                            newEscalationId.put(row.get("ESCALATIONID"), row1.get("ESCALATIONID")); // This will just hold old escalationid, new escalation id values
                        }
                        // Every remaining column is copied except pkColumn, which takes the
                        // parent's new key. Example: a Queue_Technician row with QUEUEID 10,
                        // copied with pkColumn QUEUEID, gets the new group's id and keeps its
                        // TECHNICIANID.
                        for (int j = 0; j < columnList.size(); j++) {
                            if (columnList.get(j).equals(pkColumn)) {
                                row1.set((String) columnList.get(j), newPkValue); //Set the new primary key value
                            } else {
                                row1.set((String) columnList.get(j), row.get((String) columnList.get(j))); //set the copy values before inserting
                            }
                        }

                        // Work-order states get their new ESCALATIONID from the map and the target
                        // site's same-named group (null if none); a technician that
                        // validateGroupTech rejects for that group is cleared.
                        if (tableList[i].equals("SLA_WOStates")) {
                            row1.set("ESCALATIONID", newEscalationId.get(row.get("ESCALATIONID"))); //To set the new escalationid column
                            Long queueId = getSiteSpecificGroup(row.get("QUEUEID"), siteId, null);
                            row1.set("QUEUEID", queueId);
                            Object techId = row1.get("TECHNICIANID");
                            if (techId != null) {
                                Boolean techFlag = TechSiteMappingUtil.getInstance().validateGroupTech(queueId, (Long) techId);
                                if (!techFlag) {
                                    row1.set("TECHNICIANID", null);
                                }
                            }
                        }

                        // Escalations with a mediator are pointed at its copy, provided mediators
                        // were copied earlier in this call; otherwise the source ESCALATETOID
                        // copied above stays.
                        if ((tableList[i].equals("QueueEscalation") || tableList[i].equals("SLAEscalation")) && !escalationHash.isEmpty() && row.get("ESCALATETOID") != null) {
                            row1.set("ESCALATETOID", escalationHash.get(row.get("ESCALATETOID"))); // Updating foreign key
                        } else {
                            // The SLA's stored query is cloned into a new query DataObject, and
                            // every RelationalCriteria on QUEUEID holding the delimiter is
                            // rewritten to the target site's same-named groups. The new query is
                            // then added so its QUERYID can be set on the copied link row.
                            if (tableList[i].equals("SLA_SelectQuery")) {
                                Criteria tempCrit = null;
                                SelectQueryImpl sqi = (SelectQueryImpl) QueryUtil.getSelectQuery((Long) row1.get("QUERYID"));
                                DataObject tempDO1 = persistenceRemote.constructDataObject();
                                Row tempRow1 = QueryUtil.addSelectQueryIntoDO((SelectQueryImpl) sqi.clone(), tempDO1);
                                tempCrit = new Criteria(Column.getColumn("RelationalCriteria", "COLUMNNAME"), "QUEUEID", QueryConstants.EQUAL);
                                Iterator colItr = tempDO1.getRows("RelationalCriteria", tempCrit);
                                while (colItr.hasNext()) {
                                    String tempQueue = null;
                                    String delimiter = "!%%!";
                                    DataObject queueDO = DataAccessUtil.getInstance().get("QueueDefinition", (Criteria) null);
                                    Row qRow = (Row) colItr.next();
                                    String iterValue = null;
                                    if (qRow.get("VALUE") != null) {
                                        iterValue = qRow.get("VALUE").toString();
                                    }
                                    // Values are split on the delimiter, and index 0 (the text
                                    // before the first delimiter) is skipped. Example:
                                    // "!%%!5!%%!7" splits into "", "5" and "7"; if groups 5 and 7
                                    // map to 12 and 14, the value becomes "!%%!12!%%!14". A value
                                    // in which no group maps is left unchanged.
                                    if (iterValue != null && iterValue.contains(delimiter)) {
                                        String queueIDWithSpecChar = iterValue;
                                        String[] queueIDArr = queueIDWithSpecChar.split(delimiter);
                                        String tempQID = null;
                                        String queueID = null;
                                        for (int qIndex = 1; qIndex < queueIDArr.length; qIndex++) {
                                            if (getSiteSpecificGroup(queueIDArr[qIndex], siteId, queueDO) != null) {
                                                tempQID = delimiter + getSiteSpecificGroup(queueIDArr[qIndex], siteId, queueDO).toString();
                                            }
                                            if (tempQID != null) {
                                                if (queueID != null) {
                                                    queueID = queueID + tempQID;
                                                } else {
                                                    queueID = tempQID;
                                                }
                                            }
                                        }
                                        if (queueID != null) {
                                            qRow.set("VALUE", queueID);
                                            tempDO1.updateRow(qRow);
                                        }
                                    }
                                }
                                ResourcesUtil.getInstance().add(tempDO1);
                                row1.set("QUERYID", (Long) tempRow1.get("QUERYID"));
                            } else if (tableList[i].equals("Queue_Technician") && (!map.containsKey(row1.get("TECHNICIANID")))) {
                                continue;
                            }
                        }
                        dob.addRow(row1);
                        // After each parent row is added, dob.set assigns the target SITEID, and
                        // the CI id when one was given.
                        if (baseTableList.contains(tableList[i])) {
                            dob.set(tableList[i], "SITEID", siteId);
                            if (ciID != null) {
                                dob.set(tableList[i], "CIID", ciID);
                            }
                        }
                    }
                }
            }
        }

        // Nothing is persisted here; callers in this class append the result to a batch and add
        // it.
        return dob;
    }

    /**
     * This will update/duplicate the primary table data to the respective non-associated sites
     *
     * @param befUpdateDO the dataobject before the modification started This will be compared with the updatedDO to find out the difference
     * @param config like sla department groups
     * @param crit
     * @throws Exception
     */
    public void updateReferredSitesSettings(DataObject befUpdateDO, String config, Criteria crit, Criteria refCrit, SelectQueryImpl befUpdateSQI) throws Exception {
        // Same as the six-argument form, with no CI form.
        updateReferredSitesSettings(befUpdateDO, config, crit, refCrit, befUpdateSQI, null);
    }

    /**
     * This will update/duplicate the primary table data to the respective non-associated sites
     *
     * @param befUpdateDO the dataobject before the modification started This will be compared with the updatedDO to find out the difference
     * @param config like sla department groups
     * @param crit
     * @throws Exception
     */
    public void updateReferredSitesSettings(DataObject befUpdateDO, String config, Criteria crit, Criteria refCrit, SelectQueryImpl befUpdateSQI, AddCIForm form) throws Exception {
        // Pushes an edit of a default-settings row to every referring site that holds a matching
        // row. dob is the edited default, read with crit and a null site; refCrit finds the site's
        // copy; and updateReferingSiteDO overwrites only the fields still equal to the old default
        // in befUpdateDO, so values a site changed itself stay.
        if (config != null) {
            ArrayList refSites = null;
            Criteria temp5 = null;

            if (config.equals("Holidays")) {
                refSites = this.getCopyDefaultSettingsSites(new Integer(2));
                // In every branch crit and refCrit must be non-null, because the get*DO helpers
                // combine them with and().
                DataObject dob = this.getHolidayDefDO(null, crit);
                DataObject dobRefSite = null;
                for (int i = 0; i < refSites.size(); i++) {
                    dobRefSite = this.getHolidayDefDO((Long) refSites.get(i), refCrit);
                    if (dobRefSite != null && !dobRefSite.isEmpty()) {
                        String tableList[] = { "HolidayDefinition" };
                        updateReferingSiteDO(befUpdateDO, dob, dobRefSite, tableList);
                        ResourcesUtil.getInstance().update(dobRefSite);
                    }
                }
            } else if (config.equals("Department")) {
                refSites = this.getCopyDefaultSettingsSites(new Integer(3));
                DataObject dob = this.getDepartmentDefDO(null, crit); //Primary table
                DataObject tempDO1 = null;
                for (int i = 0; i < refSites.size(); i++) {
                    DataObject dobRefSite = this.getDepartmentDefDO((Long) refSites.get(i), refCrit);
                    if (dobRefSite != null && !dobRefSite.isEmpty()) {
                        String tableList[] = { "DepartmentDefinition" };
                        updateReferingSiteDO(befUpdateDO, dob, dobRefSite, tableList);
                        ResourcesUtil.getInstance().update(dobRefSite);
                    }
                }
            } else if (config.equals("SLA")) {
                refSites = this.getCopyDefaultSettingsSites(new Integer(6)); //get the refer sites for sla config
                DataObject dob = this.getSLADefintionDO(null, crit); //get default sla config
                DataObject tempDO1 = null;
                Long queryID = null;
                Row tempRow1 = null;
                SelectQueryImpl sqi2 = null, sqi3 = null;
                Criteria crit2 = null, crit3 = null;
                // Escalations are matched level by level: levels 1 to 4 of type SLA, and level 1
                // of type FR_SLA; temp and temp4 are the same level criterion but are paired with
                // different types.
                Criteria temp = new Criteria(Column.getColumn("SLAEscalation", "LEVEL"), new Long(1L), QueryConstants.EQUAL);
                Criteria temp1 = new Criteria(Column.getColumn("SLAEscalation", "LEVEL"), new Long(2L), QueryConstants.EQUAL);
                Criteria temp2 = new Criteria(Column.getColumn("SLAEscalation", "LEVEL"), new Long(3L), QueryConstants.EQUAL);
                Criteria temp3 = new Criteria(Column.getColumn("SLAEscalation", "LEVEL"), new Long(4L), QueryConstants.EQUAL);
                Criteria temp4 = new Criteria(Column.getColumn("SLAEscalation", "LEVEL"), new Long(1L), QueryConstants.EQUAL);
                Criteria slaCrit = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), "SLA", QueryConstants.EQUAL);
                Criteria frSlaCrit = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), "FR_SLA", QueryConstants.EQUAL);
                for (int i = 0; i < refSites.size(); i++) {
                    DataObject dobRefSite = this.getSLADefintionDO((Long) refSites.get(i), refCrit);
                    if (dobRefSite != null && !dobRefSite.isEmpty()) {

                        String tableList[] = { "SLADefinition", "SLAEscalation" };
                        updateReferingSiteDO(befUpdateDO, dob, dobRefSite, tableList);
                        // Three versions of the SLA query are compared: crit1 from befUpdateSQI
                        // (before the edit), crit2 from the edited default's stored query, and
                        // crit3 from the referring site's stored query.
                        SelectQueryImpl sqi1 = befUpdateSQI;
                        Criteria crit1 = sqi1.getCriteria();
                        if (dob.getFirstValue("SLA_SelectQuery", "QUERYID") != null) {
                            sqi2 = (SelectQueryImpl) QueryUtil.getSelectQuery((Long) dob.getFirstValue("SLA_SelectQuery", "QUERYID"));
                            crit2 = sqi2.getCriteria();
                        }
                        Long refQueryID = null, refSLAID = null;
                        if (dobRefSite.getFirstValue("SLA_SelectQuery", "QUERYID") != null) {
                            refQueryID = (Long) dobRefSite.getFirstValue("SLA_SelectQuery", "QUERYID");
                            sqi3 = (SelectQueryImpl) QueryUtil.getSelectQuery(refQueryID);
                            crit3 = sqi3.getCriteria();
                        }
                        if (dobRefSite.getFirstValue("SLA_SelectQuery", "SLAID") != null) {
                            refSLAID = (Long) dobRefSite.getFirstValue("SLA_SelectQuery", "SLAID");
                        }
                        String tempCrit1 = null;
                        // When the old default and the site's query both mention QUEUEID,
                        // changeQCrit renders the old criteria as text with the site's group ids,
                        // so it can be compared with the site's criteria text.
                        if (crit1 != null && crit3 != null && crit1.toString().contains("QUEUEID") && crit3.toString().contains("QUEUEID")) {
                            tempCrit1 = changeQCrit(crit1, (Long) refSites.get(i));
                        }
                        // The site's query is replaced by a copy of the new default query in three
                        // cases: neither the old nor the site query had criteria but the new one
                        // has; the old criteria equal the site's; or the site's text equals the
                        // old criteria rewritten for the site. Otherwise the site keeps its own
                        // query.
                        if ((crit1 == null && crit3 == null && crit2 != null) || (crit1 != null && crit3 != null && crit1.equals(crit3)) || (tempCrit1 != null && crit3 != null && crit3.toString().equals(tempCrit1))) {
                            if (refSLAID != null) {
                                // The site's existing link rows are deleted in the database by
                                // SLAID before the new query and link row are added.
                                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SLA_SelectQuery", "SLAID"), refSLAID, QueryConstants.EQUAL));
                            }
                            tempDO1 = persistenceRemote.constructDataObject();
                            tempRow1 = QueryUtil.addSelectQueryIntoDO((SelectQueryImpl) sqi2.clone(), tempDO1);
                            Criteria tempCrit = new Criteria(Column.getColumn("RelationalCriteria", "COLUMNNAME"), "QUEUEID", QueryConstants.EQUAL);
                            Iterator colItr = tempDO1.getRows("RelationalCriteria", tempCrit);
                            while (colItr.hasNext()) {
                                String delimiter = "!%%!";
                                Row qRow = (Row) colItr.next();
                                String iterValue = null;
                                if (qRow.get("VALUE") != null) {
                                    iterValue = qRow.get("VALUE").toString();
                                }
                                if (iterValue != null && iterValue.contains(delimiter)) {
                                    String queueIDWithSpecChar = iterValue;
                                    String[] queueIDArr = queueIDWithSpecChar.split(delimiter);
                                    String tempQID = null;
                                    String queueID = null;
                                    for (int qIndex = 1; qIndex < queueIDArr.length; qIndex++) {
                                        // Here each segment is mapped and reset separately, so a
                                        // group missing at the site is simply left out. Example:
                                        // "!%%!5!%%!7", with only 5 mapping to 12, becomes
                                        // "!%%!12".
                                        Object tmpGrp = getSiteSpecificGroup(queueIDArr[qIndex], refSites.get(i), null);
                                        tempQID = tmpGrp != null ? delimiter + tmpGrp.toString() : null;
                                        if (tempQID != null) {
                                            if (queueID != null) {
                                                queueID = queueID + tempQID;
                                            } else {
                                                queueID = tempQID;
                                            }
                                        }
                                    }
                                    if (queueID != null) {
                                        qRow.set("VALUE", queueID);
                                        tempDO1.updateRow(qRow);
                                    }
                                }
                            }
                            ResourcesUtil.getInstance().add(tempDO1);
                            queryID = (Long) tempRow1.get("QUERYID");
                            Row ruleSQRow = new Row("SLA_SelectQuery");
                            ruleSQRow.set("SLAID", refSLAID);
                            ruleSQRow.set("QUERYID", queryID);
                            dobRefSite.addRow(ruleSQRow);
                        }
                        // Work-order state rows are synced once per escalation level, pairing the
                        // old default's escalation with the site's escalation of the same level
                        // and type.
                        updateSLAWoStateToCopySite(befUpdateDO, dob, dobRefSite, befUpdateDO.getValue("SLAEscalation", "ESCALATIONID", temp.and(slaCrit)), dobRefSite.getValue("SLAEscalation", "ESCALATIONID", temp.and(slaCrit)));
                        updateSLAWoStateToCopySite(befUpdateDO, dob, dobRefSite, befUpdateDO.getValue("SLAEscalation", "ESCALATIONID", temp1.and(slaCrit)), dobRefSite.getValue("SLAEscalation", "ESCALATIONID", temp1.and(slaCrit)));
                        updateSLAWoStateToCopySite(befUpdateDO, dob, dobRefSite, befUpdateDO.getValue("SLAEscalation", "ESCALATIONID", temp2.and(slaCrit)), dobRefSite.getValue("SLAEscalation", "ESCALATIONID", temp2.and(slaCrit)));
                        updateSLAWoStateToCopySite(befUpdateDO, dob, dobRefSite, befUpdateDO.getValue("SLAEscalation", "ESCALATIONID", temp3.and(slaCrit)), dobRefSite.getValue("SLAEscalation", "ESCALATIONID", temp3.and(slaCrit)));
                        updateSLAWoStateToCopySite(befUpdateDO, dob, dobRefSite, befUpdateDO.getValue("SLAEscalation", "ESCALATIONID", temp4.and(frSlaCrit)), dobRefSite.getValue("SLAEscalation", "ESCALATIONID", temp4.and(frSlaCrit)));

                        //map of tech-site mapping corresponding to a site
                        Map map = TechSiteMappingUtil.getInstance().getAssociatedTechNames((Long) refSites.get(i));
                        // Recipients are synced twice per level: first users, limited to the
                        // referring site's associated technicians, then roles, limited to the
                        // group roles from RoleUtils.
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "USERID", temp.and(slaCrit), map, "SLAEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "USERID", temp1.and(slaCrit), map, "SLAEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "USERID", temp2.and(slaCrit), map, "SLAEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "USERID", temp3.and(slaCrit), map, "SLAEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "USERID", temp4.and(frSlaCrit), map, "SLAEscalation");
                        Map groupRolesMap = RoleUtils.getInstance().getGroupRolesAsMap();

                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "ORGROLEID", temp.and(slaCrit), groupRolesMap, "SLAEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "ORGROLEID", temp1.and(slaCrit), groupRolesMap, "SLAEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "ORGROLEID", temp2.and(slaCrit), groupRolesMap, "SLAEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "ORGROLEID", temp3.and(slaCrit), groupRolesMap, "SLAEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "ORGROLEID", temp4.and(frSlaCrit), groupRolesMap, "SLAEscalation");
                        // The referring site's DataObject collects all the changes above and is
                        // persisted once per site.
                        ResourcesUtil.getInstance().update(dobRefSite);
                    }
                }
            } else if (config.equals("Queue")) {
                refSites = this.getCopyDefaultSettingsSites(new Integer(4));
                DataObject dob = this.getQueueDefintionDO(null, crit);
                DataObject dobRefSite = null;

                // Group escalations are matched by category; each of the three notification
                // categories gets its own recipient sync.
                Criteria temp = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), "NOTIFY_REQ_ADD_IN_QUEUE", QueryConstants.EQUAL);
                Criteria temp1 = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", QueryConstants.EQUAL);
                temp5 = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), "NOTIFY_REQ_EDIT_IN_QUEUE", QueryConstants.EQUAL);

                ArrayList queueIds = new ArrayList<>();

                for (int i = 0; i < refSites.size(); i++) {

                    dobRefSite = this.getQueueDefintionDO((Long) refSites.get(i), refCrit);
                    if (dobRefSite != null && !dobRefSite.isEmpty()) {
                        // ISDELETED is read before and after syncing so that a group reactivated
                        // by the edit is noticed; the ids of such groups are gathered for one
                        // system log entry after the loop.
                        Boolean isDeletedOldVal = (Boolean) dobRefSite.getValue("QueueDefinition", "ISDELETED", (Criteria) null);
                        String tableList[] = { "QueueDefinition", "QueueEscalation" };
                        //updating queue ci name,ci description, ci type and rootmap
                        ServiceDeskUtil.getInstance();
                        // For MSP licenses the group's CI and BaseElement rows are synced too,
                        // matching the extra tables getQueueDefintionDO joins under that license.
                        if (ServiceDeskUtil.isMSPLicense()) {
                            tableList = new String[] { "QueueDefinition", "QueueEscalation", "CI", "BaseElement" };
                        }
                        updateReferingSiteDO(befUpdateDO, dob, dobRefSite, tableList);
                        Boolean isDeletedUpdatedVal = (Boolean) dobRefSite.getValue("QueueDefinition", "ISDELETED", (Criteria) null);
                        if (isDeletedOldVal && !isDeletedUpdatedVal) {
                            queueIds.add((Long) dobRefSite.getValue("QueueDefinition", "QUEUEID", (Criteria) null));
                        }
                        Map map = TechSiteMappingUtil.getInstance().getAssociatedTechNames((Long) refSites.get(i));
                        // Technicians are synced with no per-row criterion, limited to the site's
                        // associated technicians.
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "Queue_Technician", "QUEUEID", "TECHNICIANID", (Criteria) null, map, "Queue_Technician");

                        //only group technicians are kept as escalation recipients
                        Iterator<Row> itr = dobRefSite.getRows("Queue_Technician");
                        // After the technician sync, recipient rows whose USERID is not one of the
                        // site group's technicians are deleted from the site's DataObject, before
                        // the escalation recipient syncs run.
                        ArrayList techids = new ArrayList<>();

                        while (itr.hasNext()) {
                            Row newrow = itr.next();
                            techids.add((Long) newrow.get("TECHNICIANID"));
                        }
                        if (techids != null) {
                            Criteria cr = new Criteria(Column.getColumn("EscalateToN", "USERID"), techids.toArray(), QueryConstants.NOT_IN);
                            dobRefSite.deleteRows("EscalateToN", cr);
                        }
                        if (form != null) {
                            String.valueOf(dobRefSite.getValue("QueueDefinition", "SITEID", (Criteria) null));
                        }
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "USERID", temp, map, "QueueEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "USERID", temp1, map, "QueueEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "USERID", temp5, map, "QueueEscalation");
                        Map groupRolesMap = RoleUtils.getInstance().getGroupRolesAsMap();
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "ORGROLEID", temp, groupRolesMap, "QueueEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "ORGROLEID", temp1, groupRolesMap, "QueueEscalation");
                        updateMappingDiffList(befUpdateDO, dob, dobRefSite, "EscalateToN", "ESCALATETOID", "ORGROLEID", temp5, groupRolesMap, "QueueEscalation");

                        ResourcesUtil.getInstance().update(dobRefSite);
                    }
                }
                // The log entry is written only when at least one group was reactivated, naming
                // the default group and the affected ids.
                if (!queueIds.isEmpty()) {
                    String s = "Support Group : " + String.valueOf(dob.getValue("QueueDefinition", "QUEUENAME", (Criteria) null)) + " with queueIds " + queueIds.toString() + " is marked as Active by " + ServiceDeskUtil.getInstance().getUserName();
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Groups", s, "", 2, 1);
                }
            }
        }
    }

    /**
     * Syncs the mapping rows (technicians, roles) of the referring site with the changes made in the default site
     *
     * @param prevDO Dataobject before the modification
     * @param upadatedDO Dataobject after the modification
     * @param refSiteDO Dataobject of the referring site
     * @param tableName
     * @param columnName
     * @param replaceColumnName
     * @param crit10
     * @param map1 values allowed in the referring site
     * @param criteiaTable
     */
    private void updateMappingDiffList(DataObject prevDO, DataObject upadatedDO, DataObject refSiteDO, String tableName, String columnName, String replaceColumnName, Criteria crit10, Map map1, String criteiaTable) throws Exception {
        // Three-way merge of mapping rows: array1 holds the default's values before the edit,
        // array2 those after it, and array3 the referring site's. A value removed from the default
        // is removed from the site if the site still has it; a value new in the default is added
        // when the site lacks it and map1 allows it. Example: before {1,2}, after {2,3}, site
        // {1,2,4}, map1 containing 3: 1 is deleted, 3 is added, and 2 and 4 stay.
        Criteria crit3 = null;
        Iterator itr4 = null;
        ArrayList array1 = new ArrayList<>(), array2 = new ArrayList<>(), array3 = new ArrayList<>();
        // Each side's foreign key is read from criteiaTable with crit10, so each side's rows are
        // those hanging off its own escalation or group.
        Criteria crit1 = new Criteria(Column.getColumn(tableName, columnName), prevDO.getValue(criteiaTable, columnName, crit10), QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn(tableName, columnName), upadatedDO.getValue(criteiaTable, columnName, crit10), QueryConstants.EQUAL);
        crit3 = new Criteria(Column.getColumn(tableName, columnName), refSiteDO.getValue(criteiaTable, columnName, crit10), QueryConstants.EQUAL);
        Iterator itr1 = prevDO.getRows(tableName, crit1);
        Iterator itr2 = upadatedDO.getRows(tableName, crit2);
        Iterator itr3 = refSiteDO.getRows(tableName, crit3);

        // New rows need the site's foreign key: it is taken from an existing site row first,
        // otherwise from the fallbacks below, chosen by criteiaTable.
        itr4 = refSiteDO.getRows(tableName, crit3);
        Object referedFKValue = null;
        if (itr4.hasNext()) {
            referedFKValue = ((Row) itr4.next()).get(columnName);
        }
        if (referedFKValue == null && criteiaTable.equals("Queue_Technician")) {
            referedFKValue = refSiteDO.getValue("QueueDefinition", columnName, crit10);
        } else if (referedFKValue == null && criteiaTable.equals("QueueEscalation")) {
            Row escalRow = refSiteDO.getRow(criteiaTable, crit10);
            Row esaclateToMedRow = new Row("EscalateToMediator");
            refSiteDO.addRow(esaclateToMedRow);
            escalRow.set("ESCALATETOID", esaclateToMedRow.get("ESCALATETOID"));
            refSiteDO.updateRow(escalRow);
            referedFKValue = esaclateToMedRow.get("ESCALATETOID");
        } else if (referedFKValue == null && (criteiaTable.equals("SLAEscalation") || criteiaTable.equals("NotificationContent"))) {
            referedFKValue = refSiteDO.getValue(criteiaTable, columnName, crit10);
        }
        while (itr1.hasNext()) {
            array1.add(((Row) itr1.next()).get(replaceColumnName));
        }
        while (itr2.hasNext()) {
            array2.add(((Row) itr2.next()).get(replaceColumnName));
        }
        while (itr3.hasNext()) {
            array3.add(((Row) itr3.next()).get(replaceColumnName));
        }

        Row row = null;
        // Deletions are limited to rows under the site's own foreign key, so the site's other
        // escalations are untouched.
        for (int i = 0; i < array1.size(); i++) {
            if (array3.contains(array1.get(i)) && !(array2.contains(array1.get(i)))) {
                Criteria deleteCrit = new Criteria(Column.getColumn(tableName, replaceColumnName), array1.get(i), QueryConstants.EQUAL);
                deleteCrit = deleteCrit.and(crit3); // removed in the updated data, so removed from the referring site as well
                refSiteDO.deleteRows(tableName, deleteCrit);
            }
        }
        // A value that was already in the old default is not re-added, so a recipient the site
        // removed on its own stays removed.
        for (int i = 0; i < array2.size(); i++) {
            if (!array3.contains(array2.get(i)) && !array1.contains(array2.get(i)) && map1.containsKey(array2.get(i))) {
                row = new Row(tableName);
                row.set(columnName, referedFKValue);
                row.set(replaceColumnName, array2.get(i));
                refSiteDO.addRow(row);
            }
        }
    }

    /**
     * Updates the referring site with the values changed in the default site, where the referring site still holds the old values
     *
     * @param prevDO Dataobject before the modification
     * @param upadatedDO Dataobject after the modification
     * @param refSiteDO Dataobject of the referring site
     * @param tableList
     * @throws Exception
     */
    private DataObject updateReferingSiteDO(DataObject prevDO, DataObject upadatedDO, DataObject refSiteDO, String tableList[]) throws Exception {
        // For each table, every column of each old default row is compared with the referring
        // site's value; when both are null, or both trimmed strings match, the site gets the new
        // default value. Example: an old default and site both holding High, with a new default of
        // Low, give Low; a site value of Medium stays Medium.
        Row row3 = null;
        List colList = null;
        Criteria temp = null;
        Object temp2 = null;
        String temp21 = null, temp22 = null;
        // Tables with several rows per parent are matched row by row on a distinguishing column:
        // CATEGORY for group escalations, LEVEL plus ESCALATION_TYPE for SLA escalations, and a
        // NOTIFICATIONTYPE prefix for notification content; other tables use their first row.
        Hashtable critHandList = new Hashtable<>();
        critHandList.put("QueueEscalation", "CATEGORY");
        critHandList.put("SLAEscalation", "LEVEL");
        critHandList.put("NotificationContent", "NOTIFICATIONTYPE");
        Boolean applyCriteria = false;
        for (int i = 0; i < tableList.length; i++) {
            Iterator itr1 = prevDO.getRows(tableList[i]);
            applyCriteria = critHandList.get(tableList[i]) != null;
            // The column list comes from the first old row, so every table in tableList needs at
            // least one row in prevDO.
            Row row1 = prevDO.getFirstRow(tableList[i]);
            colList = row1.getColumns();
            int size = colList.size();
            while (itr1.hasNext()) {
                row1 = (Row) itr1.next();
                if (applyCriteria) {
                    temp = new Criteria(Column.getColumn(tableList[i], (String) critHandList.get(tableList[i])), row1.get((String) critHandList.get(tableList[i])), QueryConstants.EQUAL);
                    if (tableList[i].equals("SLAEscalation")) {
                        temp = temp.and(new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), row1.get("ESCALATION_TYPE"), QueryConstants.EQUAL));
                    } else if (tableList[i].equals("NotificationContent")) {
                        // Notification types are matched by their prefix up to and including the
                        // last underscore, with a trailing wildcard. Example: NOTIFY_TECH becomes
                        // NOTIFY_* under LIKE.
                        String notifTypeLike = (String) row1.get((String) critHandList.get(tableList[i]));
                        notifTypeLike = notifTypeLike.substring(0, notifTypeLike.lastIndexOf("_") + 1);
                        temp = new Criteria(Column.getColumn(tableList[i], (String) critHandList.get(tableList[i])), (notifTypeLike + "*"), QueryConstants.LIKE);
                    }
                    row3 = refSiteDO.getRow(tableList[i], temp);
                } else {
                    temp = null;
                }
                for (int j = 0; j < size; j++) {
                    Object temp1 = row1.get((String) colList.get(j));
                    if (applyCriteria) {
                        temp2 = refSiteDO.getValue(tableList[i], (String) colList.get(j), temp);
                    } else {
                        temp2 = refSiteDO.getFirstValue(tableList[i], (String) colList.get(j));
                    }
                    // A column counts as unchanged at the site only when both values are null, or
                    // both are present with equal trimmed text; if only one side is null, the site
                    // value is left alone.
                    if ((temp1 == null && temp2 == null) || (temp1 != null && temp2 != null)) {

                        if (temp1 != null && temp2 != null) {
                            temp21 = temp1.toString().trim();
                            temp22 = temp2.toString().trim();
                        }
                        if (temp1 == null && temp2 == null || (temp21.equals(temp22))) {
                            // Matched multi-row tables are edited on row3, which is updated after
                            // all its columns; single-row tables are set through refSiteDO.set,
                            // skipping DEPTHEADID, SENDERNAME and REPLYADDRESS as copying does.
                            if (applyCriteria) {
                                row3.set((String) colList.get(j), upadatedDO.getValue(tableList[i], (String) colList.get(j), temp));
                            } else if (!"DEPTHEADID".equals((String) colList.get(j)) && !"SENDERNAME".equals((String) colList.get(j)) && !"REPLYADDRESS".equals((String) colList.get(j))) {
                                refSiteDO.set(tableList[i], (String) colList.get(j), upadatedDO.getValue(tableList[i], (String) colList.get(j), temp));
                            }
                        }
                    }
                }
                if (applyCriteria && row3 != null) {
                    refSiteDO.updateRow(row3);
                }
            }
        }
        // The site's DataObject is changed in place and returned; callers in this class persist
        // it.
        return refSiteDO;
    }

    /**
     * Deletes holidays, sla and group configs of the sites referring the default settings
     *
     * @param crit criteria of the deleted entries
     * @param config like sla, holidays, groups
     */
    public void deleteReferingSiteConfigs(Criteria crit, String config) throws Exception {
        // Removes from the referring sites the default rows that crit identifies; crit must be
        // non-null, since it is combined with and(). Only Holidays, SLA and Queue are handled; any
        // other config does nothing.
        if (config != null) {

            ArrayList refSites = null;
            Criteria crit1 = null;
            Row row = null;

            if (config.equals("Holidays")) {
                refSites = this.getCopyDefaultSettingsSites(new Integer(2)); // get sites which refer default holiday settings
                // Holidays are removed in one delete across all referring sites, using an IN list
                // of site ids.
                crit = crit.and(new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), refSites.toArray(), QueryConstants.IN));
                ResourcesUtil.getInstance().delete(crit);
            } else if (config.equals("SLA")) {
                refSites = this.getCopyDefaultSettingsSites(new Integer(6));
                DataObject dobRefSite = null;
                ArrayList list = new ArrayList<>();
                Criteria crit2 = null;
                // For each referring site, the SLA's escalations are read before the delete, so
                // the mediator ids are still available for deleting the mediators after the loop.
                SelectQuery sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
                sql.addJoin(new Join("SLADefinition", "SLAEscalation", new String[] { "SLAID" }, new String[] { "SLAID" }, Join.LEFT_JOIN));
                sql.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
                for (int i = 0; i < refSites.size(); i++) {
                    try {
                        crit1 = crit.and(new Criteria(Column.getColumn("SLADefinition", "SITEID"), refSites.get(i), QueryConstants.EQUAL));
                        sql.setCriteria(crit1);
                        DataObject dob1 = DataAccessUtil.getInstance().get(sql);
                        Iterator itr1 = dob1.getRows("SLAEscalation");
                        // Mediator ids are collected only when the SLA delete succeeds, since a
                        // failed delete jumps straight to the catch.
                        ResourcesUtil.getInstance().delete(crit1);
                        while (itr1.hasNext()) {
                            row = (Row) itr1.next();
                            list.add(row.get("ESCALATETOID"));
                        }
                    } catch (DataAccessException dae) {
                        String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(dae.getErrorCode()));
                        // A delete refused because the row is still referenced
                        // (ER_ROW_IS_REFERENCED) soft-deletes the site's SLA by setting ISDELETED
                        // true; other data access errors are ignored and the loop goes on.
                        if (errorStr != null && errorStr.equals("ER_ROW_IS_REFERENCED")) {
                            dobRefSite = this.getSLADefintionDO((Long) refSites.get(i), crit1);
                            if (dobRefSite.containsTable("SLADefinition")) {
                                row = dobRefSite.getFirstRow("SLADefinition");
                                row.set("ISDELETED", new Boolean(true));
                                dobRefSite.updateRow(row);
                                ResourcesUtil.getInstance().update(dobRefSite);
                            }
                        }
                    }
                }
                // All collected mediator ids are deleted in one IN statement, and only when at
                // least one was collected.
                if (list.size() > 0) {
                    crit2 = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), list.toArray(), QueryConstants.IN);
                    ResourcesUtil.getInstance().delete(crit2); //deletes escalatetoid
                }
            } else if (config.equals("Queue")) {
                refSites = this.getCopyDefaultSettingsSites(new Integer(4));
                DataObject queueDefDo = null;
                for (int i = 0; i < refSites.size(); i++) {
                    try {
                        crit1 = crit.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), refSites.get(i), QueryConstants.EQUAL)); //checks the referring site and the siteid
                        // Only active groups of the referring site are targeted, so already
                        // soft-deleted groups are not touched again.
                        crit1 = crit1.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
                        ResourcesUtil.getInstance().delete(crit1);
                    } catch (DataAccessException dae) {
                        String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(dae.getErrorCode()));
                        // A referenced group is soft-deleted instead: the group deletion handling
                        // in CMDBUtil runs, ISDELETED is set, its QueueRoleToUserMapping rows are
                        // deleted, and a system log entry is written with 3 as the final argument.
                        if (errorStr != null && errorStr.equals("ER_ROW_IS_REFERENCED")) {
                            //the row is referenced, so mark it as deleted
                            queueDefDo = DataAccessUtil.getInstance().get("QueueDefinition", crit1);
                            ArrayList queueIds = new ArrayList<>();
                            if (queueDefDo.containsTable("QueueDefinition")) {
                                row = queueDefDo.getRow("QueueDefinition");
                                Long queueId = (Long) row.get("QUEUEID");
                                CMDBUtil.getInstance().handleGroupDeletion(queueId);
                                row.set("ISDELETED", Boolean.TRUE);
                                queueDefDo.updateRow(row);
                                queueIds.add(queueId);
                                ResourcesUtil.getInstance().update(queueDefDo);
                                //Deleting the queuetoroles Mapping
                                Criteria delCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"), queueIds.toArray(), QueryConstants.IN);
                                ResourcesUtil.getInstance().delete(delCrit);
                            }
                            if (!queueIds.isEmpty()) {
                                String s = "Support Group : " + String.valueOf(queueDefDo.getValue("QueueDefinition", "QUEUENAME", (Criteria) null)) + " with queueIds " + queueIds.toString() + " is marked not for further usage due to delete action performed in default site by " + ServiceDeskUtil.getInstance().getUserName();
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Groups", s, "", 2, 3);
                            }
                        }
                    }
                }
            }
        }
    }

    public ArrayList getCopyDefaultSettingsSites(Integer configID) throws Exception {
        // Delegates to SiteUtil; this class calls it with 2, 3, 4 and 6 to get the sites that
        // refer to the default holidays, departments, groups and SLA.
        return SiteUtil.getInstance().getCopyDefaultSettingsSites(configID);
    }

    public DataObject getHolidayDefDO(Long siteId, Criteria crit) throws Exception {
        // crit must be non-null because it is joined with and(); callers in this class pass a null
        // siteId to read the default holidays.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
        sql.addSelectColumn(Column.getColumn("HolidayDefinition", "*"));
        sql.setCriteria(crit.and(new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), siteId, QueryConstants.EQUAL)));
        return DataAccessUtil.getInstance().get(sql);
    }

    public DataObject getDepartmentDefDO(Long siteId, Criteria crit) throws Exception {
        // Same shape as getHolidayDefDO, for departments.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        sql.setCriteria(crit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL)));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * returns the corresponding site's SLA contents with its query, escalations, wo states and OLAs
     *
     * @param siteId
     * @param crit sla criteria
     * @return DataObject
     */
    public DataObject getSLADefintionDO(Long siteId, Criteria crit) throws Exception {
        // Left joins keep an SLA in the result even when it has no query, escalations, recipients,
        // states or OLAs.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
        sql.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sql.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sql.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sql.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sql.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sql.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));
        sql.addSelectColumn(Column.getColumn("OLADefinition", "*"));

        sql.addJoin(new Join("SLADefinition", "SLA_SelectQuery", new String[] { "SLAID" }, new String[] { "SLAID" }, Join.LEFT_JOIN));
        sql.addJoin(new Join("SLADefinition", "SLAEscalation", new String[] { "SLAID" }, new String[] { "SLAID" }, Join.LEFT_JOIN));
        sql.addJoin(new Join("SLAEscalation", "EscalateToMediator", new String[] { "ESCALATETOID" }, new String[] { "ESCALATETOID" }, Join.LEFT_JOIN));
        sql.addJoin(new Join("EscalateToMediator", "EscalateToN", new String[] { "ESCALATETOID" }, new String[] { "ESCALATETOID" }, Join.LEFT_JOIN));
        sql.addJoin(new Join("SLAEscalation", "SLA_WOStates", new String[] { "ESCALATIONID" }, new String[] { "ESCALATIONID" }, Join.LEFT_JOIN));
        sql.addJoin(new Join("SLADefinition", "OLADefinition", new String[] { "SLAID" }, new String[] { "SLAID" }, Join.LEFT_JOIN));
        sql.setCriteria(crit.and(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteId, QueryConstants.EQUAL)));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * returns the corresponding site's groups with their technicians and escalations
     *
     * @param siteId
     * @param crit group criteria
     * @return DataObject
     */
    public DataObject getQueueDefintionDO(Long siteId, Criteria crit) throws Exception {
        // Asset builds load only the group rows; other builds also join technicians, escalations
        // and recipients, plus CI and BaseElement for MSP licenses.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            sql.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
            sql.addSelectColumn(Column.getColumn("QueueEscalation", "*"));
            sql.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
            sql.addSelectColumn(Column.getColumn("EscalateToN", "*"));
            sql.addJoin(new Join("QueueDefinition", "Queue_Technician", new String[] { "QUEUEID" }, new String[] { "QUEUEID" }, Join.LEFT_JOIN));
            sql.addJoin(new Join("QueueDefinition", "QueueEscalation", new String[] { "QUEUEID" }, new String[] { "QUEUEID" }, Join.LEFT_JOIN));
            sql.addJoin(new Join("QueueEscalation", "EscalateToMediator", new String[] { "ESCALATETOID" }, new String[] { "ESCALATETOID" }, Join.LEFT_JOIN));
            sql.addJoin(new Join("EscalateToMediator", "EscalateToN", new String[] { "ESCALATETOID" }, new String[] { "ESCALATETOID" }, Join.LEFT_JOIN));
            ServiceDeskUtil.getInstance();
            if (ServiceDeskUtil.isMSPLicense()) {
                sql.addSelectColumn(Column.getColumn("CI", "*"));
                sql.addSelectColumn(Column.getColumn("BaseElement", "*"));
                sql.addJoin(new Join("QueueDefinition", "CI", new String[] { "CIID" }, new String[] { "CIID" }, Join.LEFT_JOIN));
                sql.addJoin(new Join("CI", "BaseElement", new String[] { "CIID" }, new String[] { "CIID" }, Join.LEFT_JOIN));
            }
        }
        sql.setCriteria(crit.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL)));
        DataObject catgDO = DataAccessUtil.getInstance().get(sql);
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            // add the edit-request notification escalation row if the group has none
            Row r_q = catgDO.getRow("QueueDefinition");
            // When none of the loaded escalation rows is an edit notification, one
            // NOTIFY_REQ_EDIT_IN_QUEUE row is added in memory for the first group, so the update
            // sync finds a row for that category; nothing is saved here.
            Row notifyEditReqRow = catgDO.getRow("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), "NOTIFY_REQ_EDIT_IN_QUEUE", QueryConstants.EQUAL));
            if (notifyEditReqRow == null && r_q != null) {
                Row qEditEscRow = new Row("QueueEscalation");
                qEditEscRow.set("QUEUEID", r_q.get("QUEUEID"));
                qEditEscRow.set("CATEGORY", "NOTIFY_REQ_EDIT_IN_QUEUE");
                catgDO.addRow(qEditEscRow);
            }
        }
        return catgDO;
    }

    public Long getReferedSiteID(Long siteId, int configID) throws Exception {
        // Delegates to ServiceDeskUtil with the same arguments.
        return ServiceDeskUtil.getInstance().getReferedSiteID(siteId, configID);
    }

    public JSONObject getReferedSitesJson(Integer configID) throws Exception {
        // Maps each site id, as text, to the id of the site it refers to; a null reference becomes
        // the text true. Example: 5 mapped to null and 7 mapped to 3 give {"5":"true","7":"3"}.
        HashMap temp = ServiceDeskUtil.getInstance().getPureReferedSites(configID);
        Iterator itr = temp.keySet().iterator();
        JSONObject referJson = new JSONObject();
        while (itr.hasNext()) {
            Long item = (Long) itr.next();
            Long value = (Long) temp.get(item);
            String valueStr = "";
            if (value == null) {
                //if siteID is not refering to any siteid by default site settings(any)
                valueStr = "true";
            } else {
                valueStr = value.toString();
            }
            referJson.put(item.toString(), valueStr);
        }
        return referJson;
    }

    public DataObject addTechsToQDO(DataObject dObject, Object queueID, String qTechnicians[]) throws Exception {
        // Each entry must parse as a long, or new Long throws; the rows are only added to dObject
        // and not saved here.
        for (int i = 0; i < qTechnicians.length; i++) {
            Row techRow = new Row("Queue_Technician");
            techRow.set("QUEUEID", queueID);
            techRow.set("TECHNICIANID", new Long(qTechnicians[i]));
            dObject.addRow(techRow);
        }
        return dObject;
    }

    private String changeQCrit(Criteria crit, Long siteId) throws Exception {
        // Renders a criteria tree as text in which QUEUEID conditions use the same-named groups of
        // siteId. A leaf becomes its group clause; a compound node rewrites only its first side
        // that mentions QUEUEID, keeps the other side as its toString text, and wraps the result
        // in parentheses.
        String tempCrit = null;
        Criteria lc = null, rc = null;
        String operator = null;
        boolean fromQCrit = true;
        lc = crit.getLeftCriteria();
        rc = crit.getRightCriteria();
        if (lc == null && rc == null) {
            tempCrit = this.getQCriteria(crit, siteId);
        } else {
            operator = crit.getOperator();
            if (lc.toString().contains("QUEUEID")) {
                tempCrit = this.parseLeftCriteria(lc, rc, operator, siteId, fromQCrit);
            } else if (rc.toString().contains("QUEUEID")) {
                tempCrit = this.parseRightCriteria(lc, rc, operator, siteId);
            }
            tempCrit = "(" + tempCrit + ")";
        }
        return tempCrit;
    }

    private String parseLeftCriteria(Criteria lc, Criteria rc, String operator, Long siteId, boolean fromQCrit) throws Exception {
        Criteria tCrit1 = null, tCrit2 = null;
        // The right side stays as text; a leaf left side becomes its group clause joined to it by
        // the operator, and a compound left side recurses into whichever child mentions QUEUEID.
        String tempCrit = rc.toString();
        if (lc != null) {
            tCrit1 = lc.getLeftCriteria();
            tCrit2 = lc.getRightCriteria();
            if (tCrit1 == null && tCrit2 == null) {
                tempCrit = this.getQCriteria(lc, siteId) + operator + tempCrit;
                // Nested calls pass fromQCrit false, so a pair whose right side also mentions
                // QUEUEID gets parentheses of its own.
                if (!fromQCrit && rc.toString().contains("QUEUEID")) {
                    tempCrit = "(" + tempCrit + ")";
                }
            }
            //if tcrit1 contains queue the pass lc forward
            else if (tCrit1.toString().contains("QUEUEID")) {
                tempCrit = this.parseLeftCriteria(tCrit1, tCrit2, lc.getOperator(), siteId, false) + operator + tempCrit;
            } else if (tCrit2.toString().contains("QUEUEID")) {
                tempCrit = this.parseRightCriteria(tCrit1, tCrit2, lc.getOperator(), siteId) + operator + tempCrit;
            }
        }
        return tempCrit;
    }

    private String parseRightCriteria(Criteria lc, Criteria rc, String operator, Long siteId) throws Exception {
        Criteria tCrit1 = null, tCrit2 = null;
        // Mirror of parseLeftCriteria: the left side stays as text, and the right side is
        // rewritten or recursed into.
        String tempCrit = lc.toString();
        if (rc != null) {
            tCrit1 = rc.getLeftCriteria();
            tCrit2 = rc.getRightCriteria();

            if (tCrit1 == null && tCrit2 == null) {
                tempCrit = tempCrit + operator + this.getQCriteria(rc, siteId);
            } //if tcrit1 contains queue the pass lc forward
            else if (tCrit1.toString().contains("QUEUEID")) {
                tempCrit = tempCrit + operator + this.parseLeftCriteria(tCrit1, tCrit2, rc.getOperator(), siteId, false);
            } else if (tCrit2.toString().contains("QUEUEID")) {
                tempCrit = tempCrit + operator + this.parseRightCriteria(tCrit1, tCrit2, rc.getOperator(), siteId);
            }
        }
        return tempCrit;
    }

    private String getQCriteria(Criteria crit, Long siteId) throws Exception {
        Criteria tempCrit = null;
        String tempQID = null;
        String queueID = null;
        Long[] queueIDArr = null;
        // A comparator value of 9 produces NOT IN; every other comparator produces IN.
        int compVal = crit.getComparator();
        String comparator = "IN";
        if (compVal == 9) {
            comparator = "NOT IN";
        }
        String qCrit = "(WorkOrder_Queue.QUEUEID " + comparator + " ('";
        Hashtable queueHash = DBUtilities.getInstance().getKeyValueListAsHashtable("QueueDefinition", (Criteria) null, "QUEUEID", "QUEUENAME");
        DataObject queueDO = DataAccessUtil.getInstance().get("QueueDefinition", (Criteria) null);
        // The leaf's value must be a Long array of group ids, each with a same-named group at
        // siteId: each id is turned into its name via queueHash, then into the site group's id.
        // Example: {5, 7} with matching site groups 12 and 14 gives (WorkOrder_Queue.QUEUEID IN
        // ('12','14')).
        if (crit.getValue() != null) {
            queueIDArr = (Long[]) crit.getValue();
            for (int qIndex = 0; qIndex < queueIDArr.length; qIndex++) {
                tempCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueHash.get(new Long(queueIDArr[qIndex].longValue())).toString(), QueryConstants.EQUAL);
                tempCrit = tempCrit.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
                tempQID = queueDO.getValue("QueueDefinition", "QUEUEID", tempCrit).toString();
                if (queueID != null) {
                    queueID = queueID + "','" + tempQID;
                } else {
                    queueID = tempQID;
                }
            }
        }
        // With a null value, the leaf's own text is returned unchanged.
        if (queueID == null) {
            qCrit = crit.toString();
        } else {
            qCrit = qCrit + queueID + "'))";
        }
        return qCrit;
    }

    /**
     * Syncs one SLA_WOStates row of a referring site with an edit of the default, in three cases:
     * the site has no row but the new default has one; the old, site and new rows all exist; or
     * only the site and new rows exist. The resulting row is then checked against its group's
     * technicians and added or updated in copySiteDO.
     */
    private void updateSLAWoStateToCopySite(DataObject prevDO, DataObject upadatedDO, DataObject copySiteDO, Object escalationId, Object copyEscalationId) throws Exception {
        Criteria prevCrit = new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationId, QueryConstants.EQUAL);
        Criteria refSiteCrit = new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), copyEscalationId, QueryConstants.EQUAL);
        Row prevRow = null, copySiteRow = null, updatedRow = null;
        boolean emptyIntialCopySiteRow = false;
        Long siteId = (Long) copySiteDO.getFirstValue("SLADefinition", "SITEID");
        prevRow = prevDO.getRow("SLA_WOStates", prevCrit);
        copySiteRow = copySiteDO.getRow("SLA_WOStates", refSiteCrit);
        // The edited default keeps the old escalation id, so prevCrit finds the matching row in
        // both the old and the edited DataObject.
        updatedRow = upadatedDO.getRow("SLA_WOStates", prevCrit);
        DataObject queueDO = DataAccessUtil.getInstance().get("QueueDefinition", (Criteria) null);
        // With no site row, a clone of the new default row is added, given the site's escalation
        // id and the site's same-named group.
        if ((copySiteRow == null) && (updatedRow != null)) {
            emptyIntialCopySiteRow = true;
            copySiteRow = (Row) updatedRow.clone();
            copySiteRow.set("ESCALATIONID", copyEscalationId);
            copySiteRow.set("QUEUEID", getSiteSpecificGroup(updatedRow.get("QUEUEID"), siteId, queueDO));
        } else if ((prevRow != null) && (copySiteRow != null) && (updatedRow != null)) {
            List colList = prevRow.getColumns();
            String prevQueueTemp = "", refSiteQueueTemp = "";
            Object prevQueueName = null;
            Object copyQueueName = null;
            Criteria queueCrit = null;
            queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), prevRow.get("QUEUEID"), QueryConstants.EQUAL);
            prevQueueName = queueDO.getValue("QueueDefinition", "QUEUENAME", queueCrit);
            queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), copySiteRow.get("QUEUEID"), QueryConstants.EQUAL);
            copyQueueName = queueDO.getValue("QueueDefinition", "QUEUENAME", queueCrit);
            if (prevQueueName != null && copyQueueName != null) {
                prevQueueTemp = prevQueueName.toString().trim();
                refSiteQueueTemp = copyQueueName.toString().trim();
            }
            // Both names being null also counts as a match, so a site whose group id and the old
            // default's group id are both unknown gets the new group.
            if (prevQueueTemp.equals(refSiteQueueTemp)
                    && ((prevQueueName != null && copyQueueName != null) || (prevQueueName == null && copyQueueName == null))) {
                copySiteRow.set("QUEUEID", getSiteSpecificGroup(updatedRow.get("QUEUEID"), siteId, queueDO));
            }

            for (int i = 0; i < colList.size(); i++) {
                if (!(colList.get(i).toString().equalsIgnoreCase("QUEUEID"))) {
                    String prevTemp = "", refSiteTemp = "";
                    Object temp1 = null;
                    Object temp2 = null;
                    temp1 = prevRow.get((String) colList.get(i));
                    temp2 = copySiteRow.get((String) colList.get(i));
                    if (temp1 != null && temp2 != null) {
                        prevTemp = temp1.toString().trim();
                        refSiteTemp = temp2.toString().trim();
                    }

                    if (prevTemp.equals(refSiteTemp)
                            && ((temp1 != null && temp2 != null) || (temp1 == null && temp2 == null))) {
                        copySiteRow.set((String) colList.get(i), updatedRow.get((String) colList.get(i)));
                    }
                }
            }
        } else if ((prevRow == null) && (copySiteRow != null) && (updatedRow != null)) {
            List colList = updatedRow.getColumns();
            Object copyQueueName = null;
            Criteria queueCrit = null;
            queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), copySiteRow.get("QUEUEID"), QueryConstants.EQUAL);
            copyQueueName = queueDO.getValue("QueueDefinition", "QUEUENAME", queueCrit);
            if (copyQueueName == null) {
                copySiteRow.set("QUEUEID", getSiteSpecificGroup(updatedRow.get("QUEUEID"), siteId, queueDO));
            }
            for (int i = 0; i < colList.size(); i++) {
                if (!(colList.get(i).toString().equalsIgnoreCase("QUEUEID"))) {
                    Object temp = null;
                    temp = copySiteRow.get((String) colList.get(i));
                    if (temp == null) {
                        copySiteRow.set((String) colList.get(i), updatedRow.get((String) colList.get(i)));
                    }
                }
            }
        }
        // Whichever case applied, a technician not valid for the row's group according to
        // validateGroupTech is cleared.
        if (copySiteRow != null) {
            Object techId = copySiteRow.get("TECHNICIANID");
            if (techId != null) {
                Object queueId = copySiteRow.get("QUEUEID");
                Boolean techFlag = TechSiteMappingUtil.getInstance().validateGroupTech((Long) queueId, (Long) techId);
                if (!techFlag) {
                    copySiteRow.set("TECHNICIANID", null);
                }
            }
        }

        // A cloned row is added to the DataObject; an existing site row is marked updated.
        if (emptyIntialCopySiteRow && copySiteRow != null) {
            copySiteDO.addRow(copySiteRow);
        } else if (copySiteRow != null) {
            copySiteDO.updateRow(copySiteRow);
        }
    }

    private Long getSiteSpecificGroup(Object queueId, Object siteiD, DataObject queueDO) throws Exception {
        // Finds the group at siteiD with the same name as group queueId; when queueDO is null,
        // QueueDefinition is loaded with no criteria, and callers that already hold all groups
        // pass them in. Returns null when the site has no group of that name. Example: group 5
        // named Network, with a site group Network whose id is 12, gives 12.
        if (queueDO == null) {
            queueDO = DataAccessUtil.getInstance().get("QueueDefinition", (Criteria) null);
        }

        String updatedQueueName = (String) queueDO.getValue("QueueDefinition", "QUEUENAME", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL));
        Criteria queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), updatedQueueName, QueryConstants.EQUAL);
        queueCrit = queueCrit.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteiD, QueryConstants.EQUAL));
        Long copySiteQueueId = null;
        if (queueDO.getValue("QueueDefinition", "QUEUEID", queueCrit) != null) {
            copySiteQueueId = (Long) queueDO.getValue("QueueDefinition", "QUEUEID", queueCrit);
        }
        return copySiteQueueId;
    }

    public Map getSitesForSiteConfig(Long userID, int configID) throws Exception {
        // Ordered map for a site picker: 0 maps to the localized default-setting label first, then
        // the user's sites follow in query order; under MSP licenses each label reads "account,
        // site".
        Map associatedMap = new LinkedHashMap<>();//Map to preserve orders
        // A null userID means the current user, both for the site list and for the locale of the
        // label.
        if (userID == null) {
            userID = ServiceDeskUtil.getInstance().getUserId();
        }

        DataObject daob = ServiceDeskUtil.getInstance().getSitesForUser(userID, configID, true);
        associatedMap.put(new Long("0"), ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userID)).getString("sdp.common.defaultsetting"));

        Iterator siteIter = daob.getRows("SDOrganization");
        while (siteIter.hasNext()) {
            Row siteRow = (Row) siteIter.next();
            if (siteRow != null) {
                String siteName = (String) siteRow.get("NAME");
                ServiceDeskUtil.getInstance();
                if (ServiceDeskUtil.isMSPLicense()) {
                    String accName = MSPFactory.getAccountUtil().getAccountName(MSPFactory.getAccountUtil().getAccountForSite((Long) siteRow.get("ORG_ID")));
                    siteName = accName + ", " + siteName;
                }
                associatedMap.put((Long) siteRow.get("ORG_ID"), siteName);
            }
        }
        return associatedMap;
    }

    public void updateSiteReferConfigSettings(Long oldSiteReferenceID, Long newSiteReferenceID, int configID, String operation) throws Exception {
        // Repoints every SiteConfigSettings row for configID that referred to oldSiteReferenceID
        // so it refers to newSiteReferenceID, then logs which sites changed; when no row referred
        // to the old site, nothing is updated or logged.
        Criteria c1 = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), oldSiteReferenceID, QueryConstants.EQUAL);
        c1 = c1.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(configID), QueryConstants.EQUAL));
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        sql.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
        // The join to SDOrganization only supplies the names and ids listed in the log; the update
        // itself uses the same criteria without the join.
        sql.addJoin(new Join("SiteConfigSettings", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
        sql.setCriteria(c1);
        DataObject selectDO = DataAccessUtil.getInstance().get(sql);
        // A new reference of 0 is stored as null, the value this class logs as Default Settings.
        // Example: repointing to 0L writes null, and the log says Default Settings.
        if (newSiteReferenceID != null && newSiteReferenceID.equals(0L)) {
            newSiteReferenceID = null;
        }
        if (!selectDO.isEmpty()) {
            UpdateQuery uquery = new UpdateQueryImpl("SiteConfigSettings");
            uquery.setCriteria(c1);
            uquery.setUpdateColumn("REFER_TO_SITE_ID", newSiteReferenceID);
            ResourcesUtil.getInstance().update(uquery);
            if (7 == configID) {
                Hashtable uniqueColumns = new Hashtable<>();
                uniqueColumns.put("HolidayDefinition", "HOLIDAYDATE");
                uniqueColumns.put("QueueDefinition", "QUEUENAME");
                uniqueColumns.put("DepartmentDefinition", "DEPTNAME");
                uniqueColumns.put("SLADefinition", "SLANAME");
            }
            StringBuffer errorLogMsg = new StringBuffer();
            errorLogMsg.append("When ");
            // Any operation other than delete, in any letter case, is described as updating.
            if (operation.equalsIgnoreCase("delete")) {
                errorLogMsg.append("deleting");
            } else {
                errorLogMsg.append("updating");
            }
            errorLogMsg.append(" the site id:");
            errorLogMsg.append(oldSiteReferenceID);
            errorLogMsg.append(" name:");
            errorLogMsg.append(ServiceDeskUtil.getInstance().getSiteName(oldSiteReferenceID));
            errorLogMsg.append(".");
            errorLogMsg.append(SiteUtil.getInstance().getSiteConfigName(configID));
            errorLogMsg.append(" settings for below listed sites which refers the above site are now modified to refer this site");
            if (newSiteReferenceID != null) {
                errorLogMsg.append(" id:");
                errorLogMsg.append(newSiteReferenceID);
                errorLogMsg.append(" name:");
                errorLogMsg.append(ServiceDeskUtil.getInstance().getSiteName(newSiteReferenceID));
            } else {
                errorLogMsg.append(" name:Default Settings");
            }
            errorLogMsg.append(".The modified sites are below:");
            Iterator itr1 = selectDO.getRows("SDOrganization");
            Row siteRow = null;
            while (itr1.hasNext()) {
                siteRow = (Row) itr1.next();
                errorLogMsg.append(" Name:");
                errorLogMsg.append(siteRow.get("NAME"));
                errorLogMsg.append(" id:");
                errorLogMsg.append(siteRow.get("ORG_ID"));
                errorLogMsg.append(",");
            }
            // The fourth log argument names the action (Site Deletion for delete, Site Update
            // otherwise), and the log target again depends on MDH.
            if (operation.equalsIgnoreCase("delete")) {
                if (!MDHSettings.getInstance().isMDHSetup()) {
                    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", errorLogMsg.toString(), "Site Deletion", 2, 2);
                } else {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Site", errorLogMsg.toString(), "Site Deletion", 2, 2);
                }
            } else {
                if (!MDHSettings.getInstance().isMDHSetup()) {
                    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", errorLogMsg.toString(), "Site Update", 2, 2);
                } else {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Site", errorLogMsg.toString(), "Site Update", 2, 2);
                }
            }
        }
    }

    public void sendNotificationToPortalAdmins(Long errorLogId, String notificationType) throws Exception {
        // Uses the current user's id as the initiator, so that id must be non-null for intValue.
        sendNotificationToPortalAdmins(errorLogId, notificationType, ServiceDeskUtil.getInstance().getUserId().intValue());
    }

    public void sendNotificationToPortalAdmins(Long errorLogId, String notificationType, int initiator) throws Exception {
        // Delegates to ADUtil.updateUserOpNotify, with null as the second argument.
        ADUtil.getInstance().updateUserOpNotify(errorLogId, null, notificationType, initiator);
    }

    /**
     * For entity delete, deleting the contact info rows mapped to the entity
     *
     * @param mappingTableName
     * @param mappingColumnName
     * @param criteriaColumnName
     * @param contactInfoTableName
     * @param contactInfoColumnName
     * @param entityID
     * @throws Exception
     */
    public void deleteEntityContactInfo(String mappingTableName, String mappingColumnName, String criteriaColumnName, String contactInfoTableName, String contactInfoColumnName, Long entityID) throws Exception {
        // Deletes in one statement every row of contactInfoTableName whose contactInfoColumnName
        // appears in the mapping table's mappingColumnName for entityID, using a subquery.
        // Example: mapping SDOrgContactInfo.CONTACTINFO_ID where ORG_ID is 7 deletes the contact
        // rows linked to organization 7.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable(mappingTableName));
        subQuery.addSelectColumn(Column.getColumn(mappingTableName, mappingColumnName));
        subQuery.setCriteria(new Criteria(Column.getColumn(mappingTableName, criteriaColumnName), entityID, QueryConstants.EQUAL));
        DerivedColumn entityAssociatedContactID = new DerivedColumn(mappingColumnName, subQuery);
        persistenceRemote.delete(new Criteria(new Column(contactInfoTableName, contactInfoColumnName), entityAssociatedContactID, QueryConstants.IN));
    }

    /**
     * Copies the default SLAs, with their queries, escalations and wo states, to the site.
     *
     * @param addedSiteID
     * @param associateTech
     * @param f
     * @throws Exception
     */
    public void handleSLACopySettings(Long addedSiteID, Boolean associateTech, SiteDefForm f) throws Exception {
        // Only SLANAME is unique-checked, so default SLAs already at the site by name are skipped,
        // while their escalations, states, recipients and OLAs are copied without name checks.
        Hashtable uniqueColumns = new Hashtable<>();
        uniqueColumns.put("SLADefinition", "SLANAME");
        // A null result means no default SLA was copied, and the method does nothing more.
        DataObject slaDO = copyDefaultSettingsForSite("SLADefinition", "SITEID", null, addedSiteID, uniqueColumns);
        if (slaDO != null) {
            Iterator itr1 = slaDO.getRows("SLADefinition");
            Row escMediatorRow = null;
            // Default SLAs are loaded once, so each copied SLA can be matched to its source by
            // SLANAME.
            DataObject copyDO = DataAccessUtil.getInstance().get("SLADefinition",
                    new Criteria(Column.getColumn("SLADefinition", "SITEID"), null, QueryConstants.EQUAL));
            DataObject slaDO1 = null;
            SelectQueryImpl sqi = null;
            Iterator itr3 = null;
            while (itr1.hasNext()) {

                Row slaRow = (Row) itr1.next();
                Row copyRow = copyDO.getRow("SLADefinition",
                        new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaRow.get("SLANAME"), QueryConstants.EQUAL));
                // Every default SLA must have a linked select query: its first SLA_SelectQuery row
                // supplies the QUERYID that is cloned for the copy.
                DataObject tempDO = DataAccessUtil.getInstance().get("SLA_SelectQuery",
                        new Criteria(Column.getColumn("SLA_SelectQuery", "SLAID"), copyRow.get("SLAID"), QueryConstants.EQUAL));
                Row tempRow = tempDO.getFirstRow("SLA_SelectQuery");
                sqi = (SelectQueryImpl) QueryUtil.getSelectQuery((Long) tempRow.get("QUERYID"));
                sqi = (SelectQueryImpl) sqi.clone();
                // processSelectQueryCriteria rewrites the department ids in the cloned criteria
                // for the site before the query is stored in a new DataObject.
                sqi.setCriteria(processSelectQueryCriteria(sqi.getCriteria(), addedSiteID));
                DataObject tempRelationalDO = persistenceRemote.constructDataObject();
                Row tempRow1 = QueryUtil.addSelectQueryIntoDO((SelectQueryImpl) sqi.clone(), tempRelationalDO);
                if (tempRelationalDO != null) {
                    Criteria tempQueueCriteria = null;
                    tempQueueCriteria = new Criteria(Column.getColumn("RelationalCriteria", "COLUMNNAME"), "QUEUEID", QueryConstants.EQUAL);
                    Iterator colItr = tempRelationalDO.getRows("RelationalCriteria", tempQueueCriteria);
                    while (colItr.hasNext()) {
                        String tempQueue = null;
                        String delimiter = "!%%!";
                        Row qRow = (Row) colItr.next();
                        String iterValue = null;
                        if (qRow.get("VALUE") != null) {
                            iterValue = qRow.get("VALUE").toString();
                        }
                        // Group ids inside delimited QUEUEID values are remapped to the site's
                        // same-named groups, as when copying to referring sites; a value in which
                        // no group maps stays unchanged.
                        if (iterValue != null && iterValue.contains(delimiter)) {
                            String queueIDWithSpecChar = iterValue;
                            String[] queueIDArr = queueIDWithSpecChar.split(delimiter);
                            String tempQID = null;
                            String queueID = null;
                            for (int qIndex = 1; qIndex < queueIDArr.length; qIndex++) {
                                Object tmpGrp = getSiteSpecificGroup(queueIDArr[qIndex], addedSiteID, null);
                                if (tmpGrp != null) {
                                    tempQID = delimiter + tmpGrp.toString();
                                }
                                if (tempQID != null) {
                                    if (queueID != null) {
                                        queueID = queueID + tempQID;
                                    } else {
                                        queueID = tempQID;
                                    }
                                }
                            }
                            if (queueID != null) {
                                qRow.set("VALUE", queueID);
                                tempRelationalDO.updateRow(qRow);
                            }
                        }
                    }
                }
                // The new query is added first so its QUERYID exists, then a link row ties it to
                // the copied SLA.
                persistenceRemote.add(tempRelationalDO);
                Long queryID = (Long) tempRow1.get("QUERYID");
                Row tempRow2 = new Row("SLA_SelectQuery");
                tempRow2.set("SLAID", slaRow.get("SLAID"));
                tempRow2.set("QUERYID", queryID);
                DataObject tempDO2 = persistenceRemote.constructDataObject();
                tempDO2.addRow(tempRow2);
                persistenceRemote.add(tempDO2);

                // escalation levels of the default SLA are copied to the site's SLA
                slaDO1 = copyDefaultSettingsForSite("SLAEscalation", "SLAID", copyRow.get("SLAID"), slaRow.get("SLAID"), uniqueColumns);

                // The escalations of the source SLA were copied to the new SLA just above; each
                // copied level now gets its work-order states and recipients.
                itr3 = slaDO1.getRows("SLAEscalation");
                DataObject copyEscalationDO = DataAccessUtil.getInstance().get("SLAEscalation",
                        new Criteria(Column.getColumn("SLAEscalation", "SLAID"), copyRow.get("SLAID"), QueryConstants.EQUAL));

                while (itr3.hasNext()) { // assigning wo states and escalation recipients to each copied level

                    Row slaRow1 = (Row) itr3.next();
                    // A copied escalation is matched to its source by LEVEL and ESCALATION_TYPE to
                    // find the old ESCALATIONID whose work-order states are copied; their
                    // technician and group are then adjusted for the site.
                    Criteria escCrit = new Criteria(Column.getColumn("SLAEscalation", "LEVEL"), slaRow1.get("LEVEL"), QueryConstants.EQUAL);
                    escCrit = escCrit.and(new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"),
                            slaRow1.get("ESCALATION_TYPE"), QueryConstants.EQUAL));
                    Long oldEscalationId = (Long) copyEscalationDO.getValue("SLAEscalation", "ESCALATIONID", escCrit);
                    copyDefaultSettingsForSite("SLA_WOStates", "ESCALATIONID", oldEscalationId, slaRow1.get("ESCALATIONID"), uniqueColumns);
                    processSiteSpecificChanges("SLA_WOStates", "ESCALATIONID", (Long) slaRow1.get("ESCALATIONID"), addedSiteID, associateTech);

                    // A fresh mediator is created and saved for every copied level, and the copied
                    // escalation is pointed at it below whether or not any recipients are
                    // attached.
                    DataObject tempDO3 = persistenceRemote.constructDataObject();
                    escMediatorRow = new Row("EscalateToMediator");
                    tempDO3.addRow(escMediatorRow);
                    persistenceRemote.add(tempDO3);
                    DataObject slaEscDO = DataAccessUtil.getInstance().get("SLAEscalation",
                            new Criteria(Column.getColumn("SLAEscalation", "ESCALATIONID"), slaRow1.get("ESCALATIONID"), QueryConstants.EQUAL));
                    Row slaEscRow = slaEscDO.getRow("SLAEscalation");
                    // With associateTech, every recipient of the source mediator is copied;
                    // otherwise only users that validateSiteTech accepts for the site are added.
                    if (associateTech) {
                        copyDefaultSettingsForSite("EscalateToN", "ESCALATETOID", slaRow1.get("ESCALATETOID"), escMediatorRow.get("ESCALATETOID"), uniqueColumns);
                    } else {
                        Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), slaRow1.get("ESCALATETOID"), QueryConstants.EQUAL);
                        DataObject escalateDO = DataAccessUtil.getInstance().get("EscalateToN", criteria);
                        Long userId = null;
                        if (escalateDO.containsTable("EscalateToN")) {
                            Iterator escalateToRowsIte = escalateDO.getRows("EscalateToN");
                            while (escalateToRowsIte.hasNext()) {// copy only the technicians of the respective site
                                Row row = (Row) escalateToRowsIte.next();
                                userId = (Long) row.get("USERID");
                                if (TechSiteMappingUtil.getInstance().validateSiteTech(addedSiteID, userId)) {
                                    Row newR = new Row("EscalateToN");
                                    newR.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                                    newR.set("USERID", userId);
                                    slaEscDO.addRow(newR);
                                }
                            }
                        }
                    }
                    // The escalation row and any new recipient rows are persisted together in one
                    // update.
                    slaEscRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                    slaEscDO.updateRow(slaEscRow);
                    persistenceRemote.update(slaEscDO);
                }

                // OLAs of the source SLA are copied only when the form's groups setting is copy,
                // so the form must carry a non-null groups setting.
                if (f.getGroupsSetting().equalsIgnoreCase("copy")) {
                    copyDefaultSettingsForSite("OLADefinition", "SLAID", copyRow.get("SLAID"), slaRow.get("SLAID"), uniqueColumns);
                }
            }
        }
    }
}
