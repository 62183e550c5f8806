/*
 * Handles POST requests whose "action" is "syncServerInfo"; any other action returns an empty
 * response. A sync first updates the Endpoint Central server details from the request. Only if
 * that succeeds does it run a fixed set of setup steps and push this server's config URL and API
 * key back to Endpoint Central. The thread-local helpdesk and user IDs are captured first and
 * restored after a successful sync or after an exception.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.IOException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPAERequestHandler extends HttpServlet
{
	private static Logger logger = Logger.getLogger(SDPAERequestHandler.class.getName());
	
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init();
	}
	@Override
	public void doPost(HttpServletRequest req,HttpServletResponse res) throws ServletException,IOException
	{
		String action = req.getParameter("action");
		if("syncServerInfo".equals(action))
		{
			syncPluginServerInfoToDC(req, res);
		}		
	}
	private void syncPluginServerInfoToDC(HttpServletRequest req,HttpServletResponse res)
	{		
		// These are read before any other call so the caller's context can be put back once the
		// sync work has run.
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		Long userId = MDHThreadLocal.getUserId();
		try
		{
			logger.log(Level.INFO,"enter syncPluginServerInfoToDC");
			// The update gets both the request and the response, and its boolean decides which
			// branch runs: the full setup or only an error-log entry.
			boolean isSuccess =DCBundlingUtil.getInstance().updateDCServerInfo(req,res);
			if(isSuccess)
			{
				DCBundlingUtil.getInstance().setTechnicianIDforECSilentInstallation();
				DCBundlingUtil.getInstance().markUEMProductAsRunning("Endpoint Central");
				// Clearing this static flag marks the admin as not yet synced with Endpoint
				// Central after the server details change.
				DCAPIChannel.isAdminSynched = false;
				if (ServiceDeskUtil.isMSPLicense())
				{
					MSPFactory.getMSPDeskUtil().setMspEnableCallMadeForECMSP(false);
				}
				DCCommonUtil.getInstance().checkDCBuildCompatability();

				SecurityUtil.logRemoteCommand("Scan : DCIntegrationServlet - Adding ShutdownHook","");
				DCBundlingUtil.getInstance();
				DCBundlingUtil.registerShutDown();

				DCBundlingUtil.getInstance();
				DCBundlingUtil.addOrUpdateDCPluginOption("true");

				StringBuffer url = DCBundlingUtil.getInstance().getServerConfigURL();
				String apiKey = DCBundlingUtil.getInstance().getSDPAPIKeyforEC();
				
				int dcBuild = UEMMetaDataUtil.getBuildNumber();
				// From build 114254001 upward the key is sent Base64-encoded; for example build
				// 114254000 still receives it as plain text.
				if (dcBuild >= 114254001) 
				{
					// getBytes uses the platform default charset before encoding.
					apiKey = Base64.getEncoder().encodeToString(apiKey.getBytes());
					logger.log(Level.INFO, "DC API Key was encrypted");
				}
				// The flag is appended with "&" as one more query parameter on the config URL.
				url.append("&isPlugInMode=true");
				logger.log(Level.WARNING, "syncPluginServerInfoToDC()  url : " + url.toString());				
				DCBundlingUtil.getInstance();
				DCBundlingUtil.updateSDPServerConfigToDC(url,apiKey);
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory","successfully executed syncserverinfo:","");
				logger.log(Level.INFO,"syn server info successful");		
				// reset the helpdesk id and user id to the previous values after execution
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				MDHThreadLocal.setUserId(userId);
			}
			else
			{
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory","Error in executing syncserverinfo: Connection failed","");
				logger.log(Level.INFO,"Conenction to DC using failed in syn server info");
			}
		}
		catch(Exception e)
		{
			// Any failure in the setup chain stops the remaining steps, but the thread-local IDs
			// are still restored here.
			logger.log(Level.SEVERE,"Exception in syncPluginServerInfoToDC",e);
			// reset the helpdesk id and user id to the previous values even after exception
			MDHThreadLocal.setHelpdeskId(helpdeskID);
			MDHThreadLocal.setUserId(userId);
		}
		logger.log(Level.INFO,"exit syncPluginServerInfoToDC");
	}
}
