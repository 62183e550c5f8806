/*
 * Imports users and groups from Azure AD through Microsoft Graph into the help desk's own user and
 * group records, using the internal entity API for every write. getDomainData supplies the domain
 * settings and an access token. The per-domain field map turns help desk field names into Graph
 * attribute names, and processUserDataAndInvokeAPI builds one user's input, matches it to an
 * existing user through a chain of lookups, adds or updates it, and records the object-ID mapping.
 * SUPPORTEDFIELDLIST is static and shared, and it is filled only when getInstance first creates
 * the singleton. Group population, deleted-user handling, one-time import by principal name and a
 * loop over all configured domains are built on these pieces.
 */
package com.calvodex.servicedesk.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.azure.AzureADSyncUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserSyncUtil
{
   private static final Logger LOGGER = Logger.getLogger(UserSyncUtil.class.getName());

   /**
    * Lazily created singleton. getInstance sets it once and returns the same object afterwards.
    */
   private static UserSyncUtil userSyncUtil = null;
   /**
    * Maps Azure field IDs (the AZURE_FIELD_ID and azure_field_id values) to Graph attribute names.
    * getMappingFields and getSelectedFieldsAsList translate through it, so an ID missing here
    * yields a null attribute name rather than an error.
    */
   public static final HashMap<Long, String> SUPPORTEDFIELDLIST = new HashMap();
   /**
    * Graph user attributes that the matching chain in processUserDataAndInvokeAPI reads directly:
    * the object id, the principal name and the on-premises identifiers. They do not depend on the
    * admin's field map.
    */
   public static final List<String> DEFAULTFIELDS = Arrays.asList("id", "userPrincipalName", "onPremisesUserPrincipalName", "onPremisesDomainName", "onPremisesSamAccountName", "onPremisesImmutableId");
   /**
    * Header row of the failed-users CSV. Each failed entry built in azureOneTimeImport uses
    * exactly these two strings as keys.
    */
   public static final ArrayList<String> AZURE_FAILED_USERS_CSV_HEADERS = new ArrayList<String>(Arrays.asList("UserPrincipalName", "Error Message"));

   /**
    * Returns the shared instance and creates it on the first call.
    * ServiceDeskUtil.getUtilClassInstance is asked for the instance first, so the object it
    * returns can replace this class and its protected hooks.
    */
   public static UserSyncUtil getInstance() throws Exception
   {
      if (userSyncUtil == null)
      {
         try
         {
            userSyncUtil = (UserSyncUtil) ServiceDeskUtil.getUtilClassInstance("UserSyncUtil", (String) null);
         }
         catch (Exception e)
         {
            // A failed lookup is logged only at INFO level, and the default instance is used
            // instead.
            LOGGER.log(Level.INFO, "Error in UserSyncUtil getInstance() :: " + e.getMessage());
         }
         if (userSyncUtil == null)
         {
            userSyncUtil = new UserSyncUtil();
         }
         // Reached only when the singleton is first created, so the shared field list is loaded
         // once. putAll adds to any entries already present.
         SUPPORTEDFIELDLIST.putAll(AzureADSyncUtil.getInstance().getSupportedFieldList());
      }

      return userSyncUtil;
   }

   /**
    * Builds a map from help desk field name to Graph attribute name for one domain, using the
    * SDAzureFieldMap rows and translating each stored AZURE_FIELD_ID through SUPPORTEDFIELDLIST.
    * Example: a row with SDFIELDNAME email_id and an ID that the list maps to mail gives the entry
    * email_id to mail. If two rows share an SD field name, the last row read wins.
    */
   public HashMap getMappingFields(Long domainID) throws Exception
   {
      HashMap<String, String> fieldMap = new HashMap<String, String>();
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDAzureFieldMap"));
      sql.addSelectColumn(Column.getColumn("SDAzureFieldMap", "ID"));
      sql.addSelectColumn(Column.getColumn("SDAzureFieldMap", "SDFIELDNAME"));
      sql.addSelectColumn(Column.getColumn("SDAzureFieldMap", "AZURE_FIELD_ID"));
      Criteria criteria = new Criteria(Column.getColumn("SDAzureFieldMap", "DOMAINID"), domainID, QueryConstants.EQUAL);
      sql.setCriteria(criteria);
      DataObject fieldDO = DataAccessUtil.getInstance().get(sql);
      Iterator iter = fieldDO.getRows("SDAzureFieldMap");
      while (iter.hasNext())
      {
         Row fieldMapRow = (Row) iter.next();
         fieldMap.put(fieldMapRow.getString("SDFIELDNAME"), SUPPORTEDFIELDLIST.get(fieldMapRow.getLong("AZURE_FIELD_ID")));
      }
      return fieldMap;
   }

   /**
    * Returns the CRITERIA_JSON text from the domain's first AzureCriteria row, or null when the
    * domain has no row.
    */
   public String getAzureCriteria(Long domainID) throws Exception
   {
      String userCriteria = null;
      Criteria criteria = new Criteria(Column.getColumn("AzureCriteria", "DOMAINID"), domainID, QueryConstants.EQUAL);
      DataObject criteriaDO = DataAccessUtil.getInstance().get("AzureCriteria", criteria);
      if (!criteriaDO.isEmpty() && criteriaDO.containsTable("AzureCriteria"))
      {
         Row row = criteriaDO.getFirstRow("AzureCriteria");
         userCriteria = (String) row.get("CRITERIA_JSON");
      }
      return userCriteria;
   }

   /**
    * Sends one user add or update through the entity API. Any operation other than "add" counts as
    * an update, and the body must then carry an "id". The entity is "orguser" when MDH setup is on
    * and either the current user holds SDOrgAdmin or the thread is marked as a scheduled run. It
    * is "user" when setup is off. When setup is on but neither condition holds, or when the call
    * throws, null is returned.
    */
   private APIRequest userAPICall(JSONObject userJSON, String operation)
   {
      APIRequest apiRequest = null;
      if ("add".equals(operation))
      {
         try
         {
            // The thread marker is compared with the string "true", so only a String value of
            // exactly "true" selects the scheduled-run path.
            Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
            if ((MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) || (MDHSettings.getInstance().isMDHSetup() && isSchedule != null && "true".equals(isSchedule)))
            {
               apiRequest = SDPAPIUtil.invokeAddAPI("orguser", null, userJSON, MDHThreadLocal.getUserId(), false, false, true, false, null, true, true, false);
            }
            else if (!MDHSettings.getInstance().isMDHSetup())
            {
               apiRequest = SDPAPIUtil.invokeAddAPI("user", null, userJSON, MDHThreadLocal.getUserId(), false, false, true, false, null, true, true, false);
            }
         }
         catch (Exception e)
         {
            LOGGER.log(Level.SEVERE, "Azure:::Error while invoking add user api call:::", e);
         }
      }
      else
      {
         try
         {
            // The ID is required for updates. getLong throws when it is absent, and the catch
            // below then returns null.
            Long userId = userJSON.getLong("id");
            // The ID goes to the API as the entity ID argument, not inside the request body.
            userJSON.remove("id");
            // Under an MSP license the body passes through handleInputDataForMSP. The base version
            // returns it unchanged.
            if (ServiceDeskUtil.isMSPLicense()) {
                userJSON = handleInputDataForMSP(userJSON, userId);
            }
            Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
            if ((MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) || (MDHSettings.getInstance().isMDHSetup() && isSchedule != null && "true".equals(isSchedule)))
            {
               apiRequest = SDPAPIUtil.invokeUpdateAPI("orguser", userId, null, userJSON, MDHThreadLocal.getUserId(), false, false, true, false, null, true, true, false);
            }
            else if (!MDHSettings.getInstance().isMDHSetup())
            {
               apiRequest = SDPAPIUtil.invokeUpdateAPI("user", userId, null, userJSON, MDHThreadLocal.getUserId(), false, false, true, false, null, true, true, false);
            }
         }
         catch (Exception e)
         {
            LOGGER.log(Level.SEVERE, "Azure:::Error while invoking update user api call:::", e);
         }
      }
      return apiRequest;
   }

   /**
    * Form without an account ID, for callers outside MSP handling. It passes null through.
    */
   public HashMap processUserDataAndInvokeAPI(JSONObject userObject, HashMap<String, String> fieldMap, String domainName, Long domainInfoID, ArrayList<String> userFields, boolean isDeltaGraphAPI) throws Exception
   {
      return processUserDataAndInvokeAPI(userObject, fieldMap, domainName, domainInfoID, userFields, isDeltaGraphAPI, null);
   }

   /**
    * Turns one Graph user object into user API input, finds the matching existing user, then adds
    * or updates that user and records the Graph object ID. The returned map holds "status" (added,
    * updated or failed), "userID" on success, "upn" and "errorMessage" on failure, and
    * "managerObjectID" when a manager still has to be linked by the caller. Exceptions inside are
    * caught and reported as failed, so callers read the map.
    */
   public HashMap processUserDataAndInvokeAPI(JSONObject userObject, HashMap<String, String> fieldMap, String domainName, Long domainInfoID, ArrayList<String> userFields, boolean isDeltaGraphAPI, Long accountId) throws Exception
   {
      HashMap result = new HashMap();
      String userPrincipalName = userObject.optString("userPrincipalName");
      try
      {
         JSONObject userAPIInput = new JSONObject();
         JSONObject udfJSON = new JSONObject();
         String department = null;
         String site = null;
         boolean departmentFieldEnabled = false;
         boolean siteFieldEnabled = false;
         // A field is copied only when it is both in userFields and in the domain's field map.
         // Department and site are held in locals, because later they are resolved together into
         // one department ID.
         for (String field : userFields)
         {
            if (fieldMap.containsKey(field))
            {
               if ("department".equals(field))
               {
                  // Marking the field as mapped stops the existing user's department from being
                  // reused later. A blank Azure value then really clears it instead of keeping the
                  // old one.
                  departmentFieldEnabled = true;
               }
               else if ("site".equals(field))
               {
                  siteFieldEnabled = true;
               }
               String azureField = fieldMap.get(field);
               // Attributes absent from the Graph object are skipped, and the field is left out of
               // the input.
               if (userObject.has(azureField))
               {
                  if ("department".equals(field))
                  {
                     department = userObject.optString(azureField).trim();
                     // Blank department text is treated as no department.
                     if ("".equals(department))
                     {
                        department = null;
                     }
                  }
                  else if ("site".equals(field))
                  {
                     site = userObject.optString(azureField).trim();
                     if ("".equals(site))
                     {
                        site = null;
                     }
                  }
                  else if ("login_name".equals(field))
                  {
                     // A blank login name falls back to the user principal name. The last matching
                     // step reads login_name with getString, so for that step to run, login_name
                     // must be mapped and present. Otherwise the exception marks the user as
                     // failed.
                     String loginName = userObject.optString(azureField).trim();
                     if ("".equals(loginName))
                     {
                        loginName = userPrincipalName;
                     }
                     userAPIInput.put(field, loginName);
                  }
                  else if (getAzureJsonArrayValues().contains(azureField))
                  {
                     JSONArray fieldArrayValues = userObject.getJSONArray(azureField);
                     if (!fieldArrayValues.isEmpty())
                     {
                        if ("secondary_emailids".equals(field))
                        {
                           JSONArray arrayValues = new JSONArray();
                           for (Object arrayValue : fieldArrayValues)
                           {
                              // Entries are cast to String. A non-string entry throws, and the
                              // whole user is reported as failed.
                              arrayValues.put(((String) arrayValue).trim());
                           }
                           userAPIInput.put(field, arrayValues);
                        }
                        else
                        {
                           userAPIInput.put(field, ((String) fieldArrayValues.get(0)).trim());
                        }
                     }
                     else
                     {
                        userAPIInput.put(field, JSONObject.NULL);
                     }
                  }
                  else if (field.startsWith("udf"))
                  {
                     // UDF values are normalised by UserImportUtil for the AzureAD source and
                     // gathered separately, to be sent under user_udf_fields. A null result is
                     // sent as an explicit JSONObject.NULL.
                     String azureValue = UserImportUtil.getProperValueForUDF(field, userObject.optString(azureField), "AzureAD");
                     if (azureValue != null)
                     {
                        udfJSON.put(field, azureValue);
                     }
                     else
                     {
                        udfJSON.put(field, JSONObject.NULL);
                     }
                  }
                  else
                  {
                     // A blank value becomes Java null. org.json's put with a null value removes
                     // the key, so blank plain attributes are left out of the input rather than
                     // sent as an explicit null.
                     String value = userObject.optString(azureField).trim();
                     if ("".equals(value))
                     {
                        value = null;
                     }
                     userAPIInput.put(field, value);
                  }
               }
            }
         }
         // Manager handling runs only when reporting_to is mapped. Two Graph shapes are accepted.
         // One is the delta form, a "manager@delta" array whose "@removed" entries are skipped.
         // The other is the expanded "manager" object returned by the single-user and filter
         // queries.
         if (fieldMap.containsKey("reporting_to"))
         {
            boolean hasManager = false;
            JSONArray managerData = userObject.optJSONArray("manager@delta");
            boolean hasRemovedManagers = false;
            if (managerData != null)
            {
               int managerDataLength = managerData.length();
               for (int i = 0; i < managerDataLength; i++)
               {
                  JSONObject manager = managerData.getJSONObject(i);
                  if (!manager.has("@removed"))
                  {
                     String managerObjectID = manager.getString("id");
                     // Null principal name, so the manager is matched by object ID only. A manager
                     // already known locally is linked directly. An unknown one is returned as
                     // managerObjectID so the caller can link it after the batch.
                     Long managerUserID = getUserIDBasedOnUserIDMappingTable(managerObjectID, null);
                     if (managerUserID != null)
                     {
                        userAPIInput.put("reporting_to", (new JSONObject()).put("id", managerUserID));
                     }
                     else
                     {
                        result.put("managerObjectID", managerObjectID);
                     }
                     hasManager = true;
                     // Only the first entry not marked removed is used.
                     break;
                  }
                  // Reached only for entries marked "@removed" that come before any valid manager.
                  hasRemovedManagers = true;
               }
            }
            JSONObject managerDataObject = userObject.optJSONObject("manager");
            if (managerDataObject != null)
            {
               // The expanded manager object is not resolved here. Its id is handed back for the
               // caller to link, and it overrides any ID stored from the delta array.
               result.put("managerObjectID", managerDataObject.opt("id"));
               hasManager = true;
            }
            // Example: a delta payload whose only manager entry carries "@removed" sets
            // hasRemovedManagers and clears reporting_to. A delta payload with no manager data at
            // all leaves reporting_to out of the input. A full sync without a manager always
            // clears it.
            if (!hasManager && (!isDeltaGraphAPI || (isDeltaGraphAPI && hasRemovedManagers)))
            {
               // if there is no valid manager and the operation is full sync then set manager as null
               // If delta update API, then set manager as null if there are no managers or if the manager is explicitly removed
               userAPIInput.put("reporting_to", JSONObject.NULL);
            }
         }
         // user_udf_fields is added only when at least one UDF value was found.
         if (udfJSON.length() > 0)
         {
            userAPIInput.put("user_udf_fields", udfJSON);
         }
         // Every request carries the domain by its ID, replacing any "domain" value copied from
         // the field map.
         JSONObject domainJSON = new JSONObject();
         domainJSON.put("id", domainInfoID);
         userAPIInput.put("domain", domainJSON);
         // The Graph object ID is mandatory. getString throws when it is missing, and the user is
         // reported as failed.
         String objectID = userObject.getString("id");
         Boolean isNewUser = false;
         String operation = "add";
         Long userID = null;
         // Matching chain, tried in order until one step returns a user. First the stored
         // object-ID or principal-name mapping, then on-premises AD properties (principal name or
         // object GUID), then the on-premises account and domain names, and last email or login
         // name within the domain. The more specific keys come first and win.
         userID = getUserIDBasedOnUserIDMappingTable(objectID, userPrincipalName);
         if (userID == null)
         {
            String onPremisesUserPrincipalName = userObject.optString("onPremisesUserPrincipalName").trim();
            String onPremisesImmutableId = userObject.optString("onPremisesImmutableId").trim();
            // The GUID search key stays empty unless the immutable ID decodes successfully.
            String lookupObjectGUID = "";
            if (!"".equals(onPremisesImmutableId))
            {
               byte[] decodedBytes = null;
               try
               {
                  // Base64Coder is tried first. The fallback is the JDK MIME decoder, which
                  // ignores characters outside the Base64 alphabet, such as line breaks. If both
                  // fail, the GUID stays empty and only the on-premises principal name can match.
                  decodedBytes = Base64Coder.decode(onPremisesImmutableId);
               }
               catch(Exception e)
               {
                  LOGGER.log(Level.SEVERE, "Failed to decode using Base64Coder, attempting with MIME decoder", e);
                  try
                  {
                     decodedBytes = Base64.getMimeDecoder().decode(onPremisesImmutableId);
                  }
                  catch(Exception mimeDecoderException)
                  {
                     LOGGER.log(Level.SEVERE, "Both decoding methods failed for onPremisesImmutableId", mimeDecoderException);
                  }
               }
               String objectGUID = "";
               if(decodedBytes != null){
                 // The decoded bytes are written as upper-case hex and then rewritten with a
                 // backslash before each byte, the form compared against LOOKUP_OGUID. Example:
                 // bytes 0x0A and 0xFF give "0AFF" and then \0A\FF.
                 objectGUID = new String(Hex.encodeHex(decodedBytes)).toUpperCase();
               }
               int objectGUIDLength = objectGUID.length();
               for (int i = 0; i < objectGUIDLength; i++)
               {
                  // Each even index starts a new byte, so a backslash goes in before its two hex
                  // digits.
                  if (i % 2 == 0)
                  {
                     lookupObjectGUID += "\\";
                  }
                  lookupObjectGUID += objectGUID.charAt(i);
               }
            }
            // The AD-property lookup runs only when at least one of its two keys is non-empty.
            if (!"".equals(onPremisesUserPrincipalName) || !"".equals(lookupObjectGUID))
            {
               userID = getUserIDBasedOnADUserPropsTable(onPremisesUserPrincipalName, lookupObjectGUID);
            }
         }
         if (userID == null)
         {
            // The account name is lower-cased and the domain name upper-cased before the lookup.
            // Both must be non-empty.
            String onPremisesSamAccountName = userObject.optString("onPremisesSamAccountName").trim().toLowerCase();
            String onPremisesDomainName = userObject.optString("onPremisesDomainName").trim().toUpperCase();
            if (!"".equals(onPremisesSamAccountName) && !"".equals(onPremisesDomainName))
            {
               userID = UserAdminUtil.getInstance().getUserIdForUserDomainNames(onPremisesSamAccountName, onPremisesDomainName, null);
            }
         }
         if (userID == null)
         {
            String loginName = userAPIInput.getString("login_name");
            String mail = "";
            // Email takes part only when email_id is mapped to a single-valued attribute. If it is
            // mapped to an array attribute, the email stays empty and matching depends on the
            // login name and domain.
            if (fieldMap.containsKey("email_id"))
            {
               String azureEmailField = fieldMap.get("email_id");
               if (!getAzureJsonArrayValues().contains(azureEmailField))
               {
                  mail = userObject.optString(azureEmailField).trim();
               }
            }
            userID = UserAdminUtil.getInstance().getUserIdToUpdate(mail, loginName, domainName, null, "AD");
         }
         // No match means a new user, and the password from getUserExactPassword is sent with the
         // add.
         if (userID == null)
         {
            isNewUser = true;
            String password = ServiceDeskUtil.getInstance().getUserExactPassword();
            userAPIInput.put("password", password);
            LOGGER.log(Level.INFO, "Going to add Azure user in SDP");
         }
         else
         {
            // For an existing user, a site or department that the admin did not map keeps its
            // current value, so the department resolution below does not reset it. A mapped field
            // that came in blank stays null.
            if (site == null && !siteFieldEnabled)
            {
               Long userPreSiteID = ServiceDeskUtil.getInstance().getRequesterSite(userID);
               String userPreSite = ServiceDeskUtil.getInstance().getAllSite().get(userPreSiteID);
               site = "".equals(userPreSite) ? null : userPreSite;
            }
            if (department == null && !departmentFieldEnabled)
            {
               String userPreDept = ServiceDeskUtil.getInstance().getUserDeptName(userID);
               department = "".equals(userPreDept) ? null : userPreDept;
            }
            // The existing user has no login name yet. Users who are not portal technicians in any
            // help desk get a password along with the new login name. For technicians, login_name
            // is dropped from the input and their account is left as it is.
            if (ServiceDeskUtil.getInstance().getLoginNameFor(userID) == null)
            {
               if (!MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userID))
               {
                  String password = ServiceDeskUtil.getInstance().getUserExactPassword();
                  userAPIInput.put("password", password);
               }
               else
               {
                  userAPIInput.remove("login_name");
               }
            }
            // The ID is put in the body for userAPICall, which moves it into the entity ID
            // argument.
            userAPIInput.put("id", userID);
            operation = "update";
            LOGGER.log(Level.INFO, "Going to update Azure user in SDP");
         }
         String accountName = null;
         // The account name is looked up only under an MSP license, and only when an account ID
         // was given.
         if (ServiceDeskUtil.isMSPLicense() && accountId != null)
         {
            accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
         }
         // Department and site names are resolved together into one department ID. The string
         // "None" means no department, which is sent as an explicit null.
         String departmentID = CSVUtil.getInstance().getDepartmentID(department, site, (accountId != null ? accountId.toString() : null), null, accountName, "AzureImport");
         if (!"None".equals(departmentID))
         {
            userAPIInput.put("department", (new JSONObject()).put("id", departmentID));
         }
         else
         {
            userAPIInput.put("department", JSONObject.NULL);
         }
         userAPIInput.put("dataFrom", "AzureAD");
         APIRequest apiRequest = userAPICall(userAPIInput, operation);
         // The operation decides which section of the API result is read back.
         EntityOperation entityOperation = "add".equals(operation) ? EntityOperation.ADD : EntityOperation.UPDATE;
         JSONObject apiResult = apiRequest.er.getResultJSON(entityOperation);
         if (SDPAPIUtil.isAPICallSuccessfull(apiRequest))
         {
            if (isNewUser)
            {
               // A new user's ID is known only from the add response. It is read under the same
               // entity name that userAPICall chose for the add.
               String entityName = MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user";
               result.put("status", "added");
               userID = apiResult.getJSONObject(entityName).getLong("id");
            }
            else
            {
               result.put("status", "updated");
            }
            result.put("userID", String.valueOf(userID));
            // The mapping is written after each successful add or update, so the next sync matches
            // this user by object ID in the first step.
            updateAzureUserIdMapTable(userID, objectID, userPrincipalName);
         }
         else
         {
            result.put("status", "failed");
            result.put("upn", userPrincipalName);
            // The error text is the API's messages array, serialised as JSON text.
            result.put("errorMessage", apiResult.getJSONObject("response_status").getJSONArray("messages").toString());
            LOGGER.log(Level.SEVERE, "AzureUser:::" + SecurityUtil.getInstance().getMaskedContent(userPrincipalName, SecurityUtil.MASKING_TYPE.SUFFIX) + " User API failed:::" + apiResult.getJSONObject("response_status").getJSONArray("messages"));
         }
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "AzureUser:::" + SecurityUtil.getInstance().getMaskedContent(userPrincipalName, SecurityUtil.MASKING_TYPE.SUFFIX) + " User import failed:::", e);
         result.put("status", "failed");
         result.put("upn", userPrincipalName);
         result.put("errorMessage", e.getMessage());
      }
      return result;
   }

   /**
    * Lists the help desk user fields that processUserDataAndInvokeAPI tries to fill: fixed fields
    * in a set order, followed by every UDF API name from UserImportUtil. Domain and department are
    * overwritten later in that method, so their mapped values never reach the request directly.
    */
   public ArrayList getUserFields() throws Exception
   {
      ArrayList<String> userFields = new ArrayList();
      userFields.add("name");
      userFields.add("first_name");
      userFields.add("middle_name");
      userFields.add("last_name");
      userFields.add("employee_id");
      userFields.add("jobtitle");
      userFields.add("email_id");
      userFields.add("secondary_emailids");
      userFields.add("phone");
      userFields.add("mobile");
      userFields.add("department");
      userFields.add("domain");
      userFields.add("login_name");
      userFields.add("password");
      userFields.add("site");
      /* add UDF fields in list */
      Set<String> apiNames = UserImportUtil.getUdfAliasMap().keySet();
      for (String apiName : apiNames)
      {
         userFields.add(apiName);
      }

      return userFields;
   }

   /**
    * Graph attributes whose values are arrays rather than strings. The list is rebuilt on every
    * call.
    */
   private ArrayList getAzureJsonArrayValues()
   {
      ArrayList<String> azureJsonArrayValuesList = new ArrayList();
      azureJsonArrayValuesList.add("businessPhones");
      azureJsonArrayValuesList.add("otherMails");
      return azureJsonArrayValuesList;
   }

   /**
    * Returns the ID of an active user, within the MDHSettings user criteria, whose AzureUserIdMap
    * row has this object ID or, when a principal name is given, this principal name. With several
    * matches only the first row returned is used. Returns null when nothing matches.
    */
   public Long getUserIDBasedOnUserIDMappingTable(String objectID, String userPrincipalName) throws Exception
   {
      Long userID = null;
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUser"));
      sql.addSelectColumn(Column.getColumn("AzureUserIdMap", "ID"));
      sql.addSelectColumn(Column.getColumn("AzureUserIdMap", "USERID"));
      sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
      Join join = new Join("SDUser", "AzureUserIdMap", new String[]
      {
         "USERID"
      }, new String[]
      {
         "USERID"
      }, Join.LEFT_JOIN);
      sql.addJoin(join);
      Criteria crit = new Criteria(Column.getColumn("AzureUserIdMap", "OBJECT_ID"), objectID, QueryConstants.EQUAL);
      // A null principal name, as in manager lookups, restricts the match to the object ID.
      if (userPrincipalName != null)
      {
         crit = crit.or(new Criteria(Column.getColumn("AzureUserIdMap", "USERPRINCIPALNAME"), userPrincipalName, QueryConstants.EQUAL));
      }
      // The OR of the two keys is ANDed with the status and MDH filters, so mappings that point to
      // inactive users are ignored.
      crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
      crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
      sql.setCriteria(crit);
      DataObject userIDDO = DataAccessUtil.getInstance().get(sql);
      if (!userIDDO.isEmpty() && userIDDO.containsTable("AzureUserIdMap"))
      {
         Row row = userIDDO.getFirstRow("AzureUserIdMap");
         userID = (Long) row.get("USERID");
      }
      return userID;
   }

   /**
    * Returns the ID of an active user whose ADUserProps row matches the on-premises principal name
    * or the backslash-hex lookup GUID. Empty keys are left out of the OR, so callers pass at least
    * one non-empty key.
    */
   private Long getUserIDBasedOnADUserPropsTable(String userPrincipalName, String lookupObjectGUID) throws Exception
   {
      Long userID = null;
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUser"));
      sql.addSelectColumn(Column.getColumn("ADUserProps", "USERID"));
      sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
      Join join = new Join("SDUser", "ADUserProps", new String[]
      {
         "USERID"
      }, new String[]
      {
         "USERID"
      }, Join.LEFT_JOIN);
      sql.addJoin(join);
      Criteria crit = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
      crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
      Criteria adCriteria = null;
      if (!"".equals(userPrincipalName))
      {
         adCriteria = new Criteria(Column.getColumn("ADUserProps", "USERPRINCIPALNAME"), userPrincipalName, QueryConstants.EQUAL);
      }
      if (!"".equals(lookupObjectGUID))
      {
         if (adCriteria == null)
         {
            adCriteria = new Criteria(Column.getColumn("ADUserProps", "LOOKUP_OGUID"), lookupObjectGUID, QueryConstants.EQUAL);
         }
         else
         {
            adCriteria = adCriteria.or(new Criteria(Column.getColumn("ADUserProps", "LOOKUP_OGUID"), lookupObjectGUID, QueryConstants.EQUAL));
         }
      }
      crit = crit.and(adCriteria);
      sql.setCriteria(crit);
      DataObject userIDDO = DataAccessUtil.getInstance().get(sql);
      if (!userIDDO.isEmpty() && userIDDO.containsTable("ADUserProps"))
      {
         Row row = userIDDO.getFirstRow("ADUserProps");
         userID = (Long) row.get("USERID");
      }
      return userID;
   }

   /**
    * Upserts the object-ID mapping through the azure_userid_map entity. It lists rows whose
    * object_id equals objectID, adds a row when none exist, and otherwise updates the first row
    * with the current user ID and principal name. Failures are logged and swallowed, so a user
    * import that succeeded is not reported as failed because of the mapping.
    */
   private void updateAzureUserIdMapTable(Long userID, String objectID, String userPrincipalName)
   {
      try
      {
         JSONObject searchCriteria = new JSONObject();
         searchCriteria.put("field", "object_id");
         searchCriteria.put("values", objectID);
         searchCriteria.put("condition", "is");
         JSONObject listInfo = new JSONObject();
         listInfo.put("search_criteria", searchCriteria);
         APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("azure_userid_map", (new JSONObject()).put("list_info", listInfo), null, null, null, MDHThreadLocal.getUserId(), false, false, null, null, null, false);
         if (SDPAPIUtil.isAPICallSuccessfull(apiRequest))
         {
            JSONObject result = apiRequest.er.getResultJSON(EntityOperation.GET);
            JSONArray mapArray = result.getJSONArray("azure_userid_maps");
            JSONObject mapData = new JSONObject();
            mapData.put("user_id", userID);
            mapData.put("object_id", objectID);
            mapData.put("user_principal_name", userPrincipalName);
            if (mapArray.isEmpty())
            {
               apiRequest = SDPAPIUtil.invokeAddAPI("azure_userid_map", null, mapData, MDHThreadLocal.getUserId(), false, false, true, false, null, true, true, false);
            }
            else
            {
               apiRequest = SDPAPIUtil.invokeUpdateAPI("azure_userid_map", mapArray.getJSONObject(0).getLong("id"), null, mapData, MDHThreadLocal.getUserId(), false, false, true, false, null, true, true, false);
            }
            if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
            {
               // Only the first message of the first error is logged.
               LOGGER.log(Level.SEVERE, "Adding/Updating entry to AzureUserIdMap table failed:::" + SecurityUtil.getInstance().getMaskedContent(userPrincipalName, SecurityUtil.MASKING_TYPE.SUFFIX) + "  Reason:::" + (apiRequest.result.er.getMessages().get(0)).getMessages().get(0).getMessageJSON());
            }
         }
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "Exception while adding entry in AzureUserIdMap table:::", e);
      }
   }

   /**
    * Loads the domain settings and access token by domain ID, then queries Graph.
    */
   public JSONObject getSingleUserDataFromAzureAD(Long domainID, String userIdentifier, Boolean isOneTimeImport) throws Exception
   {
      JSONObject domainData = getDomainData(domainID);
      return getSingleUserDataFromAzureAD(domainData, userIdentifier, isOneTimeImport);
   }

   /**
    * Expects the domain data returned by getDomainData. When the token call succeeded, it builds a
    * Graph users URL. For one-time imports the URL uses a $filter on userPrincipalName over the
    * given quoted list. Otherwise it fetches /users/{identifier} directly. When the token call
    * failed, domainData itself comes back with processedErrorMessage and responseCode 400, so
    * callers check responseCode in both cases.
    */
   public JSONObject getSingleUserDataFromAzureAD(JSONObject domainData, String userIdentifier, Boolean isOneTimeImport) throws Exception
   {
      if ("success".equals(domainData.getJSONObject("get_access_token").getString("status")))
      {
         String accessToken = domainData.getJSONObject("get_access_token").getString("access_token");
         ArrayList<String> selectedFields = getSelectedFieldsAsList(domainData.getJSONObject("get_access_token").getJSONObject("azure_domain").getJSONArray("azure_selected_field"));
         // The object id is always requested, because matching and the mapping table depend on it.
         selectedFields.add("id");
         String fields = AzureADSyncUtil.getInstance().getCommaSeparatedSelectedFields(selectedFields);
         if (selectedFields.contains("manager"))
         {
            // When manager is selected, it is expanded to its id only. processUserDataAndInvokeAPI
            // reads that as the "manager" object.
            fields += "&$expand=manager($select=id)";
         }
         String apiURL = domainData.getJSONObject("get_access_token").getJSONObject("azure_domain").getString("graph_endpoint") + "/users";
         if (isOneTimeImport)
         {
            // Example: the identifier "a","b" gives ?$filter=userPrincipalName in ("a","b").
            apiURL += "?$filter=userPrincipalName in (" + userIdentifier + ")";
         }
         else
         {
            apiURL += "/" + userIdentifier;
         }
         // Only spaces are escaped to %20, including the one in "in (". azureOneTimeImport
         // URL-encodes each name before quoting it.
         apiURL = org.apache.commons.lang3.RegExUtils.replaceAll(apiURL, " ", "%20");

         JSONObject userData = AzureADSyncUtil.getInstance().getDataFromAzure(accessToken, apiURL, fields, false, ProxySettingsUtil.getInstance().fetchProxy());
         return userData;
      }
      else
      {
         domainData.put("processedErrorMessage", domainData.getJSONObject("get_access_token").getString("message"));
         domainData.put("responseCode", 400);
         return domainData;
      }
   }

   /**
    * Turns an Azure error response into a localized message. errorMessage may be a JSON string
    * whose "error" member is a code, or an object whose error.code is used. Either way the code is
    * mapped by getDomainErrorMessage. When errorMessage is absent, or parsing throws, the
    * unlocalized text "Internal Error" is returned.
    */
   public String processDomainFailureErrorFromAzure(JSONObject azureResponse)
   {
      String finalErrorMsg = "Internal Error";
      try
      {
         if (azureResponse.has("errorMessage"))
         {
            Object errorMessage = azureResponse.get("errorMessage");
            // Both shapes are parsed from their text form, so a string that is not JSON throws
            // here and falls to the catch.
            JSONObject errorMessageJSON = new JSONObject(errorMessage.toString());
            if (errorMessage instanceof String)
            {
               finalErrorMsg = errorMessageJSON.getString("error");
            }
            else if (errorMessage instanceof JSONObject)
            {
               JSONObject errorJSON = errorMessageJSON.getJSONObject("error");
               finalErrorMsg = errorJSON.getString("code");
               if (errorJSON.has("message"))
               {
                  LOGGER.log(Level.SEVERE, "Azure:::Domain Error Message:::" + errorJSON.getString("message"));
               }
            }
            finalErrorMsg = getDomainErrorMessage(finalErrorMsg);
         }
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "Error while processing domaiin failure error from azure:::", e);
      }
      return finalErrorMsg;
   }

   /**
    * Maps an Azure error code to a resource-bundle message in the current user's language. Each of
    * the three OAuth codes fills common.invalid.field.error.msg with the label from its mapped
    * key, and these three match case-sensitively. The permission and network codes get their own
    * messages and ignore case. Any other code gets the generic internal-error message.
    */
   public String getDomainErrorMessage(String errorCode) throws Exception
   {
      LOGGER.log(Level.SEVERE, "Azure:::Domain Error Code:::" + errorCode);
      SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
      HashMap<String, String> errorMessageMap = new HashMap<String, String>();
      errorMessageMap.put("unauthorized_client", "auth.oauth.common.clientid");
      errorMessageMap.put("invalid_client", "auth.oauth.common.clientsecret");
      errorMessageMap.put("invalid_request", "auth.oauth.common.tokenurl");
      String errorMessage = bnd.getString("sdp.api.internalerror");
      if (errorMessageMap.containsKey(errorCode))
      {
         errorMessage = bnd.getString("common.invalid.field.error.msg", new String[]{bnd.getString(errorMessageMap.get(errorCode))});
      }
      else if ("Authorization_RequestDenied".equalsIgnoreCase(errorCode))
      {
         errorMessage = bnd.getString("azure.ad.permission.issue");
      }
      else if ("NETWORK_ERROR".equalsIgnoreCase(errorCode))
      {
         errorMessage = bnd.getString("optood.connection.issue");
      }
      return errorMessage;
   }


   /**
    * Runs the azure_domain entity's get_access_token operation for the domain through its entity
    * handler and returns the GET result JSON. Callers read get_access_token.status, access_token
    * or message, and the nested azure_domain settings from it. When the call fails, an empty
    * object is returned, and callers that read get_access_token then throw.
    */
   private JSONObject getDomainData(long domainID) throws Exception
   {
      JSONObject domainData = new JSONObject();
      Entity entity = Entity.getByName("azure_domain");
      APIRequest apiRequest = APIRequest.getInstance(new InputData(new JSONObject(), entity, domainID), null, true, EntityOperation.GET);
      apiRequest.convenienceOperationName = "get_access_token";
      EntityLocator.getEntityHandler(entity).handleAPICall(apiRequest);
      APIResult result = apiRequest.result;
      if (SDPAPIUtil.isAPICallSuccessfull(apiRequest))
      {
         domainData = result.er.getResultJSON(EntityOperation.GET);
      }

      return domainData;
   }

   /**
    * Translates each selected field's azure_field_id into its Graph attribute name through
    * SUPPORTEDFIELDLIST, keeping the original order.
    */
   private ArrayList<String> getSelectedFieldsAsList(JSONArray selectedFieldsArray) throws Exception
   {
      ArrayList<String> selectedFields = new ArrayList<String>();
      int selectedFieldsArrayLength = selectedFieldsArray.length();
      for (int i = 0; i < selectedFieldsArrayLength; i++)
      {
         JSONObject fieldObject = selectedFieldsArray.getJSONObject(i);
         selectedFields.add(SUPPORTEDFIELDLIST.get(fieldObject.getLong("azure_field_id")));
      }
      return selectedFields;
   }

   public JSONObject getValidManagerObject(JSONArray managerData)
   {
      JSONObject manager = null;
      int managerDataLength = managerData.length();
      for (int i = 0; i < managerDataLength; i++)
      {
         manager = managerData.getJSONObject(i);
         if (!manager.has("@removed"))
         {
            return manager;
         }
      }
      return null;
   }

   public void populateAzureGroups(Long domainID, boolean isFirstTime)
   {
      try
      {
         JSONObject domainData = getDomainData(domainID);
         String accessToken = domainData.getJSONObject("get_access_token").getString("access_token");
         String apiURL = domainData.getJSONObject("get_access_token").getJSONObject("azure_domain").getString("graph_endpoint");

         apiURL += isFirstTime ? "/groups?$top=10" : "/groups/delta";
         String fields = "id,displayName";
         Boolean haveNextLink = false;
         do
         {
            JSONObject response = AzureADSyncUtil.getInstance().getDataFromAzure(accessToken, apiURL, fields, haveNextLink, ProxySettingsUtil.getInstance().fetchProxy());
            if (response.getInt("responseCode") == 200)
            {
               JSONObject groupJSON = response.getJSONObject("responseJSON");
               JSONArray values = groupJSON.getJSONArray("value");
               JSONArray groupAPIInputArray = new JSONArray();
               int valuesLength = values.length();
               for (int i = 0; i < valuesLength; i++)
               {
                  Boolean isDeleted = false;
                  JSONObject groupObject = (JSONObject) values.get(i);
                  // Graph's id becomes object_id and displayName becomes name, the azure_group
                  // field names. domain_id ties the group to this domain.
                  groupObject.put("domain_id", domainID);
                  groupObject.put("object_id", groupObject.getString("id"));
                  groupObject.remove("id");
                  // Delta results mark deleted groups with "@removed" and send no displayName, so
                  // the rename is skipped for them.
                  if (groupObject.has("@removed"))
                  {
                     isDeleted = true;
                  }
                  else
                  {
                     groupObject.put("name", groupObject.getString("displayName"));
                     groupObject.remove("displayName");
                  }
                  if (isFirstTime)
                  {
                     groupAPIInputArray.put(groupObject);
                  }
                  else
                  {
                     invokeUpdateGroupEntriesAPICall(domainID, groupObject, isDeleted);
                  }
               }
               // The next request goes to the full next-link URL with haveNextLink set. Without a
               // link the loop ends after this page.
               if (groupJSON.has("@odata.nextLink"))
               {
                  haveNextLink = true;
                  apiURL = groupJSON.getString("@odata.nextLink");
               }
               else
               {
                  haveNextLink = false;
               }
               if (isFirstTime)
               {
                  invokeBulkGroupAddAPICall(domainID, groupAPIInputArray);
               }
            }
            else
            {
               haveNextLink = false;
            }
         }
         while (haveNextLink);
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "Error while populating AzureGroups table:::", e);
      }
   }

   /**
    * Applies one delta change to azure_group, looked up by object_id. With no row and no deletion,
    * the group is added. With a row and a deletion, the first match is deleted. With a row and no
    * deletion, that row is updated. A deleted group with no row needs nothing, and apiRequest is
    * then still the successful list call, so nothing is logged.
    */
   private void invokeUpdateGroupEntriesAPICall(Long domainID, JSONObject groupObject, Boolean isDeleted)
   {
      try
      {
         JSONObject searchCriteria = new JSONObject();
         searchCriteria.put("field", "object_id");
         searchCriteria.put("values", groupObject.getString("object_id"));
         searchCriteria.put("condition", "is");
         JSONObject listInfo = new JSONObject();
         listInfo.put("search_criteria", searchCriteria);
         APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("azure_group", (new JSONObject()).put("list_info", listInfo), null, null, null, MDHThreadLocal.getUserId(), false, false, null, null, null, false);
         if (SDPAPIUtil.isAPICallSuccessfull(apiRequest))
         {
            JSONObject result = apiRequest.er.getResultJSON(EntityOperation.GET);
            EntityOperation operation = EntityOperation.ADD;
            Long entityID = null;
            JSONArray groupArray = result.getJSONArray("azure_groups");
            if (groupArray.isEmpty())
            {
               if (!isDeleted)
               {
                  apiRequest = SDPAPIUtil.invokeAddAPI("azure_group", null, groupObject, MDHThreadLocal.getUserId(), false, false, true, false, null, true, true, false);
               }
            }
            else
            {
               entityID = groupArray.getJSONObject(0).getLong("id");
               if (isDeleted)
               {
                  apiRequest = SDPAPIUtil.invokeDeleteAPI("azure_group", entityID, null, MDHThreadLocal.getUserId(), false, false, false, null);
               }
               else
               {
                  apiRequest = SDPAPIUtil.invokeUpdateAPI("azure_group", entityID, null, groupObject, MDHThreadLocal.getUserId(), false, false, true, false, null, true, true, false);
               }
            }
            if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
            {
               LOGGER.log(Level.INFO, "Error while adding/updating/deleting group:" + apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages"));
            }
         }
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "Exception while adding entry in AzureUserIdMap table:::", e);
      }
   }

   /**
    * Adds one page of groups in a single bulk call. The outcome is only logged.
    */
   private void invokeBulkGroupAddAPICall(Long domainID, JSONArray groupAPIInputArray)
   {
      try
      {
         APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("azure_group", null, groupAPIInputArray, null, true, true, true, false, null, false, false);
         if (SDPAPIUtil.isAPICallSuccessfull(apiRequest))
         {
            LOGGER.log(Level.INFO, "Azure:::Groups added successfully");
         }
         else
         {
            LOGGER.log(Level.INFO, "Azure:::Error while adding groups via api:");
         }
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "Azure:::Exception while adding groups: ", e);
      }
   }

   /**
    * Collects the local azure_group IDs for a user's Graph group memberships, paging through
    * memberOf, limited to groups, 100 at a time. Each page's Graph IDs are looked up by object_id
    * in one list call, and each local group found is appended as an object with its id. A non-200
    * Graph response throws inside the try, and the groups gathered so far are returned.
    */
   public JSONArray getUserGroups(String id, String domainAccessToken, String graphEndPoint)
   {
      JSONArray groupArray = new JSONArray();
      try
      {
         // One page size serves both Graph and the local lookup, so a single list call can return
         // every local match for a page.
         int pagn = 100;
         String apiURL = graphEndPoint + "/users/" + id + "/memberOf/microsoft.graph.group?$top=" + pagn;
         String fields = "id,displayName";
         boolean hasNextLink = false;
         do
         {
            JSONObject response = AzureADSyncUtil.getInstance().getDataFromAzure(domainAccessToken, apiURL, fields, hasNextLink, ProxySettingsUtil.getInstance().fetchProxy());
            if (response.getInt("responseCode") != 200)
            {
               throw new Exception("Graph API failed with response code: " + response.getInt("responseCode"));
            }
            JSONObject groupJSON = response.getJSONObject("responseJSON");
            JSONArray groupValues = groupJSON.getJSONArray("value");
            if (!groupValues.isEmpty())
            {
               JSONArray searchInput = new JSONArray();
               int groupValuesLength = groupValues.length();
               for (int i = 0; i < groupValuesLength; i++)
               {
                  JSONObject groupObject = groupValues.getJSONObject(i);
                  searchInput.put(groupObject.getString("id"));
               }
               JSONObject searchCriteria = new JSONObject();
               searchCriteria.put("field", "object_id");
               searchCriteria.put("values", searchInput);
               searchCriteria.put("condition", "is");
               JSONObject listInfo = new JSONObject();
               listInfo.put("search_criteria", searchCriteria);
               listInfo.put("row_count", pagn);
               APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("azure_group", (new JSONObject()).put("list_info", listInfo), null, null, null, MDHThreadLocal.getUserId(), false, false, null, null, null, false);
               if (SDPAPIUtil.isAPICallSuccessfull(apiRequest))
               {
                  JSONObject result = apiRequest.er.getResultJSON(EntityOperation.GET);
                  JSONArray groups = result.getJSONArray("azure_groups");
                  if (!groups.isEmpty())
                  {
                     int groupsLength = groups.length();
                     for (int i = 0; i < groupsLength; i++)
                     {
                        JSONObject grpObj = new JSONObject();
                        grpObj.put("id", groups.getJSONObject(i).getLong("id"));
                        groupArray.put(grpObj);
                     }
                  }
                  else
                  {
                     groupArray = groupValues;
                  }
               }
               if (groupJSON.has("@odata.nextLink"))
               {
                  hasNextLink = true;
                  apiURL = groupJSON.getString("@odata.nextLink");
                  LOGGER.log(Level.FINE, "Azure:::Group fetch iteration:::");
               }
               else
               {
                  hasNextLink = false;
               }
            }
            else
            {
               hasNextLink = false;
            }
         }
         while (hasNextLink);
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "Azure:::Exception while getting user's associated groups from azuread::: ", e);
      }
      return groupArray;
   }

   /**
    * Returns the param_value of one azure_config parameter, read through a list call whose search
    * matches parameter "is" the given name. Returns null when the call fails or throws. A
    * successful call with no matching row throws at getJSONObject(0) and also gives null.
    */
   public String getAzureConfigData(String parameter)
   {
      String paramvalue = null;
      try
      {
         JSONObject search_criteria = new JSONObject();
         search_criteria.put("field", "parameter");
         search_criteria.put("condition", "is");
         search_criteria.put("value", parameter);
         JSONObject listInfo = new JSONObject();
         listInfo.put("search_criteria", search_criteria);
         APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("azure_config", (new JSONObject()).put("list_info", listInfo), null, null, null, MDHThreadLocal.getUserId(), false, false, null, null, null, false);
         if (SDPAPIUtil.isAPICallSuccessfull(apiRequest))
         {
            JSONObject result = apiRequest.er.getResultJSON(EntityOperation.GET);
            JSONArray configArray = result.getJSONArray("azure_configs");
            paramvalue = configArray.getJSONObject(0).getString("param_value");
         }
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "Azure:::Exception while getting AzureConfig data::: ", e);
      }
      return paramvalue;
   }

   /**
    * Falls back to "manual" when DELETE_USER_TYPE is not configured.
    */
   public String getDeleteUserType()
   {
      String azureConfigData = getAzureConfigData("DELETE_USER_TYPE"); //No I18N
      if (azureConfigData != null)
      {
         return azureConfigData;
      }
      else
      {
         return "manual";
      }
   }

   /**
    * Handles users that were removed from Azure. It finds active users of this domain, within the
    * MDH criteria, whose mapped object ID is in the deleted list, and marks those mapping rows
    * IS_IN_AZURE false. It then passes their IDs and principal names to ADUtil, which acts
    * according to deleteUserType, and refreshes the deleted-user and technician counts. Nothing
    * happens when no mapped user matches, and errors are logged, not thrown.
    */
   public void processDeletedUsers(String domainName, Long domainID, String deltaOrFullSync, ArrayList deletedUserObjectIDs, String deleteUserType)
   {
      try
      {
         String[] deletedUserObjectIDsArray = new String[deletedUserObjectIDs.size()];
         deletedUserObjectIDs.toArray(deletedUserObjectIDsArray);
         SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUser"));
         sql.addSelectColumn(Column.getColumn("AzureUserIdMap", "ID"));
         sql.addSelectColumn(Column.getColumn("AzureUserIdMap", "USERID"));
         sql.addSelectColumn(Column.getColumn("AzureUserIdMap", "USERPRINCIPALNAME"));
         sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
         Join join = new Join("SDUser", "AzureUserIdMap", new String[]
         {
            "USERID"
         }, new String[]
         {
            "USERID"
         }, Join.LEFT_JOIN);
         sql.addJoin(join);
         Criteria crit = new Criteria(Column.getColumn("AzureUserIdMap", "OBJECT_ID"), deletedUserObjectIDsArray, QueryConstants.IN);
         crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
         crit = crit.and(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainID, QueryConstants.EQUAL));
         crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
         sql.setCriteria(crit);
         DataObject userIDDO = DataAccessUtil.getInstance().get(sql);

         if (userIDDO != null && !userIDDO.isEmpty())
         {
            ArrayList deletedUserIDs = new ArrayList();
            HashMap<String, String> deletedUserDetails = new HashMap<String, String>();
            Iterator itr = userIDDO.getRows("AzureUserIdMap");
            while (itr.hasNext())
            {
               Row row = (Row) itr.next();
               // User IDs are kept as strings. deletedUserDetails maps each one to its principal
               // name for the notification.
               String userID = String.valueOf(row.getLong("USERID"));
               deletedUserIDs.add(userID);
               deletedUserDetails.put(userID, row.getString("USERPRINCIPALNAME"));
            }
            Criteria cri_deleted = new Criteria(Column.getColumn("AzureUserIdMap", "USERID"), deletedUserIDs.toArray(), QueryConstants.IN);
            // The flag is set on the fetched mapping rows that match the IDs and written back with
            // one update.
            userIDDO.set("AzureUserIdMap", "IS_IN_AZURE", "false", cri_deleted);
            DataAccessUtil.getInstance().update(userIDDO);
            ADUtil.getInstance().deleteUsersAndSendNotification(domainID, domainName, MDHSettings.getInstance().isMDHSetup(), deleteUserType, deletedUserIDs, "Azure AD", deltaOrFullSync, deletedUserDetails);
            UserAdminUtil.getInstance().updateDeletedUserAndTechCountForAzure();
         }
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "Azure:::Error while processing deleted users:::", e);
      }
   }

   /**
    * Builds the same help desk to Graph attribute map as getMappingFields, but from the domain
    * API's azure_field_map array. There azure_field_id is an object that already carries the
    * attribute name, so SUPPORTEDFIELDLIST is not needed.
    */
   private HashMap<String, String> getMappingFieldsFromDomainData(JSONArray azureFieldMap)
   {
      HashMap<String, String> fieldMap = new HashMap<String, String>();
      for (int i = 0; i < azureFieldMap.length(); i++)
      {
         JSONObject mapObject = azureFieldMap.getJSONObject(i);
         fieldMap.put(mapObject.getString("sd_field_name"), mapObject.getJSONObject("azure_field_id").getString("name"));
      }
      return fieldMap;
   }

   /**
    * Imports a named set of users right away. userNames is a comma-separated list of principal
    * names, and all of them are fetched with one Graph filter query. Each returned user goes
    * through processUserDataAndInvokeAPI, and names Graph did not return are reported as not
    * found. Manager links are resolved after the loop, and failures are written to the system log
    * with a CSV. The returned JSON holds the counts, the status and any error cause and message.
    */
   public JSONObject azureOneTimeImport(Long domainID, String userNames) throws Exception
   {
      JSONObject importStatus = new JSONObject();
      Long maxUserCount = 0L;
      try
      {
         // A missing config value makes parseLong throw, and the import ends in the generic
         // internal-error branch.
         maxUserCount = Long.parseLong(getAzureConfigData("ONE_TIME_IMPORT_MAX_USER_COUNT"));
         // The configured limit is capped at 15. Example: a configured 20 becomes 15, so a list of
         // 16 names is rejected.
         if (maxUserCount > 15)
         {
            maxUserCount = 15L;
         }
         userNames = org.apache.commons.lang3.RegExUtils.replaceAll(userNames, "\\s", "");
         // All whitespace is stripped before splitting. Example: "a, b ,c" becomes three names,
         // and a trailing comma adds no empty name.
         String[] userNamesArr = userNames.split(",");
         if (userNamesArr.length > maxUserCount)
         {
            throw new Exception("MAX_USER_COUNT_EXCEEDED");
         }
         // The set is case-insensitive, so Graph's own spelling of a principal name still removes
         // the matching input below. A duplicate name counts once in totalUsersCount but is still
         // sent to Graph.
         TreeSet<String> inputUsers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
         StringBuilder encodedUserNamesBuilder = new StringBuilder();
         for (String userName : userNamesArr)
         {
            inputUsers.add(userName);
            if (encodedUserNamesBuilder.length() != 0)
            {
               encodedUserNamesBuilder.append(",");
            }
            // Each name is URL-encoded and wrapped in double quotes for the $filter "in" list.
            encodedUserNamesBuilder.append("\"" + XSSEncoder.getInstance().encodeURL(userName) + "\"");
         }
         importStatus.put("totalUsersCount", inputUsers.size());
         JSONObject domainData = getDomainData(domainID);
         String domainName = domainData.getJSONObject("get_access_token").getJSONObject("azure_domain").getString("name");
         JSONObject userData = getSingleUserDataFromAzureAD(domainData, encodedUserNamesBuilder.toString(), true);
         // A token failure comes back as responseCode 400 with processedErrorMessage, and it takes
         // the domain-error branch.
         if (userData.getInt("responseCode") == 200)
         {
            int addedUsersCount = 0;
            int updatedUsersCount = 0;
            ArrayList<HashMap<String, String>> failedUsersList = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> fieldMap = getMappingFieldsFromDomainData(domainData.getJSONObject("get_access_token").getJSONObject("azure_domain").getJSONArray("azure_field_map"));
            Long domainInfoID = CSVAssetUtil.getInstance().getDomainId(domainName, true);
            LinkedHashMap<String, JSONArray> managerAssociations = new LinkedHashMap<String, JSONArray>();
            ArrayList<String> userFields = getUserFields();
            JSONObject userJSON = userData.getJSONObject("responseJSON");
            JSONArray values = userJSON.getJSONArray("value");
            int valuesLength = values.length();
            Long accountId = getAzureDomainAccountIdForMSP(domainData);
            for (int i = 0; i < valuesLength; i++)
            {
               JSONObject userObject = (JSONObject) values.get(i);
               String userPrincipalName = userObject.optString("userPrincipalName");
               // The delta flag is false, so when reporting_to is mapped, a user without a manager
               // has reporting_to cleared.
               HashMap<String, String> result = UserSyncUtil.getInstance().processUserDataAndInvokeAPI(userObject, fieldMap, domainName, domainInfoID, userFields, false, accountId);
               String status = result.get("status");
               if ("added".equals(status))
               {
                  addedUsersCount++;
               }
               else if ("updated".equals(status))
               {
                  updatedUsersCount++;
               }
               else if ("failed".equals(status))
               {
                  HashMap<String, String> failedEntry = new HashMap<String, String>();
                  failedEntry.put("UserPrincipalName", userPrincipalName);
                  // The message is JSON text, so it is quoted with inner quotes doubled, the usual
                  // CSV escaping. Example: ["x"] becomes "[""x""]".
                  failedEntry.put("Error Message", "\"" + result.get("errorMessage").replace("\"", "\"\"") + "\"");
                  failedUsersList.add(failedEntry);
               }
               String managerObjectID = result.get("managerObjectID");
               String userID = result.get("userID");
               // Manager links need the user's own ID, so failed users and users with no pending
               // manager are skipped.
               if (!"failed".equals(status) && managerObjectID != null && userID != null)
               {
                  ADUtil.getInstance().setManagerAssociations(managerAssociations, managerObjectID, Long.parseLong(userID));
               }
               // Whatever is left in inputUsers after the loop was not returned by Graph.
               inputUsers.remove(userPrincipalName);
            }
            if (!inputUsers.isEmpty())
            {
               for (String inputUser : inputUsers)
               {
                  HashMap<String, String> failedEntry = new HashMap<String, String>();
                  failedEntry.put("UserPrincipalName", inputUser);
                  failedEntry.put("Error Message", "User not found in Microsoft Entra ID"); //No I18N
                  failedUsersList.add(failedEntry);
               }
            }
            if (!managerAssociations.isEmpty())
            {
               LOGGER.log(Level.INFO, "Azure AD:::Manager Processing:::");
               Properties fieldMapProperties = new Properties();
               fieldMapProperties.putAll(fieldMap);
               // Managers are linked only after every user in the batch has been processed. The
               // field map is passed as Properties.
               ADUtil.getInstance().managerFieldUpdate(managerAssociations, new ArrayList<String>(), domainName, domainID, fieldMapProperties, "AzureAD");
            }
            if (!failedUsersList.isEmpty())
            {
               HashMap<String, List<HashMap<String, String>>> failedUsersMap = new HashMap<String, List<HashMap<String, String>>>();
               failedUsersMap.put(domainName, failedUsersList);
               // The error-log ID is returned to the caller so it can point to the failed-user
               // CSV.
               Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Microsoft Entra ID User Import", "DomainName:" + domainName + "\n" + failedUsersList.size() + " users got failed during Microsoft Entra ID User import.\nManual Import (One Time)", "", 2, 4);
               ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorid, AZURE_FAILED_USERS_CSV_HEADERS);
               importStatus.put("failedUsersErrorLogId", errorid);
            }
            importStatus.put("addedUsersCount", addedUsersCount);
            importStatus.put("updatedUsersCount", updatedUsersCount);
            importStatus.put("failedUsersCount", failedUsersList.size());
            importStatus.put("status", "success");
         }
         else
         {
            importStatus.put("status", "failure");
            importStatus.put("errorCause", "DOMAIN_ERROR");
            if (userData.has("processedErrorMessage"))
            {
               importStatus.put("errorMessage", userData.getString("processedErrorMessage"));
            }
            else
            {
               // The Graph error body is wrapped under errorMessage, the shape
               // processDomainFailureErrorFromAzure reads.
               importStatus.put("errorMessage", processDomainFailureErrorFromAzure((new JSONObject()).put("errorMessage", userData.getJSONObject("responseJSON"))));
            }
         }
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "Azure:::Error during oneTime import:::", e);
         importStatus.put("status", "failure");
         importStatus.put("errorCause", "INTERNAL_ERROR");
         SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
         if ("MAX_USER_COUNT_EXCEEDED".equals(e.getMessage()))
         {
            // The max-count message is filled with 0 and the effective cap as its two arguments.
            importStatus.put("errorMessage", bnd.getString("sdp.api.error.constraint.max_count", new String[]{"0", String.valueOf(maxUserCount)}));
         }
         else
         {
            importStatus.put("errorMessage", bnd.getString("sdp.api.internalerror"));
         }
      }
      return importStatus;
   }

   /**
    * Syncs each AzureDomain row in turn. For a full sync the domain's groups are refreshed first
    * through the delta path, and then SDPAzureADSyncUtil syncs the users. An exception from
    * syncAzureUsers ends the loop and propagates, so later domains are skipped.
    */
   public void syncUsersFromAllAzureDomains(Boolean isFullSync) throws Exception
   {
      DataObject domainDO = DataAccessUtil.getInstance().get("AzureDomain", (Criteria) null);
      if (domainDO != null && !domainDO.isEmpty())
      {
         Iterator itr = domainDO.getRows("AzureDomain");
         while (itr.hasNext())
         {
            Row domainRow = (Row) itr.next();
            Long domainID = domainRow.getLong("DOMAINID");
            LOGGER.info("Azure:::Importing Azure information of domainID:::" + domainID);
            if (isFullSync)
            {
               UserSyncUtil.getInstance().populateAzureGroups(domainID, false);
            }
            String domainName = domainRow.getString("DOMAINNAME");
            LOGGER.info("Azure:::Importing Azure users of domain:::" + SecurityUtil.getInstance().getMaskedContent(domainName));
            getSDPAzureADSyncUtil().syncAzureUsers(domainID, domainName, isFullSync);
         }
      }
   }

   /**
    * Factory hook that returns a new user sync worker on each call, once per domain in
    * syncUsersFromAllAzureDomains.
    */
   protected SDPAzureADSyncUtil getSDPAzureADSyncUtil() throws Exception
   {
      return new SDPAzureADSyncUtil();
   }

   /**
    * Hook for subclasses; returns null by default.
    */
   protected Long getAzureDomainAccountIdForMSP(JSONObject domainData) throws Exception {
      // With a null account ID, azureOneTimeImport skips the MSP account-name lookup and passes
      // null to the department resolution.
      return null;
   }

   /**
    * Hook called by userAPICall for updates under an MSP license. It receives the body after the
    * user ID has been removed from it, together with that ID, and the base version returns the
    * body unchanged.
    */
   public JSONObject handleInputDataForMSP(JSONObject userInputData, Long userId) throws Exception{
      return userInputData;
   }
}
