/*
 * Scans active license agreements that have an expiry date. It emails each agreement's escalation
 * contacts once the notify-before window is reached, and marks agreements Expired once their date
 * passes. It then marks software licenses Expired (or Active, for an explicit list), copying the
 * same status to the licenses registered as their downgrades. The mail body comes from an HTML
 * template filled through JDynamiTe, with labels localized to the agreement creator's locale and
 * record values HTML-encoded. Callers get the shared instance from getInstance.
 * checkForExpiredLicenses runs the agreement pass before the license pass, and the scan methods
 * catch their own exceptions and write them to the error log. A separate routine marks purchase
 * quotes Expired once their validity has passed.
 */
package com.adventnet.servicedesk.software.util;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.repository.LicenseAgreementRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The protected constructor allows subclasses, which getInstance can load through the
 * LicenseExpiryNotification_UTIL setting; getModifiedDetails is the overridable step inside mail
 * rendering.
 */
public class LicenseExpiryNotification {
    private Logger logger = Logger.getLogger(LicenseExpiryNotification.class.getName());
    /**
     * Single shared instance, filled on the first getInstance call and reused by every later call.
     */
    private static LicenseExpiryNotification contractNotification = null;
    protected LicenseExpiryNotification(){
        logger.log(Level.INFO, " LicenseExpiryNotification instantiated ");
    }
    /**
     * Returns the cached instance. On first use, a null result from the configured lookup, or any
     * exception from it (including a ClassCastException when the configured class is not a
     * subclass), falls back to the plain default implementation.
     */
    public static LicenseExpiryNotification getInstance(){
        try {
            if(contractNotification == null){
                // A configured util class may replace the default implementation
                contractNotification = (LicenseExpiryNotification) ServiceDeskUtil.getInstance().getUtilClassInstance("LicenseExpiryNotification_UTIL", null);
                if(contractNotification == null){
                    contractNotification = new LicenseExpiryNotification();
                }
            }
        }
        catch(Exception ex){
            contractNotification = new LicenseExpiryNotification();
        }
        return contractNotification;
        
    }
    /**
     * Agreements are handled before individual licenses. Each step catches its own exceptions, so
     * a failure while notifying does not stop license marking.
     */
    public void checkForExpiredLicenses(){
        notifyLicenseExpiry();
        markExpiredLicenses();
    }
    /**
     * Reads every Active agreement with a non-null expiry and decides per row whether to mail, to
     * mark it Expired, or both. Status changes are persisted row by row inside the loop.
     */
    private void notifyLicenseExpiry(){
        try {               										
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));            
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "NOTIFYBEFORE"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "NOTIFYTOID"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "CREATEDBY"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "ISESCALATED"));          
            // Because only Active agreements are selected, an agreement set to Expired here is
            // never read again. It therefore gets no further mail or status changes on later runs.
            Criteria cri = new Criteria(Column.getColumn("LicenseAgreement", "EXPIRYDATE"),null,QueryConstants.NOT_EQUAL); 
            cri = cri.and(Column.getColumn("LicenseAgreement", "STATUSID"),new LicenseAgreementRepository().getAgreementStatusId("Active"),QueryConstants.EQUAL);
            sql.setCriteria(cri);            
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj.containsTable("LicenseAgreement")) { 
                Row row = null;
                long expiryDate = 0;
                long notifyBefore = 0;
                // Captured once, so every row in this run is compared against the same instant.
                long currentTime = System.currentTimeMillis();
                Long notifyToId = null;
                Iterator it = dObj.getRows("LicenseAgreement");                   
                while (it.hasNext()) {
                    row = (Row)it.next();
                    // The query excludes null EXPIRYDATE, so unboxing the Long here does not meet
                    // a null.
                    expiryDate = (Long)row.get("EXPIRYDATE");
                    // NOTIFYBEFORE is stored in days. For example, 7 days gives 7 * 86,400,000 =
                    // 604,800,000 ms. Because the Long is unboxed first, the product is a long and
                    // does not overflow as an int would. A null value sends no mail, but the
                    // agreement is still marked Expired once its date has passed.
                    Long notifyBeforeDays = (Long)row.get("NOTIFYBEFORE");
                    notifyBefore = (notifyBeforeDays == null) ? 0 : notifyBeforeDays * 24 * 60 * 60 * 1000;
                    notifyToId=(Long)row.get("NOTIFYTOID");
                    // Logs the same whole-day quotient that the condition below tests.
                    logger.log(Level.INFO, "Notiy or not (if the value < 1 send notification) : {0}", new Object[]{(expiryDate - currentTime - notifyBefore) / (24 * 60 * 60 * 1000)});
                    // Integer division truncates toward zero. For example, with NOTIFYBEFORE 7 and
                    // expiry 7.9 days away, the remainder is 0.9 days, giving 0, which is below 1,
                    // so mail goes out. At 8.5 days the remainder is 1.5 days, giving 1, and no
                    // mail is sent. An already expired row gives a negative or zero quotient when
                    // NOTIFYBEFORE is non-negative, so it also enters this branch.
                    if (notifyBeforeDays != null && ((expiryDate - currentTime - notifyBefore) / (24 * 60 * 60 * 1000)) < 1) {
                        // The recipient mail is localized to the agreement creator's locale,
                        // defaulting to en_US when the user has none.
                        String localeStr = ResourcesUtil.getInstance().getUserLocale((Long)row.get("CREATEDBY"));
                        if (localeStr == null) {
                            localeStr = "en_US";
                        }
                        // Expects the language_COUNTRY form, so en_US yields language en and
                        // country US.
                        String tmp[] = localeStr.split("_");
                        Locale locale = new Locale(tmp[0], tmp[1]);
                        SDResourceBundle bnd = new SDResourceBundle(locale);
                        try{
                            // Null means the escalation group has no contact rows. That case is
                            // logged below instead of sending mail.
                            String mailIds = getMailIds(notifyToId);
                            // An agreement already past its date is marked Expired in the same
                            // pass. Mail is still sent below when it has not been escalated yet.
                            if(expiryDate < currentTime){ 
                                row.set("STATUSID", new LicenseAgreementRepository().getAgreementStatusId("Expired"));
                                dObj.updateRow(row);                                
                                // Persists the whole DataObject, so any earlier rows already
                                // changed in this loop are written again along with this one.
                                ResourcesUtil.getInstance().update(dObj);
                            }
                            // ISESCALATED works as a sent-once flag. Mail goes out only when it is
                            // explicitly false; true or null skips sending.
                            Boolean isEscalated = (Boolean) row.get("ISESCALATED");
                            if(mailIds != null && isEscalated != null && !isEscalated){
                                // Sends HTML mail to the comma-joined address list, with the
                                // localized subject and the body rendered by getAgreementDetails.
                                String messageID = NotificationFactory.getInstance().sendMailNotification(mailIds, bnd.getString("sdp.software.license.agreement.agreementexpirynotification"), getAgreementDetails((Long)row.get("AGREEMENTID"), bnd), null, "text/html");
                                // Records the sent message against the creator and keeps the
                                // resulting notification id on the agreement. ISESCALATED is set
                                // to true so the next run does not mail again.
                                Long notificationId = NotificationFactory.getInstance().populateNotificationTable(null, (Long)row.get("CREATEDBY"), null, bnd.getString("sdp.software.license.agreement.agreementexpirynotification"), "AGREEMENTEXPIRY", messageID);
                                row.set("NOTIFICATIONID", notificationId);
                                row.set("ISESCALATED", Boolean.TRUE);
                                dObj.updateRow(row);
                                ResourcesUtil.getInstance().update(dObj);
                            } else if(mailIds == null){
                                ServiceDeskUtil.getInstance().populateErrorLog("Software", bnd.getString("sdp.software.license.expiry.notification.failed") + " " + row, "");
                            }
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                            ServiceDeskUtil.getInstance().populateErrorLog("Software", ex.getMessage(), "");
                        }                         
                    }
                    else if(expiryDate < currentTime){
                        row.set("STATUSID", new LicenseAgreementRepository().getAgreementStatusId("Expired"));
                        dObj.updateRow(row);                        
                        ResourcesUtil.getInstance().update(dObj);
                    }
                }            
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Logging is wrapped in its own try, so a failure to write the error log cannot escape
            // this method.
            try{
                ServiceDeskUtil.getInstance().populateErrorLog("Software", e.getMessage(), "");           }
                catch(Exception ex){
                ex.printStackTrace();
                }
        }              
    }
    /**
     * Renders the mail body from licenseagreementexpiry.html under the custom template folder. It
     * returns an empty string when the agreement details have no LicenseAgreement row.
     */
    private String getAgreementDetails(Long agreementId, SDResourceBundle bnd) throws Exception{
        String agreementDetails = "";
        DataObject dObj = new LicenseAgreementRepository().getLicenseAgreementDetails(agreementId, false);
        if(dObj.containsTable("LicenseAgreement")){
            Row agree = dObj.getFirstRow("LicenseAgreement");
            // Status and manufacturer rows are read without a presence check, while the vendor row
            // is optional and falls back to a dash.
            Row status = dObj.getFirstRow("AgreementStatus");
            Row swmfg = dObj.getFirstRow("SoftwareManufacturer");
            Row vendor = null;
            if(dObj.containsTable("VendorDefinition")){
               vendor = dObj.getFirstRow("VendorDefinition");
            }
            JDynamiTe dynamiTe = new JDynamiTe();
            dynamiTe.setInput(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customtemplate" + File.separator + "licenseagreementexpiry.html");
            dynamiTe.setVariable("TITLE", bnd.getString("sdp.software.license.agreement.agreementexpirynotification"));
            dynamiTe.setVariable("LADETAILS", bnd.getString("sdp.software.license.agreement.detail"));
            dynamiTe.setVariable("LANOLABEL", bnd.getString("sdp.software.license.agreement.number"));
            dynamiTe.setVariable("EXPLABEL", bnd.getString("sdp.software.license.agreement.expireon"));//No I18N 
            dynamiTe.setVariable("MFGLABEL", bnd.getString("sdp.inventory.detailWS.manufacturer"));//No I18N 
            dynamiTe.setVariable("EXPINLABEL", bnd.getString("sdp.software.license.agreement.expirein"));//No I18N 
            dynamiTe.setVariable("STATUSLABEL", bnd.getString("sdp.contract.printView.status"));//No I18N 
            dynamiTe.setVariable("VENDORLABEL", bnd.getString("sdp.header.newvendor"));//No I18N 
            dynamiTe.setVariable("LICDETAILS", bnd.getString("sdp.license.popup.licensedetails"));//No I18N 
            dynamiTe.setVariable("SWLABEL", bnd.getString("sdp.header.software"));//No I18N 
            dynamiTe.setVariable("LTYPE", bnd.getString("sdp.license.type"));//No I18N 
            dynamiTe.setVariable("LOPTION", bnd.getString("sdp.license.addnew.licenseoption"));//No I18N 
            dynamiTe.setVariable("COUNT",bnd.getString("sdp.reports.default.summary_count"));//No I18N 
            dynamiTe.setVariable("LKEY", bnd.getString("sdp.inventory.asset.licenselistview.licensekey"));//No I18N             
            dynamiTe.setVariable("COST", bnd.getString("sdp.inventory.detailAsset.Costs.title"));//No I18N             
            // Values taken from records are HTML-encoded before entering the template. Labels come
            // straight from the resource bundle.
            dynamiTe.setVariable("AGREEMENTNO", XSSEncoder.getInstance().encodeHTML((String)agree.get("AGREEMENTNUMBER")));
            // The stored status display name is used as a resource key, so the mail shows the
            // translated status.
            dynamiTe.setVariable("STATUS", bnd.getString((String)status.get("DISPLAYNAME")));
            dynamiTe.setVariable("SWMFG", XSSEncoder.getInstance().encodeHTML((String)swmfg.get("NAME")));
            Long expiryDate = (Long)agree.get("EXPIRYDATE");
            Long noOfDaysLeft = null;            
            // Dates in the mail use the creator's date format, the same user whose locale chose
            // the bundle.
            SimpleDateFormat sd = new SimpleDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser((Long)agree.get("CREATEDBY")));
            if(expiryDate != null){
                // Floors fractional days, unlike the truncation used when deciding to mail. For
                // example, 36 hours left gives 1.5, shown as 1 day, and 12 hours past gives -0.5,
                // which floors to -1. The value is 0 only while between 0 and 24 hours remain.
                noOfDaysLeft = new Double(Math.floor((expiryDate - System.currentTimeMillis())/(1000.0 * 60 * 60 * 24))).longValue();
                dynamiTe.setVariable("EXPDATE", sd.format(new Date(expiryDate))); //No I18N                            
            }
            // Positive values read as days left, zero reads as today, and negatives read as days
            // ago. When there is no expiry date, EXPIREIN is left unset.
            if(noOfDaysLeft != null && noOfDaysLeft > 0){
                dynamiTe.setVariable("EXPIREIN", noOfDaysLeft + " " + bnd.getString("sdp.admin.auditsettings.auditclean.cleaninterval.days"));
            }
            else if(noOfDaysLeft != null && noOfDaysLeft == 0){
                dynamiTe.setVariable("EXPIREIN", bnd.getString("sdp.reports.today"));
            }
            else if(noOfDaysLeft != null){
                // Negated so the count shows as a positive number next to the days-ago text.
                dynamiTe.setVariable("EXPIREIN", (noOfDaysLeft*-1) + " " + bnd.getString("sdp.software.licenseagreement.expires.ndaysago"));
            }
            // Subclass hook run before the remaining fields are filled. Its return value is
            // ignored, so an override takes effect only by changing the passed template object.
            getModifiedDetails(agreementId,bnd,dynamiTe);
            if(vendor != null){
                dynamiTe.setVariable("VENDOR", XSSEncoder.getInstance().encodeHTML((String)vendor.get("NAME"))); //No I18N                 
            }
            else{
                dynamiTe.setVariable("VENDOR", "-"); // No I18N
            }
            dynamiTe.setVariable("DESCLABEL", bnd.getString("sdp.requests.common.desc"));
            if(agree.get("DESCRIPTION") != null){
                // Encoding runs before the newline replacement, so the inserted <br> tags are not
                // escaped.
                dynamiTe.setVariable("DESCDATA", XSSEncoder.getInstance().encodeHTML((String)agree.get("DESCRIPTION")).replaceAll("\n", "<br>")); //No I18N 
            }
            dynamiTe.setVariable("TERMSLABEL", bnd.getString("sdp.purchase.addNew.Pview.terms"));
            if(agree.get("TERMS") != null){
                dynamiTe.setVariable("TERMSDATA",XSSEncoder.getInstance().encodeHTML((String)agree.get("TERMS")).replaceAll("\n", "<br>"));                     
            }       
             //Additional information
            if (dObj.containsTable("LicenseAgreement_Fields")) {
                Row agreementAdditional = dObj.getFirstRow("LicenseAgreement_Fields");                
                // The alias rows list each custom column with its FIELD_TYPE, its COLUMNNAME on
                // the agreement row and its ALIASNAME label.
                DataObject alias = CommonAssetUtil.getInstance().getAdditionalFields("LicenseAgreement_Fields");
                if (alias.containsTable("ColumnAliases")) {
                    String data = null;
                    String type = null;
                    String columnName = null;
                    Row row = null;
                    // Counts emitted fields so that every two label/value pairs share one table
                    // row.
                    int j = 0;                    
                    Iterator it = alias.getRows("ColumnAliases");
                    while(it.hasNext()) {
                        row = (Row) it.next();
                        type = (String) row.get("FIELD_TYPE");
                        columnName = (String) row.get("COLUMNNAME");
                        String symbol = "";
                        // Each typed branch runs only for non-null values. A null value of any
                        // type falls to the last branch and renders as a dash.
                        if ("Date/Time Field".equals(type) && agreementAdditional.get(columnName) != null) {
                            // Date fields hold epoch milliseconds. The value is read through its
                            // string form and converted to a formatted date, with N/A as the
                            // fallback text.
                            data = ServiceDeskUtil.getInstance().getDateAsString(new Long((agreementAdditional.get(columnName)).toString()),"N/A"); // No i18N
                        }
                        else if ("Multi Line".equals(type) && agreementAdditional.get(columnName) != null) {
                            data = (agreementAdditional.get(columnName) == null) ? "-" : ((agreementAdditional.get(columnName)).toString());
                        }
                        else if ("ADD".equals(type) && agreementAdditional.get(columnName) != null) {
                            // Amount fields are shown prefixed with the default currency.
                            data = (agreementAdditional.get(columnName) == null) ? "-" : (ServiceDeskUtil.getInstance().getDefaultCurrency())+" "+((agreementAdditional.get(columnName)).toString());
                            symbol ="(+)";
                        }
                        else if ("SUBSTRACT".equals(type) && agreementAdditional.get(columnName) != null) {
                            data = (agreementAdditional.get(columnName) == null) ? "-" : (ServiceDeskUtil.getInstance().getDefaultCurrency())+" "+((agreementAdditional.get(columnName)).toString());
                            symbol = "(-)";
                        }
                        else {
                            data = (agreementAdditional.get(columnName) == null) ? "-" : (agreementAdditional.get(columnName)).toString();
                        }
                        // Even counts open a <tr> and odd counts close it. With four fields, rows
                        // open at 0 and 2 and close at 1 and 3, giving two rows of two pairs.
                        if (j % 2 == 0){
                            dynamiTe.setVariable("TABLE_ROW_START","<tr>"); //No I18N 
                            dynamiTe.setVariable("TABLE_ROW_END", "");
                        } 
                        else{
                            dynamiTe.setVariable("TABLE_ROW_START","");
                            dynamiTe.setVariable("TABLE_ROW_END", "</tr>"); //No I18N 
                            }
                        dynamiTe.setVariable("ADDNLABEL", XSSEncoder.getInstance().encodeHTML((String)row.get("ALIASNAME")).replaceAll("\n", "<br>"));
                        dynamiTe.setVariable("ADDNDATA",XSSEncoder.getInstance().encodeHTML(data).replaceAll("\n", "<br>"));
                        j++;
                        // Emits one copy of the ADDITIONAL_FIELDS block with the current variable
                        // values. The variables are then overwritten for the next field.
                        dynamiTe.parseDynElem("ADDITIONAL_FIELDS");
                    }
                }
            }            
            dynamiTe.setVariable("POTITLE", bnd.getString("sdp.software.license.agreement.poinformation"));
            // Invoice and purchase dates are optional epoch values, formatted with the same user
            // date format as the expiry date.
            Long invoiceDate = agree.getLong("INVOICEDATE");
            Long purchaseDate = agree.getLong("PURCHASEDATE");            
            dynamiTe.setVariable("PONOTITLE", bnd.getString("sdp.purchase.listViewI.po"));        
            if(agree.get("POCUSTOMID") != null){
                dynamiTe.setVariable("PONUMBER", XSSEncoder.getInstance().encodeHTML((String)agree.get("POCUSTOMID")));                     
            }
            dynamiTe.setVariable("INNOTITLE", bnd.getString("sdp.software.license.agreement.invoicenumber"));        
            if(agree.get("INVOICENUMBER") != null){
                dynamiTe.setVariable("INVOICENUMBER", XSSEncoder.getInstance().encodeHTML((String)agree.get("INVOICENUMBER")));                     
            }
            dynamiTe.setVariable("PONAMETITLE", bnd.getString("sdp.purchase.listViewI.poName"));
            if(agree.get("PONAME") != null){
                dynamiTe.setVariable("PONAME", XSSEncoder.getInstance().encodeHTML((String)agree.get("PONAME")));
            }
            dynamiTe.setVariable("INVOICEDATETITLE", bnd.getString("sdp.software.license.agreement.invoicedate"));                    
            if(invoiceDate != null){
                dynamiTe.setVariable("INVOICEDATE", sd.format(new Date(invoiceDate))); //No I18N                 
            }
            dynamiTe.setVariable("PURDATETITLE", bnd.getString("sdp.inventory.softwarelicense.purchasedate"));                    
            if(purchaseDate != null){
                dynamiTe.setVariable("PURDATE", sd.format(new Date(purchaseDate))); //No I18N                 
            }
            dynamiTe.setVariable("TCTITLE", bnd.getString("sdp.common.totalcost"));
            // Currency symbol shown next to the total cost. The price itself is numeric and
            // inserted without encoding.
            dynamiTe.setVariable("CURRENCYICON", ServiceDeskUtil.getInstance().getDefaultCurrency());
            if(agree.get("TOTALPRICE") != null){
                dynamiTe.setVariable("TOTALCOST", agree.get("TOTALPRICE").toString());
            }
            dynamiTe.setVariable("PODESCTITLE", bnd.getString("sdp.requests.common.desc")); //No I18N 
            if(agree.get("PODESCRIPTION") != null){
                dynamiTe.setVariable("PODESC", XSSEncoder.getInstance().encodeHTML((String)agree.get("PODESCRIPTION")).replaceAll("\n", "<br>"));             
            }
            // One license block is emitted per SoftwareLicenses row. Every lookup below searches
            // rows already present in the same DataObject.
            if(dObj.containsTable("SoftwareLicenses")){
                Row row = null;
                String licenseType = null;
                Long softwareId = null;
                Long componentId = null;
                Iterator it = dObj.getRows("SoftwareLicenses"); //No I18N 
                while(it.hasNext()){
                    row = (Row)it.next();
                    // The license type display name is translated when the bundle has it as a key.
                    // On a lookup exception the stack trace is printed and the raw name is kept.
                    licenseType = (String)dObj.getRow("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), row.get("LICENSETYPEID"), QueryConstants.EQUAL)).get("DISPLAYNAME"); //No I18N 
                    try{
                        licenseType = bnd.getString(licenseType);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    // Software name is reached in steps: license resource, then the resource's
                    // component, then the component's software, then the software list row.
                    componentId = (Long)dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), row.get("RESOURCEID"), QueryConstants.EQUAL)).get("COMPONENTID"); //No I18N 
                    softwareId = (Long)dObj.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, QueryConstants.EQUAL)).get("SOFTWAREID"); //No I18N
                    dynamiTe.setVariable("SOFTWARENAME", XSSEncoder.getInstance().encodeHTML((String)dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL)).get("SOFTWARENAME"))); //No I18N 
                    dynamiTe.setVariable("LICENSETYPE", XSSEncoder.getInstance().encodeHTML(licenseType)); //No I18N 
                    dynamiTe.setVariable("LICENSEOPTION", XSSEncoder.getInstance().encodeHTML((String)dObj.getRow("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"), row.get("LICENSEOPTIONID"), QueryConstants.EQUAL)).get("OPTIONNAME"))); //No I18N 
                    // A null installation count is shown as the localized unlimited text.
                    dynamiTe.setVariable("INSCOUNT", (row.get("INSTALLATIONSCOUNT") == null) ? bnd.getString("sdp.asset.software.listview.unlimited") : row.get("INSTALLATIONSCOUNT").toString());
                    dynamiTe.setVariable("LICENSEKEY", (row.get("LICENSEKEY") == null) ? "-" : XSSEncoder.getInstance().encodeHTML((String)row.get("LICENSEKEY"))); //No I18N 
                    // Licenses with no cost row show 0.0.
                    Row costrow = dObj.getRow("ResourceCost", new Criteria(Column.getColumn("ResourceCost","RESOURCEID"),row.get("RESOURCEID"),QueryConstants.EQUAL));
                    if(costrow != null){
                        dynamiTe.setVariable("LICCOST", costrow.get("COST").toString());
                    }
                    else{
                        dynamiTe.setVariable("LICCOST", "0.0");
                    }
                    dynamiTe.parseDynElem("ADD_LICENSE_DETAILS");
                }                
            }
            // Final parse of the whole template; toString then returns the rendered HTML.
            dynamiTe.parse();            
            agreementDetails = dynamiTe.toString();
        }
        return agreementDetails;
    }

    /**
     * Default hook returns the template unchanged. Overrides may add variables before the rest of
     * getAgreementDetails fills the template.
     */
    public JDynamiTe getModifiedDetails(Long agreementId, SDResourceBundle bnd, JDynamiTe dynamiTe) throws Exception{
		return dynamiTe;
    }
    /**
     * Follows EscalateToN through user contact info to contact records and joins their EMAILID
     * values with commas. For example, two contacts a@x and b@y give "a@x,b@y". It returns null
     * when no contact rows are found.
     */
    private String getMailIds(Long notifyToId)throws Exception{
        String mailId = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("EscalateToN"));                                
        String []userId = {"USERID"};
        String []user_Id = {"USER_ID"};
        Join join1 = new Join("EscalateToN","AaaUserContactInfo",userId,user_Id,Join.LEFT_JOIN);
        sql.addJoin(join1);
        String []contId = {"CONTACTINFO_ID"};
        Join join2 = new Join("AaaUserContactInfo", "AaaContactInfo", contId, contId, Join.LEFT_JOIN);
        sql.addJoin(join2);        
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));                                                                    
        Criteria cri = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), notifyToId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("AaaContactInfo")) { 
            Row row = null;
            Iterator it = dObj.getRows("AaaContactInfo");
            while(it.hasNext()){
                row = (Row)it.next();
                if(mailId != null){
                    mailId = mailId + ","+row.get("EMAILID");
                }
                else{
                    mailId = (String)row.get("EMAILID");
                }                
            }            
        }                
        return mailId;
    }    
        /**
         * Passing null selects every Active license, and only those already past expiry change
         * status.
         */
        public void markExpiredLicenses(){
        try {	
            markExpiredLicenses(null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects quotes with status_id 1 and a positive validity. Each one whose QUOTEVALIDITY has
     * passed is set to the Expired quote status, and all changes are persisted together after the
     * loop.
     */
    public void markExpiredQuotes(){
        try {
            QueryGenerator query = new QueryGenerator("quotes");
            query.addFields(new String[]{"validity","status_id"});
            Compare compareObj = new Compare("status_id",new Long(1),QueryConstants.EQUAL);
            compareObj=compareObj.and("validity", null, QueryConstants.NOT_EQUAL); 
            compareObj=compareObj.and("validity",new Long(0),QueryConstants.GREATER_THAN);
            query.addCriteria(compareObj);                       
            DataObject dObj = new DOManager().getDataObject(query);
            if (dObj.containsTable("PurchaseQuotes")) { 
                Row rowObj = null;
                Long expiryDate=null;
                Long expiredStateId = new PurchaseRepository().getQuoteStatusID("Expired");                
                Iterator it = dObj.getRows("PurchaseQuotes");                    
                while (it.hasNext()) {
                    rowObj = (Row)it.next();
                    expiryDate = (Long)rowObj.get("QUOTEVALIDITY");

                    // The clock is read per row here, not once per run.
                    if(expiryDate < System.currentTimeMillis()){                         
                        rowObj.set("STATUSID",expiredStateId);  
                        dObj.updateRow(rowObj);
                    }
                }
                // A single persist covers every quote changed in the loop. It also runs when no
                // row changed.
                ResourcesUtil.getInstance().getPersistenceLite().update(dObj);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            try{
                ServiceDeskUtil.getInstance().populateErrorLog("Purchase", e.getMessage(), "");           }
                catch(Exception ex){
                ex.printStackTrace();
                }                
        }
    }
    /**
     * Has two modes. With null, only Active licenses are read and only expired ones change. With a
     * list, the given licenses are read whatever their status, each is set to Expired or Active by
     * its date, and the result is copied to its downgrades.
     */
    public void markExpiredLicenses(List licenseIds){
        try {
           SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));                                
            String []resourceId = {"RESOURCEID"};
            Join resources = new Join("SoftwareLicenses", "Resources", resourceId, resourceId, Join.LEFT_JOIN);
            sql.addJoin(resources);            
            sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
            sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "STATUSID"));
            sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sql.addSelectColumn(Column.getColumn("Resources", "EXPIRYDATE"));            
            // Licenses whose resource has no expiry date are excluded in both modes.
            Criteria cri = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"),null,QueryConstants.NOT_EQUAL);        
            if(licenseIds == null){
                cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"),CommonAssetUtil.getInstance().getLicenseStatusId("Active"),QueryConstants.EQUAL);
            }
            if(licenseIds != null){
                cri = cri.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseIds.toArray(), QueryConstants.IN);
            }            
            sql.setCriteria(cri);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj.containsTable("SoftwareLicenses")) { 
                Row row = null;
                long expiryDate = 0;
                long currentTime = System.currentTimeMillis();
                Iterator it = dObj.getRows("SoftwareLicenses");                   
                while (it.hasNext()) {
                    row = (Row)it.next();
                    // Looks up the joined Resources row for this license in the fetched DataObject
                    // to read its expiry.
                    expiryDate = (Long)dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), (Long)row.get("RESOURCEID"), QueryConstants.EQUAL)).get("EXPIRYDATE");
                    if(expiryDate < currentTime){
                        Long statusId = CommonAssetUtil.getInstance().getLicenseStatusId("Expired"); 
                        row.set("STATUSID", statusId);
                        dObj.updateRow(row);
                        // Downgrade licenses are persisted immediately for each base license,
                        // while the base license rows are persisted together after the loop.
                        updateDowngradeLicensesStatus((Long)row.get("RESOURCEID"),statusId);
                    }
                    else if(licenseIds != null){
                            Long statusId = CommonAssetUtil.getInstance().getLicenseStatusId("Active"); 
                            row.set("STATUSID", statusId);
                            dObj.updateRow(row);
                            updateDowngradeLicensesStatus((Long)row.get("RESOURCEID"),statusId);
                    }    
                }
                // One persist writes all license status changes made in the loop.
                ResourcesUtil.getInstance().getPersistenceLite().update(dObj);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            try{
                ServiceDeskUtil.getInstance().populateErrorLog("Software", e.getMessage(), "");           }
                catch(Exception ex){
                ex.printStackTrace();
                }                
        }
    }
    /**
     * Copies a status to every license recorded as a downgrade of the given base license, joining
     * DOWNGRADEDLICENSEID to SoftwareLicenses. Only direct downgrades are updated, with no
     * recursion.
     */
    private void updateDowngradeLicensesStatus(Long licenseId,Long statusId)throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        String []downgradedId = {"DOWNGRADEDLICENSEID"};
        String []baseLicenseId = {"RESOURCEID"};
        Join softwareLicense = new Join("DowngradeLicenses", "SoftwareLicenses", downgradedId, baseLicenseId, Join.LEFT_JOIN);
        query.addJoin(softwareLicense);
        query.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        query.addSelectColumn(Column.getColumn("SoftwareLicenses", "STATUSID"));
        query.setCriteria(new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseId, QueryConstants.EQUAL));
        DataObject downgradeDO = DataAccessUtil.getInstance().get(query);
        // When the base license has no downgrades, nothing is persisted.
        if(downgradeDO.containsTable("SoftwareLicenses")){
            Row row = null;
            Iterator it = downgradeDO.getRows("SoftwareLicenses");
            while(it.hasNext()){
                row = (Row)it.next();
                row.set("STATUSID", statusId);
                downgradeDO.updateRow(row);
            }
            ResourcesUtil.getInstance().getPersistenceLite().update(downgradeDO);
        }
    }    
}
