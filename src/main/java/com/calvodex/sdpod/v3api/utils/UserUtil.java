/*
 * Handles what follows when users are added, updated, removed from a portal or deleted from the
 * application: caches, search index records, asset bookings and ownership, on-premise connections,
 * integration keys and two-factor enrollment details. Each public method splits its work into
 * separate try blocks, so a failing step is logged and the later steps still run. Most steps run
 * only when isServiceDeskBuild is true. The shared state is the lazily created singleton and the
 * static logger, which is assigned only inside getInstance. Index work is queued as JSON records
 * holding primary_key_id, operation and module.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.setup.util.O365Util;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserUtil {
	
	/**
	 * Assigned only when getInstance first creates the instance, so instance methods rely on
	 * getInstance having been called before they log.
	 */
	private static Logger logger;
	
	private static UserUtil util= null;
	
	/**
	 * Builds the instance and the logger on the first call; every later call returns that same
	 * instance.
	 */
	public static UserUtil getInstance() throws Exception  {
		if(util == null) { 
			util= new UserUtil();
			logger = Logger.getLogger(UserUtil.class.getName());
		}
		return util;
	}
	
	/**
	 * Runs five independent stages in this order: common data and caches, booking cancellation,
	 * ownership removal, connection revocation, then queuing index deletes. With an empty array
	 * the loops do nothing, but handleEntityDelete and deleteO365User are still called with the
	 * empty array.
	 */
	public void deleteUserFromApplication(Long[] userIDs){
		try
		{
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				// The bridge class is loaded by name and a new instance is made each time; if
				// loading fails, the catch skips the rest of this block, deleteO365User included.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.handleEntityDelete("user", userIDs);
				for(Long userId : userIDs) {
					sdpBridge.handleUserDeleteForTelephony(userId);
					MDHUsers.getInstance().removeAccountIdCache(userId);
					MDHUtil.getInstance().removeSDAdminFromCache(userId, false);
				}
			}
			// Runs in every build type, but only when no earlier call in this block has thrown.
			O365Util.getInstance().deleteO365User(userIDs);
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception while deleting user common data : "+e.getMessage());
		}
		try{
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				DataObject helpDeskDO= MDHSettings.getInstance().getHelpDeskDetailsDOCache();
				// Each user is cancelled once per helpdesk row from the cached details, so 3
				// helpdesks and 2 users give 6 cancelBookings calls.
				Iterator itr=helpDeskDO.getRows("HelpDeskDetails");
				while(itr.hasNext()){
					Row row=(Row)itr.next();
					Long helpDeskID=(Long)row.get("ID");
					for(int i=0; i<userIDs.length;i++){
						Long userId = userIDs[i];
						AssetBookingUtil.getInstance().cancelAllUserBookings(userId, helpDeskID);
					}
				}
				// Called once after all cancellations; it is skipped if any cancellation throws.
				sdpBridge.clearZiaParserNotificationCache();
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception while cancelling user bookings : "+e.getMessage());
		}
		
		try{
			// Unlike booking cancellation, this ownership removal is not limited to service desk
			// builds. It passes true, while portal removal passes false.
			DataObject helpDeskDO= MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator itr=helpDeskDO.getRows("HelpDeskDetails");
			while(itr.hasNext()){
				Row row=(Row)itr.next();
				Long helpDeskID=(Long)row.get("ID");
				for(int i=0; i<userIDs.length;i++){
					Long userId = userIDs[i];
					AssetApiUtil.getInstance().deAssignOwnership(userId, helpDeskID, true);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception while removing ownership for the assets : "+e.getMessage());
		}
		
		try {
			// A failure for one user ends this loop, so the users after it keep their connections.
			for(Long userID : userIDs) {
	    		ConnectionOnpremiseUtil.revokeAllUserConnection(userID);
	    	}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception in revoking DRE Connection details while deleting technician : "+e.getMessage());
		}
		try {
    		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
    			// One JSON object is reused for all users; only primary_key_id changes between the
    			// indexing calls.
    			JSONObject json = new JSONObject();
    			int noOfUsers = userIDs.length;
    			for(int i=0;i<noOfUsers;i++) {
    				Long userId = userIDs[i];
    				json.put("primary_key_id", userId );
    				json.put("operation", "delete");
    				json.put("module","User");
    				LuceneIndexUtil.getInstance().addRecordForIndexing(json);
    			}
    		}
    	}
    	catch (Exception e) {
    		logger.log(Level.SEVERE,"Exception occurred while indexing user",e);
    	}
		
	}
	
	/**
	 * The string IDs are parsed inside the loops. A non-numeric ID throws, and the catch stops the
	 * cache removals for the remaining users. The revocation block still runs, in any build type.
	 */
	public void deleteUser(String[] userIDs){
		try{
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				// Clarifications are deleted in a single call for the whole array, before any
				// cache removal.
				MultiLevelApprovalUtil.getInstance().deleteApproverClarifications(userIDs, null);
			}
			for(String i : userIDs) {
				MDHUtil.getInstance().removeSDAdminFromCache(Long.valueOf(i),false);
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while deleting clarifications in user delete :: {0}",e);
		}
		
		try {
			for(String userID : userIDs) {
				ConnectionOnpremiseUtil.revokeAllUserConnection(Long.parseLong(userID));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception in revoking DRE Connection details while deleting technician : "+e.getMessage());
		}
		
	}
	
	/**
	 * For each user, in order: integration key delete with false, then the index delete and
	 * SDAdmin cache removal in service desk builds, then booking cancellation and ownership
	 * removal. The whole loop shares one try, so an error for one user skips every later user.
	 * Unlike deleteUser, connections are revoked only in service desk builds.
	 */
	public void deleteUserFromPortal(String[] userIDs){
		try{
			logger.log(Level.INFO,"deleteUserFromPortal Method invoked for common portal specific delete");
			   
			   for(String id : userIDs) {
				   Long userId = new Long(id);
				   IntegrationKeyUtil.getInstance().handleUserDeleteForIntegrationKey(Long.valueOf(id), false);
				   
				   if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) 
		    		{
		    			JSONObject json = new JSONObject();
		    			json.put("primary_key_id", userId );
		    			json.put("operation", "delete");
		    			json.put("module","User");
		    			LuceneIndexUtil.getInstance().addRecordForIndexing(json);	
		    			// The SDAdmin cache entry is removed only when the user holds that role.
		    			// Here the flag is true; application deletion passes false.
		    			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
		    				MDHUtil.getInstance().removeSDAdminFromCache( userId,true);
		    			}
		    		}
				   
				   //removing the portal details here when the technician is removed from the portal
					if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) 
					{
						// Only the current thread's helpdesk is affected, while application
						// deletion walks every helpdesk row.
						AssetBookingUtil.getInstance().cancelAllUserBookings(Long.valueOf(id), MDHThreadLocal.getHelpdesk());				
					}				
					
					AssetApiUtil.getInstance().deAssignOwnership(userId, MDHThreadLocal.getHelpdesk() ,false);	
				}
			}catch(Exception e){
				e.printStackTrace();
				logger.log(Level.INFO,"File : UserUtil.java. Exception while deleting portal data : "+e.getMessage());
			}
			
			try {
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild())  {
					for(String userID : userIDs) {
						ConnectionOnpremiseUtil.revokeAllUserConnection(Long.parseLong(userID));
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				logger.log(Level.INFO,"File : UserUtil.java. Exception in revoking DRE Connection details while removing technician from portal : "+e.getMessage());
			}
		
	}
	
	/**
	 * The insert record also carries helpdesk_id, which links the index entry to the portal the
	 * user joined.
	 */
	public void addUserToPortal(Long userId, Long helpdeskId) {
		try {
    		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) 
    		{
    			JSONObject json = new JSONObject();
    			json.put("primary_key_id", userId);
    			json.put("operation", "insert");
    			json.put("module","User");
    			json.put("helpdesk_id", helpdeskId);
    			LuceneIndexUtil.getInstance().addRecordForIndexing(json);
    		}

			logger.log(Level.INFO,"addUserToPortal Method invoked when a user is added to portal.");
		}catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception while adding portal data : "+e.getMessage());
		}
	}
	
	/**
	 * The whole body is limited to service desk builds. The integration bridge gets "create" with
	 * a null old bean, then the index insert runs, then the SDAdmin cache entry is added.
	 */
	public void addUser(EntityBeanObject newBean, String entityName, Long userID) throws Exception{

		try {
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				logger.log(Level.INFO,"addUser Method invoked for user add");
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.handleEntityForIntegration("create", userID, null, newBean);
				JSONObject json = new JSONObject();
				json.put("primary_key_id", userID );
				json.put("operation", "insert");
				json.put("module","User");
				// In an ESM directory the index insert is skipped, but the SDAdmin cache is still
				// updated.
				if(!MDHThreadLocal.isESMDirectory()) {
					LuceneIndexUtil.getInstance().addRecordForIndexing(json);
				}
				MDHUtil.getInstance().addSDAdminToCache(userID, newBean);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception while adding user data : "+e.getMessage());
		}
	}
	
	/**
	 * Runs independent steps: account cache, two-factor details and index, integration bridge,
	 * connection revocation, integration keys and telephony channels. The final two calls sit
	 * outside any try, so their exceptions reach the caller.
	 */
	public void updateUser(EntityBeanObject newBean, EntityBeanObject oldBean, String entityName, Long userID) throws Exception{
		
		try {
			if(newBean !=null && oldBean != null) {
				// The cache is cleared only when login_name switches between JSON null and a
				// value. For example, null to "jdoe" clears it, but "a" to "b" does not.
				if(((newBean.get("login_name") !=JSONObject.NULL && oldBean.get("login_name") ==JSONObject.NULL)) || (newBean.get("login_name") == JSONObject.NULL && oldBean.get("login_name") !=JSONObject.NULL)) {
					MDHUsers.getInstance().removeAccountIdCache(userID);
				}
			}
		}catch(Exception e) {
			logger.log(Level.INFO,"Exception while removing Accound Id from Cache : "+e.getMessage());
			e.printStackTrace();
		}
		try {
			// This block has no null guard on the beans; a null bean throws here, and the catch
			// also skips the index insert below.
			JSONObject tfaArguments=new JSONObject();
			tfaArguments.put("loginName", newBean.get("login_name"));
			tfaArguments.put("oldLoginName", oldBean.get("login_name"));
			tfaArguments.put("domainName", newBean.get("domain"));
			tfaArguments.put("oldDomainName", oldBean.get("domain"));
			tfaArguments.put("oldEmailID", oldBean.get("email_id"));
			tfaArguments.put("newEmailID", newBean.get("email_id"));
			tfaArguments.put("userID", oldBean.get("id"));
			SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("userUpdate", tfaArguments);
			
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				JSONObject json = new JSONObject();
				json.put("primary_key_id", userID );
				json.put("operation", "insert");
				json.put("module","User");
				LuceneIndexUtil.getInstance().addRecordForIndexing(json);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception while updating user data : "+e.getMessage());
		}
		
		try {
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				String action = "update";
				// For a "change_as_user" conversion, the entity name itself is sent to the bridge
				// as the action instead of "update".
				if(entityName.equals("change_as_user")){
					action = entityName;
				}
				logger.log(Level.INFO,"updateUser Method invoked for user update");
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.handleEntityForIntegration(action, userID, oldBean, newBean);
				JSONObject json = new JSONObject();
				json.put("primary_key_id", userID );
	    		json.put("operation", "insert");
	    		json.put("module","User");
	    		LuceneIndexUtil.getInstance().addRecordForIndexing(json);
	    		
	    		// The SIP extension is deregistered only when telephony goes from enabled in the
	    		// old bean to disabled in the new one.
	    		if(!newBean.getBoolean("enable_telephony") && oldBean.getBoolean("enable_telephony")) {
	    			sdpBridge.deregisterExtension(oldBean.getString("sip_user"));
	    		}
	    		
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception while updating user data : "+e.getMessage());
		}
		
		try {
			// Connections are revoked when the entity is a conversion or when the SDAdmin role is
			// present in the old roles but gone from the new ones.
			if(entityName.equals("change_as_user") || (hasAssociatedRole(oldBean,"SDAdmin") && !hasAssociatedRole(newBean,"SDAdmin"))){
				ConnectionOnpremiseUtil.revokeAllUserConnection(userID);
			}
			
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				// In org.json, JSONObject.NULL.equals(null) is true, so this matches a login name
				// that was present and is now JSON null.
				if(!oldBean.get("login_name").equals(null) && newBean.get("login_name").equals(null)) {
					if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
						// The thread-local helpdesk is switched to each helpdesk row so revocation
						// runs in every helpdesk. The finally restores the saved ID even when
						// revocation fails, so later code on this thread does not run against the
						// last iterated helpdesk.
						Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
						try {
							DataObject helpDeskDO= MDHSettings.getInstance().getHelpDeskDetailsDOCache();
							Iterator itr=helpDeskDO.getRows("HelpDeskDetails");
							while(itr.hasNext()){
								Row row=(Row)itr.next();
								Long helpDeskID=(Long)row.get("ID");
								MDHThreadLocal.setHelpdeskId(helpDeskID);
								ConnectionOnpremiseUtil.revokeAllUserConnection(userID);
							}
						}
						catch(Exception e) {
							e.printStackTrace();
							// Rethrown so the outer catch logs it and the non-org-admin branch is
							// not attempted.
							throw e;
						}
						finally {
							MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
						}
					}
					else {
						ConnectionOnpremiseUtil.revokeAllUserConnection(userID);
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception in revoking DRE Connection details while updating user data : "+e.getMessage());
		}
		try {
			IntegrationKeyUtil.getInstance().handleUserUpdateForIntegrationKey(userID, oldBean, newBean, entityName);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception while changing integration key ownership ::: "+e.getMessage());
			e.printStackTrace();
		}
		
		try {
			// Channel handling and removal from telephony happen only for a conversion, and only
			// when telephony is integrated and CTI is enabled.
			if(entityName.equals("change_as_user") && IntegrationUtil.getInstance().isZohoTelephonyIntegrated() && ServiceDeskUtil.getInstance().isCTIEnabled()) {
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.handleUserChannels(entityName, userID, oldBean, newBean);
				sdpBridge.removeUserFromZohoTelephony(userID, entityName);
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception while handling user channels ownership ::: "+e.getMessage());
			e.printStackTrace();
		}
		
		// An exception here leaves updateUser, and the SDAdmin cache update below does not run.
		AssetApiUtil.getInstance().handleUserChangesForAsset( oldBean, newBean);
		MDHUtil.getInstance().updateSDAdminFromCache( userID, oldBean, newBean, entityName);
	}
	
	/**
	 * Returns true on the first entry whose name exactly equals role, compared case-sensitively. A
	 * missing or empty associated_roles array gives false, and an entry without a name throws from
	 * getString.
	 */
	private boolean hasAssociatedRole(EntityBeanObject userBean, String role) {
		
		JSONArray associatedRoles = userBean.has("associated_roles") ? userBean.getJSONArray("associated_roles") : null ;
		
		if(associatedRoles == null || associatedRoles.isEmpty()) {
			return false;
		}
		
		for(int i=0;i<associatedRoles.length();i++) {	
			JSONObject rolesJSON = associatedRoles.getJSONObject(i);	
			if(rolesJSON.getString("name").equals(role)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sends a "userDelete" enrollment request keyed by delUserID, then handles integration keys
	 * with true and the contact collection. If the integration key call throws, the contact
	 * collection step is skipped.
	 */
	public void beforeDeleteUserFromApp(Long userID){
		try {
			logger.log(Level.INFO,"beforeDeleteUserFromApp Method invoked for before user delete from application");
			JSONObject tfaArguments=new JSONObject();
			tfaArguments.put("delUserID", userID);
			SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("userDelete", tfaArguments);
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"File : UserUtil.java. Exception before deleting user from application : "+e.getMessage());
		}
		try {
			IntegrationKeyUtil.getInstance().handleUserDeleteForIntegrationKey(userID,true);
			ServiceDeskUtil.getInstance().handleUserDeleteForContactCollection(userID);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception while changing integration key ownership ::: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it needs no instance or logger. It returns true only for the request entity's
	 * technician field or the support_group entity's technicians field, using exact name matches;
	 * every other pair gives false.
	 */
	public static boolean includeAIAgentsInAllowedValues(Entity referringEntity, Field referringField){
		boolean toReturn = false;
		if("request".equals(referringEntity.getName()) && "technician".equals(referringField.getName())){
			toReturn = true;
		}else if("support_group".equals(referringEntity.getName()) && "technicians".equals(referringField.getName())){
			toReturn = true;
		}
		return toReturn;
	}
}
