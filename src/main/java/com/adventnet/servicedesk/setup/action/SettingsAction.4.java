package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.action.LanguageAction;
import com.adventnet.servicedesk.setup.form.SettingsForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies the admin settings form to GlobalConfig and related services. For each changed setting
 * it appends a readable line to the supplied StringBuffer.
 */
public class SettingsAction {

	private static Logger logger = Logger.getLogger(SettingsAction.class.getName());

	/**
	 * Like the other setters, failures are logged and reported as a save-failure message on the
	 * request rather than thrown to the caller.
	 */
	private void updateDynamicUserAddition(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String addUser = settings.getAddUser();
		logger.log(Level.INFO, "Add User : {0}", addUser);
		try {
			ServiceDeskUtil.getInstance().setDynamicUserAddition(addUser);
			selfservBuf.append("\nDynamic User Addition: \"" + addUser + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while saving the dynamic user addition ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
		}
	}

	private void setDefaultSystemLanguage(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String chooseLanguage = settings.getChooseLanguage();
		logger.log(Level.INFO, "chooseLanguage : {0}", chooseLanguage);
		try {
			HashMap languagesMap = ServiceDeskUtil.getInstance().getSelectedLanguages();
			// An unknown or null language choice falls back to "default" instead of failing.
			if (!languagesMap.containsKey(chooseLanguage)) {
				chooseLanguage = "default";
			}
			setSystemLanguage(chooseLanguage);

			selfservBuf.append("\nDisplay Language :\"" + chooseLanguage + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while saving the system language ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
		}
	}

	private void setDefaultTimeZone(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {

		String appTimeZone = settings.getAppTimeZone();
		String timezonedb = GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties");
		if (!appTimeZone.equals(timezonedb)) {
			String timezone = null;
			ServiceDeskUtil.getInstance().getAllTimeZones();
			// This parse sits outside the try, so a non-numeric id throws NumberFormatException to
			// the caller with no failure message added. A null form value likewise fails at the
			// equals above.
			Long timezonecode = Long.parseLong(appTimeZone);
			timezone = TimeZoneUtil.getInstance().getTimeZoneCode(timezonecode);
			logger.log(Level.INFO, "app timezone :{0}", timezone);
			try {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("Server_Timezone", "Server_Properties", timezone);
				selfservBuf.append("\nDefault Timezone changed from \"" + timezonedb + "\" to \"" + timezone + "\"");
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while saving the application timezone ", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
			}
		}

	}

	private void setDefaultDateFormat(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String appDateFormat = settings.getAppDateFormat();
		String dateFormatDB = ServiceDeskUtil.getInstance().getDefaultDateFormat();
		// The raw form value is compared here; getValidDateFormat runs only once it differs. The
		// normalized result is what gets stored and written to the change text. A null form value
		// throws outside the try.
		if (!appDateFormat.equals(dateFormatDB)) {
			try {
				appDateFormat = LanguageAction.getInstance().getValidDateFormat(appDateFormat);
				logger.log(Level.INFO, "app dateformat :{0}", appDateFormat);
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("DATE_FORMAT", "DATE_TIME_FORMAT", appDateFormat);
				selfservBuf.append("\nDefault Date format changed from \"" + dateFormatDB + "\" to \"" + appDateFormat + "\"");
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while saving the application dateformat ", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
			}
		}

	}

	private void setDefaultTimeFormat(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String appTimeFormat = settings.getAppTimeFormat();

		String timeFormatDB = ServiceDeskUtil.getInstance().getDefaultTimeFormat();
		// Same rule as the date format: the raw value is compared and the normalized one is
		// stored.
		if (!appTimeFormat.equals(timeFormatDB)) {
			try {
				appTimeFormat = LanguageAction.getInstance().getValidTimeFormat(appTimeFormat);
				logger.log(Level.INFO, "app timeformat :{0}", appTimeFormat);
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("TIME_FORMAT", "DATE_TIME_FORMAT", appTimeFormat);
				selfservBuf.append("\nDefault Time format changed from \"" + timeFormatDB + "\" to \"" + appTimeFormat + "\"");
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while saving the application timeformat ", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
			}
		}
	}

	private void setPersonalizeConfig(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String langOverwrite = "false";
		String siteTimezoneOverwrite = "false";
		String personalizeTimezoneOverwrite = "false";
		String dateFormatOverwrite = "false";
		String timeFormatOverwrite = "false";
		// A null checkbox counts as unchecked. Each flag is kept as the string "true" or "false"
		// because it is compared by equals against the stored strings below.
		if (settings.getLangOverwrite() != null) {
			if (settings.getLangOverwrite().booleanValue()) {
				langOverwrite = "true";
			}
		}
		// With no sites configured, the site timezone overwrite is always stored as "false",
		// whatever the form sends.
		if (ServiceDeskUtil.getInstance().getSiteCount() > 0) {
			if (settings.getSiteTimezoneOverwrite() != null) {
				if (settings.getSiteTimezoneOverwrite().booleanValue()) {
					siteTimezoneOverwrite = "true";
				}
			}
		}
		if (settings.getPersonalizeTimezoneOverwrite() != null) {
			if (settings.getPersonalizeTimezoneOverwrite().booleanValue()) {
				personalizeTimezoneOverwrite = "true";
			}
		}
		if (settings.getDateFormatOverwrite() != null) {
			if (settings.getDateFormatOverwrite().booleanValue()) {
				dateFormatOverwrite = "true";
			}
		}
		if (settings.getTimeFormatOverwrite() != null) {
			if (settings.getTimeFormatOverwrite().booleanValue()) {
				timeFormatOverwrite = "true";
			}
		}
		logger.log(Level.INFO, "langOverwrite :{0} , sitetimezoneoverwrite : {1} , personalizeTimezoneOverwrite:{2},dateFormatOverwrite: {3},timeFormatOverwrite :{4}", new String[]{langOverwrite, siteTimezoneOverwrite, personalizeTimezoneOverwrite, dateFormatOverwrite, timeFormatOverwrite});
		// Each flag is written only when it differs from its stored string. All five share one
		// try, so a failure midway leaves earlier flags saved, later ones unchanged and the
		// request attributes unset.
		try {
			String langdb = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "LANGUAGE");
			if (!langOverwrite.equals(langdb)) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_OVERWRITE", "LANGUAGE", langOverwrite);
				// Dropping the USER_LOCALE cache on every change of this flag keeps entries cached
				// before the change from being reused.
				CacheManager.getCacheRepository().removeCachedData("USER_LOCALE");
				selfservBuf.append("\nDefault Language checkbox changed from \"" + langdb + "\" to \"" + langOverwrite + "\"");
			}

			String timezonesitedb = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_SITE_OVERWRITE", "TIMEZONE");
			if (!siteTimezoneOverwrite.equals(timezonesitedb)) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_SITE_OVERWRITE", "TIMEZONE", siteTimezoneOverwrite);
				selfservBuf.append("\nDefault Timezone checkbox for Site changed from \"" + timezonesitedb + "\" to \"" + siteTimezoneOverwrite + "\"");
			}
			String timezonepersdb = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_PERSONALIZE_OVERWRITE", "TIMEZONE");
			if (!personalizeTimezoneOverwrite.equals(timezonepersdb)) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_PERSONALIZE_OVERWRITE", "TIMEZONE", personalizeTimezoneOverwrite);
				selfservBuf.append("\nDefault Timezone checkbox for Personalize changed from \"" + timezonepersdb + "\" to \"" + personalizeTimezoneOverwrite + "\"");
			}
			String datedb = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "DATE_FORMAT");
			if (!dateFormatOverwrite.equals(datedb)) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_OVERWRITE", "DATE_FORMAT", dateFormatOverwrite);
				selfservBuf.append("\nDefault Date format checkbox changed from \"" + datedb + "\" to \"" + dateFormatOverwrite + "\"");
			}
			String timedb = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "TIME_FORMAT");
			if (!timeFormatOverwrite.equals(timedb)) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_OVERWRITE", "TIME_FORMAT", timeFormatOverwrite);
				selfservBuf.append("\nDefault Time format checkbox changed from \"" + timedb + "\" to \"" + timeFormatOverwrite + "\"");
			}
			request.setAttribute("langOverwrite", langOverwrite);
			request.setAttribute("siteTimezoneOverwrite", siteTimezoneOverwrite);
			request.setAttribute("personalizeTimezoneOverwrite", personalizeTimezoneOverwrite);
			request.setAttribute("dateFormatOverwrite", dateFormatOverwrite);
			request.setAttribute("timeFormatOverwrite", timeFormatOverwrite);
			// This runs after the writes so the page attributes reflect the values just saved.
			setRequestObject(request);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while saving the personalize config ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
		}

	}

	/**
	 * Fills the request with the current defaults and choice lists for the settings page. It reads
	 * GlobalConfig, so call it after any update that should show.
	 */
	private void setRequestObject(HttpServletRequest request) throws Exception {
		String defaulttimezone = GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties");
		request.setAttribute("defaulttimezone", defaulttimezone);
		Long defaulttimezoneid = ServiceDeskUtil.getInstance().getTimeZoneId(defaulttimezone);
		request.setAttribute("defaulttimezoneid", defaulttimezoneid);
		Integer sitecount = ServiceDeskUtil.getInstance().getSiteCount();
		String issiteconfigured = "false";
		if (sitecount > 0) {
			issiteconfigured = "true";
		}
		request.setAttribute("issiteconfigured", issiteconfigured);
		Date currDate = new Date();
		request.setAttribute("currentdate", currDate);
		String defaultdateformat = GlobalConfigUtil.getInstance().getGlobalConfigValue("DATE_FORMAT", "DATE_TIME_FORMAT");
		request.setAttribute("defaultdateformat", defaultdateformat);
		// The stored formats must be valid SimpleDateFormat patterns. An invalid one throws
		// IllegalArgumentException and a null one NullPointerException, and neither is caught
		// here.
		SimpleDateFormat datefmt = new SimpleDateFormat(defaultdateformat);
		request.setAttribute("selecteddateformat", datefmt.format(currDate));
		String defaulttimeformat = GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_FORMAT", "DATE_TIME_FORMAT");
		request.setAttribute("defaulttimeformat", defaulttimeformat);
		SimpleDateFormat timefmt = new SimpleDateFormat(defaulttimeformat);
		request.setAttribute("selectedtimeformat", timefmt.format(currDate));

		// These iterators are single-use, so whatever reads them from the request can walk them
		// only once.
		Iterator dateiter = ServiceDeskUtil.getInstance().getAvailableDateFormat();
		request.setAttribute("dateiter", dateiter);

		Iterator timeiter = ServiceDeskUtil.getInstance().getAvailableTimeFormat();
		request.setAttribute("timeiter", timeiter);
		LinkedHashMap timezonemap = new LinkedHashMap();
		timezonemap = ServiceDeskUtil.getInstance().getAllTimeZones();
		request.setAttribute("timezonemap", timezonemap);
	}

	private void setDnsName(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String dnsName = settings.getDnsName();
		logger.log(Level.INFO, "dnsName : {0}", dnsName);
		Criteria crit1 = null;
		Criteria crit2 = null;
		Criteria criteria = null;
		Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
		Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
		try {
			crit1 = new Criteria(column1, "SDDnsName", 0);
			crit2 = new Criteria(column2, "WEB_URL", 0);
			criteria = crit1.and(crit2);

			DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
			logger.log(Level.FINE, "serverDO : {0}", serverDO);
			try {
				// Validation runs before any GlobalConfig change, so a name that makes an invalid
				// URI, or a null name, leaves the stored alias untouched. The page is reset to the
				// current web URL, and the rethrown error becomes the failure message below.
				URI.create(ServiceDeskUtil.getInstance().getScheme() + "://" + dnsName.toString());
			} catch (Exception e) {
				String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
				request.setAttribute("sdDnsName", webUrl);
				throw e;
			}
			// A blank or whitespace-only name removes the alias row. The web URL then replaces it
			// for the page, the SAML service-provider details and the alias listeners. The load
			// balancer cache is updated only on the set branch, never when clearing.
			if ((dnsName != null) && (dnsName.trim().equals("")) ) {
				if (!serverDO.isEmpty()) {
					serverDO.deleteRows("GlobalConfig", criteria);
					ResourcesUtil.getInstance().update(serverDO);
				}
				String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
				request.setAttribute("sdDnsName", webUrl);

				SDPSamlUtil.getInstance().updateCorrectSPDetails(webUrl,"SSP");
				AuthenticationUtil.onAliasUrlChange();
			} else {
				// A non-blank name is stored as entered, without trimming.
				if (serverDO.isEmpty()) {
					Row nameRow = new Row("GlobalConfig");
					nameRow.set("CATEGORY", "SDDnsName");
					nameRow.set("PARAMETER", "WEB_URL");
					nameRow.set("PARAMVALUE", dnsName);
					serverDO.addRow(nameRow);
					ResourcesUtil.getInstance().add(serverDO);
					request.setAttribute("sdDnsName", dnsName);
				} else {
					serverDO.set("GlobalConfig", "PARAMVALUE", dnsName);
					ResourcesUtil.getInstance().update(serverDO);
					request.setAttribute("sdDnsName",dnsName);
				}
				if(AELoadbalancerUtil.getInstance().isEnabled())
				{
					AELoadbalancerUtil.getInstance().updateLoadbalanerServerURLInCache(AELoadbalancerUtil.getInstance().getLoadbalancerConfigValue("loadbalancer_scheme"),dnsName);
				}
				SDPSamlUtil.getInstance().updateCorrectSPDetails(dnsName,"SSP");
				AuthenticationUtil.onAliasUrlChange();
			}
			selfservBuf.append("Alias URL: \"" + dnsName + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while saving the settings ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
		}
	}
	
	/**
	 * Puts the self-service GlobalConfig entries (categories matching SSP_*) and their
	 * values into the request for the self-service approval settings page. Only done
	 * for MSP/SCP setups with unapproved requesters enabled.
	 * @param request
	 * @throws Exception
	 */
	private void setGCDataInRequest(HttpServletRequest request) throws Exception{
		if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()){
			JSONArray gcInputArr = new JSONArray();			
			DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSP_*", 2);
			Iterator itr = globalConfigDO.getRows("GlobalConfig", crit);
			
			JSONObject groupGCData = new JSONObject();
			JSONObject independentGCData=new JSONObject();
			
			while(itr.hasNext()){
				Row gcRow = (Row) itr.next();
				JSONObject itemObj = new JSONObject();		
				String category = (String) gcRow.get("CATEGORY");
				String parameter = (String) gcRow.get("PARAMETER");
				String paramValue = (String) gcRow.get("PARAMVALUE");
				String uiKey = (String) gcRow.get("DESCRIPTION");
				
				String elementType = "ternary";
				itemObj.put("param_value", paramValue);
				
				// Checks run in the order BINARY, TEXT, SELECT, and the first hit wins. A category
				// with none of these markers keeps element_type "ternary" and its raw string
				// value. For a name like SSP_BINARY_X, indexOf gives 4, so a marker after the
				// prefix always passes these tests.
				if(category.indexOf("BINARY") >1){
					elementType = "text";
					// A BINARY value becomes boolean true only for the exact lowercase string
					// "true"; null, "TRUE" or anything else gives false.
					itemObj.put("param_value", ("true".equals(paramValue)));
				}
				else if(category.indexOf("TEXT") >1){
					elementType = "text";
					itemObj.put("param_value", paramValue);
				}
				else if(category.indexOf("SELECT") > 0) {
					elementType = "select";
					
					// Only these three option strings are offered. "selected" is set only on an
					// exact string match, so a stored "8" selects nothing. The loop bound of 3
					// must follow the array length.
					String[] multiValArr = {"08","10","12"};
					JSONArray arr = new JSONArray();
			        for(int i = 0; i < 3; i++) {
			        	String val = multiValArr[i];	            
			        	JSONObject json = new JSONObject();
			            json.put("text", val);
			            json.put("id", val);
			            if(val.equals(paramValue))
			            json.put("selected", true);		            
			            arr.put(json);
			        }	
			        itemObj.put("param_value", arr);
				}		
			   			
				// ResourceBundle.getString throws when DESCRIPTION names no key or is null. That
				// aborts the whole method and leaves ssp_gc_view unset.
				itemObj.put("ui_key", ResourcesUtil.getInstance().getResourceBundle(request).getString(uiKey));
				itemObj.put("parameter", parameter);
				itemObj.put("category", category);
				itemObj.put("element_type", elementType);
					
				// DEFAULT_REQUESTER_APPROVAL is pulled out into random_gc, keyed by parameter
				// name. Every other row goes into group_gc in the order the cached rows are
				// iterated.
				if("DEFAULT_REQUESTER_APPROVAL".equals(parameter)){
					independentGCData.put(parameter, itemObj);
				}
				else{
					gcInputArr.put(itemObj);
				}
			}			
			groupGCData.put("group_gc",gcInputArr);
			groupGCData.put("random_gc",independentGCData);
			
			request.setAttribute("ssp_gc_view", groupGCData);
		}
	}
	
	/**
	 * A missing row or null value counts as false. The stored value is compared
	 * case-insensitively, so "TRUE" also hides.
	 */
	public boolean getHideGPTIntegrations() throws Exception {
		DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "Integrations", 0, false);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "Hide_ChatGPT_Integrations", 0, false));
		Row row = dObj.getRow("GlobalConfig", criteria);
		if (row != null) {
			String isHideGPTIntegrations = (String) row.get("PARAMVALUE");
			if(isHideGPTIntegrations!=null && isHideGPTIntegrations.equalsIgnoreCase("true")) {
				return true;
			}
		}
		return false;
	}
	
	public void fetchAndSetNotificationPreferencesModification(SettingsForm settings) {
		try {				
			String notificationPreference = settings.getAllowNotificationPreferencesModification();
			settings.setAllowNotificationPreferencesModification(notificationPreference);
			setAllowNotificationPreferences(notificationPreference);
		}catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while fetching the notification Preferences Modification Value.",e);
		}
	}
	
	public void setHideGPTIntegrations(boolean isHideGPTIntegrations, HttpServletRequest request, StringBuffer selfservBuf) throws Exception {
		try {
			// The change text is appended before the update runs, so it records the option even
			// when the save fails.
			selfservBuf.append("\nHide GPT Integrations option is : ").append(isHideGPTIntegrations).append("\n");
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("GlobalConfig");
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "Integrations", 0, false);
			criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "Hide_ChatGPT_Integrations", 0, false));
			updateQuery.setCriteria(criteria);			
			updateQuery.setUpdateColumn("PARAMVALUE", String.valueOf(isHideGPTIntegrations));
			ResourcesUtil.getInstance().update(updateQuery);
			
			// The bridge is loaded by class name only when hiding. If loading or the agent check
			// fails, the stored value is already updated and only a failure message is added.
			if(isHideGPTIntegrations) {
				AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
				aeSdpBridgeInterface.checkAndHandleZiaAgents(null);
			}
		} catch(Exception e){
			logger.log(Level.SEVERE, "Exception while saving the Hide GPT Integrations option ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
		}
	}
	
}
