/*
 * Filters each Microsoft Entra ID user fetched by the base sync class against a stored criteria
 * rule, sends matching users to the service desk through UserSyncUtil, and reports the results
 * afterwards. initialize must run first: it loads the field mapping, criteria and delete setting
 * for the domain and resets the counters and collections. processUserData is called once per user
 * object and builds up deleted IDs, manager links, counts and failures in instance fields.
 * handlePostAzureFetch then reads that state to link managers, write system log entries and
 * notifications, and process deletions.
 */
package com.calvodex.servicedesk.azure;

import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.zoho.mickey.azure.AzureADSyncUtil;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAzureADSyncUtil extends AzureADSyncUtil{

	private static final Logger LOGGER = Logger.getLogger(SDPAzureADSyncUtil.class.getName());

	private String domainName;
	/**
	 * Per-domain field mapping. It is passed to each user import and copied into Properties for
	 * the manager update.
	 */
	HashMap<String, String> fieldMap;
	private String userCriteria;
	/**
	 * Set in initialize by a plain substring test on the criteria JSON text. A criteria written as
	 * "field": "manager", with a space, would leave the flag false.
	 */
	private Boolean isManagerCriteriaPresent, isUserTypeCriteriaPresent, isGroupCriteriaPresent;
	/**
	 * Reset in initialize and reported by handlePostAzureFetch. totalUsersCount counts only users
	 * that matched the criteria, not every fetched user.
	 */
	private int addedUsersCount = 0, updatedUsersCount = 0, failedUsersCount = 0, totalUsersCount =0;
	protected Long domainID;
	private Long domainInfoID;
	/**
	 * Filled during processUserData from each imported user's manager object ID and service desk
	 * user ID, and applied in one batch after the fetch.
	 */
	private LinkedHashMap<String, JSONArray> managerAssociations = new LinkedHashMap();
	private String deleteUserType;
	/**
	 * Object IDs of users the delta reported as removed for any reason other than "changed".
	 */
	private ArrayList deletedUserObjectIDs = new ArrayList();
	/**
	 * Keyed by domain name. Each entry is one CSV row holding the UPN and an already quoted error
	 * message.
	 */
	private HashMap<String, List<HashMap<String, String>>> failedUsersMap = new HashMap<>();
	
	/**
	 * Decrypted domain configuration. It supplies the token request data and Graph endpoint for
	 * group lookups.
	 */
	private JSONObject domainConfiguration = new JSONObject();
	private ArrayList<String> userFieldsInSDP = new ArrayList<String>();

	@Override
	public void initialize(String domainName, Long domainID, Boolean isFullSync) throws Exception {
		super.initialize(domainName, domainID, isFullSync);
		this.domainName = domainName;
		this.domainID = domainID;
		this.fieldMap = UserSyncUtil.getInstance().getMappingFields(domainID);
		this.userCriteria = UserSyncUtil.getInstance().getAzureCriteria(domainID);
		this.userFieldsInSDP = UserSyncUtil.getInstance().getUserFields();
		// A null criteria leaves every flag false. processUserData then treats every user as
		// unmatched.
		isManagerCriteriaPresent = userCriteria == null ? false : userCriteria.contains("\"field\":\"manager\"");
		isGroupCriteriaPresent = userCriteria == null ? false : userCriteria.contains("\"field\":\"group\"");
		isUserTypeCriteriaPresent = userCriteria == null ? false : userCriteria.contains("\"field\":\"userType\"");
		this.addedUsersCount = 0;
		this.updatedUsersCount = 0;
		this.failedUsersCount = 0;
		this.totalUsersCount = 0;
		// Looked up by domain name and distinct from domainID. It is used for notifications and
		// deleted-user processing.
		this.domainInfoID = CSVAssetUtil.getInstance().getDomainId(domainName,true);
		this.managerAssociations = new LinkedHashMap<>();
		this.deleteUserType = UserSyncUtil.getInstance().getDeleteUserType();
		this.deletedUserObjectIDs = new ArrayList<>();
		// These two fields are cleared in place rather than replaced, unlike the other
		// collections.
		failedUsersMap.clear();
		domainConfiguration.clear();
	}

	@Override
	public HashMap getDomainDetails(Long domainID) throws Exception {
		HashMap domainDetails = super.getDomainDetails(domainID);
		JSONObject domainConfig = (JSONObject) domainDetails.get("domainConfig");
		Field secretField = EntityFields.getFieldByName( Entity.getByName("azure_domain"), "client_secret");
		String clientSecret = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(domainConfig.getString("clientSecret"), secretField);
		
		domainConfig.put("clientSecret", clientSecret);
		domainDetails.put("domainConfig", domainConfig);
		this.domainConfiguration = domainConfig;
		
		return domainDetails;
	}

	/**
	 * Handles one user object from the Graph response. It queues removals, enriches the object for
	 * the criteria rule, imports matching users and records the outcome in the counters and maps.
	 */
	public void processUserData(JSONObject userObject) throws Exception {
		boolean criteriaMatched = false;

		// A removal with reason "changed" is skipped entirely. Any other reason queues the ID for
		// deletion at the end of the run.
		if(userObject.has("@removed")) {
			String deleteStatus = userObject.getJSONObject("@removed").getString("reason");
			if("changed".equals(deleteStatus)) {
				return;
			}
			deletedUserObjectIDs.add(userObject.getString("id"));
			return;
		}

		if(userCriteria == null) {
			criteriaMatched = false;
		} else {
			if(isManagerCriteriaPresent) {
				// Replaces the manager@delta array with a manager object the rule can compare. Its
				// id is the service desk user ID when the Azure object ID is mapped, otherwise the
				// Azure object ID itself.
				JSONArray managerData = userObject.optJSONArray("manager@delta");
				if(managerData != null) {
					JSONObject manager = UserSyncUtil.getInstance().getValidManagerObject(managerData);
					if(manager != null) {
						JSONObject managerJSON = new JSONObject();
						String managerObjectID = manager.getString("id");
						Long managerID = UserSyncUtil.getInstance().getUserIDBasedOnUserIDMappingTable(managerObjectID, null);
						if(managerID != null) {
							managerJSON.put("id", managerID);
						} else {
							managerJSON.put("id", managerObjectID);
						}
						userObject.put("manager", managerJSON);
					}
				}
			}

			if(isGroupCriteriaPresent) {
				// Group criteria need one Graph call per user, using a token obtained from the
				// stored domain configuration.
				HashMap latestToken = getLatestAccessToken(this.domainConfiguration);
				JSONArray userGroups = UserSyncUtil.getInstance().getUserGroups(userObject.getString("id"), (String) latestToken.get("accessToken"), domainConfiguration.getString("graphEndPoint"));
				userObject.put("group", userGroups);
			}
			
			if(isUserTypeCriteriaPresent) {
				// Turns the string into an object with an id, as the rule expects. Values other
				// than Guest or Member become an empty object.
				String userType = userObject.getString("userType");
				if("Guest".equals(userType)) {
					userObject.put("userType", new JSONObject("{\"id\":\"Guest\"}"));
				} else if("Member".equals(userType)) {
					userObject.put("userType", new JSONObject("{\"id\":\"Member\"}"));
				} else {
					userObject.put("userType", new JSONObject());
				}
			}
			
			// An empty criteria list matches every user
			if("[]".equals(userCriteria)) {
				criteriaMatched = true;
			} else {
				criteriaMatched = isAzureCriteriaMatched(userObject, userCriteria);
			}

			// Drops the rule-only manager object before import. The import result's
			// managerObjectID is used for manager linking instead.
			userObject.remove("manager");
		}

		if(criteriaMatched) {
			totalUsersCount++;
			HashMap<String, String> result = processUserDataAndInvokeAPI(userObject, this.fieldMap, this.domainName, this.domainInfoID, this.userFieldsInSDP);
			String status = result.get("status");

			if("added".equals(status)) {
				addedUsersCount++;
			} else if("updated".equals(status)) {
				updatedUsersCount++;
			} else if("failed".equals(status)) {
				failedUsersCount++;
				HashMap<String, String> failedEntry = new HashMap<>();
				failedEntry.put("UserPrincipalName", result.get("upn"));
				// Escapes the message for CSV by doubling inner quotes and wrapping the whole in
				// quotes. For example, bad "x" becomes "bad ""x""".
				failedEntry.put("Error Message", "\""+result.get("errorMessage").replace("\"", "\"\"")+"\"");
				if(failedUsersMap.containsKey(domainName)) {
					failedUsersMap.get(domainName).add(failedEntry);
				}else{
					List<HashMap<String, String>> ls = new ArrayList<>();
					ls.add(failedEntry);
					failedUsersMap.put(domainName, ls);
				}
			}

			String managerObjectID = result.get("managerObjectID");
			String userID = result.get("userID");

			// Only users that did not fail and have both IDs are linked. userID must be numeric,
			// or Long.parseLong throws.
			if(!("failed".equals(status)) && managerObjectID != null && userID != null) {
				ADUtil.getInstance().setManagerAssociations(this.managerAssociations, managerObjectID, Long.parseLong(userID));
			}
		}
	}

	/**
	 * Runs after the fetch completes. Every exception is caught and logged, so reporting failures
	 * never reach the caller.
	 */
	public void handlePostAzureFetch(String domainName, Long domainID, Boolean isFullSync, JSONObject syncResponse, int noOfUsersProcessed) {
		try {
			String deltaOrFullSync = "Delta sync";
			if(isFullSync) {
				deltaOrFullSync = "Full sync";
			}
			if("success".equals(syncResponse.getString("status")))
			{
				// Managers are linked only after every user of the run has been processed, using
				// the associations gathered per user.
				if(!this.managerAssociations.isEmpty())
				{
					LOGGER.log(Level.INFO, "Azure AD:::Manager Processing:::");
					Properties fieldMapProperties = new Properties();
					fieldMapProperties.putAll(this.fieldMap);
					ADUtil.getInstance().managerFieldUpdate(this.managerAssociations, new ArrayList(), domainName, domainID, fieldMapProperties,"AzureAD");
				}
				
				// noOfUsersProcessed comes from the caller and counts all fetched users. It can
				// therefore exceed totalUsersCount.
				if(noOfUsersProcessed != 0) {
					String updatedUsersCountMessage = " (This count includes users whose information has been updated and verified against existing records in Microsoft Entra ID)";
					String duplicatedUsersMessage = "Note: The user count may be higher than the actual number of users in Microsoft Entra ID as the Graph API will fetch duplicate user details.";
					String message = "Microsoft Entra ID User import results \nDomainName : "+domainName
										+"\nTotal Users Processed: "+noOfUsersProcessed
										+"\nTotal Users (Criteria Matched): "+totalUsersCount
										+" \nAdded: "+addedUsersCount+" \nUpdated: "+updatedUsersCount+updatedUsersCountMessage+" \nFailure: "+failedUsersCount+"\n"+deltaOrFullSync
										+"\n"+duplicatedUsersMessage;
					Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin","Microsoft Entra ID User Import", message, "", 2, 4);
					// Full sync always raises a count notification, using the failure variant plus
					// a failed-users CSV when any user failed. Delta sync notifies only on
					// failures, through a separate log entry.
					if(totalUsersCount != 0) {
						if(isFullSync) {
							if(failedUsersCount == 0) {
								ADUtil.getInstance().updateUserOpNotify(errorLogId, domainInfoID, "azure-user-count", totalUsersCount);
							} else {
								ADUtil.getInstance().updateUserOpNotify(errorLogId, domainInfoID, "azure-user-count-failure", totalUsersCount);
								ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorLogId, UserSyncUtil.AZURE_FAILED_USERS_CSV_HEADERS);
							}
						} else {
							if(failedUsersCount != 0) {
								Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin","Microsoft Entra ID User Import", "DomainName:"+domainName+"\n"+failedUsersCount+" users got failed during Microsoft Entra ID User import.\n"+deltaOrFullSync, "", 2, 4);
								ADUtil.getInstance().updateUserOpNotify(errorid, domainInfoID, "azure-failed-user-count", failedUsersCount);
								ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorid, UserSyncUtil.AZURE_FAILED_USERS_CSV_HEADERS);
							}
						}
					}
				}

				// Deletions run only when the fetch status is "success".
				if(!this.deletedUserObjectIDs.isEmpty()) {
					LOGGER.log(Level.INFO, "Azure AD:::Deleted User Processing:::");
					UserSyncUtil.getInstance().processDeletedUsers(domainName, domainInfoID, deltaOrFullSync, deletedUserObjectIDs, deleteUserType);
				}
			} else {
				// A failed fetch is always logged, but only a full sync raises a domain error
				// notification.
				String errorMessage = UserSyncUtil.getInstance().processDomainFailureErrorFromAzure(syncResponse);
				Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin","Microsoft Entra ID User Import","Microsoft Entra ID User import failed in domain - "+domainName+"\nFailure reason - "+errorMessage+"\n"+deltaOrFullSync,"",1,4);
				if(isFullSync) {
					ADUtil.getInstance().updateUserOpNotify(errorLogId, domainInfoID, "azure-domain-error", 0);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in Azure import post handling:::", e);
		}
	}

	/**
	 * Parses the criteria text on every call and evaluates it against the user JSON bound to the
	 * azure_field entity.
	 */
	private boolean isAzureCriteriaMatched(JSONObject userObject, String criteria) {
		Rule rule = RuleParser.getRule(new JSONArray(criteria));
		EntityDOHolder bindings = new EntityDOHolder(Entity.getByName("azure_field") , null, userObject);
		boolean isMatched = rule.eval(bindings);
		return isMatched;
	}

	/**
	 * Overridable hook. By default it delegates to UserSyncUtil with the final flag set to true.
	 */
	protected HashMap<String, String> processUserDataAndInvokeAPI(JSONObject userObject, HashMap<String, String> fieldMap, String domainName, Long domainInfoID, ArrayList<String> userFieldsInSDP) throws Exception {
		return UserSyncUtil.getInstance().processUserDataAndInvokeAPI(userObject, fieldMap, domainName, domainInfoID, userFieldsInSDP,true);
	}

	/**
	 * Supplies the proxy from the service desk proxy settings for outbound Graph requests.
	 */
	protected Proxy getProxy() {
		return ProxySettingsUtil.getInstance().fetchProxy();
	}
}
