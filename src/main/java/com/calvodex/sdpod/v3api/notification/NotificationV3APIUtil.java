/*
 * Holds the shared helpers behind notification APIs attached to module records such as requests,
 * changes, problems, releases and custom modules. It resolves recipient tables and reads or writes
 * To/CC/BCC rows, converts address lists between comma strings and JSON objects, copies
 * attachments between records through internal list and attachment API calls, and hands mail and
 * SMS to NotificationFactory. It also builds and invokes system notifications, and fills reply,
 * forward and notification templates with last-conversation details. Per-request settings travel
 * in a NotificationTransientObject stored on the APIRequest under "notification_transient_object".
 * getInstance(module) can return module-specific subclasses, which may override hooks such as
 * isGroupMail and transformAttachments. Template filling runs getReplyOrNotificationContent, then
 * replaceAllVariables, then replaceConversationDetails, which ends with the single-pass
 * dollar-variable helpers and appendAttachments.
 */
package com.calvodex.sdpod.v3api.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.NotificationHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationV3APIUtil {

	/**
	 * Shared base-class instance, created by the first getInstance() call; replaceAllVariables
	 * reads this field directly rather than calling getInstance().
	 */
	private static NotificationV3APIUtil notificationV3APIUtil = null;
	/**
	 * Lookup from notification entity name to recipient table. It starts empty and is filled on
	 * the first getRecipientTableName call; entities missing from it use the common recipient
	 * table.
	 */
	static final Map<String, String> MODULETORECIPIENTTABLE = new HashMap<String, String>();
	private static Logger logger = Logger.getLogger(NotificationV3APIUtil.class.getName());
	/**
	 * Maps the entity that a template or note belongs to onto the notification entity that owns
	 * its notifications. Several children share one target, for example both "request" and
	 * "request_note" map to "request_notification". The map is wrapped as unmodifiable once the
	 * static block fills it.
	 */
	public static final Map<String, String> CHILD_ENTITY_TO_NOTIFY_ENTITY;
    static {
        Map<String, String> childEntityToNotifyEntity = new HashMap<>();
        childEntityToNotifyEntity.put("request_note", "request_notification");
        childEntityToNotifyEntity.put("request", "request_notification");
        childEntityToNotifyEntity.put("change_note", "change_notification");
        childEntityToNotifyEntity.put("change", "change_notification");
        childEntityToNotifyEntity.put("approval_clarification", "request_notification");
        childEntityToNotifyEntity.put("release", "release_notification");
        childEntityToNotifyEntity.put("problem", "problem_notification");
        childEntityToNotifyEntity.put("cm_base", "cm_notification");
        childEntityToNotifyEntity.put("problem_note", "problem_notification");
        CHILD_ENTITY_TO_NOTIFY_ENTITY = Collections.unmodifiableMap(childEntityToNotifyEntity);
    }
	/**
	 * Lazy creation with no locking; every caller after the first gets the same base instance.
	 */
	public static NotificationV3APIUtil getInstance() {
		if (notificationV3APIUtil == null) {
			notificationV3APIUtil = new NotificationV3APIUtil();
		}
		return notificationV3APIUtil;
	}
	
	/**
	 * Chooses an implementation by substring, so both "request_notification" and "request_draft"
	 * get the request subclass. The "request" test runs first, so a name containing both words
	 * goes to the request class. The subclass's own static getInstance is invoked reflectively,
	 * and any reflection failure propagates as the declared Exception. Null or unmatched names
	 * fall back to the base singleton.
	 */
	public static NotificationV3APIUtil getInstance(String module) throws Exception {
		if (module != null && module.contains("request")) {
			return (NotificationV3APIUtil) Class.forName("com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil").getMethod("getInstance").invoke(null);
		} else if (module != null && module.contains("problem")) {
			return (NotificationV3APIUtil) Class.forName("com.calvodex.sdpod.v3api.notification.problem.ProblemNotificationAPIUtil").getMethod("getInstance").invoke(null);
		}
		return getInstance();
	}
	
	/**
	 * Example: "release_notification" gives "ReleaseNotification_Recipients", while a name not in
	 * the map, such as "change_notification", gives "Notification_Recipients".
	 */
	public String getRecipientTableName(String notifyEntity) {
		// The table is filled only when empty, so later calls reuse the entries added here.
		if(MODULETORECIPIENTTABLE.isEmpty()) {
			MODULETORECIPIENTTABLE.put("request_notification", "RequestNotification_Recipients");
			MODULETORECIPIENTTABLE.put("request_draft", "RequestNotification_Recipients");
			MODULETORECIPIENTTABLE.put("release_notification", "ReleaseNotification_Recipients");
			MODULETORECIPIENTTABLE.put("cm_notification", "CustomModuleNotification_Recipients");
		}
		if (MODULETORECIPIENTTABLE.containsKey(notifyEntity)) {
			return MODULETORECIPIENTTABLE.get(notifyEntity);
		}
		return "Notification_Recipients";
	}
	
	/**
	 * Acts only when the input JSON carries "is_public". In that case it runs an internal UPDATE
	 * on the same entity and id, using a bean that holds only that flag. On success a localized
	 * success message is added to the outer response; on failure the inner call's messages are
	 * copied across. Without the key, the outer response is returned unchanged.
	 */
	public APIResult updateNotificationScope(APIRequest apiRequest, Entity entity) throws Exception {
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if (inputData != null && inputData.has("is_public")) {
			// A fresh bean is used so the update sends the scope flag and no other field values.
			NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(entity);
			notifyBean.setValue("is_public", inputData.optBoolean("is_public"));
			// The inner call reuses the caller's navigation info and user id, so it resolves
			// against the same parent record and runs as the same user.
			APIRequest apirequest = SDPAPIUtil.invokeAPICall(entity.getName(), apiRequest.entityId, EntityOperation.UPDATE, notifyBean, apiRequest.navigationInfo, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, apiRequest.userId, Boolean.FALSE, null, Boolean.valueOf(false));
			if (SDPAPIUtil.isAPICallSuccessfull(apirequest)) {
				EntityMessages messages = new EntityMessages();
				messages.addLocalizedSuccessMessage("sdp.admin.common.updatedsuccessfully");
				apiRequest.er.addMessages(messages);
			} else {
				apiRequest.er.addMessages(apirequest.er.getMessages());
			}
		}
		return new APIResult(apiRequest.er);
	}
	
	/**
	 * Used to fetch the To,CC,BCC address from the recipient table in respective entity to set in NotificationBean.
	 * @param baseTableName
	 * @param recipientTableName
	 * @param notifyID
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public HashMap<String,JSONArray> getRecipientDetails(String baseTableName, String recipientTableName, Long notifyID) throws Exception {
		// The left join keeps the base notification row even when it has no recipient rows; the
		// three arrays then stay empty.
		Criteria critWO = new Criteria(Column.getColumn(baseTableName, "NOTIFICATIONID"), notifyID, QueryConstants.EQUAL);
		SelectQueryImpl notifySQImpl = new SelectQueryImpl(Table.getTable(baseTableName));
		Join woRecipiJoin = new Join(baseTableName, recipientTableName, new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, Join.LEFT_JOIN);
		notifySQImpl.addJoin(woRecipiJoin);
		notifySQImpl.addSelectColumn(Column.getColumn(baseTableName, "NOTIFICATIONID"));
		notifySQImpl.addSelectColumn(Column.getColumn(recipientTableName, "*"));
		notifySQImpl.setCriteria(critWO);
		// Fetches the base row plus every recipient column for the single NOTIFICATIONID given.
		DataObject recipientDo = DataAccessUtil.getInstance().get(notifySQImpl);
		HashMap<String, JSONArray> recipientMap = new HashMap<String, JSONArray>();
		JSONArray ccAddress = new JSONArray();
		JSONArray toAddress = new JSONArray();
		JSONArray bccAddress = new JSONArray();
		
		// If the base table is absent, no notification matched the id, and all three empty arrays
		// are still returned.
		if (recipientDo.containsTable(baseTableName)) {
			Iterator recipIterator = recipientDo.getRows(recipientTableName);
			while (recipIterator.hasNext()) {
				Row recipientRow = (Row) recipIterator.next();
				// TO_CC_BCC is compared case-insensitively; rows with a null or other type value
				// are left out of every list.
				String recipientType = (String) recipientRow.get("TO_CC_BCC");
				String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
				if (recipientType != null && "to".equalsIgnoreCase(recipientType)) {
					toAddress.put(recipientmailID);
				} else if (recipientType != null && "cc".equalsIgnoreCase(recipientType)) {
					ccAddress.put(recipientmailID);
				} else if (recipientType != null && "bcc".equalsIgnoreCase(recipientType)) {
					bccAddress.put(recipientmailID);
				}
			}
		}
		// The map holds the keys "CCADDRESS", "TOADDRESS" and "BCCADDRESS" in every case, each
		// possibly an empty array.
		recipientMap.put("CCADDRESS", ccAddress);
		recipientMap.put("TOADDRESS", toAddress);
		recipientMap.put("BCCADDRESS", bccAddress);
		return recipientMap;
	}
	
	/**
	 * This method will set the value of NotificationBean EMAIL_TO,EMAIL_CC,EMAIL_BCC.
	 * **/
	public void appendRecipientDetails(NotificationBean notifyBean) throws Exception {
		// The base table comes from the identifier field of the bean's own entity, and the
		// recipient table from getRecipientTableName for the same entity name.
		String baseTableName = Entity.getByName(notifyBean.getEntityOrRelationName()).getIdentifierField().getTableName();
		String childTableName = getRecipientTableName(notifyBean.getEntityOrRelationName());
		// getRecipientDetails returns a map with all three keys, so each setter below runs,
		// possibly with an empty array.
		HashMap<String, JSONArray> recipientMap = getRecipientDetails(baseTableName, childTableName, notifyBean.getNotificationID());
		if (recipientMap != null) {
			APIRequest apiRequest=APIContext.getAPIRequest();
            Boolean fromWebClient = false,fromDocTool = false;
            if(apiRequest.getTransientValue("fromWebClient")!=null && (Boolean)apiRequest.getTransientValue("fromWebClient")){
                fromWebClient= true;
            }
            if((apiRequest.getTransientValue("Referer")!=null && apiRequest.getTransientValue("Referer").toString().contains("/ui/api_documentation"))){
                fromDocTool = true;
            }


			// Each stored address goes through emailsFormatter with name lookup, so the bean
			// receives objects like {"email_id": "...", "name": "..."}, with name only for
			// addresses that match a user.
			if (recipientMap.containsKey("TOADDRESS")) {
				notifyBean.setEmailTO(emailsFormatter(recipientMap.get("TOADDRESS"),Boolean.TRUE));
			}
			if (recipientMap.containsKey("CCADDRESS")) {
				notifyBean.setEmailCC(emailsFormatter(recipientMap.get("CCADDRESS"),Boolean.TRUE));
			}
			if (recipientMap.containsKey("BCCADDRESS")) {
				notifyBean.setEmailBCC(emailsFormatter(recipientMap.get("BCCADDRESS"),Boolean.TRUE));
			}
		}
	}
	
	/**
	 * This method will append the respective To,CC,BCC to the recipient table
	 * **/
	public void addNotificationRecipientsInTable(NotificationBean notifyBean, DataObject notifyDO, String emailType, Entity notifyEntity) throws Exception {
		
		// The recipient table is chosen per module, and NOTIFICATIONID is read from the entity's
		// base table inside the same DataObject.
		String recipientsTableName = getRecipientTableName(notifyEntity.getName());  //Module specific recipient table
		String baseTableName = notifyEntity.getIdentifierField().getTableName();
		
		//Getting the email addresses
		List<String> emailidlist = null;
		// emailType must be exactly "TO", "CC" or "BCC", matched case-sensitively. Any other value
		// leaves the list null and adds nothing. Splitting is on bare commas, with no trimming.
		if ("TO".equals(emailType)) {
			emailidlist = Arrays.asList(notifyBean.getEmailTOAsString().split(","));
		} else if ("CC".equals(emailType)) {  //Skip addresses already present in TO
			// The list is copied into an ArrayList because the fixed-size list from Arrays.asList
			// cannot have elements removed. Example: CC "a@x,b@x" with TO "a@x" stores only b@x as
			// CC.
			emailidlist = new ArrayList<>(Arrays.asList(notifyBean.getEmailCCAsString().split(",")));
			emailidlist.removeAll(Arrays.asList(notifyBean.getEmailTOAsString().split(",")));
		} else if ("BCC".equals(emailType)) {  //Skip addresses already present in TO and CC
			// BCC drops addresses already in TO and in CC, so an address listed in all three is
			// stored once, as TO, when TO is processed first.
			emailidlist = new ArrayList<>(Arrays.asList(notifyBean.getEmailBCCAsString().split(",")));
			emailidlist.removeAll(Arrays.asList(notifyBean.getEmailTOAsString().split(",")));
			emailidlist.removeAll(Arrays.asList(notifyBean.getEmailCCAsString().split(",")));
		}

		//Adding the recipient to table
		String emailID = null;
		// Rows are added only to a loaded, non-empty DataObject, because the new row's
		// NOTIFICATIONID is read from its base table.
		if (emailidlist != null && notifyDO != null && !notifyDO.isEmpty()) {
			Column emailColumn = Column.getColumn(recipientsTableName, "RECIPIENT_EMAIL");
			for (int i = 0; i < emailidlist.size(); i++) {
				emailID = emailidlist.get(i);
				// Empty pieces, for example from a trailing comma, are skipped.
				if (emailID != null && !("").equalsIgnoreCase(emailID)) {
					// The lookup matches on RECIPIENT_EMAIL alone, so an address already in the
					// DataObject under any type blocks a second row.
					Criteria emailCrit = new Criteria(emailColumn, emailID, QueryConstants.EQUAL, false);
					Row recpRow = notifyDO.getRow(recipientsTableName, emailCrit);
					if (recpRow == null) {
						Row row = new Row(recipientsTableName);
						// The new row is only added to the DataObject here; persisting it is left
						// to whoever saves notifyDO.
						row.set("NOTIFICATIONID", notifyDO.getFirstValue(baseTableName, "NOTIFICATIONID"));
						row.set("TO_CC_BCC", emailType);
						row.set("RECIPIENT_EMAIL", emailID);
						notifyDO.addRow(row);
					}
				}
			}
		}
	}
	
	/**
	 * This method is to send the SMS notification
	 * 
	 * @param notificationBean
	 * @param notifyTrans
	 * @throws Exception 
	 * **/
	public void sendSMSNotification(NotificationBean notificationBean, NotificationTransientObject notifyTrans) throws Exception {
		// Without a transient object, module and module id stay null and the SMS is sent with no
		// module context.
		String module = null;
		Long moduleId = null;
		if (notifyTrans != null) {
			moduleId = notifyTrans.getModuleId();
			module = notifyTrans.getModule();
		}
		// The bean's TO string is the destination, and its subject and description are the message
		// body. The message ID is stored on the bean only when the sender returns one.
		String messageID = NotificationFactory.getInstance().sendSMSNotification(module, moduleId, notificationBean.getEmailTOAsString(), notificationBean.getSubject(), notificationBean.getDescription(), ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
        if(messageID != null) {
        	logger.log(Level.INFO, "Sms sent : {0}", new Object[] {messageID});
        	notificationBean.setMessageID(messageID);
        }
	}
	
	/**
	 * Copies attachments for a draft reply. It lists the drafts under parentURL and looks only at
	 * the first one returned. If that draft has attachments, the bean's attachments are split into
	 * those already on the draft, which are copied through the attachment API, and any others,
	 * which are kept as given.
	 */
	public void handleDraftAttachments(NotificationBean notifyBean, String parentURL, Long userId ,String entityName) throws Exception {
		JSONArray attachments = notifyBean.getAttachments();
		if (attachments != null && attachments.length() > 0) {
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(parentURL);
			// The list call runs as userId with authorization and validation flags off, and
			// returns drafts under parentURL.
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entityName, null, navInfo, null, null, userId, Boolean.FALSE, Boolean.FALSE, null, null, null, Boolean.FALSE);
			if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
				if (!(JSONObject.NULL).equals(resultJSON)) {
					JSONArray drafts = resultJSON.optJSONArray("drafts");
					if (drafts != null && drafts.length() > 0) {
						JSONObject draft = drafts.optJSONObject(0);
						if (!(JSONObject.NULL).equals(draft) && draft.has("has_attachments") && draft.optBoolean("has_attachments")) {
							// The attachment URL is built as parentURL + "/" + draft id +
							// "/attachments", so parentURL must point at the drafts collection.
							NavigationInfo oldAttachNav = SDPAPIUtil.getNavigationInfo(parentURL + "/" + draft.optString("id") + "/attachments");
							HashMap<Long, JSONObject> parentAttachments = new HashMap<Long, JSONObject>();
							
							// Fills parentAttachments keyed by attachment id with every attachment
							// on that draft, across all pages.
							getAllAttachmentsBasedOnNav(oldAttachNav, parentAttachments, userId, false, false);
					
							ArrayList<Long> attachmentsToCopy = new ArrayList<Long>();
							JSONArray attachArray = notifyBean.getAttachments();
							JSONArray newAttachments = new JSONArray();
							for (int i = 0 ; i<attachArray.length() ; i++) {
								JSONObject attachObj = attachArray.optJSONObject(i);
								if (!(JSONObject.NULL).equals(attachObj)) {
									// optLong gives 0 when an entry has no "id", so such entries
									// fall into newAttachments unless an attachment with id 0
									// exists.
									Long attachmentId = attachObj.optLong("id");
									if (parentAttachments.containsKey(attachmentId)) {
										attachmentsToCopy.add(attachmentId);
									} else {
										newAttachments.put(attachObj);
									}
								}
							}
							
							if (attachmentsToCopy.size() > 0) {
								NavigationInfo newNav = SDPAPIUtil.getNavigationInfo(parentURL);
								// Copying appends the copied attachment objects into
								// newAttachments, alongside the entries kept as given.
								copyAttachmentsToNotificationEntity(Entity.getByName(entityName), null, userId, attachmentsToCopy, newNav, newAttachments);
							}
							// The bean's array is replaced only when the result is non-empty;
							// otherwise the bean keeps its original attachments.
							if (newAttachments.length() > 0) {
								notifyBean.setAttachments(newAttachments);
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Collects every attachment listed under navInfo into outputArr, keyed by id, fetching 100
	 * rows per call. Later entries with the same id overwrite earlier ones, and the map may be
	 * shared across several calls. A URL validation failure or an unsuccessful list call becomes
	 * SDPAPIException 4001 with field "copied_from".
	 */
	public void getAllAttachmentsBasedOnNav(NavigationInfo navInfo, HashMap<Long, JSONObject> outputArr, Long userId, Boolean canSkipAuth, Boolean canSkipValidation) throws Exception {
		
		try {
			APIFrameworkUtil.validateURL(navInfo, null, null);
		} catch (Exception e) {
			throw new SDPAPIException(4001, "copied_from");
		}
		
		JSONObject input = new JSONObject();
		JSONObject listInfo = new JSONObject();
		// start_index is 1-based; each further page moves it by row_count, so pages start at 1,
		// 101, 201 and so on.
		listInfo.put("start_index", 1);
		listInfo.put("row_count", 100);
		input.put("list_info", listInfo);
		
		boolean hasMore = true;
		while(hasMore) {
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("attachment", input, navInfo, null, null, userId, canSkipAuth, Boolean.FALSE, null, null, null, canSkipValidation);
			if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				throw new SDPAPIException(4001, "copied_from");
			}
			JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
			// A JSON-null result ends paging with whatever has been collected so far.
			if ((JSONObject.NULL).equals(resultJSON))	break;
			
			// The response key is taken from the navigation's reference field name, not fixed as
			// "attachments".
			JSONArray attachments = resultJSON.optJSONArray(navInfo.getRefField().getName()); //related field name will be the plural name of the attachment entity main field
			if (attachments != null && attachments.length() > 0) {
				for (int i = 0; i<attachments.length(); i++) {
					JSONObject attachObj = attachments.optJSONObject(i);
					if (!(JSONObject.NULL).equals(attachObj))
						outputArr.put(attachObj.optLong("id"), attachObj);
				}
			}
			// Paging continues only while the response's list_info reports has_more_rows as true.
			hasMore = resultJSON.optJSONObject("list_info").optBoolean("has_more_rows");
			if (hasMore) {
				logger.log(Level.INFO, "Fetching next set of 100 values");
				int currentStartIndex = listInfo.optInt("start_index");
				listInfo.put("start_index", currentStartIndex + 100);
			}
		}
	}

	/**
	 * 
	 * Returns the attachments array for the notification, copying the attachments that belong to the given parent navigations.
	 * @throws Exception 
	 */
	public JSONArray modifyAttachmentsObject(Entity notifyEntity, JSONArray attachArray, Long entityID, Long copiedFromModuleID, Long userId, String copiedFromModule, String parentURL, ArrayList<NavigationInfo> navInfoList) throws Exception {
		if (attachArray != null) {
			
			HashMap<Long, JSONObject> parentAttachments = new HashMap<Long, JSONObject>();
			// A null navInfoList leaves the parent map empty, so nothing is copied and every entry
			// passes through.
			if (navInfoList != null) {
				Iterator itr = navInfoList.iterator();
				while (itr.hasNext()) {
					NavigationInfo navInfo = (NavigationInfo) itr.next();
					getAllAttachmentsBasedOnNav(navInfo, parentAttachments, userId, false, false);
				}
			}
	
			ArrayList<Long> attachmentsToCopy = new ArrayList<Long>();
			JSONArray newAttachments = new JSONArray();
			for (int i = 0 ; i<attachArray.length() ; i++) {
				JSONObject attachObj = attachArray.optJSONObject(i);
				if (!(JSONObject.NULL).equals(attachObj) ) {
					Long attachmentId = attachObj.optLong("id");
					if (parentAttachments.containsKey(attachmentId)) {
						attachmentsToCopy.add(attachmentId);
					} 
					else if(attachmentId!=null){
						newAttachments.put(attachObj);
					}
				}
			}
			if (attachmentsToCopy.size() > 0) {
				// Draft entities are redirected to request_notification, and every "drafts" in the
				// URL becomes "notifications". For example, "/requests/5/drafts" becomes
				// "/requests/5/notifications".
				if(notifyEntity.getName().contains("draft")){
					notifyEntity=Entity.getByName("request_notification");
					parentURL=parentURL.replaceAll("drafts", "notifications");
				}
				NavigationInfo newNav = SDPAPIUtil.getNavigationInfo(parentURL);
				copyAttachmentsToNotificationEntity(notifyEntity, null, userId, attachmentsToCopy, newNav, newAttachments);
			}
			return newAttachments;
		}
		return null;
	}

	/** 
	 * This method will copy given attachment Ids to new attachments array which will be set further in API object.
	 * 
	 * @param notifyEntity - Type of Notification Entity (For which module the attachment is being added)
	 * @param entityId - Actual Notification entity id, or null
	 * @param userId
	 * @param attachmentsToCopy - List of attachment Ids which has to be copied
	 * @param newNav - Navigation info of the notification entity
	 * @param newAttachments - JSONArray of attachments to which the copied attachments are added
	 * @throws Exception
	 * */

	public void copyAttachmentsToNotificationEntity(Entity notifyEntity, Long entityId, Long userId,
			ArrayList<Long> attachmentsToCopy, NavigationInfo newNav, JSONArray newAttachments) throws Exception {
		// Turns on the current request's canSkipAttachmentSourceValidation only for the duration
		// of the copy. The finally block resets it to false even when the copy throws, so later
		// attachment handling in the same request validates as usual. Without a current request
		// the flag is untouched.
		APIRequest currRequest = APIContext.getAPIRequest();
		try {
			if(currRequest != null) {
				getNotificationTransientObject(currRequest).setCanSkipAttachmentSourceValidation(true);
			}
			copyAttachmentsToNotificationEntity(notifyEntity, entityId, userId, attachmentsToCopy, newNav, newAttachments, null);
		} finally {
			if(currRequest != null) {
				getNotificationTransientObject(currRequest).setCanSkipAttachmentSourceValidation(false);
			}
		}
	}
	
	public void copyAttachmentsToNotificationEntity(Entity notifyEntity, Long entityId, Long userId,
			ArrayList<Long> attachmentsToCopy, NavigationInfo newNav, JSONArray newAttachments, String sourceModule) throws Exception {
		// Delegates to AttachmentUtil.handleAttachments for the "attachments" field. A single
		// copied object is wrapped in an array, and a collection is converted, before being
		// appended to newAttachments in place.
		APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachmentsToCopy, newNav, notifyEntity, entityId, userId, "attachments", sourceModule);
		Object resultData = apiResult.er.getData();
		if (resultData != null) {
			JSONArray copiedAttachments = resultData instanceof JSONObject ? new JSONArray().put(resultData) : new JSONArray(resultData);
			newAttachments.putAll(copiedAttachments);
		}
		// A FAILED status is only logged with its response_status; nothing is thrown, so callers
		// continue with whatever was appended.
		if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
			logger.log(Level.SEVERE, "Error while copying attachments to notification: {0}", new Object[]{apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status")});
		}
	}
	
	/**
	 * Returns the request's transient object, creating and storing one on first use, so every
	 * later call in that request shares the same instance. With a null request, a fresh object is
	 * returned and not stored anywhere.
	 */
	public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest) {
		NotificationTransientObject notifyTrans = new NotificationTransientObject();
		if (apiRequest != null) {
			notifyTrans = (NotificationTransientObject) apiRequest.getTransientValue("notification_transient_object");
			if (notifyTrans == null) {
				notifyTrans = new NotificationTransientObject();
				apiRequest.setTransientValue("notification_transient_object", notifyTrans);
			}
		}
		return notifyTrans;
	}
	/**
	 * To send mail notification
	 * */
	public void sendMailNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception {
		Long queueID = null, userID = null, moduleID = null;
		String inReplyTo = null, sender = null, reportTitle = null, module = null;
		Boolean isSystemNotification = Boolean.FALSE;
		ArrayList<Long> attachIDs = new ArrayList<>();
		HashMap inlineAttachments = null;
        // Partial sending defaults to true when no transient object is supplied.
        boolean sendPartial = true;
		if (notifyTrans != null) {
			queueID = notifyTrans.getQueueId();
			moduleID = notifyTrans.getModuleId();
			module = notifyTrans.getModule();
			inReplyTo = notifyTrans.getInReplyTo();
			inlineAttachments = notifyTrans.getInlineAttachments();
            sendPartial = notifyTrans.getSendPartial();
		}
		// A null system-notification flag on the bean is treated as false.
		isSystemNotification = Boolean.TRUE.equals(notifyBean.getIsSystemNotification());
		String toAddress = notifyBean.getEmailTOAsString(), ccAddress = notifyBean.getEmailCCAsString(), bccAddress = notifyBean.getEmailBCCAsString(), subject = notifyBean.getSubject(), content = notifyBean.getDescription(), contentType = notifyBean.getContentType();
		JSONArray attachments = notifyBean.getAttachments();
		if (attachments != null && attachments.length() > 0) {
			for (Object attachObj : attachments) {
				// Each attachment entry must be a JSONObject with a numeric "id"; getLong throws
				// otherwise.
				attachIDs.add(((JSONObject)attachObj).getLong("id"));
			}
		}
		
		OutgoingMailBuilder builder = new OutgoingMailBuilder();
        
		// sender, userID and reportTitle are still null at this point, so the mail is built with
		// them unset.
		OutgoingMail outgoingMail = builder.setSender(sender).setToAddress(toAddress).setTitle(subject).setDescription(content).setCcAddress(ccAddress).setBccAddress(bccAddress).setContentType(contentType).setAttachmentIds(attachIDs).setUserId(userID).setSystemNotification(isSystemNotification).setQueueId(queueID).setInReplyTo(inReplyTo).setReportTitle(reportTitle).setModule(module).setModuleId(moduleID).setInlineAttachments(inlineAttachments).setSendPartial(sendPartial).build();
        String messageID = NotificationFactory.getInstance().sendMail(outgoingMail);
        if(messageID != null) {
        	notifyBean.setMessageID(messageID);
        }
	}
	
	/**
	 * Attachments may be copied only from the module's own folder, when a non-blank module is
	 * given, and from the "notification_template" folder.
	 */
	protected List<String> getAllowedFileAttachmentsDirForCopy(String module) {
		List<String> allowedDirectoryNames = new ArrayList<String>();
		if(module != null && !module.isBlank()) {
			allowedDirectoryNames.add(AttachmentUtil.getInstance().getFolderNameForModule(module));
		}
		allowedDirectoryNames.add("notification_template");
		return allowedDirectoryNames;
	}
	
	/**
	 * For callers who are not technicians, ISPUBLIC = true is ANDed onto the query's criteria, or
	 * becomes the criteria when none exist. Technicians' queries keep their criteria unchanged.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, String tableName) throws Exception {
		if(query != null) {
			Criteria queryCriteria = query.getCriteria();
			if(!ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
			Criteria requesterCriteria = new Criteria(Column.getColumn(tableName, "ISPUBLIC"),Boolean.TRUE,QueryConstants.EQUAL);
				if(queryCriteria != null) {
					queryCriteria = queryCriteria.and(requesterCriteria);
				} else {
					queryCriteria = requesterCriteria;
				}
			}
			query.setCriteria(queryCriteria);
		}	
	}
	
	/**
	 * Joins the lowercased email ids of the given to/cc addresses into a comma separated String
	 * @param toCCAddress
	 * @throws Exception 
	 * **/
	public String toCCAddressFormatter(JSONArray toCCAddress) throws Exception  {
		Set<String> emailIds = new HashSet<>();
		if (toCCAddress != null && !toCCAddress.isEmpty()) {
			for(int i=0;i<toCCAddress.length();i++) {
				String email = toCCAddress.optJSONObject(i, new JSONObject()).optString("email_id", null);
				if(email != null) {
					emailIds.add(email.toLowerCase());
				}
			} 
		}
		return String.join(",", emailIds);
	}
	
	/**
	 * To convert the JSONArray email address to JSONArray email id format
	 * @param emailArray
	 * @param needUsernameInJSON
	 * @throws Exception
	 * */
	public JSONArray emailsFormatter(JSONArray emailArray,Boolean needUsernameInJSON) throws Exception{
		JSONArray formattedEmailArray = new JSONArray();
		JSONObject emailIdJson = null;
		for(int i=0; i<emailArray.length(); i++){
			emailIdJson = new JSONObject();
			String mail = emailArray.optString(i);
			// The trim is used only to detect blank entries; the stored address keeps any
			// surrounding spaces.
			if(mail!=null && !"".equals(mail.trim())){
				if(mail.contains(">") && mail.contains("<")){
					int firstIndex = mail.indexOf("<");
					int lastIndex = mail.lastIndexOf(">");
					mail = mail.substring(firstIndex + 1, lastIndex);
				}
				emailIdJson.put("email_id", mail);
				if(needUsernameInJSON){
					Long userID = ServiceDeskUtil.getInstance().getUserIdForMail(mail);
					if(userID != null){
						String name = ServiceDeskUtil.getInstance().getUserName(userID);
						emailIdJson.put("name",name);
					}
				}
				formattedEmailArray.put(emailIdJson);
			}
		}
		return formattedEmailArray;
	}
	
	/**
	 * To convert the String email address to JSONArray email id format
	 * @param emailArray
	 * @throws Exception
	 * */
	public JSONArray emailIdsFormatter(String emailArray) throws Exception{
		// Shortcut that formats addresses without looking up user names.
		return emailIdsFormatter(emailArray, Boolean.FALSE);
	}
	
	/**
	 * To convert the String email address to JSONArray email id format
	 * @param emailArray
     * @param needUsernameInJSON
	 * @throws Exception
	 * */
	public JSONArray emailIdsFormatter(String emailArray, Boolean needUsernameInJSON) throws Exception{
		JSONArray emailIdsArray = new JSONArray();
		
		for(String email : emailArray.toLowerCase().split(","))
		{
			emailIdsArray.put(email);
		}
		return emailsFormatter(emailIdsArray,needUsernameInJSON);
	}
	
	/**To get the notification bean of the current request*/ 
	public NotificationBean getNotificationBean(String moduleName, String entityName) throws Exception {
	    NotificationBean notifyBean = null;
		APIRequest notifyRequest = APIContext.getAPIRequest();
		Long notifyID = notifyRequest.entityId;
		Long moduleID = notifyRequest.navigationInfo.getParentId();
		String urlPath = "/" + moduleName + "/" + moduleID + "/notifications" ;
    	APIRequest newAPIRequest=SDPAPIUtil.invokeGetAPI(entityName, notifyID, urlPath, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false), null);
        notifyBean= (NotificationBean) newAPIRequest.er.getData();
        return notifyBean;
	}
	
	/**
	 * Returns the configured outgoing address's email, or null when "outgoing_address" is missing
	 * or JSON null; optString gives "" when the object has no email.
	 */
	public String getSenderEmailId() throws Exception {
		JSONObject outgoingMailDetailsObj = MailUtilities.getInstance().getOutgoingEmailAddress();
		if(outgoingMailDetailsObj.has("outgoing_address") && !(JSONObject.NULL.equals(outgoingMailDetailsObj.optJSONObject("outgoing_address")))) { 
			return outgoingMailDetailsObj.getJSONObject("outgoing_address").optString("email");
		}
		return null;
		
	}
	
	/**
	 * Defaults for system-sent notifications: triggers do not fire, notification types are not
	 * replaced, no module history is written, and the module and id point at the parent record.
	 */
	public NotificationTransientObject getDefaultTransientForNotification(String entity, Long entityId) throws Exception {
		NotificationTransientObject notifyTrans = new NotificationTransientObject();
		notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
		notifyTrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
		notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
		notifyTrans.setModule(entity);
		notifyTrans.setModuleId(entityId);
		return notifyTrans;
	}
	
	/**
	 * The parent name is lowercased before lookup, and the path uses the entity's plural name, as
	 * "/<plural>/<id>/notifications".
	 */
	public String getDefaultURLPathForNotification(String parentEntity, Long parentEntityId) {
		Entity entity = Entity.getByName(parentEntity.toLowerCase());
		return "/"+entity.getPluralName() + "/" +parentEntityId+"/notifications";
		
	}
	
	/**
	 * Any name starting with "cm_" is folded into "cm_base" and so resolves to cm_notification.
	 * Names with no mapping return null.
	 */
	public Entity getNotificationEntityBasedOnChild(String childEntityName) {
		if(childEntityName.startsWith("cm_")){
			childEntityName="cm_base";
		}
	    if (CHILD_ENTITY_TO_NOTIFY_ENTITY.containsKey(childEntityName)) {
	        return Entity.getByName(CHILD_ENTITY_TO_NOTIFY_ENTITY.get(childEntityName));
	    }
	    return null;
	}
	
	/**
	 * Overload with no attachments to copy, no stored-description override and no caller transient
	 * map.
	 */
	public Boolean sendSystemNotificationsUsingAPI(String subject, String content, String parentEntity, Boolean isPublic, Long parentEntityId, Entity entity , String  notificationType, String toAddress, String contentType, String ccAddress, String mode) throws Exception {
		return sendSystemNotificationsUsingAPI(subject, content, parentEntity, isPublic, parentEntityId, entity, notificationType, toAddress, contentType, ccAddress, mode, null, null, null);
	}
	
	/**
	 * Copies only attachments whose source module maps to an allowed folder, meaning the parent
	 * module's own folder or notification_template. The copy runs as the system user under
	 * reqPath. Returns an empty array when nothing qualifies.
	 */
	private JSONArray copySystemNotificationAttachments(Entity entity, String parentEntity, String reqPath, HashMap<Long,String> attachmentDetail) throws Exception {
		JSONArray copiedAttachments= new JSONArray();
		if(attachmentDetail != null && attachmentDetail.size() > 0) {
			ArrayList<Long> allowedAttachIDs = new ArrayList<Long>();
			List<String> allowedModulesToCopy = getAllowedFileAttachmentsDirForCopy(parentEntity);
			for(Long attachID: attachmentDetail.keySet()) {
				// The map's value is the attachment's source module, and it is turned into a
				// folder name before the allow-list check.
				if(allowedModulesToCopy.contains(AttachmentAPIUtil.getInstance().getFolderNameForModule(attachmentDetail.get(attachID)))) {
					allowedAttachIDs.add(attachID);
				}
			}
			if(allowedAttachIDs.size() > 0) {
				NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);  // Getting the navigation path
				copyAttachmentsToNotificationEntity(entity, null, ServiceDeskUtil.getInstance().getSystemUser(), allowedAttachIDs, navigationInfo, copiedAttachments);
			}
		}
		return copiedAttachments;
	}
	
	/**
	 * Overload without a separate stored description.
	 */
	public Boolean sendSystemNotificationsUsingAPI(String subject, String content, String parentEntity, Boolean isPublic, Long parentEntityId, Entity entity , String  notificationType, String toAddress, String contentType, String ccAddress, String mode, HashMap<Long,String> copyAttachmentDetail, HashMap transientMap) throws Exception {
		return sendSystemNotificationsUsingAPI(subject, content, parentEntity, isPublic, parentEntityId, entity, notificationType, toAddress, contentType, ccAddress, mode, copyAttachmentDetail, null, transientMap);
	}
	/**
	 * Sends a system notification through an internal add API call as the system user.
	 * 
	 * @param subject
	 * @param content
	 * @param parentEntity
	 * @param isPublic
	 * @param parentEntityId
	 * @param entity
	 * @return
	 * @throws Exception
	 */
	public Boolean sendSystemNotificationsUsingAPI(String subject, String content, String parentEntity, Boolean isPublic, Long parentEntityId, Entity entity , String  notificationType, String toAddress, String contentType, String ccAddress, String mode, HashMap<Long,String> copyAttachmentDetail,String modifiedDescription, HashMap transientMap) throws Exception {
		NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(entity);
		notifyBean.setSubject(subject);
		notifyBean.setDescription(content);
		NotificationTransientObject notifyTrans = null;
		// A caller map without a transient object gets defaults from the module-specific util. A
		// missing map is replaced by a new one. Either way the transient object is put into the
		// map before the call.
		if(transientMap!=null) {
			if(transientMap.containsKey("notification_transient_object")) {
				notifyTrans = (NotificationTransientObject) transientMap.get("notification_transient_object");
			}
			else {
				notifyTrans = NotificationV3APIUtil.getInstance(parentEntity).getDefaultTransientForNotification(parentEntity,parentEntityId);
			}
		}else {
			transientMap = new HashMap<>();
			notifyTrans = NotificationV3APIUtil.getInstance(parentEntity).getDefaultTransientForNotification(parentEntity,parentEntityId);
		}
		notifyBean.setIsSystemNotification(Boolean.TRUE);
		notifyBean.setNotificationType("system_notification");
		notifyBean.setIsPublic(isPublic);
		// toAddress is a comma-separated string and must be non-null; CC is set only when
		// supplied, and BCC is left unset.
		notifyBean.setEmailTO(getInstance().emailIdsFormatter(toAddress));
		if(ccAddress != null) {
			notifyBean.setEmailCC(getInstance().emailIdsFormatter(ccAddress));
		}
		if(copyAttachmentDetail != null) {
			// Attachment copying targets the parent's notifications URL, so copies land on the
			// notification entity rather than the parent record.
			notifyBean.setAttachments(copySystemNotificationAttachments(entity, parentEntity, getDefaultURLPathForNotification(parentEntity, parentEntityId), copyAttachmentDetail));
		}
		// The alternate description goes onto the transient object, not the bean, so the mail body
		// and the stored description can differ.
		if(modifiedDescription != null) {
			notifyTrans.setDbDescription(modifiedDescription);
		}
		notifyBean.setMode(mode);
		notifyBean.setContentType(contentType);
		// For MSP or SCP setups the subject and description are passed for modification with
		// encode flags {false, true}. Results are applied only when an array comes back, with
		// index 0 as subject and 1 as description.
		if(ServiceDeskUtil.isMSPOrSCP()) {
			boolean encodeArr[]= {false,true};
			String[] notifContent = MSPFactory.getMSPDeskUtil().modifyNotificationContentForMSP(new String[] {notifyBean.getSubject(),notifyBean.getDescription()},parentEntity,parentEntityId,entity,encodeArr);
			if(notifContent!=null) {
				notifyBean.setSubject(notifContent[0]);
				notifyBean.setDescription(notifContent[1]);
			}
		}
		// The add handler reads the transient object from this map, so this put must come before
		// the call below.
		transientMap.put("notification_transient_object", notifyTrans);
		InternalAPICallDetail.InternalAPICallResult internalAPICallResult= InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(entity, notifyBean)
																.setAPIURL(NotificationV3APIUtil.getInstance(parentEntity).getDefaultURLPathForNotification(parentEntity, parentEntityId))
																.setTransientObj(transientMap)
																.setUserId(ServiceDeskUtil.getInstance().getSystemUser())
																.buildAndInvoke();
		if (internalAPICallResult.isAPICallSuccessfull()) {
			logger.log(Level.INFO,"Sending notification successful for notifyType : {0} for entityId : {1}" , new Object[]{notificationType,parentEntityId});
			return Boolean.TRUE;
		}
		else {
			logger.log(Level.SEVERE,"Sending notification failed for notifyType : {0} for entityId : {1} with response : {2}", new Object[]{notificationType,parentEntityId,internalAPICallResult.getResultJSON()});

		}
		return Boolean.FALSE;
	}
	
	public APIRequest invokeReplyOrNotificationTemplateAPI(String opName, Long repOrNotifyTemplateID) throws Exception {
		return invokeReplyOrNotificationTemplateAPI(opName, repOrNotifyTemplateID, null, null );
	}
	
	public APIRequest invokeReplyOrNotificationTemplateAPI(String opName, Long repOrNotifyTemplateID, String module, String notifyType) throws Exception {
	    return invokeReplyOrNotificationTemplateAPI(opName, repOrNotifyTemplateID, module, notifyType, false);
	}
	
	/**
	 * With an id, the template is fetched directly, honouring canSkipAuth. Without an id, reply
	 * templates are rejected with 4007, and notification templates are listed by module and type,
	 * limited to the fields below.
	 */
	public APIRequest invokeReplyOrNotificationTemplateAPI(String opName, Long repOrNotifyTemplateID, String module, String notifyType, boolean canSkipAuth) throws Exception {
		if(repOrNotifyTemplateID != null) {
			return SDPAPIUtil.invokeGetAPI(opName,repOrNotifyTemplateID,null,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),Boolean.valueOf(canSkipAuth),Boolean.valueOf(true),Boolean.valueOf(false),null);
		}
		else if("reply_template".equals(opName))
		{
			throw new SDPAPIException(4007);
		}
		// Search criteria: module is <module>, with a child condition ANDing type is <notifyType>.
		JSONObject search_cri = new JSONObject().put("field","module").put("condition","is").put("value",module);
		JSONArray child_cri = new JSONArray();
		child_cri.put(new JSONObject().put("field","type").put("condition","is").put("value",notifyType).put("logical_operator","and"));
		search_cri.put("children",child_cri);

		ArrayList<String> fieldsRequired= new ArrayList<>();
		fieldsRequired.add("id");
		fieldsRequired.add("type");
		fieldsRequired.add("mode");
		fieldsRequired.add("subject");
		fieldsRequired.add("content");
		fieldsRequired.add("module");
		fieldsRequired.add("isenabled");
		fieldsRequired.add("display_name");

		//Multiple module condition to be handled in MSP

		if(ServiceDeskUtil.getInstance().isMSPOrSCP()) {
			HashMap mspTransObject= new HashMap<>();
			Long woid= APIContext.getURIContext() != null ? APIContext.getURIContext().entityId : null ;
			mspTransObject.put("module",module);
			mspTransObject.put("notifyType",notifyType);
			mspTransObject.put("woID",woid);
			JSONObject listInfo= new JSONObject().put("search_criteria",search_cri).put("fields_required",fieldsRequired);
			return SDPAPIUtil.invokeListAPICall("notification_template",new JSONObject().put("list_info",listInfo) , null , null , null ,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), Boolean.valueOf(false) , Boolean.valueOf(false), null  ,null ,mspTransObject,Boolean.valueOf(false));
		}
		return SDPAPIUtil.invokeListAPICall("notification_template",new JSONObject().put("search_criteria",search_cri).put("fields_required",fieldsRequired) , null , ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), Boolean.valueOf(false),Boolean.valueOf(false));
	}

	/**
	 * Wrapper method for getting JSONObject[] of array
	 * 
	 * @param module
	 * @param notifType
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public JSONObject[] getNotificationJSON(String module, String notifType ) throws Exception{
		JSONObject search_cri = new JSONObject().put("field","module").put("condition","=").put("values",module).put("logical_operator","AND");
		JSONArray child_cri = new JSONArray();
		child_cri.put(new JSONObject().put("field","type").put("condition","=").put("values",notifType).put("logical_operator","and"));
		search_cri.put("children",child_cri);
		APIRequest apiReq= SDPAPIUtil.invokeListAPICall("notification_template",new JSONObject().put("search_criteria",search_cri) , null , ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true) ,Boolean.valueOf(false));
		return (JSONObject[]) apiReq.er.getData();
	}
	
	/**
	 * True only when the stored notification is a draft and its sender is userId; a null bean or a
	 * null sender gives false.
	 */
	public boolean validateDraftOperation(NotificationBean notifOldBean, Long userId) throws Exception {
		if(notifOldBean != null) {
			Boolean isDraft = notifOldBean.getIsDraft();
			Long senderId = notifOldBean.getSenderID();
			if(isDraft && senderId != null && senderId.equals(userId)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Fetches at most one id from the list API at apiURL, with authorization skipped and keys
	 * tracked. Returns true when the call succeeds and yields at least one row.
	 */
	public boolean getIsDraftAvailable(String module, Long moduleId, String apiURL, Long userId) throws Exception {
		JSONObject listInfo = new JSONObject();
		JSONArray fieldsReq = new JSONArray();
		fieldsReq.put("id");
		listInfo.put("fields_required", fieldsReq);
		listInfo.put("row_count", "1");
		InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName(module),listInfo).setUserId(userId).setSkipAuthorization(true).setTrackKeys(Boolean.TRUE).setAPIURL(apiURL).buildAndInvoke();
		if (internalAPICallResult.isAPICallSuccessfull() && ((JSONObject[]) internalAPICallResult.getApiRequest().er.getData()).length > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * With onlyMail set, returns the sender's email, or null when it is blank. Otherwise a
	 * non-system sender becomes "<HTML-encoded name> : <b>email</b>", or just the name when there
	 * is no email. The system user becomes the product name, followed by the outgoing address when
	 * one is configured.
	 */
	public String getSenderEmail(NotificationBean notifyBean, Boolean onlyMail, EntityBeanObject bean) throws Exception {
		Long senderId = notifyBean != null ? notifyBean.getSenderID() : null;
		if (onlyMail) {
			String emailId = ServiceDeskUtil.getInstance().getUserEMailID(senderId);
			if (emailId != null && !("").equals(emailId)) {
				return emailId;
			} 
			return null;
		}
		
		if (!ServiceDeskUtil.getInstance().getSystemUser().equals(senderId) ) {
			String emailId = ServiceDeskUtil.getInstance().getUserEMailID(senderId);
			String userName = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(senderId));
			if (emailId != null && !("").equals(emailId)) {
				return userName + " : <b>" + emailId + "</b>";
			} 
			return userName;
		} else {
			String outGoingMail = getOutGoingMailId();
			if (outGoingMail != null && !("").equals(outGoingMail)) {
				return SDDataManager.getInstance().getProductName() + " : <b>" + outGoingMail + "</b>";
			} 
			return SDDataManager.getInstance().getProductName();
		}
	}
	
	/**
	 * Unlike getSenderEmailId, this reads outgoing_address with getJSONObject and getString, which
	 * throw when it is not an object or has no email.
	 */
	public static String getOutGoingMailId() throws Exception {
		JSONObject outgoingMailDetailsObj = MailUtilities.getInstance().getOutgoingEmailAddress();
		if (outgoingMailDetailsObj.has("outgoing_address")) {
			return outgoingMailDetailsObj.getJSONObject("outgoing_address").getString("email");
		}
		return null;
	}
	
	/**
	 * Builds a display string of addresses from entries that are either objects with email_id or
	 * plain strings. A user with a name becomes "Name : <b>mail</b> ", with the name HTML-encoded
	 * when canEncode is set; anything else is the bare address. Example: ["a@x","b@x"] where only
	 * a@x is a named user "A" gives "A : <b>a@x</b> ,b@x".
	 */
	public String constructToAddressWithName(JSONArray mailAddress, Boolean canEncode) throws Exception {
		StringBuffer finalAddress = new StringBuffer();
		if (mailAddress != null) {
			for (int i = 0; i < mailAddress.length(); i++) {
				Object mailObj = mailAddress.opt(i);
				String mailId = null;
				if (mailObj != null && !(mailObj.equals(JSONObject.NULL))) {
					if (mailObj instanceof JSONObject) {
						mailId = ((JSONObject) mailObj).getString("email_id");
					} else if (mailObj instanceof String) {
						mailId = mailObj.toString();
					}
				}
				if (mailId != null && !("").equals(mailId.trim())) {
					Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
					if (userId != null) {
						String userName = ServiceDeskUtil.getInstance().getUserName(userId);
						if (userName != null && !("").equals(userName)) {
							userName = canEncode ? IAMEncoder.encodeHTML(userName) : userName;
							finalAddress.append(userName + " : <b>" + mailId + "</b> ");
						} else {
							finalAddress.append(mailId);
						}
					} else {
						finalAddress.append(mailId);
					}
					// The separator is skipped only for the array's last index, regardless of
					// which entries were blank.
					if (i != mailAddress.length() - 1) {
						finalAddress.append(",");
					}
				}
			}
		}
		return finalAddress.toString();
	}
	
	/**
	 * Merges newArray into oldArray by keyToCheck, mutating and returning oldArray. When oldArray
	 * is empty or null, newArray itself is returned, which may be null. Example: old [{"id":1}]
	 * with new [{"id":1},{"id":2}] gives [{"id":1},{"id":2}].
	 */
	public JSONArray checkAndAppendArray(JSONArray newArray, JSONArray oldArray, String keyToCheck) {
		oldArray = oldArray == null ? new JSONArray() : oldArray;
		if (oldArray.length() == 0) {
			oldArray = newArray;
		} else if (newArray != null && newArray.length() > 0) {
			for (int i = 0; i < newArray.length(); i++) {
				JSONObject obj = newArray.optJSONObject(i);
				if (!(JSONObject.NULL).equals(obj) && !checkForDuplicateValues(oldArray, obj.optString(keyToCheck), keyToCheck)) {
					oldArray.put(obj);
				}
			}
		}
		return oldArray;
	}
	
	/**
	 * A blank valueToCheck never counts as a duplicate, so objects with a blank key are always
	 * appended by checkAndAppendArray.
	 */
	public boolean checkForDuplicateValues(JSONArray attachArray, String valueToCheck, String keyToCheck) {
		if(attachArray != null && attachArray.length() > 0) {
			for (int i = 0; i < attachArray.length(); i++) {
		        JSONObject obj = attachArray.optJSONObject(i);
		        if (!(JSONObject.NULL).equals(obj)) {
			        if (valueToCheck != null && !("").equals(valueToCheck.trim()) && valueToCheck.equals(obj.optString(keyToCheck))) {
					return true;
			        }
		        } 
		    }
		}
		return false;
	}
	
	/**
	 * Sets "to" to the sender's address, with the name looked up. Nothing is set when the sender
	 * has no email or the address is literally "System".
	 */
	public void appendToAddress(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson, String mode) throws Exception {
		if (notifyBean != null) {
			String senderMail = getSenderEmail(notifyBean, Boolean.TRUE, bean);
			if (senderMail != null && !("").equals(senderMail.trim()) && !("System").equalsIgnoreCase(senderMail)) {
				resultJson.put("to", emailsFormatter(new JSONArray().put(senderMail), Boolean.TRUE)); 
			} 
		}
	}
	
	/**
	 * Builds "cc" from TO followed by CC, dropping repeated email_id values. System and group mail
	 * ids are then removed.
	 */
	public void appendCCAddress(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson) throws Exception {
		if (notifyBean != null) {
			JSONArray ccAddresses = new JSONArray();
			// With an empty starting array, checkAndAppendArray returns the bean's TO array
			// itself, so the CC merge appends into that array.
			ccAddresses = checkAndAppendArray(notifyBean.getEmailTO(), ccAddresses, "email_id");
			ccAddresses = checkAndAppendArray(notifyBean.getEmailCC(), ccAddresses, "email_id");
			
			JSONArray modifiedCCAddress = removeApplicationMailIdsFromList(ccAddresses, Arrays.asList(new String[] {"system", "group"}));
			resultJson.put("cc", modifiedCCAddress);
		}
	}
	
	/* Subclasses can override this method to filter out group mails */
	public boolean isGroupMail(String email) throws Exception {
		return Boolean.FALSE;
	}
	
	/**
	 * Keeps only objects with a non-empty email_id that are neither system mail, when "system" is
	 * in attr, nor group mail, when "group" is in attr. Non-object entries are dropped. A null
	 * list returns null.
	 */
	public JSONArray removeApplicationMailIdsFromList(JSONArray mailList, List<String> attr) throws Exception {
		Boolean ignoreSystemMail = attr.contains("system");
		Boolean ignoreGroupMail = attr.contains("group");
		if (mailList != null) {
			JSONArray modifiedArray = new JSONArray();
			for (int i = 0; i < mailList.length(); i++) {
				JSONObject obj = mailList.optJSONObject(i);
				if (!(JSONObject.NULL).equals(obj)) {
					String mail = obj.optString("email_id");
					Boolean isSystemMail = ignoreSystemMail && MailUtilities.getInstance().checkIfSystemMailId(mail);
					Boolean isGroupMail = ignoreGroupMail && isGroupMail(mail);
					if (mail != null && !("").equals(mail) && !isSystemMail && !isGroupMail) {
						modifiedArray.put(obj);
					}
				}
			}
			return modifiedArray;
		}
		return null;
	}
	
	/**
	 * For "to" and "cc" of the bean, filters out system and group addresses and writes the result
	 * into resultJson. A missing list yields null, and org.json's put with a null value removes
	 * that key.
	 */
	protected void appendOwnNotificationRecipients(NotificationBean bean, JSONObject resultJson) throws Exception {
		for (String type : Arrays.asList(new String[] {"to", "cc"})) {
			JSONArray recipients = bean.optJSONArray(type);
			recipients = checkAndAppendArray(recipients, new JSONArray(), "email_id");
			recipients = removeApplicationMailIdsFromList(recipients, Arrays.asList(new String[] {"system", "group"}));
			resultJson.put(type, recipients);
		}
	}

	/**
	 * Overload that searches the description itself for attachment variables.
	 */
	public String appendAttachments(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson, String description, String notificationType, Boolean lastConv) throws Exception {
		return appendAttachments(notifyBean, bean, resultJson, description, notificationType, lastConv, null);
	}
	
	/**
	 * Handles $notification.attachments and $description.attachments in template content.
	 * When presentAttachVars is non-null, it is taken as the set of attachment variables present
	 * in the description instead of searching the description, and the variable is removed from
	 * the description only when it is in that set.
	 */
	public String appendAttachments(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson, String description, String notificationType, Boolean lastConv, Set<String> presentAttachVars) throws Exception {
		// Without a hint, presence is checked on the description itself
		boolean hintProvided = (presentAttachVars != null);
		// Attachments already present in resultJson are the starting set that new ones are merged
		// into, with duplicates matched on "id".
		JSONArray attachments = resultJson.has("attachments") ? resultJson.optJSONArray("attachments") : null;
		if (description != null && !("").equals(description)) {
			ArrayList<String> supportedAttachVariables = new ArrayList<>();
			// $notification.attachments is handled only for the last conversation;
			// $description.attachments is handled in every case.
			if (lastConv) {
				supportedAttachVariables.add("$notification.attachments");
			}
			supportedAttachVariables.add("$description.attachments");
			for (String var : supportedAttachVariables) {
				boolean descContains = hintProvided ? presentAttachVars.contains(var)
						: description.contains(var);
				// Forward templates pull notification attachments even when the variable is
				// absent. Example: type "Forward_ConversationDetails", a non-null notifyBean and
				// no variables in the text include the notification's attachments but not the
				// record's.
				Boolean considerAttachment = descContains || (notificationType != null &&
						notificationType.toLowerCase().contains("forward"));
				// For record attachments, a forward counts only when there is no notification
				// bean.
				Boolean considerAttachmentForDescription = descContains ||
						(notificationType != null && notifyBean == null &&
								notificationType.toLowerCase().contains("forward"));
				if ("$description.attachments".equals(var) && considerAttachmentForDescription && bean != null) {
					attachments = checkAndAppendArray(bean.optJSONArray("attachments"), attachments, "id");
				} else if ("$notification.attachments".equals(var) && considerAttachment) {
					// Without a notification bean, "notification" attachments fall back to the
					// record bean's attachments.
					if (notifyBean == null && bean != null) {
						attachments = checkAndAppendArray(bean.optJSONArray("attachments"), attachments, "id");
					} else if (notifyBean != null) {
						attachments = checkAndAppendArray(notifyBean.getAttachments(), attachments, "id");
					}
				}
				// Skip removing variables that are known to be absent
				if (hintProvided && !descContains) {
					// With a hint, variables known to be absent are not stripped, which avoids a
					// regex pass over the text.
					continue;
				}
				// "$" is escaped to "\$" so the variable works as a regex. The dot is left
				// unescaped, so it matches any character, and every match is removed.
				String regEx = RegExUtils.replaceAll(var, "\\$", "\\\\\\$");
				description = RegExUtils.replaceAll(description, regEx, "");
			}
			// resultJson is updated only when the merged array is non-empty, and then
			// has_attachments is set to true.
			if (attachments != null && attachments.length() > 0) {
				resultJson.put("attachments", attachments);
				resultJson.put("has_attachments", Boolean.TRUE);
			}
		}
		return description;
	}
	
	/**
	 * Fetches the template by id. A notification template supplies subject, content and mode,
	 * defaults templateType to its own type, and puts its id into the result. Other templates
	 * supply only a description, with an empty subject and "E-Mail" mode. Both then go through
	 * replaceAllVariables.
	 */
	public JSONObject getReplyOrNotificationContent(NotificationBean notifyBean, String opName, EntityBeanObject bean, Long repOrNotifyTemplateID, String templateType, Boolean canSkipAuth) throws Exception {
		JSONObject replyOrNotificationContentJson = new JSONObject();
		APIRequest repOrNotifyAPIRequest = NotificationV3APIUtil.getInstance().invokeReplyOrNotificationTemplateAPI(opName,repOrNotifyTemplateID,null,null, canSkipAuth);
		if(SDPAPIUtil.isAPICallSuccessfull(repOrNotifyAPIRequest))
		{
			if("notification_template".equalsIgnoreCase(opName))
			{
			    NotificationTemplateBean notifTemplateBean = (NotificationTemplateBean) repOrNotifyAPIRequest.er.getData();
			    templateType = (templateType == null) ? notifTemplateBean.getNotificationType() : templateType;
				replyOrNotificationContentJson.put("id", notifTemplateBean.getId());
				replaceAllVariables(replyOrNotificationContentJson, notifTemplateBean.getSubject(), notifTemplateBean.getContent(), notifyBean, templateType,bean, notifTemplateBean.getModeValue());
			}
			else
			{
			    JSONObject replyOrNotifyTemplateJson = repOrNotifyAPIRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(opName);
				replaceAllVariables(replyOrNotificationContentJson,"",replyOrNotifyTemplateJson.optString("description"),notifyBean,templateType,bean, "E-Mail");
			}
			return replyOrNotificationContentJson;
		} 
		logger.log(Level.FINE,"Error while invoking notificaiton template API");
		JSONObject resultObject= new JSONObject();
		// On failure, the first message of the first EntityMessages supplies the status code and
		// text. Without them, the exception carries an empty message and code 0.
		if(repOrNotifyAPIRequest != null && repOrNotifyAPIRequest.er.getFinalStatus() != MessageType.SUCCESS) {
		    List<EntityMessages> messages=repOrNotifyAPIRequest.er.getMessages();
		    if(messages!=null && messages.get(0)!=null) {
		    	EntityMessages em=messages.get(0);
		    	List<Message> msgList=em.getMessages();
		    	if(msgList!=null && msgList.get(0)!=null) {
		    		Message message=msgList.get(0);
		    		resultObject.put("status_code", String.valueOf(message.getErrorCode()));
		    		resultObject.put("message", message.getMessageJSON().optString("message"));
				}
		    }
		}
		throw new SDPAPIException(resultObject.optString("message"),resultObject.optInt("status_code"), null, true);
	}
	
	/**
	 * Only types containing "reply", case-insensitively, get To and CC filled; notifType must be
	 * non-null. Exceptions are logged at FINE and rethrown unchanged.
	 */
	public void appendAdditionalDetails(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson, String notifType, String mode) throws Exception {
		try {
			if (notifType.toLowerCase().contains("reply") ) {
				appendToAddress(notifyBean,bean, resultJson, mode);
				appendCCAddress(notifyBean, bean,resultJson);
			}
		} catch (Exception e) {
			logger.log(Level.FINE,"Exception while appending TO,CC,BCC & Attachments in template");
			throw e;
		}
	}
	
	public void replaceAllVariables(JSONObject replyOrNotificationContentJson, String subject, String description, NotificationBean notifyBean, String notificationType, EntityBeanObject bean, String mode) throws Exception {
		try {
			// With a record bean, the notification entity comes from its child mapping; otherwise
			// it comes from the notification bean's own entity.
			Entity notificationEntity = bean != null? notificationV3APIUtil.getNotificationEntityBasedOnChild(bean.getEntityOrRelationName())
														: notifyBean!=null?Entity.getByName(notifyBean.getEntityOrRelationName()):null;
			NotificationHandler notificationHandler = (NotificationHandler) notificationEntity.getHandlerInstance();
			// The handler writes the replaced subject and description into the JSON, which is why
			// the description is read back from it next.
			notificationHandler.replaceTemplateDollarVariables(description, subject, bean, replyOrNotificationContentJson, notificationType, notifyBean, mode);
			description = replyOrNotificationContentJson.optString("description");
			// SMS output has HTML stripped before notification variables are substituted.
			if(mode.equalsIgnoreCase("sms") && description != null){
				description = ServiceDeskUtil.getInstance().getHTMLStrippedValue(description);  
			}
			// Notification-specific variables and conversation details are replaced only when a
			// notification bean exists; otherwise the handler's output is kept as is.
			if (description != null && notifyBean != null) {
				description = StringUtil.getInstance().replaceNotificationVariable(description, notifyBean.getDescription(), "NotificationDescription");
				description = StringUtil.getInstance().replaceNotificationVariable(description, notifyBean.getSubject(), "NotificationSubject", true);	//include $ in variable
				subject = StringUtil.getInstance().replaceNotificationVariable(replyOrNotificationContentJson.optString("subject"), notifyBean.getSubject(), "NotificationSubject");	//exclude $ in variable
				// canEncode is passed as true, so the date and subject inside conversation details
				// are HTML-encoded.
				description = replaceConversationDetails(description, notifyBean, replyOrNotificationContentJson, bean, notificationType, true);
				replyOrNotificationContentJson.put("subject", subject);
			}
			replyOrNotificationContentJson.put("description", description);
			appendAdditionalDetails(notifyBean, bean, replyOrNotificationContentJson, notificationType, mode);
		} catch (Exception e) {
			logger.log(Level.FINE,"Exception while replacing dollar variables in template");
			throw e;
		}
	}
	
	/**
	 * Gathers the previous message's sender, recipients, personalized sent date, subject and
	 * description for the conversation-details header. Sender and recipient strings are already
	 * formatted with names and tags.
	 */
	public Map<String, String> getLastConversationDetails(NotificationBean notificationBean, EntityBeanObject bean, Boolean canEncode) throws Exception {
		Map<String, String> lastConvDetails = new HashMap<>();
		lastConvDetails.put("sender", getSenderEmail(notificationBean, Boolean.FALSE, bean));
		lastConvDetails.put("emailTo", constructToAddressWithName(notificationBean.getEmailTO(), canEncode));
		lastConvDetails.put("emailCC", constructToAddressWithName(notificationBean.getEmailCC(), canEncode));
		lastConvDetails.put("emailBCC", constructToAddressWithName(notificationBean.getEmailBCC(), canEncode));
		lastConvDetails.put("date", TimeZoneUtil.getDatePersonalized(notificationBean.getSentTimeAsLongValue(),
				"MMM d, yyyy HH:mm:ss Z", ServiceDeskUtil.getInstance().getUserIdFromAPIContext()));
		lastConvDetails.put("subject", notificationBean.getSubject());
		lastConvDetails.put("descriptionToReplace", notificationBean.getDescription());
		return lastConvDetails;
	}
	
	/**
	 * Picks the Forward or Reply conversation-details template from global config, using the
	 * template type's name. Header variables are filled in one pass, attachment variables are
	 * handled, and the result replaces $ConversationDetails in the description. Without a
	 * configured template, the variable is replaced with "".
	 */
	public String replaceConversationDetails(String description, NotificationBean notificationBean, JSONObject resultJSON, EntityBeanObject bean, String inputTemplate, boolean canEncode) throws Exception {
		String templateType = "Reply_ConversationDetails";
		if(inputTemplate != null && inputTemplate.toLowerCase().contains("forward")){
			templateType = "Forward_ConversationDetails";
		}
		Map<String, String> lastConvDetails = getLastConversationDetails(notificationBean, bean, canEncode);
        String conversationDetails = GlobalConfigUtil.getInstance().getGlobalConfigValue(templateType,"Notification");
		if (conversationDetails != null && !(JSONObject.NULL).equals(lastConvDetails)) {
			// Replace $From $To $CC $BCC $NotificationDate $NotificationSubject $NotificationDescription in a single pass
			List<String> convHeaderVars = Arrays.asList("From", "To", "CC", "BCC", "NotificationDate", "NotificationSubject", "NotificationDescription");
	        // Records which attachment variables occur, so appendAttachments can skip rescanning
	        // and strip only the ones present.
	        Set<String> presentAttachVars = new HashSet<>(3);
			for (String var : new String[] {"$notification.attachments", "$description.attachments",	"$resolution.attachments"}) {
				if (conversationDetails.indexOf(var) >= 0) {
					presentAttachVars.add(var);
				}
			}
			// Only headers that appear get replacement entries, for example
			// {"From","NotificationDate"} for a template using just those two.
			Set<String> presentHeaders = findPresentDollarVariables(conversationDetails, convHeaderVars);
			if (!presentHeaders.isEmpty()) {
				LinkedHashMap<String, String> headerReplacements = new LinkedHashMap<>(presentHeaders.size() * 2);
				if (presentHeaders.contains("From")) {
					// From, To, CC, BCC and the description are inserted unencoded, since the
					// sender and address strings are built with their own encoding and tags.
					headerReplacements.put("From", toHeaderValue(lastConvDetails.get("sender"), false));
				}
				if (presentHeaders.contains("To")) {
					headerReplacements.put("To", toHeaderValue(lastConvDetails.get("emailTo"), false));
				}
				if (presentHeaders.contains("CC")) {
					headerReplacements.put("CC", toHeaderValue(lastConvDetails.get("emailCC"), false));
				}
				if (presentHeaders.contains("BCC")) {
					headerReplacements.put("BCC", toHeaderValue(lastConvDetails.get("emailBCC"), false));
				}
				if (presentHeaders.contains("NotificationDate")) {
					headerReplacements.put("NotificationDate", toHeaderValue(lastConvDetails.get("date"), canEncode));
				}
				if (presentHeaders.contains("NotificationSubject")) {
					headerReplacements.put("NotificationSubject", toHeaderValue(lastConvDetails.get("subject"), canEncode));
				}
				if (presentHeaders.contains("NotificationDescription")) {
					headerReplacements.put("NotificationDescription", toHeaderValue(lastConvDetails.get("descriptionToReplace"), false));
				}
				// A single pass keeps replacement values from being expanded again; a subject
				// containing "$From" stays literal.
				conversationDetails = replaceDollarVariablesInSinglePass(conversationDetails, headerReplacements);
			}
			// Passed as a last conversation, so $notification.attachments is honoured. The
			// template type, for example "Forward_ConversationDetails", also drives the forward
			// rules.
			conversationDetails = appendAttachments(notificationBean, bean, resultJSON, conversationDetails, templateType, Boolean.valueOf(true), presentAttachVars);
			if (description.contains("ConversationDetails")) {
				description = StringUtil.getInstance().replaceNotificationVariable(description, conversationDetails, "ConversationDetails", false);
			}
		} else {
		    description = StringUtil.getInstance().replaceNotificationVariable(description, "", "ConversationDetails");
		}
		return description;
	}
	
	/**
	 * Deletes one draft through the delete API as the system user, with module history turned off
	 * by a fresh transient object. A failed delete is logged and not thrown.
	 */
	public void deleteDraftUsingAPI(Entity entity, Long entityID, String reqPath) throws Exception {
	    NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
        HashMap notifyMap = new HashMap();
        notifyMap.put("notification_transient_object", notifyTrans);
        APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI(entity.getName(), entityID, reqPath, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.TRUE, Boolean.TRUE,Boolean.FALSE, notifyMap);
        
        if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            JSONObject resultJson = apiRequest.er.getResultJSON(EntityOperation.GET);
            JSONObject errorMsg = resultJson.optJSONObject("response_status");
            logger.log(Level.INFO, "draft deletion failed : "+ errorMsg);
        } else {
            logger.log(Level.SEVERE, "Draft deletion successful for id : {0}", new Object[] {entityID});
        }
    }
	
	/**
	 * Does nothing without both a join and a criteria. Otherwise it selects draft rows (IS_DRAFT =
	 * true) matching moduleCriteria through the join. Each one is deleted through the API at
	 * "<moduleName>/<moduleID>/drafts/<id>".
	 */
	public void deleteDrafts(String notificationTableName , String moduleName , Join moduleMappingJoin,Criteria moduleCriteria , Entity entity,Long moduleID) throws Exception { //NO I18N
        if(moduleMappingJoin == null || moduleCriteria == null) {
            return;
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(notificationTableName));
        sql.addSelectColumn(Column.getColumn(notificationTableName, "*")); //NO I18N
        sql.addJoin(moduleMappingJoin);
        
        Criteria draftCriteria = new Criteria(Column.getColumn(notificationTableName, "IS_DRAFT"),Boolean.TRUE,QueryConstants.EQUAL);
        draftCriteria = draftCriteria.and(moduleCriteria);
        sql.setCriteria(draftCriteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        
        Iterator iter = dataObject.getRows(notificationTableName);
        if(iter != null) {
            while(iter.hasNext()){
                Row row = (Row)iter.next();
                Long draftID = (Long)row.get("NOTIFICATIONID"); //NO I18N
                deleteDraftUsingAPI(entity, draftID, moduleName + "/" + moduleID +"/drafts/" + draftID); //NO I18N
            }
        }
    }
	
	/**
	 * Hook with no behaviour in the base class.
	 */
	public void transformAttachments(NotificationBean notificationBean) throws Exception {
	    return;
	}

	/**
	 * Replaces the bean's description with the "mail_desc_appvl_link" transient value; if that
	 * value is absent, the description becomes null.
	 */
	public void replaceApprovalLink(APIRequest apiRequest, NotificationBean notifyBean) {
		notifyBean.setDescription( (String) apiRequest.getTransientValue("mail_desc_appvl_link"));
	}
	
	/**
	 * Maps a threading reason code to localized text for the user; SUBJECT text includes the
	 * module name. Unknown codes give "". Any exception, including one from the switch on a null
	 * code, is logged and also gives "".
	 */
	public String getThreadedReasonDescription(String threadedReason,String moduleNameAs_i18n, Long userId){
		try {
		SDResourceBundle bnd= new SDResourceBundle(userId);
        switch (threadedReason) {
        case "SUBJECT":
        	return bnd.getString("conversation.message.subject",new Object[]{moduleNameAs_i18n});
        case "IRT_PARENT":
        case "IRT_NOTIFY":
        	return bnd.getString("conversation.message.InReply");
        case "REF_PARENT":
        case "REF_NOTIFY":
        	return bnd.getString("conversation.message.RefParent");
        case "EMAIL_COMMAND":
        	return bnd.getString("conversation.message.emailCommand");
        case "ZIA_PARSER":
        	return bnd.getString("conversation.message.ziaparser");
        default:
        	return "";
		}
			
		}catch (Exception e){
			logger.log(Level.SEVERE, "Exception while adding threaded reason for notification history for module  "+moduleNameAs_i18n);
			return  "";
		}
	}
	
	/**
	 * Scans the $ offsets of the text and reports which of the given variable names appear
	 * immediately after a $.
	 */
	public static Set<String> findPresentDollarVariables(String text, Collection<String> variableNames) {
		Set<String> presentVariables = new HashSet<>(variableNames.size() * 2);
		if (text == null || text.isEmpty()) {
			return presentVariables;
		}
		int textLength = text.length();
		int searchFrom = 0;
		while (searchFrom < textLength) {
			int dollarIdx = text.indexOf('$', searchFrom);
			if (dollarIdx < 0) {
				break;
			}
			int identStart = dollarIdx + 1;
			for (String variableName : variableNames) {
				if (presentVariables.contains(variableName)) {
					continue;
				}
				if (text.regionMatches(identStart, variableName, 0, variableName.length())) {
					presentVariables.add(variableName);
				}
			}
			if (presentVariables.size() == variableNames.size()) {
				break;
			}
			searchFrom = dollarIdx + 1;
		}
		return presentVariables;
	}

	/**
	 * Resolves $Name variables in a single left-to-right pass over template text.
	 * A variable matches only when it is not followed by a word character.
	 */
	public static String replaceDollarVariablesInSinglePass(String text, Map<String, String> replacements) {
		if (text == null || text.isEmpty() || replacements == null || replacements.isEmpty()) {
			return text;
		}
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		int len = text.length();
		while (i < len) {
			char c = text.charAt(i);
			if (c != '$') {
				int nextDollar = text.indexOf('$', i);
				if (nextDollar == -1) {
					out.append(text, i, len);
					break;
				}
				out.append(text, i, nextDollar);
				i = nextDollar;
				continue;
			}
			boolean matched = false;
			for (Map.Entry<String, String> entry : replacements.entrySet()) {
				String varName = entry.getKey();
				int identStart = i + 1;
				int identEnd = identStart + varName.length();
				if (text.startsWith(varName, identStart)
						&& (identEnd >= len || !isDollarVarWordChar(text.charAt(identEnd)))) {
					out.append(entry.getValue());
					i = identEnd;
					matched = true;
					break;
				}
			}
			if (!matched) {
				out.append('$');
				i++;
			}
		}
		return out.toString();
	}

	/**
	 * Only ASCII letters, digits and underscore continue a name; any other character, including
	 * non-ASCII letters, ends it.
	 */
	private static boolean isDollarVarWordChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
	}

	/**
	 * Null becomes "", and other values use toString, HTML-encoded when requested.
	 */
	private static String toHeaderValue(Object value, boolean encode) {
		if (value == null) {
			return "";
		}
		String s = value.toString();
		return encode ? IAMEncoder.encodeHTML(s) : s;
	}
}
