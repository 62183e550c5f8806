/*
 * Builds the JSON model for the support and community page, one section at a time.
 * getCommunityPage checks the admin role once and passes it to the builders that need it, then
 * places each section under its own key. Most links share one shape made by getLinkJSON: id, name,
 * url, icon_class and description. Each builder decides what to include from rebranding, build
 * type (asset or service desk), license edition, demo mode and the caller's roles, and returns
 * null when its section should not appear. The builders keep no state between calls and read the
 * singletons fresh each time, so they can also be called on their own.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportActionUtil{

	/**
	 * Only text and flags go into the link object, so every button, URL or script choice is made
	 * by the caller; with org.json a null argument leaves that key out instead of storing a null.
	 */
	private static JSONObject getLinkJSON(String displayName, String url, String id, String iconClass, String description) throws Exception {
		JSONObject config = new JSONObject();
		config.put("id", id);
		config.put("name", displayName);
		config.put("url", url);
		config.put("icon_class", iconClass);
		config.put("description", description);
		return config;
	}

	/**
	 * The order of the puts here does not matter. Each builder works on its own, and a builder
	 * that returns null leaves its key out of the org.json object, so the page gets no entry for
	 * that section.
	 */
	public static JSONObject getCommunityPage (HttpServletRequest request, SDResourceBundle bnd) throws Exception {
		JSONObject supportJson = new JSONObject();

		// The role is checked once and passed down, so the issue-report, debug and status-check
		// sections all use the same admin decision.
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole( "SDAdmin");
		
		supportJson.put("issues_features_support", getIssuesFeatureSupport(bnd, isSDAdmin));

		supportJson.put("debug_support", getDebugSupport(bnd,isSDAdmin));

		supportJson.put("application_status_check", getApplicationStatusCheck(request, bnd, isSDAdmin));

		supportJson.put("forum", getForumPage(bnd));

		supportJson.put("contact", getTollFreeContact(bnd));

		supportJson.put("buildInfo", getBuildInfo(bnd));
		
		// The premium flag and license type are always added, even on rebranded builds where most
		// sections are absent.
		supportJson.put("isPremiumSupport",MDHLicense.getInstance().isShowPremiumLicenseInfo());
		
		supportJson.put("license_type", Wield.getInstance().getUserType());
		
		return supportJson;
	}

	/**
	 * Links are added in a fixed order that the page shows as is: report issue, request support,
	 * features, known issues, roadmap, testimonials. Each one is guarded by its own conditions.
	 */
	public static JSONObject getIssuesFeatureSupport(SDResourceBundle bnd,boolean isSDAdmin) throws Exception{

		JSONObject issues_features_support = null;

		String supportLink = bnd.getString("sdp.support.sd.supportlink");
		String testimonialsLink = bnd.getString("sdp.support.sd.testimonialslink");
		String featureLink = bnd.getString("sdp.support.sd.featurelink");

		// For non-rebranded asset builds, fixed product URLs replace the bundle values read just
		// above. Rebranded builds keep the bundle values.
		if(!SDDataManager.getInstance().isRebranded() && ServiceDeskUtil.getInstance().isAssetBuild()) {
			supportLink = "http://product-site.example/products/asset-explorer/request-support.html";
			testimonialsLink = "http://product-site.example/products/asset-explorer/testimonials.html";
			featureLink = "http://product-site.example/products/asset-explorer/need-features.html";
		}

		JSONArray issues_features_support_array = new JSONArray();

		// Only admins get the report-issue link, which opens the support request form in a popup.
		if(isSDAdmin){
			issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.reportissue"), "javascript:NewWindow('/supportRequest.do?submitAction=fillform','notifyuser','850','600','yes','center')", "report_an_issue", "bug", bnd.getString("sdp.support.reportissue.description")));
		}

		if(!SDDataManager.getInstance().isRebranded()){
			issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.requestsupport"), supportLink, "request_support", "chat", bnd.getString("sdp.support.requestsupport.description")));

			issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.features"), featureLink, "need_features", "bulb2", bnd.getString("sdp.support.features.description")));

			// Known issues is offered only on non-asset builds and only when not rebranded.
			if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
				issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.knownissues"), bnd.getString("sdp.support.sd.knownissueslink"), "known_issues", "letterpad", bnd.getString("sdp.support.knownissues.description")));
			}
		}
		
		// Roadmap and testimonials also appear on rebranded MSP-licensed installs, but never on
		// asset builds. For example, a rebranded MSP service desk build with a non-admin user gets
		// just these two links.
		if(!SDDataManager.getInstance().isRebranded() || ServiceDeskUtil.getInstance().isMSPLicense()){
			if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
				issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.roadmap"), bnd.getString("sdp.support.sd.roadmaplink"), "roadmap", "roadmap", bnd.getString("sdp.support.roadmap.description")));

				issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.testimonials"), testimonialsLink, "testimonials", "testimonial", bnd.getString("sdp.support.testimonials.description")));
			}
		}
		
		// An empty list gives null rather than an empty section. For example, a rebranded non-MSP
		// install viewed by a non-admin adds nothing, so the whole section is dropped.
		if(issues_features_support_array.length() > 0) {
			issues_features_support = new JSONObject();
			issues_features_support.put("links", issues_features_support_array);
		}

		return issues_features_support;
	}

	/**
	 * Returns null for non-admins. For admins it always returns an object whose list holds at
	 * least the system log viewer link.
	 */
	public static JSONObject getDebugSupport(SDResourceBundle bnd, boolean isSDAdmin) throws Exception{

		JSONObject debug_support = null;
		
		if(isSDAdmin){

			JSONArray debug_support_links_array = new JSONArray();

			debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.errorlog"), "/app#/support/systemlogs", "system_log_viewer", "logviewer", bnd.getString("sdp.support.errorlog.description")));

			// Demo builds skip the thread dump, support file, UEM logs, view logs and health meter
			// links. The detailed support file, cookie policy and fix-jar links after this block
			// are still checked.
			if(!SDDataManager.getInstance().isDemoBuild()){
				debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.threaddump"), "javascript:NewWindow('/jsp/ThreadDump.jsp', 'TableData','600','650','yes','center')", "thread_dump", "threadump", bnd.getString("sdp.support.threaddump.description")));

				debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.supportfile"), "javascript:NewWindow('/jsp/SupportLoading.jsp','Support','500','270','No','center')", "support_file", "folder2", bnd.getString("sdp.support.supportfile.description")));
				
				if(MDHSettings.getInstance().isITHelpdesk() && ScanUtil.getInstance().uemLogsDownloadAllowed()) {
					// The UEM product name fills the placeholders in both the label and the
					// description.
					debug_support_links_array.put(getLinkJSON(bnd.getString("uem.logs.support.file", new String[] { UEMMetaDataUtil.getProductName() }),
                            "javascript:NewWindow('/dc/ECSupportLogsLoading.jsp','Support','660','350','No','center',null,null,null,true)",
                            "uem_support_file","folder2",
                            bnd.getString("uem.logs.support.file.desc", new String[] { UEMMetaDataUtil.getProductName() })));
				}
				
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && MDHSettings.getInstance().isOrganizationAdmin()){
					// The localized label is placed inside the inline jQuery dialog script as its
					// title. The dialog loads the log reader page when it opens.
					debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.viewlogs"),  "javascript:jQuery('#ViewLogs').dialog({ title: '"+  bnd.getString("sdp.support.viewlogs") +"', height:500, width:350, modal: true, open: function () { jQuery(this).load('/jsp/readLogs.jsp'); } });", "viewlogs", "view-logs", bnd.getString("sdp.support.viewlogs.description")));
				}
				
				// Health meter selection: a service desk build without an MSP license always shows
				// it with the sdp description. A service desk MSP build shows it only when the
				// health-meter flag is set. Any other build shows it with the asset-explorer
				// description.
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && !ServiceDeskUtil.getInstance().isMSPLicense()){
					debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.healthmeter"),"/app#/support/healthmeter", "system_property_viewer", "healthmeter", bnd.getString("sdp.support.healthmeter.description")));
				} 
				else if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                    // MSP editions show the health meter only when it is enabled
                    if(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.IS_HEALTHMETER_ENABLED){
                        debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.healthmeter"),"/app#/support/healthmeter", "system_property_viewer", "healthmeter", bnd.getString("sdp.support.healthmeter.description")));
					}
				}
				else {
					debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.healthmeter"),"/app#/support/healthmeter", "system_property_viewer", "healthmeter", bnd.getString("ae.support.healthmeter.description")));
				}
			}
			// The detailed support file link is added for MSP or SCP editions whether or not the
			// build is a demo.
			if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
				debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.detailed.supportfile"), "javascript:NewWindow('/jsp/SupportLoading.jsp?completeSupportZipCreator=completeSupportZipCreator','Support','500','270','No','center')", "detailed_support_file", "community-suprtfile", bnd.getString("sdp.support.create.detailed.supportfile")));
			}

			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.cookie.policy"), "/app#/support/cookie-policy", "cookie-policy-viewer", "cookie-ply left4", bnd.getString("sdp.support.cookie.policy.description")));
			}
			
			// The fix-jar list link is shown only when the fixes directory holds a .fjar file
			boolean isFjarPresent = false;
			// The fixes folder is found under the server.home system property. If that property is
			// unset, the path starts with the text null and the existence check below fails.
			String fixesDirStr = System.getProperty("server.home") + File.separator + "fixes";
			File fixesDir = new File(fixesDirStr);
			// A missing folder leaves the flag false, so the fix-jar link is simply not shown.
			if(fixesDir.exists() && fixesDir.listFiles().length > 0) {
				for(File file : fixesDir.listFiles()) {
					String fileName  = file.getName();
					// Only regular entries whose name ends in .fjar count, and the loop stops at
					// the first match. A subfolder named with that suffix is ignored.
					if(!file.isDirectory() && fileName.endsWith(".fjar")) {
						isFjarPresent = true;
						break;
					}
				}
			}
			if(isFjarPresent) {
				debug_support_links_array.put(getLinkJSON(bnd.getString("support.fjar.list"),"/app#/support/fjar-list", "fjar-list-viewer", "comspr jaricon icon-lg mr10", bnd.getString("support.fjar.description")));
			}

			// The debug section, unlike the others, has no empty-list check, because the log
			// viewer link is always present.
			debug_support = new JSONObject();
			debug_support.put("links", debug_support_links_array);
		}
		return debug_support;
	}

	/**
	 * Returns null on rebranded installs or when the caller is neither an SDAdmin nor in the
	 * container role SDSiteAdmin. The two checks use different sources: the role flag passed in
	 * and the servlet request.
	 */
	public static JSONObject getApplicationStatusCheck(HttpServletRequest request, SDResourceBundle bnd, boolean isSDAdmin) throws Exception{
		JSONObject application_status_check = null;
		if(!SDDataManager.getInstance().isRebranded()) {
			if(isSDAdmin || request.isUserInRole("SDSiteAdmin")){
				JSONArray application_status_check_array = new JSONArray();

				// Each status link passes a null description, so these link objects carry no
				// description key.
				application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.count"), "javascript:NewWindow('/debug/TableDataCount.jsp', 'TableData', '700','650', 'yes', 'center');", "table_data_count", "community-forumlink", null));

				// The per-request conversation, reply, requester and timer count pages are offered
				// only on non-asset builds. The table count, schedule list and log parser links
				// are added on every build that reaches this point.
				if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
					application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.conver"), "/debug/CheckStatus.jsp?type=CONVERS", "conversation_count_per_request", "community-forumlink", null));

					application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.replies"), "/debug/CheckStatus.jsp?type=REPLIES", "reply_count_per_request", "community-forumlink", null));

					application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.requesterfiled"), "/debug/CheckStatus.jsp?type=REQUESTER_RAISED", "filed_request_count_per_requester", "community-forumlink", null));

					application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.repliessent"), "/debug/CheckStatus.jsp?type=REPLIES_SENT", "sent_reply_count_per_requester", "community-forumlink", null));
					application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.timer"), "/debug/CheckStatus.jsp?type=TIMER", "timer_stop_count_per_requesrt", "community-forumlink", null));
				}

				application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.schedule.activity"), "javascript:NewWindow('/debug/ScheduleList.jsp', 'ScheduleList',  '900', '650',  'yes', 'center');", "scheduled_activities", "community-forumlink", null));
				application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.parser.serverlogparser"), "javascript:NewWindow('serverParse.do?parser=serverParser', 'ServerOutput', '900', '650', 'yes', 'center');", "serverlog_threaddump_parser", "community-forumlink", null));

				application_status_check = new JSONObject();
				// This is the only section that carries its own localized title next to its links.
				application_status_check.put("name", bnd.getString("sdp.support.appstatuscheck.title"));
				application_status_check.put("links", application_status_check_array);
			} 
		}
		return application_status_check;
	}

	/**
	 * Reads the service desk forum texts first, then replaces all three with the asset-explorer
	 * ones for asset builds. Rebranded installs get null.
	 */
	public static JSONObject getForumPage(SDResourceBundle bnd) throws Exception{
		JSONObject community = null;

		String displayName = bnd.getString("sdp.support.forumsposts");
		String forumUrl = bnd.getString("sdp.support.sd.forumlink");
		String loadingText = bnd.getString("sdp.support.sd.community");

		if(!SDDataManager.getInstance().isRebranded()) {
			if(ServiceDeskUtil.getInstance().isAssetBuild()) {
				displayName = bnd.getString("sdp.support.aeforumspots");
				forumUrl = bnd.getString("sdp.support.ae.forumlink");
				loadingText = bnd.getString("sdp.support.ae.community");
			}

			community = new JSONObject();
			community.put("id", "build_info");
			community.put("name", displayName);
			community.put("url", forumUrl);
			community.put("icon_class", "community-build-info");
			// The forum entry carries loading_text instead of a description, so it is built by
			// hand rather than through getLinkJSON.
			community.put("loading_text", loadingText);
		}

		return community;
	}

	public static JSONObject getTollFreeContact(SDResourceBundle bnd) throws Exception{
		JSONObject contact = null;
		if(!SDDataManager.getInstance().isRebranded()) {
			// The bundle's toll-free value goes into the url field, so the page can show it as the
			// link target next to the telephone label.
			contact = getLinkJSON(bnd.getString("sdp.support.telephone"), bnd.getString("sdp.about.tollfree"), "telephone_number", "telephone", bnd.getString("sdp.support.telephone.description"));
		}
		return contact;
	}

	/**
	 * Returns null on rebranded installs. Otherwise the entry holds the running release and build
	 * numbers, together with a URL for the latest-version details.
	 */
	public static JSONObject getBuildInfo(SDResourceBundle bnd) throws Exception{
		JSONObject buildInfo = null;

		if(!SDDataManager.getInstance().isRebranded()) {
			buildInfo = new JSONObject();
			buildInfo.put("id", "build_info");
			buildInfo.put("name", bnd.getString("sdp.support.buildinfo"));
			// Service desk builds take the details URL from the bundle. Asset builds use a fixed
			// script URL instead.
			if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
				buildInfo.put("url", bnd.getString("sdp.support.latestversion.details"));
			}
			else {
				buildInfo.put("url", "https://local.product-site.example/products/asset-explorer/scripts/AEInfo.js");
			}
			buildInfo.put("icon_class", "community-build-info");
			buildInfo.put("product_version", SDDataManager.getInstance().getReleaseNumber());
			buildInfo.put("build_no",SDDataManager.getInstance().getBuildNumber());
		}
		return buildInfo;
	}
}
