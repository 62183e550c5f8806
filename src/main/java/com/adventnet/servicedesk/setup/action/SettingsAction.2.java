package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.SettingsForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SettingsAction 
{
    private static Logger logger = Logger.getLogger(SettingsAction.class.getName());
    
   
  private void modifyFile(File file, String toBeModified, String toBeAddedContent) throws IOException {
        FileReader fr = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        FileWriter fw = null;
       
            try {
                String eol = System.getProperty("line.separator");
                // Open the given file
                fr = new FileReader(file);
                br = new BufferedReader(fr);

                String line;
                // The whole file is held in memory before writing, because opening a FileWriter on
                // the same file truncates it; the writer is created only after reading ends.
                StringBuilder newContent = new StringBuilder("");
                // Replace every line containing toBeModified with toBeModified + toBeAddedContent.
                while ((line = br.readLine()) != null) {
                    // Every matching line is replaced, not just the first, and any text around
                    // toBeModified on that line is dropped. For example, "  key=old" with
                    // toBeModified "key=" and added "new" becomes "key=new".
                    if (line.contains(toBeModified)) {
                        newContent.append(toBeModified + toBeAddedContent);
                    } else {
                        newContent.append(line);
                    }
                    // Line endings are rewritten with the platform separator, and the last line
                    // always ends with one.
                    newContent.append(eol);
                }

                // Open the given file to write the modified config file.
                fw = new FileWriter(file);
                bw = new BufferedWriter(fw);
                bw.write(newContent.toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            finally
            {
                // Closing the buffered reader also closes fr, and closing bw flushes and closes
                // fw.
                if(br!=null)
                {
                    br.close();
                }
                if(bw!=null)
                {
                    bw.close();
                }
            }
      
    } 
  
  
   private void setShowFreeAnswers(String showFreeAnswers) throws Exception{
        Criteria crit1 =null, crit2= null, criteria= null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1= new Criteria(column1,"Other_Solutions",0);
        crit2= new Criteria(column2,"FREEANSWERS_LINK",0);
        criteria=crit1.and(crit2);
        
        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        logger.log(Level.FINE, "serverDO : {0}", serverDO);
        // A null value leaves the stored setting as it is. Otherwise the row is inserted when no
        // row exists yet, else PARAMVALUE is overwritten.
        if(showFreeAnswers != null){
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","Other_Solutions");
                nameRow.set("PARAMETER","FREEANSWERS_LINK");
                nameRow.set("PARAMVALUE",showFreeAnswers);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE" ,showFreeAnswers);
                ResourcesUtil.getInstance().update(serverDO);
            }
        } 
    }
    
    private void setTaskDetails(String showTask) throws Exception 
    {
        Criteria crit1 =null, crit2= null, criteria= null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1= new Criteria(column1,"RequesterFeatures",0);
        crit2= new Criteria(column2,"RequesterTask",0);
        criteria=crit1.and(crit2);

        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        logger.log(Level.INFO, "serverDO  of task details : {0}", serverDO);
        if(showTask != null){
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","RequesterFeatures");
                nameRow.set("PARAMETER","RequesterTask");
                nameRow.set("PARAMVALUE",showTask);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE" ,showTask);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }
    
    private void setReqSearchDetails(String reqSearch) throws Exception 
    {
        Criteria crit1 =null, crit2= null, criteria= null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1= new Criteria(column1,"RequesterFeatures",0);
        crit2= new Criteria(column2,"RequesterSearch",0);
        criteria=crit1.and(crit2);

        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        // Only "true" maps to "All". Any other non-null value, including "false" or "", is stored
        // as "RequesterOnly".
        if(reqSearch != null){
            if("true".equals(reqSearch))
            {
                reqSearch = "All";
            }
            else
            {
                reqSearch = "RequesterOnly";
            }
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","RequesterFeatures");
                nameRow.set("PARAMETER","RequesterSearch");
                nameRow.set("PARAMVALUE",reqSearch);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE" ,reqSearch);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }
    
    private void setRequesterDetails(String reqdetail, HttpServletRequest request) throws Exception 
    {
        logger.log(Level.FINE, "in setRequesterDetails ");

        Criteria crit1 =null, crit2= null, criteria= null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1= new Criteria(column1,"RequesterFeatures",0);
        crit2= new Criteria(column2,"RequesterDetail",0);
        criteria=crit1.and(crit2);

        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        
        // Unlike the sibling setters, null is a value here and is stored as "Hide". An
        // unrecognized non-null value is stored as it came in.
        if(reqdetail != null && reqdetail.equals("showandedit")) //No I18N
        { 
            reqdetail = "ShowAndEdit";
            // The request attribute is set only for the two editable modes, not for "show" or
            // "Hide".
            request.setAttribute("reqdetail", "showandedit"); //No I18N
        }
        else if(reqdetail != null && reqdetail.equals("show")) //No I18N
        {
            reqdetail = "ShowTab";
        }
        else if(reqdetail != null && reqdetail.equals("showWithAdditionalFields")) //No I18N
        {
            reqdetail = "ShowTabWithAdditionalFields";
            request.setAttribute("reqdetail","showWithAdditionalFields");
        }
        else if(reqdetail == null) 
        {
            reqdetail = "Hide";
        } 
	  
        // The row lookup ran before normalization, so the stored value is always the normalized
        // one.
        if (serverDO.isEmpty()) {
            Row nameRow = new Row("GlobalConfig");
            nameRow.set("CATEGORY","RequesterFeatures");
            nameRow.set("PARAMETER","RequesterDetail");
            nameRow.set("PARAMVALUE",reqdetail);
            serverDO.addRow(nameRow);
            ResourcesUtil.getInstance().add(serverDO);
        } else {
            serverDO.set("GlobalConfig", "PARAMVALUE" ,reqdetail);
            ResourcesUtil.getInstance().update(serverDO);
        }
    }
    
    /** 
     * To show only the associated assets for the requester in Requester Portal
     */
    private void updateShowOnlyAssociatedAssetsInSSP(SettingsForm settings,StringBuffer selfservBuf,HttpServletRequest request) throws Exception
    {
        try{
            String showAssocWS = settings.getShowAssocWS();
            if(showAssocWS != null){
                // No criteria is set on this update of DefaultConfigValue.
                UpdateQueryImpl newSql = new UpdateQueryImpl("DefaultConfigValue");
                // "on" is accepted alongside "true", as an HTML checkbox may submit it. Any other
                // non-null value stores FALSE.
                if("true".equals(showAssocWS) || "on".equals(showAssocWS)){  //No I18N
                    newSql.setUpdateColumn("SHOWWSOFREQINSS", Boolean.TRUE);
                }
                else{
                    newSql.setUpdateColumn("SHOWWSOFREQINSS", Boolean.FALSE);
                }
                ResourcesUtil.getInstance().update(newSql);
            }
            // The audit text is appended even when showAssocWS is null, giving the literal text
            // "null".
            selfservBuf.append(",Show WS associated to requester: \""+ showAssocWS + "\"");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving the settings of Show Only Associated Assets",e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
        
    }
    
    /* Sets the system language */   
    private void setSystemLanguage(String language) throws Exception
    {     
        Criteria crit1 = null, crit2 = null, criteria = null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1 = new Criteria(column1,"System",0);
        crit2 = new Criteria(column2,"LANGUAGE",0);
        criteria = crit1.and(crit2);
        
        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        logger.log(Level.INFO, "serverDO : {0}", serverDO);
        // A null language leaves the stored one as it is.
        if(language != null){
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","System");
                nameRow.set("PARAMETER","LANGUAGE");
                nameRow.set("PARAMVALUE",language);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE" ,language);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }     

    public void setSol_SelfApprove(String status) {
     try 
     {  
         SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
         sql.addSelectColumn(Column.getColumn("GlobalConfig","*"));
         Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SOLUTIONS_APPROVAL",0);
         Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"SOLUTIONSELFAPPROVE",0);
         Criteria criteria = c1.and(c2);
         sql.setCriteria(criteria);
             
         DataObject pmDO1 = DataAccessUtil.getInstance().get(sql);      
         // The row is expected to exist already; this method never inserts one.
         Row row1 = pmDO1.getFirstRow("GlobalConfig");
         // A status other than "true" or "false" writes the row back unchanged.
         if(status.equals("true")) 
             row1.set("PARAMVALUE","true");
         else if(status.equals("false"))
             row1.set("PARAMVALUE","false");
      
         pmDO1.updateRow(row1);
         ResourcesUtil.getInstance().update(pmDO1);
    }  
    catch(Exception e) 
    {
         logger.log(Level.INFO, "ExceptionOccured while updating the Globalconfig"+e);
    }
 }
    public String getSol_SelfApprove() throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sql.addSelectColumn(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"));
        sql.addSelectColumn(Column.getColumn("GlobalConfig", "PARAMVALUE"));
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SOLUTIONS_APPROVAL",0);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"SOLUTIONSELFAPPROVE",0);
        Criteria criteria = c1.and(c2);
        sql.setCriteria(criteria);
             
        DataObject pmDO1 = DataAccessUtil.getInstance().get(sql);
        // A missing row gives "false". Matching is case-insensitive, but the result is always
        // lowercase "true" or "false".
        if(pmDO1.containsTable("GlobalConfig"))
        {
             Row row1 = pmDO1.getFirstRow("GlobalConfig");
             String state = (String)row1.get("PARAMVALUE");
             if(state.equalsIgnoreCase("true"))
                 return "true";
        }
        return "false";
    }
    
    public boolean isAutoAssetSelectEnabled() throws Exception{
        // Defaults to enabled. Only a PARAMVALUE of "false", in any case, turns the feature off; a
        // missing row or null value keeps it on.
        boolean toReturn=true;
        
        // This reads the cached GlobalConfig, not the database.
        DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AUTOASSIGN", 2, false);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AUTOASSIGN_OF_ASSET_IN_REQUEST", 2, false);
        Criteria criteria2 = criteria.and(criteria1);
        Row row=dObj.getRow("GlobalConfig", criteria2);
        
        if (row != null) {
           String selectAsset= (String)row.get("PARAMVALUE");
            if(selectAsset!=null && selectAsset.equalsIgnoreCase("false")){
                toReturn =false;
            }
        }
        return toReturn;
    }
    
    public boolean getProcessEmailFromNewUser() throws Exception{
        // Same default-on rule as isAutoAssetSelectEnabled: only "false" in any case disables it.
        boolean toReturn=true;
        
        DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EmailParsing", 2, false);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Accept_Email_From_New_User", 2, false);
        Criteria criteria2 = criteria.and(criteria1);
        Row row=dObj.getRow("GlobalConfig", criteria2);
        
        if (row != null) {
           String processEmailFromNewUser= (String)row.get("PARAMVALUE");
            if(processEmailFromNewUser!=null && processEmailFromNewUser.equalsIgnoreCase("false")){
                toReturn =false;
            }
        }
        return toReturn;
    }

    public boolean getNotificationPreferences() throws Exception{
        String notificationPreferenceEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISENABLED", "NOTIFICATION_PREFERENCES");
        // Unlike the getters above, this defaults to off: Boolean.parseBoolean gives false for
        // null or any value other than "true" in any case.
        return Boolean.parseBoolean(notificationPreferenceEnabled);
    }
    
    public void setProcessEmailFromNewUser(String value) throws Exception{
        
        UpdateQueryImpl uq = new UpdateQueryImpl("GlobalConfig");
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EmailParsing", 2, false);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Accept_Email_From_New_User", 2, false);
        Criteria criteria2 = criteria.and(criteria1);
        // This only updates an existing row. If none matches, nothing is stored and the getter
        // keeps reporting true.
        uq.setCriteria(criteria2);
        uq.setUpdateColumn("PARAMVALUE", value);
        
        ResourcesUtil.getInstance().update(uq);
    }
    
    public void setAllowNotificationPreferences(String value) throws Exception{
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("ISENABLED", "NOTIFICATION_PREFERENCES", value);
    }
    private void setShowSiteDetails(String showSiteDetails) throws Exception
    {

        Criteria crit1 =null, crit2= null, criteria= null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1= new Criteria(column1,"RequestFeatures",0,false);
        crit2= new Criteria(column2,"SHOW_SITE_DETAILS",0,false);//Site details.
        criteria=crit1.and(crit2);

        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);

        // A null or empty value leaves the setting alone. Anything other than "true" in any case
        // is stored as "false".
        if(showSiteDetails != null && !showSiteDetails.isEmpty()){
            if(showSiteDetails.equalsIgnoreCase("true"))
            {
                showSiteDetails = "true";
            }
            else
            {
                showSiteDetails = "false";
            }
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","RequestFeatures");
                nameRow.set("PARAMETER","SHOW_SITE_DETAILS");
                nameRow.set("PARAMVALUE",showSiteDetails);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE" ,showSiteDetails);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }

    private void setMergeIncidentAndService(String mergeOption) throws Exception{
        
        Criteria crit1 = null, crit2 =null, criteria =null;
        Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, "SSP",0, false);
        crit2 =new Criteria(column2,"MERGE_INCIDENT_SERVICE",0,false);
        criteria=crit1.and(crit2);
        
        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        
        // A null or empty option is ignored. Other values are normalized to "true" or "false"
        // before comparing with the stored one.
        if(mergeOption !=null && !mergeOption.isEmpty()){
            if(mergeOption.equalsIgnoreCase("true")){
                mergeOption = "true";
            }
            else{
                mergeOption ="false";
            }
            if(serverDO.isEmpty()){
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","SSP");
                nameRow.set("PARAMETER","MERGE_INCIDENT_SERVICE");
                nameRow.set("PARAMVALUE",mergeOption);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            }
            else{
                // PARAMVALUE is compared with the normalized value, so "TRUE" replacing a stored
                // "true" counts as unchanged.
                String oldMergeOption = (String) serverDO.getFirstValue("GlobalConfig","PARAMVALUE");
                String sortEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Custom_Sort_Enabled","Request_Catalog");
                // A changed merge option invalidates any custom catalog ordering
                if(!mergeOption.equals(oldMergeOption)){
                    // The reorder data is reset before the sort flag is cleared. If the reset
                    // throws, the flag stays "true" and the new merge option is not saved either,
                    // because the update below is never reached.
                    if("true".equals(sortEnabled)){
                        // The bridge class is loaded by name at run time, so a missing class shows
                        // up as ClassNotFoundException here, not at compile time.
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
                        sdpBridge.resetReorderData();
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("Custom_Sort_Enabled","Request_Catalog","false");
                    }
                }
                serverDO.set("GlobalConfig", "PARAMVALUE" ,mergeOption);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }

    /**
     * Method to set the role implied to the parent role -
     * to make it act like the target role, or to delete the role imply
     *
     * @param deleteRole - Set to true to delete role imply and set it to false to insert imply role
     * @param roleName - Target role
     * @param parentRoleName - Parent role that implies the target role
     * @throws Exception 
     */
    protected void setRolesToRequester(Boolean deleteRole, String roleName, String parentRoleName) throws Exception {
        DBUtilities dbUtilities = DBUtilities.getInstance();
        Criteria guestRoleCrit = new Criteria(new Column("AaaRole", "NAME"), parentRoleName, 0, true);
        Criteria roleCrit = new Criteria(new Column("AaaRole", "NAME"), roleName, 0, true);
        // Both roles are fetched in one query, and each id is then picked out with its own
        // criteria.
        DataObject rolesDO = dbUtilities.getRows("AaaRole", roleCrit.or(guestRoleCrit));
        Long guestRoleId = (Long) rolesDO.getValue("AaaRole", "ROLE_ID", guestRoleCrit);
        Long roleId = (Long) rolesDO.getValue("AaaRole", "ROLE_ID", roleCrit);
        // The same row serves as the key for delete and as the new row for insert.
        Row row = new Row("AaaImpliedRole");
        row.set("ROLE_ID", guestRoleId);
        row.set("IMPLIEDROLE_ID", roleId);
        Criteria impliedCriteria = new Criteria(new Column("AaaImpliedRole", "ROLE_ID"), guestRoleId, 0, true);
        impliedCriteria = impliedCriteria.and(new Criteria(new Column("AaaImpliedRole", "IMPLIEDROLE_ID"), roleId, 0, true));
        DataObject impliedRolesDO = dbUtilities.getRows("AaaImpliedRole", impliedCriteria);
        boolean dropCache = false;
        // deleteRole is unboxed here, so it must not be null.
        if (deleteRole) {
            if (!impliedRolesDO.isEmpty()) {
                dbUtilities.delete(row);
                dropCache = true;
            }
        } else {
            if (impliedRolesDO.isEmpty()) {
                impliedRolesDO.addRow(row);
                ResourcesUtil.getInstance().add(impliedRolesDO);
                dropCache = true;
            }
        }
        // The cache is dropped only when the link actually changed, so repeating a call leaves the
        // cache alone.
        if (dropCache) {
            MDHUsers.getInstance().dropUserRolesLRUCache();
        }
    }
    
    private  void setSolToRequester(Boolean hideSolutionToRequester) throws Exception{
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
        sdpBridge.setSolutionToRequester(hideSolutionToRequester);
    }
    
    private  void setSolForwardToRequester(Boolean hideForwardSolutionToRequester) throws Exception{
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
        sdpBridge.setForwardSolutionToRequester(hideForwardSolutionToRequester);
    }
    
    public boolean getHideSolutionToReq() throws Exception
    {
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
        return ! sdpBridge.canRequesterAccessSolution(); 
    }
    
    public boolean getHidePermissionToReq(String roleName,String parentRoleName) throws Exception
    {
        Criteria guestRoleCrit = new Criteria(new Column("AaaRole", "NAME"), parentRoleName, 0, true);
        Criteria roleCrit = new Criteria(new Column("AaaRole", "NAME"), roleName, 0, true);
        DataObject rolesDO = DBUtilities.getInstance().getRows("AaaRole", roleCrit.or(guestRoleCrit));
        Long guestRoleId = (Long) rolesDO.getValue("AaaRole", "ROLE_ID", guestRoleCrit);
        Long roleId = (Long) rolesDO.getValue("AaaRole", "ROLE_ID", roleCrit);
        Criteria sdGuestCri = new Criteria(new Column("AaaImpliedRole", "ROLE_ID"), guestRoleId, 0);
        Vector impliedRoles = DBUtilities.getInstance().getResultVector("AaaImpliedRole", sdGuestCri, "IMPLIEDROLE_ID");
        // True means no implied link from the parent role to the role, which is the state
        // setRolesToRequester(true, ...) produces.
        return  !impliedRoles.contains(roleId) ;
    }
    
    public boolean getHideForwardSolutionToReq() throws Exception
    {
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
        return !sdpBridge.canRequesterAccessForward();
    }

  
}
