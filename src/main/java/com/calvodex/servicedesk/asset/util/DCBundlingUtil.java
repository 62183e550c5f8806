/*
 * Manages a bundled DC/UEM server alongside this application. It keeps the deployment status in
 * global config and stores key–value state in the DCParameters table through a cached DataObject.
 * It starts and stops the local service, and it talks to the remote server over HTTP for
 * connection and key checks, agent settings, agent downloads, technician sync, license application
 * and integration-key setup. Most instance methods go through the shared object from
 * getInstance(). Connectivity checks report up or down to UEMMetaDataUtil and, on success, lead to
 * markUEMProductAsRunning. Deployment passes URLs from getDCDownloadURL to initiateDCDeployment,
 * and initializeDCService reads the stored status at startup to recover from a step that was
 * interrupted.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.thread.DCBundlingThread;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static settings are chosen when the class loads, and the instance is created lazily. getInstance
 * may return a subclass supplied by ServiceDeskUtil.getUtilClassInstance, which is why the
 * constructor is protected and hooks such as getBranchIdToAppendInAgentDownloadUrl can be
 * overridden.
 */
public class DCBundlingUtil
{
    /**
     * Key under which the registration flag is kept in the external cache. It is the simple class
     * name upper-cased plus a suffix, so it reads DCBUNDLINGUTIL_ISSDPREGISTERED.
     */
    private static final String DCBUNDLINGUTIL_ISSDPREGISTERED = DCBundlingUtil.class.getSimpleName().toUpperCase()+"_ISSDPREGISTERED";
    /**
     * Deployment status codes stored under DEPLOYMENTSTATUS/DESKTOPCENTRAL in global config. The
     * forward path runs 0 through 4 and negative values mark error states. initializeDCService
     * turns the in-progress codes 1 and 3 back into 0 after a restart.
     */
    public static final Integer DC_STATUS_YET_TO_DOWNLOAD = 0;
    public static final Integer DC_STATUS_DOWNLOADING = 1;
    public static final Integer DC_STATUS_DOWNLOADED = 2;
    public static final Integer DC_STATUS_INSTALLING = 3;
    public static final Integer DC_STATUS_INSTALLED = 4;
    public static final Integer DC_STATUS_SDP_UNSUPPORTED_VERSION = -2;     //SDP is no longer supported by DC
    public static final Integer DC_STATUS_ERROR = -1;
    /**
     * The license-dependent fields below stay null until the first static block assigns them.
     * Static field initializers that appear after that block, such as UEM_INSTALLED_LOCATION, can
     * therefore rely on them.
     */
    public static Long ecmspBuildNumber = null;
    public static Integer DC_DEFAULT_HTTPS_PORT = null;
    public static ArrayList<Integer> DC_DEFAULT_PORTS = null;
    public static String DC_DEFAULT_PORTS_1_FOR_LOG = null;
    public static String DC_DEFAULT_PORTS_2_FOR_LOG = null;
    public static String UEMS_CENTRAL_SERVER_FOLDER_NAME = null;
    public static String SDP_BUNDLED_VERSION = null;
    public static final String DC_RUNNING = "RUNNING";
    public static final String DC_STARTING = "STARTING";
    public static final String DC_NOT_RUNNING = "NOT RUNNING";
    public static final String DC_BUNDLED="BUNDLED";
    public static final String DC_LICENSED="LICENSED";
    public static final String DC_STATUS = "STATUS";
    public static final String DC_MESSAGE = "DC_MESSAGE";
    public static final String IS_DISK_SPACE_AVAILABLE = "IS_DISK_SPACE_AVAILABLE";
    public static final String DISK_SPACE_REQUIRED = "DISK_SPACE_REQUIRED";
    public static final String DISK_SPACE_FREE = "DISK_SPACE_FREE";
    public static final String ARE_PORTS_AVAILABLE = "ARE_PORTS_AVAILABLE";
    public static final String PORTS_REQUIRED = "REQUIRED_PORTS";
    public static final String PORTS_AVAILABLE = "PORTS_AVAILABLE";
    public static final String PORTS_NOT_AVAILABLE = "PORTS_NOT_AVAILABLE";
    public static final String INSTALLATION_TIMEOUT_VALUE = "INSTALLATION_TIMEOUT_VALUE";
    public static final String IS_TIMEOUT = "IS_TIMEOUT";
    public static final String INTEGRATION_FAILED = "INTEGRATION_FAILED";
    public static final String IS_PROCEED_MANUAL ="IS_PROCEED_MANUAL";
    public static final String OLD_WINDOWS_ASSET_COUNT = "OLD_WINDOWS_ASSET_COUNT";
    public static final String OLD_SSH_ASSET_COUNT = "OLD_SSH_ASSET_COUNT";
    public static final String IS_OLD_CUSTOMER="IS_OLD_CUSTOMER";
    public static final String IS_CUSTOM_TRUSTSTORE="IS_CUSTOM_TRUSTSTORE";
    /**
     * Final, and assigned exactly once in the static block from the product name that MDHLicense
     * reports. It is sent as the User-Agent header on every agent download and as the user-agent
     * entry in trust-store parameters.
     */
    public static final String DC_USER_AGENT;
    public static final String DC_ADMIN="DCAdmin";
    public static final String DC_REMOTECONTROLLER="DCRMC";
    public static final String DC_GUEST="DCGuest";
    static{
        if(ServiceDeskUtil.isMSPLicense()){
           DC_DEFAULT_HTTPS_PORT = 8041;
           DC_DEFAULT_PORTS = new ArrayList<Integer>(Arrays.asList(8040, 8041, 8057, 8058));
           DC_DEFAULT_PORTS_1_FOR_LOG = "8040,8041,8057,";
           DC_DEFAULT_PORTS_2_FOR_LOG = "8058";
           UEMS_CENTRAL_SERVER_FOLDER_NAME = "UEMS_MSPCentralServer";
           SDP_BUNDLED_VERSION = "SDPMSPBundledVersion";
        }else{
           DC_DEFAULT_HTTPS_PORT = 8383;
           DC_DEFAULT_PORTS = new ArrayList<Integer>(Arrays.asList(8020, 8383, 8027, 8028));
           DC_DEFAULT_PORTS_1_FOR_LOG = "8020,8383,8027,";
           DC_DEFAULT_PORTS_2_FOR_LOG = "8028";
           UEMS_CENTRAL_SERVER_FOLDER_NAME = "UEMS_CentralServer";
           SDP_BUNDLED_VERSION = "SDPBundledVersion";
        }
        DC_USER_AGENT = (("AdventNet CalvoDex AssetExplorer").equals(MDHLicense.getInstance().getProductName()))?"AssetExplorer":"ServiceDesk Plus";
    }
  
    /**
     * Last known deployment status, shared statically. The constructor, setDCStatus and
     * initializeDCService assign it, but getDCStatus always rereads global config and never
     * returns this copy.
     */
    public static Integer dc_status = null;
    private static DCBundlingUtil bundUtil = null;
    /**
     * Folder where the setup executable is expected; getInstallCommand builds the same path inline
     * from DC and DC_SETUP_FILENAME.
     */
    public static final String DC_SETUP_FOLDER = SDDataManager.getInstance().getRootDir()+File.separator+"DC";
    public static final String DC_SETUP_FILENAME = "dc_setup";
    public static final String DC = "DC";
    public static final String ISS = "ISS";
    public static final String ISS_EXTENSION = "iss";
    
    /**
     * Wherever these locations are used, the DesktopCentral_Server folder is checked before the
     * UEMS folder, so when both exist the older folder decides which bat or conf file is used.
     */
    public static final String DC_INSTALLED_LOCATION = SDDataManager.getInstance().getRootDir() + File.separator + "DesktopCentral_Server";
    public static final String UEM_INSTALLED_LOCATION = SDDataManager.getInstance().getRootDir() + File.separator + UEMS_CENTRAL_SERVER_FOLDER_NAME;
    public static final String DCTECHNICIAN = "administrator";
    private static final String DC_ERROR="DC_ERROR";
    public static final String DC_CONF_LOC = SDDataManager.getInstance().getRootDir() + "DesktopCentral_Server" + File.separator + "conf";
    public static final String UEM_CONF_LOC = SDDataManager.getInstance().getRootDir() + UEMS_CENTRAL_SERVER_FOLDER_NAME + File.separator + "conf";
    /**
     * Role names accepted by the IN criterion in getDCRolesForUser. Only one name is listed, so
     * that method can only return this name or null.
     */
    private static final String DC_ROLES[] = new String[]
                                                        {
                                                        	"DCAdmin"
                                                        };
    public static final String APPLICATION_DESKTOPCENTRAL = "UEM Products";
    private static final String AGENT_VERSION = "";
    public static final String DC_CODE = "DCEE";
    public static final String STATUS="DesktopCentral_status";
    public static final String STATUS_MESSAGE="DesktopCentral_statusMessage";
    /**
     * Local fallback for the registration flag. isIsSDPRegistered overwrites it with the
     * external-cache value whenever the cache holds one.
     */
    private static boolean isSDPRegistered=false;
    public static final String UEM_PRODUCTS = "UEM Products";
    public static final String ENDPOINT_CENTRAL = "Endpoint Central";
    public static final String PATCH_MANAGER_PLUS = "Patch Manager Plus";
    public static final String REMOTE_ACCESS_PLUS = "Remote Access Plus";
    public static final String APPLICATION_CONTROL_PLUS = "Application Control Plus";
    public static final String VULNERABILITY_MANAGER_PLUS = "Vulnerability Manager Plus";
    public static final String DEVICE_CONTROL_PLUS = "Device Control Plus";
    public static final String UEM_PRODUCT = "UEM Product";
    public static final String UEM_CENTRAL_DC = "Endpoint Central(formerly Desktop Central)";
  	public static final String DC_HOME_URL = "/webclient#/uems/home/";
    public static final String DC_MDM_HOME_URL = "mdmTab.do?actionToCall=showHomePage";
    public static final String MDM_HOME = "mdmHome";
    public static final String ASSOCIATED_ROLES = "associated_roles";
    public static final String HAS_ADMIN_ROLE = "has_admin_role";
    public static final String HAS_INVENTORY_ROLE = "has_inventory_role";
    public static final String HAS_REMOTE_ROLE = "has_remote_role";
    public static final String MISSING_ROLES = "missing_roles";
    public static final String SDADMIN="SDAdmin";
    public static final String VIEWINVENTORYWS="ViewInventoryWS";
    public static final String AEREMOTECONTROL="AERemoteControl";
    public static final String ROLE_ADMIN = "Admin";
    public static final String ROLE_INVENTORY = "Inventory";
    public static final String ROLE_REMOTE = "Remote";
    public static final String SCANNOW="Scan Now";    
    /**
     * Maps product display-name constants to resource-bundle style keys. It is filled in the
     * second static block and is raw-typed, so callers must cast the values.
     */
    public static final HashMap PRODUCT_TO_KEY_MAP;
	private static Logger logger =  null;
	/**
	 * Outcome of pushing one technician through updateSDPUserToDC. FAILURE_BACKLOG is returned
	 * with a backlog entry only where this class adds one itself, FAILURE_NOBACKLOG is used for
	 * the licensed-user limit, and FAILURE_STOPSYNC is used for error code 2002.
	 */
	public static enum UserCallState                                   //constant for various state of add tech operation 
	{ 
	    SUCCESS, FAILURE_NOBACKLOG, FAILURE_BACKLOG, FAILURE_STOPSYNC;
	    
	    /**
	     * Each enum constant is a single shared object, so this mutable message is shared by every
	     * caller that gets the same constant. updateSDPUserToDC resets SUCCESS's message to empty
	     * before it sets a code-specific key, but it never resets the failure constants.
	     */
	    public String errorMessage = null;
	    public String getErrorMessage()
	    {
	        return errorMessage;
	    }
	    public void setErrorMessage(String errorMessage)
	    {
	        this.errorMessage = errorMessage;
	    }
	};
	
	/**
	 * Runs after the field initializers above it, so the logger is only assigned here. Static
	 * initialization finishes before getInstance or any constructor can run, so the constructor
	 * can log.
	 */
	static
	{
        PRODUCT_TO_KEY_MAP = new HashMap();
        PRODUCT_TO_KEY_MAP.put(REMOTE_ACCESS_PLUS, "me.remote.access.plus");
        PRODUCT_TO_KEY_MAP.put(PATCH_MANAGER_PLUS, "me.patch.manager.plus");
        PRODUCT_TO_KEY_MAP.put(ENDPOINT_CENTRAL, "me.endpoint.central");
        PRODUCT_TO_KEY_MAP.put(DEVICE_CONTROL_PLUS, "me.device.control.plus");
        PRODUCT_TO_KEY_MAP.put(APPLICATION_CONTROL_PLUS, "me.application.control.plus");
        PRODUCT_TO_KEY_MAP.put(VULNERABILITY_MANAGER_PLUS, "me.vulnerability.manager.plus");
        PRODUCT_TO_KEY_MAP.put(UEM_PRODUCT, "sdp.uemproduct.remote");
        PRODUCT_TO_KEY_MAP.put(UEM_PRODUCTS, "sdp.uem.products");
        PRODUCT_TO_KEY_MAP.put(UEM_CENTRAL_DC, "dc.uem.product.name");
        
        logger = Logger.getLogger(DCBundlingUtil.class.getName());
	}
	
    /**
     * Creates the shared instance on first use. It first asks ServiceDeskUtil for a configured
     * implementation class. If that lookup throws (logged at INFO) or returns null, it falls back
     * to this class, so the method never returns null.
     */
    public static DCBundlingUtil getInstance()
    {
        if(bundUtil == null)
        {
            try
            {
                bundUtil = (DCBundlingUtil)ServiceDeskUtil.getUtilClassInstance("DCBundlingUtil",(String) null);
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,"Error in DCBundlingUtil getInstance() :: "+e.getMessage());
            }
            if(bundUtil == null)
            {
                bundUtil = new DCBundlingUtil();
            }
        }
        return bundUtil;
    }
    /**
     * Seeds dc_status from global config. A missing or non-numeric value is only logged and leaves
     * dc_status unchanged, which is null on first load, so later code must not assume dc_status is
     * set after construction.
     */
    protected DCBundlingUtil()
    {
        try
        {
            dc_status = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEPLOYMENTSTATUS", "DESKTOPCENTRAL"));
        }
        catch(NumberFormatException e)
        {
            logger.log(Level.WARNING,"failed to initialize dc_status. Will be loaded during first operation.");
            e.printStackTrace();
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,"failed to initialize dc_status. Will be loaded during first operation.");
            e.printStackTrace();
        }
    }
    /**
     * Writes the flag to the static field and to the external cache. isIsSDPRegistered prefers the
     * cached value, so the cache is what later reads actually see.
     */
    public static void setIsSDPRegistered(boolean isRegistered){
        isSDPRegistered = isRegistered;
        ExternalCacheRepositoryImpl.getInstance().addToCache(DCBUNDLINGUTIL_ISSDPREGISTERED,isRegistered);
    }
    /**
     * The cached value wins over the local field. When the cache has no entry, the last local
     * value is returned, which is false by default.
     */
    public static boolean isIsSDPRegistered(){
        Object isRegistered = ExternalCacheRepositoryImpl.getInstance().getFromCache(DCBUNDLINGUTIL_ISSDPREGISTERED);
        if(isRegistered != null) {
            isSDPRegistered = (Boolean) isRegistered;
        }
        return isSDPRegistered;
    }
    /**
     * Recovery at startup. An installed server is started. A status left at INSTALLING or
     * DOWNLOADING means the previous run stopped mid-step, so the status returns to
     * YET_TO_DOWNLOAD and IS_TIMEOUT or IS_PROCEED_MANUAL is stored for getDCErrorsIfAny and
     * similar readers. Other statuses, including the error codes, are left alone, and getDCStatus
     * throws if the stored value is not numeric.
     */
    public void initializeDCService() throws NumberFormatException,Exception
    {
        dc_status = getDCStatus();
        if(dc_status.equals(DC_STATUS_INSTALLED))
        {
        	startDCService();
        }
        else if(dc_status.equals(DC_STATUS_INSTALLING))
        {
            logger.log(Level.INFO,"Installation failed in last server shutdown");
            getInstance().setDCStatus(DC_STATUS_YET_TO_DOWNLOAD);
            getInstance().setDCParameter(IS_TIMEOUT, "true");
        }
        else if(dc_status.equals(DC_STATUS_DOWNLOADING))
        {
        	logger.log(Level.INFO, "Download failed in last server shutdown");
        	getInstance().setDCStatus(DC_STATUS_YET_TO_DOWNLOAD);
        	getInstance().setDCParameter(IS_PROCEED_MANUAL, "true");
        }
    }
    /**
     * First asks isDCConfigured, which needs an existing integration and a remote server that
     * answers as running; if so, it only marks the product as running. Otherwise, when the stored
     * status is INSTALLED and an install folder exists, it sets STATUS to STARTING and launches
     * DCService.bat with -t. Exceptions from the connectivity check are logged and treated as not
     * running.
     */
    private void startDCService() throws IOException, DataAccessException, Exception
    {
        logger.log(Level.INFO,"starting DC service...");
        boolean isDCRunning = false;
        try
        {
            if(isDCConfigured())
            {
                logger.log(Level.INFO,"DC Service already running!");
                isDCRunning=true;
                markUEMProductAsRunning(getIntegProdName());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"Exception in startDCService: {0}",new Object[]{e.getMessage()});
        }
        // The status is reread from global config here rather than taken from dc_status, so a
        // status changed by another path is honoured.
        if(!isDCRunning && getDCStatus().equals(DC_STATUS_INSTALLED) && (new File(DC_INSTALLED_LOCATION).exists() || new File(UEM_INSTALLED_LOCATION).exists()))
        {
            logger.log(Level.INFO,"Starting DC service preparation");
            setDCParameter(STATUS, DC_STARTING);
            String cmd = null;
            if(new File(DC_INSTALLED_LOCATION).exists()){
            	cmd = "\"" + DC_INSTALLED_LOCATION + File.separator + "bin" + File.separator + "DCService.bat\" -t";	
            }
            else if(new File(UEM_INSTALLED_LOCATION).exists()){
            	cmd = "\"" + UEM_INSTALLED_LOCATION +File.separator + "bin" + File.separator + "DCService.bat\" -t";
            }
            SecurityUtil.logRemoteCommand("Scan : Start DC Service",cmd);
            // Runtime.exec returns without waiting for the script, so STATUS stays STARTING when
            // this method returns.
            Runtime.getRuntime().exec(cmd);
        }   
    }
    
    /**
     * Saves the status first and only then updates the static copy, so a failed write leaves
     * dc_status unchanged. Failures are logged rather than thrown, so callers cannot tell whether
     * the status was saved.
     */
    public void setDCStatus(Integer status) 
    {  
        try
        {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DEPLOYMENTSTATUS", "DESKTOPCENTRAL", status.toString());
        	dc_status = status;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"failed to update DC status in global config",e);
        }
    }
    /**
     * Always reads global config. Integer.parseInt throws NumberFormatException for a null or
     * non-numeric value, and that exception reaches callers such as initializeDCService and
     * markUEMProductAsRunning.
     */
    public Integer getDCStatus() throws NumberFormatException,Exception
    {
        Integer status = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEPLOYMENTSTATUS","DESKTOPCENTRAL"));
        return status;
    }
    /**
     * Starts a background DCBundlingThread in mode "0" that carries the installer URL from key DC
     * and the ISS URL from key ISS, the map shape that getDCDownloadURL returns. It returns at
     * once without waiting for the thread.
     */
    public void initiateDCDeployment(HashMap<String,String> urlMap) throws NumberFormatException,Exception
    {
        DCBundlingThread downloadThread = new DCBundlingThread("0");
        downloadThread.setDownloadUrl(urlMap.get(DC));
        downloadThread.setIssDownloadUrl(urlMap.get(ISS));
        downloadThread.start();
    }
    
    /**
     * Builds a quoted command line: the setup executable under <root>/DC, the switches /a /s -f1,
     * and then the quoted absolute path of InstallDC.iss, resolved against the process working
     * directory. The ISS path is appended directly after -f1 with no space between them.
     */
    public String getInstallCommand() 
    {
        File dcSetup = new File(SDDataManager.getInstance().getRootDir()+File.separator+DC+File.separator+DC_SETUP_FILENAME+".exe");
        String command = dcSetup.getAbsolutePath();
        command = "\""+command+"\" /a /s -f1";
        File issFile = new File("InstallDC.iss");
        command = command+"\""+issFile.getAbsolutePath()+"\"";
        logger.log(Level.INFO, "command to install DC :: {0}", new Object[]
                    {
                        command
                    });
        return command;
    }
    /**
     * Adds a DCBundlingThread in mode "2" as a JVM shutdown hook only while the registration flag
     * is false. Because the flag is read from the external cache, a true value already stored
     * there means no hook is added in this JVM.
     */
    public static void registerShutDown() throws Exception
    {    
        if(!isIsSDPRegistered())
        {
            Runtime.getRuntime().addShutdownHook(new DCBundlingThread("2"));
            setIsSDPRegistered(true);
        }
    }
    /**
     * Rewrites InstallDC.iss in place, replacing a fixed default install path inside it with the
     * canonical server home plus a trailing separator. Existence is checked on the
     * working-directory file. readFile resolves the same name under <root>/bin and returns null
     * when the canonical path leaves that folder.
     */
    public void updateISSFile() throws Exception
    {
        File issFile = new File("InstallDC.iss");
        String content;
        if(issFile.exists())
        {
            content = readFile(issFile.getPath(),true);
            File rootDir = new File(ServiceDeskUtil.getInstance().getServerHomeDir());
            String installDir = rootDir.getCanonicalPath() + File.separator;
            // String.replace changes every occurrence of the default path. getBytes then encodes
            // with the platform default charset when the file is written back.
            content = content.replace("C:\\CalvoDex", installDir);
            FileOutputStream issOutput = null;
            try
            {
                issOutput = new FileOutputStream(issFile);
                issOutput.write(content.getBytes());
                issOutput.close();
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"failed to write the destination in installDC file");
            }
            finally
            {
                if(issOutput != null)
                {
                    issOutput.close();
                }
            }
        }
        else
        {
            logger.log(Level.SEVERE,"ISS file for installing DC is missing. Please contact support");
        }
    }
    /**
     * Fallback when the "administrator" account has no login. It takes the first user that
     * RoleUtils returns for SDAdmin with an empty exclude list, records in the error log which
     * user is used for the integration, and returns that user's login id. It returns null when no
     * SDAdmin user exists.
     */
    public Long getLoginIDforAltAdmin() throws Exception
    {
    	Long loginId = null;
        ArrayList<String> roleNameAL = new ArrayList<String>();
        roleNameAL.add(SDADMIN);
    	ArrayList<Long> excludeList = new ArrayList<Long>();
    	ArrayList<Long> userIDofSDAdmin = RoleUtils.getInstance().getAllUserForRole(roleNameAL, excludeList);
    	if(userIDofSDAdmin != null && userIDofSDAdmin.size()>0)
    	{
    	    Long userID = userIDofSDAdmin.get(0);
    	    String userName = ServiceDeskUtil.getInstance().getUserName(userID);
    	    String message = "User : "+userName+", user ID : "+userID+"is being used for UEM Product integration."; 
    	    ServiceDeskUtil.getInstance().populateErrorLog(UEM_PRODUCT, message, "");
    	    loginId = getLoginIDForUserID(userID);
    	}
    	return loginId;
    }
    /**
     * Always generates a fresh technician key, so any key handed out earlier for this login is
     * replaced. If the chosen login already has a key row, that row gets the new encrypted key and
     * validity -1; otherwise a new row is added. The login comes from the "administrator" user, or
     * from the first SDAdmin user when that has none.
     */
    public String getDCTechAPIKey() throws Exception
    {
        String apiKey = null;
        Long loginId = getLoginIDForUserID(ServiceDeskUtil.getInstance().getUserID(DCTECHNICIAN));
        if(loginId == null)
        {
            loginId = getLoginIDforAltAdmin();
        }
        DataObject techKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginId);
        if(techKeyDO != null && !techKeyDO.isEmpty())
        {
        	apiKey = TechnicianKeyUtil.getInstance().generateTechAPIKey(DCTECHNICIAN, "-");
			Hashtable<String,Object> updateValueHash = new Hashtable<String,Object>();
			updateValueHash.put("TECHNICIANKEY", TechnicianKeyUtil.getInstance().getEncryptedTechKey(apiKey));
			updateValueHash.put("VALIDITY", new Long("-1"));
        	TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateValueHash,techKeyDO);
        }
        else
        {
        	apiKey = TechnicianKeyUtil.getInstance().generateTechAPIKey(DCTECHNICIAN, "-");
        	TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(apiKey,null,loginId);
        }
        return apiKey;
    }
    
    /**
     * Inserts or updates one name/value row in DCParameters. It chooses between update and insert
     * by looking in the cached DataObject from getDCParamterCache, not in the table. Writes go
     * through ResourcesUtil, and the cached object is not edited here; the cache is registered
     * against the DCParameters table name.
     */
    public void setDCParameter(String parameter, String paramValue) throws Exception  
    {
        Criteria c = new Criteria(Column.getColumn("DCParameters", "PARAMNAME"),parameter, QueryConstants.EQUAL);
        DataObject dcParamDO = getDCParamterCache();
        if(dcParamDO != null && !dcParamDO.isEmpty())
        {
            Row paramRow = dcParamDO.getRow("DCParameters",c);
            if(paramRow != null)
            {
                UpdateQuery updateQuery = new UpdateQueryImpl("DCParameters");
                updateQuery.setCriteria(c);
                updateQuery.setUpdateColumn("PARAMVALUE", paramValue);
                ResourcesUtil.getInstance().update(updateQuery);
            }
            else
            {
                // A new DataObject is built for the insert so that only the new row is passed to
                // add(), not every cached row.
                dcParamDO = DataAccessUtil.getInstance().constructDataObject();
                Row newParamRow = new Row("DCParameters");
                newParamRow.set("PARAMNAME", parameter);
                newParamRow.set("PARAMVALUE", paramValue);
                dcParamDO.addRow(newParamRow);
                ResourcesUtil.getInstance().add(dcParamDO);
            }
        }
        else
        {
            // An empty cached object has no rows to carry along, so it can hold the single new
            // row; a null one is replaced by a fresh object.
            if(dcParamDO == null)
            {
                dcParamDO = DataAccessUtil.getInstance().constructDataObject();
            }
            Row paramRow = new Row("DCParameters");
            paramRow.set("PARAMNAME", parameter);
            paramRow.set("PARAMVALUE", paramValue);
            dcParamDO.addRow(paramRow);
            ResourcesUtil.getInstance().add(dcParamDO);
        }
    }
    
    /**
     * Reads a value from the cached rows and returns null when the table or the named row is
     * missing. Many callers call .equals on the result, so those parameters must be written first;
     * resetDCParams writes most of the flag parameters.
     */
    public String getDCParameter(String parameter) throws Exception 
    {    
        Criteria c = new Criteria(Column.getColumn("DCParameters", "PARAMNAME"),parameter, QueryConstants.EQUAL);
        DataObject dcParamDO = getDCParamterCache();
        if(dcParamDO.containsTable("DCParameters"))
        {
        	Row paramRow = dcParamDO.getRow("DCParameters",c);
        	if(paramRow != null)
        	{
        		return (String) paramRow.get("PARAMVALUE");
        	}
        }
        return null;
    }
    /**
     * Runs DCService.bat with -p from whichever install folder exists, preferring
     * DesktopCentral_Server. When neither folder exists, cmd stays null and Runtime.exec rejects
     * it; the catch only logs that. STATUS becomes NOT RUNNING only when the load balancer is
     * enabled and this node is the primary.
     */
    public void stopDCService() 
    {
        logger.log(Level.INFO,"Going to stop DC service...");
        String cmd = null;
        if(new File(DC_INSTALLED_LOCATION).exists()){
        	cmd = "\""+DC_INSTALLED_LOCATION + File.separator+"bin"+File.separator+"DCService.bat\" -p";        	
        }
        else if(new File(UEM_INSTALLED_LOCATION).exists()){
        	cmd = "\""+UEM_INSTALLED_LOCATION + File.separator+"bin"+File.separator+"DCService.bat\" -p";	
        }
        try
        {
        	SecurityUtil.logRemoteCommand("Scan : Stop DC Service",cmd);
            Runtime.getRuntime().exec(cmd);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Issue in stopping DC service");
            e.printStackTrace();
        }
        try
        {
            if(AELoadbalancerUtil.getInstance().isEnabled() && AELoadbalancerUtil.getInstance().isPrimary())
            {
                setDCParameter(STATUS, DC_NOT_RUNNING);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Unable to update status");
            e.printStackTrace();
        }
    }
    /**
     * Collects the fields that updateSDPUserToDC sends. User id, login name and domain come from
     * AaaLogin, the password row comes through AaaAccount → AaaAccPassword → AaaPassword, and the
     * email comes from the contact tables. An unknown user gives empty Properties. Properties
     * extends Hashtable, which rejects null values, so each put needs a non-null value.
     */
    public Properties getTechnicianDetailsAsProperties(Long userId) throws Exception
    {
        Properties props = new Properties();
		DataObject infoDO = DataAccessUtil.getInstance().get("AaaLogin",new Criteria(Column.getColumn("AaaLogin", "USER_ID"),userId,QueryConstants.EQUAL));
		if(infoDO == null || infoDO.isEmpty())
		{
		    return props;
		}
		Row infoRow = infoDO.getFirstRow("AaaLogin");
		props.put("userID", userId);
		Long loginId = (Long)infoRow.get("LOGIN_ID");
		props.put("userName",(String)infoRow.get("NAME"));
		props.put("userDomain",(String)infoRow.get("DOMAINNAME"));
		
		SelectQuery accQuery = new SelectQueryImpl(Table.getTable("AaaAccount"));
		accQuery.addJoin(new Join("AaaAccount","AaaAccPassword", new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.LEFT_JOIN));
		accQuery.addJoin(new Join("AaaAccPassword","AaaPassword", new String[]{"PASSWORD_ID"},new String[]{"PASSWORD_ID"},Join.LEFT_JOIN));
		accQuery.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"),loginId,QueryConstants.EQUAL));
		accQuery.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
		accQuery.addSelectColumn(Column.getColumn("AaaAccPassword","ACCOUNT_ID"));
		accQuery.addSelectColumn(Column.getColumn("AaaAccPassword","PASSWORD_ID"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword","PASSWORD_ID"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword","PASSWORD"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword","ALGORITHM"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword","CREATEDTIME"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword","SALT"));
		infoDO = DataAccessUtil.getInstance().get(accQuery);
		String currentTime=String.valueOf(System.currentTimeMillis());

		Row aaaPassRow = infoDO.getFirstRow("AaaPassword");
		// The hash and salt are exported only when the DC build from UEMMetaDataUtil is below a
		// fixed threshold, and asset builds use a higher threshold. Only bcrypt, MD5 and
		// PBKDF2WithHmacSHA512 rows qualify. They are tagged 1 for MD5, 2 for bcrypt and 3
		// otherwise, so a bcrypt row yields algorithm=2.
		int compUEMBuildNumber = 113242701;
		if(MDHSettings.getInstance().isAssetBuild()){
			compUEMBuildNumber = 114250601;
		}
		if(UEMMetaDataUtil.getBuildNumber() < compUEMBuildNumber){
			if ( aaaPassRow !=null && aaaPassRow.get("PASSWORD")!=null && ("bcrypt".equals(aaaPassRow.get("ALGORITHM")) || "MD5".equals(aaaPassRow.get("ALGORITHM")) || "PBKDF2WithHmacSHA512".equals(aaaPassRow.get("ALGORITHM")))){
				props.put("bpassword",aaaPassRow.get("PASSWORD"));
				props.put("bsalt",aaaPassRow.get("SALT"));

				if("MD5".equals(aaaPassRow.get("ALGORITHM")))
				{
					props.put("algorithm","1");
				}
				else if("bcrypt".equals(aaaPassRow.get("ALGORITHM")))
				{
					props.put("algorithm","2");
				}
				else {
					props.put("algorithm","3");
				}			
			}
		}
		// createdtime is sent whenever a password row exists, whatever the DC build.
		if(aaaPassRow != null)
		{
			props.put("createdtime", aaaPassRow.get("CREATEDTIME"));
		}

		SelectQuery contactQuery = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		contactQuery.addJoin(new Join("AaaUserContactInfo","AaaContactInfo", new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN));
		contactQuery.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"),userId,QueryConstants.EQUAL));
		contactQuery.addSelectColumn(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaContactInfo","MOBILE"));
		infoDO = DataAccessUtil.getInstance().get(contactQuery);
		// The email falls back to an empty string when EMAILID is null, so the email property is
		// always present.
		Row contactRow = infoDO.getFirstRow("AaaContactInfo");
		props.put("email", contactRow.get("EMAILID")!=null ? (String)contactRow.get("EMAILID"):"");
		return props;
    }
    /**
     * Picks the strongest matching role in a fixed order: SDAdmin gives DCAdmin, then
     * AERemoteControl gives DCRMC, then ViewInventoryWS gives DCGuest. A list holding both
     * ViewInventoryWS and AERemoteControl gives DCRMC. A null, empty or unmatched list gives an
     * empty string.
     */
    public String getDCroleforSDPRole(ArrayList list)
    {
		String sdprole = "";
		if(list != null && list.size() > 0)
		{
			if(list.contains(SDADMIN))
			{
				sdprole = DC_ADMIN;
			}
			else if(list.contains(AEREMOTECONTROL))
			{
				sdprole = DC_REMOTECONTROLLER;
			}
			else if(list.contains(VIEWINVENTORYWS))
			{
				sdprole = DC_GUEST;
			}
		}
		return sdprole;
    }
    /**
     * Selects USER_ID and LOGIN_ID for the user and returns LOGIN_ID from the first AaaLogin row,
     * or null when the result has no AaaLogin table. Both the lookup and its result are logged at
     * INFO.
     */
    private Long getLoginIDForUserID(Long userID) throws Exception 
    {
        logger.log(Level.INFO,"getLoginIDForUserID : {0}",new Object[]{userID});
        Long toReturn = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sql.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
        sql.setCriteria(new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID, QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("AaaLogin"))
        {
            Row row = dObj.getFirstRow("AaaLogin");
			toReturn = (Long) row.get("LOGIN_ID");
        }
        logger.log(Level.INFO,"key : {0}",new Object[]{toReturn});
        return toReturn;
    }
    /**
     * Fetches all agent settings from DC
     * @return A JSONObject containing all settings
     * @throws DCAPIException if any of the settings returned by DC are missing or incomplete
     * @throws Exception in all other scenarios
     */
    public JSONObject getAllAgentSettings(String apiKey) throws Exception{
      // With a null key, the channel's per-user DC key is fetched once and reused for all seven
      // settings calls. The result of the MAC settings call is not used.
      DCAPIChannel apiChannel = DCAPIChannel.getInstance();
      if(apiKey == null){
          apiKey = apiChannel.getAPIKeyOfDCForUser();
      }
      JSONObject generalSettings = apiChannel.getGeneralAgentSettings(apiKey);
      apiChannel.getMACAgentSettings(apiKey);
      JSONObject linuxSettings = apiChannel.getLinuxAgentSettings(apiKey);
      JSONObject natSettings = apiChannel.getNATSettings(apiKey);
      JSONObject promptSettings = apiChannel.getPromptSettings(apiKey);
      JSONObject remoteControlSettings = apiChannel.getRemoteControlSettings(apiKey);
      JSONObject securityJSON = apiChannel.getSecuritySettings(apiKey);
      logger.log(Level.INFO, "promptSettings :: {0}", new Object[]
                  {
                      promptSettings
                  });
      // The nesting makes each block depend on the previous one. Missing prompt settings, a
      // missing remote-control key or missing security details each throw DCAPIException. A
      // successful return therefore always merges remotecontrolprompt, notifyUser,
      // endUserDisconnect, isIdleSessionTimeout, idleTimeout, timeoutAction,
      // isLinuxSettingsConfigured, natAddress, call_status and both security flags into the
      // general settings.
      boolean isPromptEnabled = false;
      if(promptSettings != null && promptSettings.has("isPromptEnabled") && !promptSettings.isNull("isPromptEnabled"))
      {
          // The DC API encodes these booleans as integers where 1 means true. The cast expects the
          // JSON to hold an Integer, so any other numeric type throws ClassCastException.
          Integer isPromptEnabledInt =  (Integer)promptSettings.get("isPromptEnabled");
          isPromptEnabled = (isPromptEnabledInt != null && isPromptEnabledInt.intValue() == 1);
          generalSettings.put("remotecontrolprompt", isPromptEnabled);
          if(isPromptEnabled)
          {
              if(!promptSettings.has("isAlwaysPrompt"))
              {
                  throw new DCAPIException("show confirmation in locked and logged off option not found", -1L);
              }
              Integer isAlwaysPromptInt = (Integer)promptSettings.get("isAlwaysPrompt");
              boolean isAlwaysPrompt = (isAlwaysPromptInt != null && isAlwaysPromptInt.intValue() == 1);
              generalSettings.put("isAlwaysPrompt", isAlwaysPrompt);
          }
          if(remoteControlSettings != null && remoteControlSettings.has("showAgentWindow") && remoteControlSettings.has("isIdleSessionTimeout"))
          {
              Integer showAgentWindowInt = (Integer)remoteControlSettings.get("showAgentWindow");
              // showAgentWindow uses 100 rather than 1 as its on value: 100 gives notifyUser=true
              // and 0 gives false. updateAllAgentSettings writes the same 100/0 encoding back.
              boolean showAgentWindow = (showAgentWindowInt != null && showAgentWindowInt.intValue() == 100);
              generalSettings.put("notifyUser", showAgentWindow);
              if(!remoteControlSettings.has("endUserDisconnect"))
              {
                  throw new DCAPIException("Allow end user to disconnect details not found", -1L);
              }
              Integer endUserDisconnectInt = (Integer)remoteControlSettings.get("endUserDisconnect");
              boolean endUserDisconnect = (endUserDisconnectInt != null && endUserDisconnectInt.intValue() == 1);
              generalSettings.put("endUserDisconnect", endUserDisconnect);
              Integer isIdleSessionTimeoutInt = (Integer)remoteControlSettings.get("isIdleSessionTimeout");
              boolean isIdleSessionTimeout = (isIdleSessionTimeoutInt != null && isIdleSessionTimeoutInt.intValue() == 1);
              generalSettings.put("isIdleSessionTimeout", isIdleSessionTimeout);
              if(!remoteControlSettings.has("idleTimeout") || !remoteControlSettings.has("timeoutAction"))
              {
                  throw new DCAPIException("RemoteControl setings returned improper", -1L);
              }
              generalSettings.put("idleTimeout", remoteControlSettings.get("idleTimeout"));
              generalSettings.put("timeoutAction", remoteControlSettings.get("timeoutAction"));
              // Linux counts as configured only when the flag is present and true, and only then
              // is the nested linuxAgentSettings object copied.
              Boolean isLinuxEnabled = false;
              if(linuxSettings != null && linuxSettings.has("isLinuxSettingsConfigured"))
              {
                  isLinuxEnabled = linuxSettings.getBoolean("isLinuxSettingsConfigured");
              }
              generalSettings.put("isLinuxSettingsConfigured", isLinuxEnabled);
              generalSettings.put("call_status", "success");
              // getString throws JSONException when natAddress is absent, so a usable NAT response
              // is required as well.
              generalSettings.put("natAddress", natSettings.getString("natAddress"));
              if(isLinuxEnabled)
              {
                  generalSettings.put("linuxAgentSettings", linuxSettings.getJSONObject("linuxAgentSettings"));
              }
              if(securityJSON != null)
              {
                  // The advanced security block is preferred over the basic one when both exist.
                  // Whichever is used must contain both flags, or the method throws
                  // DCAPIException.
                  JSONObject securitySettings = null;
                  if(securityJSON.has("advancedSecuritySettingsDetails"))
                  {
                      securitySettings = securityJSON.getJSONObject("advancedSecuritySettingsDetails");
                  } else
                  if(securityJSON.has("securitySettingsDetails"))
                  {
                      securitySettings = securityJSON.getJSONObject("securitySettingsDetails");
                  }
                  if(securitySettings == null || !securitySettings.has("isClientCertAuthEnabled") || !securitySettings.has("isStrictHttpsCommEnabled"))
                  {
                      logger.log(Level.SEVERE, "securityJSON :: {0}", new Object[]
                                  {
                                      securityJSON
                                  });
                      throw new DCAPIException("Error occurred in getting Security settings settings", -1L);
                  }
                  generalSettings.put("isClientCertAuthEnabled", securitySettings.get("isClientCertAuthEnabled"));
                  generalSettings.put("isStrictHttpsCommEnabled", securitySettings.get("isStrictHttpsCommEnabled"));
              } else
              {
                  logger.log(Level.SEVERE, "securityJSON :: {0}", new Object[]
                              {
                                  securityJSON
                              });
                  throw new DCAPIException("Error occurred in getting Security settings settings", -1L);
              }
          } else
          {
              throw new DCAPIException("RemoteControl setings returned as null", -1L);
          }
      } else
      {
        throw new DCAPIException("promptSettings returned as null", -1L);
      }
      return generalSettings;
    }
    public Boolean updateAllAgentSettings(JSONObject updJSON) throws DCAPIException
    {
        // Reads, modifies and writes the DC setting groups in a fixed order: general agent
        // settings, NAT, prompt, remote control, security, then agent download. Each step runs
        // only after the previous one succeeds. A DCAPIException stops the rest and is rethrown,
        // while any other exception is logged and returns false. Groups already written are not
        // restored when a later step fails.
        Boolean status = Boolean.valueOf(false);
        DCAPIChannel apiChannel = DCAPIChannel.getInstance();
        try
        {
            String apiKey = apiChannel.getAPIKeyOfDCForUser();
            Set<String> updKeySet = updJSON.keySet();
            // getAllAgentSettings validates the current server state first, so an incomplete DC
            // response aborts before anything is written.
            JSONObject settingsJSON = getAllAgentSettings(apiKey);
            JSONObject natJSON = apiChannel.getNATSettings(apiKey);
            JSONObject promptSettings = apiChannel.getPromptSettings(apiKey);
            // Status and per-OS keys are removed so they are not posted back as general settings.
            settingsJSON.remove("isLinuxSettingsConfigured");
            settingsJSON.remove("isMacSettingsConfigured");
            settingsJSON.remove("macAgentSettings");
            settingsJSON.remove("linuxAgentSettings");
            settingsJSON.remove("call_status");
            for(Iterator<String> updIter = updKeySet.iterator(); updIter.hasNext();)
            {
                String key = updIter.next();
                // Keys that belong to other setting groups are skipped here and applied to their
                // own payloads further down. Every other input key overrides the current general
                // settings. For an input of natAddress, idleTimeout and foo, natAddress and foo
                // are copied, and natAddress is removed again before posting.
                if(!"macDomainName".equals(key) && !"linuxDomainName".equals(key) && !"remotecontrolprompt".equals(key) && !"isAlwaysPrompt".equals(key) && !"notifyUser".equals(key) && !"endUserDisconnect".equals(key) && !"isIdleSessionTimeout".equals(key) && !"idleTimeout".equals(key) && !"timeoutAction".equals(key) && !"isStrictHttpsCommEnabled".equals(key) && !"isClientCertAuthEnabled".equals(key))
                {
                    Object value = updJSON.get(key);
                    settingsJSON.put(key, value);
                }
            }

            // updJSON.getString throws when natAddress is missing, so callers must always supply
            // it. The NAT payload then drops the port and server fields and adds isUpdateSafe.
            natJSON.put("natAddress", updJSON.getString("natAddress"));
            settingsJSON.remove("natAddress");
            settingsJSON.remove("remotecontrolprompt");
            settingsJSON.remove("isAlwaysPrompt");
            settingsJSON.remove("notifyUser");
            settingsJSON.remove("endUserDisconnect");
            settingsJSON.remove("isIdleSessionTimeout");
            settingsJSON.remove("idleTimeout");
            settingsJSON.remove("timeoutAction");
            settingsJSON.remove("isClientCertAuthEnabled");
            settingsJSON.remove("isStrictHttpsCommEnabled");
            natJSON.remove("isNATConfigured");
            natJSON.remove("chatPort");
            natJSON.remove("serverAddress");
            natJSON.remove("rdsPort");
            natJSON.remove("nsPort");
            natJSON.remove("httpsPort");
            natJSON.remove("fileTransferPort");
            natJSON.put("isUpdateSafe", true);
            JSONObject callStatus = apiChannel.updateGeneralAgentSettings(settingsJSON, apiKey);
            if(callStatus.getBoolean("status"))
            {
                JSONObject natCallStatus = apiChannel.updateNATSettings(natJSON, apiKey);
                String resStatus = natCallStatus.optString("status");
                logger.log(Level.INFO, "NatSettings update response : {0}", new Object[]
                            {
                                resStatus
                            });
                if(resStatus != null)
                {
                    // Input booleans are converted back to the DC API's 1/0 form. isAlwaysPrompt
                    // is read only when prompting is on, so callers may leave it out otherwise.
                    int isPromptEnabledInt = updJSON.getBoolean("remotecontrolprompt") ? 1 : 0;
                    promptSettings.put("isPromptEnabled", isPromptEnabledInt);
                    if(isPromptEnabledInt == 1)
                    {
                        int isAlwaysPrompt = updJSON.getBoolean("isAlwaysPrompt") ? 1 : 0;
                        promptSettings.put("isAlwaysPrompt", isAlwaysPrompt);
                    }
                    promptSettings.remove("osPlatformListSize");
                    promptSettings.remove("isMacEnabled");
                    promptSettings.remove("osIdList");
                    promptSettings.remove("isLinuxEnabled");
                    promptSettings.remove("osPlatformList");
                    callStatus = apiChannel.updatePromptSettings(promptSettings, apiKey);
                    // Success is recognised only by an exact, case-insensitive responseMessage
                    // text. Any other reply, including null, throws after errorMsg is logged when
                    // present.
                    if(callStatus == null || !callStatus.has("responseMessage") || !"Saved changes successfully!".equalsIgnoreCase(callStatus.getString("responseMessage")))
                    {
                        if(callStatus != null && callStatus.has("errorMsg"))
                        {
                            logger.log(Level.SEVERE, "Could not update Prompt settings to DC, Exception :: {0}", new Object[]
                                        {
                                            callStatus.getString("errorMsg")
                                        });
                        }
                        throw new DCAPIException("Failed to update prompt Settings", -1L);
                    }
                    JSONObject remoteSettingsJSON = apiChannel.getRemoteControlSettings(apiKey);
                    // notifyUser maps to 100/0, and endUserDisconnect is read only when it is on.
                    // idleTimeout and timeoutAction are copied only when the idle timeout is
                    // enabled; otherwise the server's current values are sent back unchanged.
                    int notifyUser = updJSON.getBoolean("notifyUser") ? 100 : 0;
                    remoteSettingsJSON.put("showAgentWindow", notifyUser);
                    if(notifyUser == 100)
                    {
                        remoteSettingsJSON.put("endUserDisconnect", updJSON.getBoolean("endUserDisconnect") ? 1 : 0);
                    }
                    int isIdleSessionTimeout = updJSON.getBoolean("isIdleSessionTimeout") ? 1 : 0;
                    remoteSettingsJSON.put("isIdleSessionTimeout", isIdleSessionTimeout);
                    if(isIdleSessionTimeout == 1)
                    {
                        remoteSettingsJSON.put("idleTimeout", updJSON.get("idleTimeout"));
                        remoteSettingsJSON.put("timeoutAction", updJSON.get("timeoutAction"));
                    }
                    JSONObject remoteSettingsCallStatus = apiChannel.updateRemoteControlSettings(remoteSettingsJSON, apiKey);
                    if(remoteSettingsCallStatus == null)
                    throw new DCAPIException("Failed to update RemoteControl Settings", -1L);
                    logger.log(Level.INFO, "remoteSettingsCallStatus :: {0}", new Object[]
                                {
                                    remoteSettingsCallStatus
                                });
                    // An errorMsg from the remote-control update is only logged, unlike the prompt
                    // and security steps, so the update goes on.
                    if(remoteSettingsCallStatus.has("errorMsg"))
                    {
                        logger.log(Level.SEVERE, "Could not update RemoteControl settings to DC, Exception :: {0}", new Object[]
                                    {
                                        remoteSettingsCallStatus.getString("errorMsg")
                                    });
                    }
                    // The security flags go in a new object that holds only the two booleans. Both
                    // keys must be in the input, or getBoolean throws JSONException; that is not a
                    // DCAPIException, so it makes the method return false.
                    JSONObject securitySettings = new JSONObject();
                    securitySettings.put("isClientCertAuthEnabled", updJSON.getBoolean("isClientCertAuthEnabled"));
                    securitySettings.put("isStrictHttpsCommEnabled", updJSON.getBoolean("isStrictHttpsCommEnabled"));
                    JSONObject securitySettingsCallStatus = apiChannel.updateSecuritySettings(securitySettings, apiKey);
                    if(securitySettingsCallStatus != null && securitySettingsCallStatus.has("errorMsg"))
                    {
                        logger.log(Level.SEVERE, "Could not update Security settings to DC, Exception :: {0}", new Object[]
                                    {
                                        securitySettingsCallStatus.getString("errorMsg")
                                    });
                        throw new DCAPIException("Failed to update Security Settings", -1L);
                    }
                    if(securitySettingsCallStatus == null)
                    {
                        throw new DCAPIException("Failed to update security Settings", -1L);
                    }

                    // Agents are downloaded only after every settings call has succeeded.
                    // downloadAgentsFromDC catches its own errors, so a failed download still lets
                    // the method return true.
                    downloadAgentsFromDC(apiKey);
                    status = Boolean.valueOf(true);
                } else
                {
                    throw new DCAPIException("Failed to update NAT settings", -1L);
                }
            } else
            {
                throw new DCAPIException("Failed to update agent settings", -1L);
            }
        }
        catch(DCAPIException dce)
        {
            logger.log(Level.INFO, "Exception while updating agent settings");
            dce.printStackTrace();
            throw dce;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Failed to update agent settings");
            e.printStackTrace();
            status = Boolean.valueOf(false);
        }
        return status;
    }
    public HashMap<String,String> getDCDownloadURL() throws DCAPIException, UnknownHostException, Exception
    {
        // Loads the bundled-version list from conf/dcpluginUpdateDetails.json when that file
        // exists and otherwise fetches it over HTTPS, then selects the entry whose supported range
        // covers this build. The range fields are the SDP or AE pair depending on the build type,
        // and a major value of "-" means no upper bound.
        HashMap<String,String> urlMap = new HashMap<String,String>();
        int sdpVersion = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
        JSONArray sdpBundledVersions = null;
        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+"conf"+File.separator+"dcpluginUpdateDetails.json";
        File file = new File(filePath);
        Boolean islocalfile = false; 
        if(file.exists()){
        	islocalfile = true;
        	JSONObject dcPluginDetails = CommonUtil.getInstance().readJSONFile(filePath);
        	sdpBundledVersions = dcPluginDetails.getJSONArray(SDP_BUNDLED_VERSION);
        }
        else{
    	 	URIBuilder uriBuilder = new URIBuilder("https://patchdb.calvodex.com/crs/dcpluginUpdateDetails.json");
            HttpGet method = new HttpGet(uriBuilder.build());           
            CloseableHttpClient httpClient = HttpClients.custom().build( );
            HttpResponse response = httpClient.execute(method);
            String responseJSON = EntityUtils.toString(response.getEntity());
            JSONObject resp = new JSONObject(responseJSON);
            sdpBundledVersions = resp.getJSONArray(SDP_BUNDLED_VERSION);
        }
        String majorFieldName = "SDP_Supported_Majorversion";
        String minorFieldName = "SDP_Supported_Minorversion";
        if(ServiceDeskUtil.getInstance().isAssetBuild()){
			majorFieldName = "AE_Supported_Majorversion";
			minorFieldName = "AE_Supported_Minorversion";
		}
        String dcUrl = null;
        String issUrl = null;
        int max=0;
        // The first entry whose range contains the build wins and ends the loop. Until then,
        // entries whose upper bound is below the build are kept as a fallback, and the one with
        // the highest upper bound is preferred. For build 14000, ranges 10000–12000 and
        // 12001–13500 leave the 13500 entry as fallback, while an entry 13501–"-" would match
        // outright.
        for (int index = 0; index < sdpBundledVersions.length(); index++)
        {
            JSONObject sdpBundledVersion = (JSONObject) sdpBundledVersions.get(index);
            String minReqVersion = sdpBundledVersion.getString(minorFieldName);
            String maxReqVersion = sdpBundledVersion.getString(majorFieldName);
            if((Integer.parseInt(minReqVersion)<=sdpVersion && "-".equals(maxReqVersion))||(Integer.parseInt(minReqVersion)<=sdpVersion && Integer.parseInt(maxReqVersion)>=sdpVersion)){
            	dcUrl = sdpBundledVersion.optString("DCPLUGIN_LargeNL_URL");
            	issUrl = sdpBundledVersion.optString("DCPLUGIN_ISS");
            	logger.log(Level.INFO, "Getting Large NL download link");
            	break;
            }
            else if(!"-".equals(maxReqVersion) && max<Integer.parseInt(maxReqVersion) && Integer.parseInt(maxReqVersion)<sdpVersion){
            	max = Integer.parseInt(maxReqVersion);
            	dcUrl = sdpBundledVersion.optString("DCPLUGIN_LargeNL_URL");
            	issUrl = sdpBundledVersion.optString("DCPLUGIN_ISS");
            	logger.log(Level.INFO, "Getting Large NL download link");
            }
        }
        logger.log(Level.INFO, "issUrl: {0}", new Object[]
                    {
                        issUrl
                    });
        // A missing ISS URL becomes an empty string. dcUrl stays null only when no entry
        // qualified, because optString returns an empty string for an absent key.
        if(issUrl == null || issUrl.isEmpty())
        {
            issUrl = "";
        }
        urlMap.put("DC",dcUrl);
        urlMap.put("ISS", issUrl);
        return urlMap;
    }

	public String getDCAgreementLink() throws DCAPIException, UnknownHostException, Exception
    {
        // Uses the same source and range selection as getDCDownloadURL but returns
        // License_Agreement_Url. Any failure, including a missing key in an entry, is logged, and
        // the value already chosen is returned, or null if none was chosen.
        String dcUrl = null;
		try
		{
			int sdpVersion = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
			JSONArray sdpBundledVersions = null;
			String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+"conf"+File.separator+"dcpluginUpdateDetails.json";
			File file = new File(filePath);
			if(file.exists()){
				JSONObject dcPluginDetails = CommonUtil.getInstance().readJSONFile(filePath);
				sdpBundledVersions = dcPluginDetails.getJSONArray(SDP_BUNDLED_VERSION);
			}
			else{
				URIBuilder uriBuilder = new URIBuilder("https://patchdb.calvodex.com/crs/dcpluginUpdateDetails.json");
				HttpGet method = new HttpGet(uriBuilder.build());           
				CloseableHttpClient httpClient = HttpClients.custom().build( );
				HttpResponse response = httpClient.execute(method);
				String responseJSON = EntityUtils.toString(response.getEntity());
				JSONObject resp = new JSONObject(responseJSON);
				sdpBundledVersions = resp.getJSONArray(SDP_BUNDLED_VERSION);
			}
			String majorFieldName = "SDP_Supported_Majorversion";
			String minorFieldName = "SDP_Supported_Minorversion";
			if(ServiceDeskUtil.getInstance().isAssetBuild()){
				majorFieldName = "AE_Supported_Majorversion";
				minorFieldName = "AE_Supported_Minorversion";
			}
			int max=0;
			for (int index = 0; index < sdpBundledVersions.length(); index++)
			{
				JSONObject sdpBundledVersion = (JSONObject) sdpBundledVersions.get(index);
				String minReqVersion = sdpBundledVersion.getString(minorFieldName);
				String maxReqVersion = sdpBundledVersion.getString(majorFieldName);
				if((Integer.parseInt(minReqVersion)<=sdpVersion && "-".equals(maxReqVersion))||(Integer.parseInt(minReqVersion)<=sdpVersion && Integer.parseInt(maxReqVersion)>=sdpVersion)){
					dcUrl = sdpBundledVersion.getString("License_Agreement_Url");
					break;
				}
				else if(!"-".equals(maxReqVersion) && max<Integer.parseInt(maxReqVersion) && Integer.parseInt(maxReqVersion)<sdpVersion){
					max = Integer.parseInt(maxReqVersion);
					dcUrl = sdpBundledVersion.getString("License_Agreement_Url");
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error while getting DC Agreement Link: {0}", new Object[]
				{
					e.getMessage()
				}
			);
		}
		logger.log(Level.INFO, "DC Agreement Link: {0}", new Object[]
            {
                dcUrl
            }
        );
        return dcUrl;
    }

	public JSONObject getUEMProdsCompatibilityVersion() throws DCAPIException, UnknownHostException, Exception
    {
        // Flattens every object in SupportedUEMSProducts into one JSON object, so when two entries
        // share a key the later entry's value wins. The result is created only when the first key
        // is seen, so an empty array, or a failure before any key is read, returns null.
        JSONObject uemProdsVerComp = null;
		try
		{
			JSONArray uemProdsVerCompResp = null;
			String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+"conf"+File.separator+"dcpluginUpdateDetails.json";
			File file = new File(filePath);
			if(file.exists()){
				JSONObject dcPluginDetails = CommonUtil.getInstance().readJSONFile(filePath);
				uemProdsVerCompResp = dcPluginDetails.getJSONArray("SupportedUEMSProducts");
			}
			else{
				URIBuilder uriBuilder = new URIBuilder("https://patchdb.calvodex.com/crs/dcpluginUpdateDetails.json");
				HttpGet method = new HttpGet(uriBuilder.build());           
				CloseableHttpClient httpClient = HttpClients.custom().build( );
				HttpResponse response = httpClient.execute(method);
				String responseJSON = EntityUtils.toString(response.getEntity());
				JSONObject resp = new JSONObject(responseJSON);
				uemProdsVerCompResp = resp.getJSONArray("SupportedUEMSProducts");
			}

			for (int index = 0; index < uemProdsVerCompResp.length(); index++)
			{
				JSONObject uemProdsVerCompRespJson = (JSONObject) uemProdsVerCompResp.get(index);
			
				
				for(String key : uemProdsVerCompRespJson.keySet()){
					if (uemProdsVerComp == null)
					{
						uemProdsVerComp = new JSONObject();
					}
					uemProdsVerComp.put(key, uemProdsVerCompRespJson.getString(key));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error while getting UEM products version compatibility : {0}", new Object[]
				{
					e.getMessage()
				}
			);
			logger.log(Level.INFO, "UEM products version compatibility : {0}", new Object[]
            {
				(uemProdsVerComp != null ? uemProdsVerComp.toString():"null")
            }
        );
		}

        return uemProdsVerComp;
    }
	
	public JSONObject getDCAgentDownloadLinksAsJSON(HttpServletRequest request) throws Exception{
        // Returns fixed relative links for the three agent types. The request is not read, and the
        // getDCAppURL result is discarded, so only an exception from that call changes the
        // outcome.
        JSONObject resp = new JSONObject();
        DCCommonUtil.getInstance().getDCAppURL();
        resp.put("windows_agent", "/DCActions.do?action=download_windows_agent");
        resp.put("linux_agent", "/DCActions.do?action=download_linux_agent");
        resp.put("mac_agent", "/DCActions.do?action=download_mac_agent");
        return resp;
    }
	
    public boolean isDCConfigured() throws Exception {
    	// The no-argument form always runs the full check that contacts the remote server.
    	return isDCConfigured(true);
    }
    
    public boolean isDCConfigured(boolean checkConnectivity) throws Exception {
    	// With checkConnectivity false, only the reachability flag held by UEMMetaDataUtil is
    	// read, with no network call. updateSDPUserToDC uses this form.
    	if(checkConnectivity){
    		return isDCIntegerated();
    	}
    	boolean uemReachabilityStatus = UEMMetaDataUtil.getIsReachable();
        return uemReachabilityStatus;
    }
    
    private boolean isDCIntegerated() throws Exception{
        // Returns true only when the integration exists and the server answers as running. It
        // tells UEMMetaDataUtil the result either way: up on success, down otherwise.
        boolean isInteg =  IntegrationUtil.getInstance().isMEAppIntegrated(UEM_PRODUCTS);
        if(isInteg){
            boolean isServerRunning = testDCConnection();
            if(isServerRunning)
            {
            	UEMMetaDataUtil.notifyUEMServiceUp();
                return true;
            }
        }
        UEMMetaDataUtil.notifyUEMServiceDown(false);
        return false;
    }

    public Boolean isDCDefaultAgentNowMessageRequired() throws Exception{
    	// True only when DC_MESSAGE is exactly DEFAULT_AGENT. A missing parameter gives false
    	// because the literal is the receiver of equals.
    	if("DEFAULT_AGENT".equals(getInstance().getDCParameter(DC_MESSAGE))){
    		return true;
    	}
    	return false;
    }
    
    public JSONObject getDefaultAgentMsgJson() throws Exception{
    	// Builds flags for callers: isUnsupportedVersion when UEM is incompatible, and
    	// new_agents_required when either the old Windows count or the old SSH count parses to a
    	// positive number. A missing or non-numeric count is treated as absent. Windows "0" with
    	// SSH "3" sets new_agents_required, and both missing gives an object without that key.
    	JSONObject msgObject = new JSONObject();
    	try{
	    	if(!UEMMetaDataUtil.isUEMCompatible()){
	    		msgObject.put("isUnsupportedVersion", true);
	    	}
	    	Long windowsCount = null;
	    	try{
	    		windowsCount = Long.parseLong(getDCParameter(OLD_WINDOWS_ASSET_COUNT));
	    	}
	    	catch(Exception ex){
	    		windowsCount = null;
	    	}
	    	if(windowsCount != null && windowsCount > 0){
	    		msgObject.put("new_agents_required", true);
	    	}
	    	else{
	    		Long linuxCount = null;
		    	try{
		    		linuxCount = Long.parseLong(getDCParameter(OLD_SSH_ASSET_COUNT));
		    	}
		    	catch(Exception ex){
		    		linuxCount = null;
		    	}
		    	if(linuxCount != null && linuxCount > 0){
		    		msgObject.put("new_agents_required", true);
		    	}
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return msgObject;
    }
    
    public Boolean isDCDeployMessageRequired() throws Exception{
        if("DEPLOY_DC".equals(getInstance().getDCParameter(DC_MESSAGE))){
            return true;
        }
        return false;
    }

    protected String getBranchIdToAppendInAgentDownloadUrl() {
    	// Overridable hook. The value is appended as branchID in all three agent download URLs.
    	return "1";
    }
    
    public void downloadAgentsFromDC(String dcApiKey){
        // Downloads run in the order Windows, Linux, Mac. The first failure is logged and skips
        // the remaining downloads. These overloads pass no servlet response, so the requests are
        // sent but their bodies are not read.
        try{
        	logger.log(Level.INFO, "Going to download windows agent...");
        	downloadWindowsAgentFromDC(dcApiKey);
            logger.log(Level.INFO, "Going to download linux agent...");
            downloadLinuxAgentFromDC(dcApiKey);
        	logger.log(Level.INFO, "Going to download mac agent...");
            downloadMacAgentFromDC(dcApiKey);
        }
        catch(Exception e){
        	logger.log(Level.SEVERE,"Could not download the agent from DC");
        	e.printStackTrace();
        }
    }
    
    public void downloadAgentsFromDC(){
    	// A null key makes each download method fetch the channel's per-user key itself.
    	downloadAgentsFromDC(null);
    }
    
    public void downloadWindowsAgentFromDC(String dcAPIKey) throws Exception{
    	downloadWindowsAgentFromDC(dcAPIKey, null);
    }
    
    public void downloadWindowsAgentFromDC(String dcApiKey,HttpServletResponse response) throws Exception{
    	// Sends a GET for the Windows agent (osPlatform=1) with the DC key as Authorization. For
    	// https base URLs, the channel's SSL setup is applied to the client builder. With a
    	// servlet response, the body is copied to it in 1 KB chunks as application/zip; with a
    	// null response, the request is still made but the body is not read. Copy errors are
    	// logged, while errors building or executing the request propagate.
    	String baseUrl = DCAPIChannel.getInstance().getDCBaseURL();
        logger.log(Level.INFO, "Going to download agents from DC...");
        URIBuilder uriBuilder = new URIBuilder(baseUrl+"/dcapi/som/agents/download?branchID="+getBranchIdToAppendInAgentDownloadUrl()+"&osPlatform=1");
        HttpGet method = new HttpGet(uriBuilder.build());
        method.setHeader("Accept", "application/octet-stream");
        HttpClientBuilder builder = HttpClients.custom();
        if(dcApiKey == null){		      
          dcApiKey = DCAPIChannel.getInstance().getAPIKeyOfDCForUser();
        }
        method.setHeader("Authorization",dcApiKey);
        method.setHeader("User-Agent", DC_USER_AGENT);
        method.setHeader("Content-disposition", AttachmentUtil.getInstance().getFileName("LocalOffice.zip", DC_USER_AGENT)+";");
        if(baseUrl.startsWith("https")){
            DCAPIChannel.getInstance().setSSLHandshakeToHttpClient(builder,"DCAPIChannel");
        }
        CloseableHttpClient httpClient = builder.build();
        HttpResponse response1 = httpClient.execute(method);
        OutputStream fileStream = null;
        BufferedInputStream inputStream = null;
        try
		{
			
			if (response!=null)
			{
				fileStream = response.getOutputStream();
				response.setContentType("application/zip");
				response.setHeader("Cache-Control", "max-age=0");
				inputStream = new BufferedInputStream(response1.getEntity().getContent());
				byte data[]=new byte[1024];
				int bytesRead;
				while ((bytesRead = inputStream.read(data, 0, data.length)) != -1)
				{
					fileStream.write(data, 0, bytesRead);
				}
			}
			else{
				logger.log(Level.SEVERE, "Response is nulll");
			}
			
		}
		catch (Exception e)
		{
            logger.log(Level.SEVERE,"Failed to download windows agent");
		}
		finally
		{
			// Both streams are non-null only once copying has started. The servlet output is
			// closed before the HTTP input.
			if ((inputStream != null && fileStream != null)){
				try
				{
					fileStream.close();
					inputStream.close();
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE,"Failed to close stream");
				}
			}
		}
     }
       
    public void downloadLinuxAgentFromDC(String dcApiKey) throws Exception{
    	downloadLinuxAgentFromDC(dcApiKey, null);
    }
    
    public void downloadLinuxAgentFromDC(String dcApiKey,HttpServletResponse response) throws Exception{
		// If the server reports Linux settings as not configured, it first posts the default
		// domain linuxosgroup with Linux enabled, because the download URL always requests that
		// domain (osPlatform=3). The copy to the servlet response then works exactly as in the
		// Windows download.
		DCAPIChannel channel = DCAPIChannel.getInstance();
        if(dcApiKey == null){
        	dcApiKey = channel.getAPIKeyOfDCForUser();
        }
        String baseUrl = channel.getDCBaseURL();
        JSONObject linuxSettings = channel.getLinuxAgentSettings(dcApiKey);
        if(linuxSettings.has("isLinuxSettingsConfigured") && Boolean.FALSE.equals(linuxSettings.getBoolean("isLinuxSettingsConfigured"))){
        	logger.log(Level.INFO, "Linux agent has no domain, initiating upate for domain as: linuxosgroup");
            JSONObject defaultDomainJSON = new JSONObject();
            defaultDomainJSON.put("linuxDomainName", "linuxosgroup");
            defaultDomainJSON.put("isLinuxEnabled", Boolean.TRUE);
            channel.updateLinuxAgentSettings(defaultDomainJSON, dcApiKey);
        }
        logger.log(Level.INFO, "Going to download agents from DC...");
        URIBuilder uriBuilder = new URIBuilder(baseUrl+"/dcapi/som/agents/download?branchID="+getBranchIdToAppendInAgentDownloadUrl()+"&osPlatform=3&domainName=linuxosgroup");
        HttpGet method = new HttpGet(uriBuilder.build());
        method.setHeader("Accept", "application/octet-stream");
        HttpClientBuilder builder = HttpClients.custom();
        if(baseUrl.startsWith("https")){
            DCAPIChannel.getInstance().setSSLHandshakeToHttpClient(builder,"DCAPIChannel");
        }
        CloseableHttpClient httpClient = builder.build();
        method.setHeader("Authorization",dcApiKey);
        method.setHeader("User-Agent", DC_USER_AGENT);
        method.setHeader("Content-disposition", AttachmentUtil.getInstance().getFileName("LocalOffice_UEMSLinuxAgent.zip", DC_USER_AGENT)+";");
        HttpResponse response1 = httpClient.execute(method);
        OutputStream fileStream = null;
        BufferedInputStream inputStream = null;
		try
		{
			
			if (response!=null)
			{
				fileStream = response.getOutputStream();
				response.setContentType("application/zip");
				response.setHeader("Cache-Control", "max-age=0");
				inputStream = new BufferedInputStream(response1.getEntity().getContent());
				byte data[]=new byte[1024];
				int bytesRead;
				while ((bytesRead = inputStream.read(data, 0, data.length)) != -1)
				{
					fileStream.write(data, 0, bytesRead);
				}
			}
			else{
				logger.log(Level.SEVERE, "Response is nulll");
			}
			
		}
		catch (Exception e)
		{
            logger.log(Level.SEVERE,"Failed to download linux agent");
		}
		finally
		{
			if ((inputStream != null && fileStream != null)){
				try
				{
					fileStream.close();
					inputStream.close();
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE,"Failed to close stream");
				}
			}
		}
    }
	
	public void downloadMacAgentFromDC(String dcApiKey) throws Exception{
    	downloadMacAgentFromDC(dcApiKey, null);
    }
    
    public void downloadMacAgentFromDC(String dcApiKey,HttpServletResponse response) throws Exception{
		// Same flow with osPlatform=2. The MAC settings are fetched first, and their result is not
		// used.
		DCAPIChannel channel = DCAPIChannel.getInstance();
        if(dcApiKey == null){
        	dcApiKey = channel.getAPIKeyOfDCForUser();
        }
        String baseUrl = channel.getDCBaseURL();
        channel.getMACAgentSettings(dcApiKey);
        logger.log(Level.INFO, "Going to download agents from DC...");
        URIBuilder uriBuilder = new URIBuilder(baseUrl+"/dcapi/som/agents/download?branchID="+getBranchIdToAppendInAgentDownloadUrl()+"&osPlatform=2");
        HttpGet method = new HttpGet(uriBuilder.build());
        method.setHeader("Accept", "application/octet-stream");
        HttpClientBuilder builder = HttpClients.custom();
        if(baseUrl.startsWith("https")){
            DCAPIChannel.getInstance().setSSLHandshakeToHttpClient(builder,"DCAPIChannel");
        }
        CloseableHttpClient httpClient = builder.build();
        method.setHeader("Authorization",dcApiKey);
        method.setHeader("User-Agent", DC_USER_AGENT);
        method.setHeader("Content-disposition", AttachmentUtil.getInstance().getFileName("LocalOffice_UEMSMacAgent", DC_USER_AGENT)+";");
        HttpResponse response1 = httpClient.execute(method);
        OutputStream fileStream = null;
        BufferedInputStream inputStream = null;
		try
		{
			
			if (response!=null)
			{
				fileStream = response.getOutputStream();
				response.setContentType("application/zip");
				response.setHeader("Cache-Control", "max-age=0");
				inputStream = new BufferedInputStream(response1.getEntity().getContent());
				byte data[]=new byte[1024];
				int bytesRead;
				while ((bytesRead = inputStream.read(data, 0, data.length)) != -1)
				{
					fileStream.write(data, 0, bytesRead);
				}
			}
			else{
				logger.log(Level.SEVERE, "Response is nulll");
			}
			
		}
		catch (Exception e)
		{
            logger.log(Level.SEVERE,"Failed to download MAC agent");
		}
		finally
		{
			if ((inputStream != null && fileStream != null)){
				try
				{
					fileStream.close();
					inputStream.close();
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE,"Failed to close stream");
				}
			}
		}
    }
    
    public void setDCError(String error) throws Exception{
    	// Stored as the DC_ERROR parameter, which resetDCParams clears to an empty string.
    	setDCParameter(DC_ERROR, error);
    }
   
    public Integer getCustomerTypeForDC() throws Exception{
    	// Maps DC_MESSAGE to 0 for NOT_REQUIRED, 1 for DEPLOY_DC and 2 for anything else. The
    	// parameter must exist because equals is called on the stored value.
    	if(getInstance().getDCParameter(DC_MESSAGE).equals("NOT_REQUIRED")){
        	return 0;
        }else if(getInstance().getDCParameter(DC_MESSAGE).equals("DEPLOY_DC")){
        	return 1;
        }else{
        	return 2;
        }
    }
    
    public String getSDPServerOSType(){
    	// Any os.name containing "windows", ignoring case, gives windows; every other platform is
    	// reported as linux.
    	String os_name = System.getProperty("os.name");
    	if(os_name.toLowerCase().contains("windows")){
    		return "windows";
    	}
    	return "linux";
    }
    
    public boolean isDCDeployed() throws Exception{
    	// An incompatible UEM server also counts as deployed. Errors while reading the status are
    	// printed and give false.
    	try{    	
	    	Integer status = getInstance().getDCStatus();
	    	if(status == DC_STATUS_INSTALLED || !UEMMetaDataUtil.isUEMCompatible()){
	    		return true;
	    	}
    	}
    	catch(Exception exp){
    		exp.printStackTrace();
    	}
    	return false;
    }

    public JSONObject getDCErrorsIfAny() throws Exception{
    	// Builds four error sections from stored parameters: disk space, ports, timeout and
    	// integration failure, each with status "true" or "false". Each flag is tested by calling
    	// equals on the stored value, so IS_DISK_SPACE_AVAILABLE, ARE_PORTS_AVAILABLE, IS_TIMEOUT
    	// and INTEGRATION_FAILED must all exist; resetDCParams writes the first three.
    	JSONObject errorJSON = new JSONObject();
    	JSONObject diskSpaceErrorJSON = new JSONObject();
    	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    	if(getInstance().getDCParameter(IS_DISK_SPACE_AVAILABLE).equals("false")){
    		diskSpaceErrorJSON.put("status", "true");
    		diskSpaceErrorJSON.put("required_space", getInstance().getDCParameter(DISK_SPACE_REQUIRED));
    		diskSpaceErrorJSON.put("free_space",  getInstance().getDCParameter(DISK_SPACE_FREE));
    		diskSpaceErrorJSON.put("error_message",  bnd.getString("sdp.dc.no.diskspace.message",new Object[]{getInstance().getDCParameter(DISK_SPACE_REQUIRED),getInstance().getDCParameter(DISK_SPACE_FREE)}));
    	}
    	else{
    		diskSpaceErrorJSON.put("status", "false");
    	}
    	errorJSON.put("not_enough_disk_space", diskSpaceErrorJSON);
    	
    	JSONObject portErrorJSON = new JSONObject();
		if(getInstance().getDCParameter(ARE_PORTS_AVAILABLE).equals("false")){
    		portErrorJSON.put("status", "true");
    		portErrorJSON.put("ports_available", getInstance().getDCParameter(PORTS_AVAILABLE));
    		portErrorJSON.put("ports_not_available", getInstance().getDCParameter(PORTS_NOT_AVAILABLE));
    		
    		// The required-port list is split at its last comma so the message can show the last
    		// port separately: "8020,8383,8027,8028" becomes "8020,8383,8027," and "8028". An
    		// empty or missing list falls back to the split defaults chosen in the static block.
    		String portsRequired = getDCParameter(PORTS_REQUIRED);
    		String lastPortRequired = null;
    		if(portsRequired != null && !"".equals(portsRequired.trim())){
    			lastPortRequired = portsRequired.substring(portsRequired.lastIndexOf(",") + 1);
        		portsRequired = portsRequired.substring(0, portsRequired.lastIndexOf(",")+1);
    		}
    		else{
    			portsRequired = DC_DEFAULT_PORTS_1_FOR_LOG;
    			lastPortRequired = DC_DEFAULT_PORTS_2_FOR_LOG;
    		}
    		
    		
    		portErrorJSON.put("error_message", bnd.getString("sdp.dc.ports.unavailable.message",new Object[]{portsRequired,lastPortRequired}));
    	}
    	else{
    		portErrorJSON.put("status", "false");
    	}
    	errorJSON.put("port_not_available_error", portErrorJSON);

    	JSONObject timeoutError = new JSONObject();
    	if(getInstance().getDCParameter(IS_TIMEOUT).equals("true")){
    		timeoutError.put("status", "true");
    	}
    	else{
    		timeoutError.put("status", "false");
    	}
    	errorJSON.put("timeout_error", timeoutError);
    	
    	JSONObject intFailedError = new JSONObject();
    	if(getInstance().getDCParameter(INTEGRATION_FAILED).equals("true")){
    		intFailedError.put("status", "true");
    	}
    	else{
    		intFailedError.put("status", "false");
    	}
    	errorJSON.put("integration_error", intFailedError);
    	
    	return errorJSON;
    }
    
    public JSONObject getOldAssetCountForSDP() throws Exception{
    	// Both counts are returned as stored strings. JSONObject.put with a null value removes the
    	// key, so a missing count is left out rather than sent as null.
    	JSONObject json = new JSONObject();
    	json.put("windows", getInstance().getDCParameter(OLD_WINDOWS_ASSET_COUNT));
    	json.put("ssh", getInstance().getDCParameter(OLD_SSH_ASSET_COUNT));
    	return json;
    }
    
	public Object getAgentVersion() {
		return AGENT_VERSION;
	}
	public void handleDCSyncForStartUp() throws DataAccessException, Exception{
		// Startup step. When the Assets module is enabled and IS_OLD_CUSTOMER is "true", it pushes
		// customer details to DC using the app-level key. It then always starts a DCBundlingThread
		// in mode "4". getDCAPIKey returns null rather than throwing on failure.
		String apiKey = getDCAPIKey();
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
		{
			if("true".equals(getDCParameter(IS_OLD_CUSTOMER))){
			DCAPIChannel apiChannel = DCAPIChannel.getInstance();
			apiChannel.updateSDPCustomerDetailsToDC(apiKey);
			}
		}
		DCBundlingThread agentDownloadThread = new DCBundlingThread("4");
		agentDownloadThread.start();
	}
	public void resetDCParams() throws Exception
	{
        // Clears the error and restores the default flags: disk space and ports available, no
        // timeout, no manual step. DC_MESSAGE changes to NOT_REQUIRED only when the status is
        // already INSTALLED, which markUEMProductAsRunning guarantees by setting that status just
        // before calling this.
        setDCParameter(DC_ERROR, "");
        if(getInstance().getDCStatus().equals(DC_STATUS_INSTALLED)){
        	setDCParameter(DC_MESSAGE, "NOT_REQUIRED");
        }
        setDCParameter(IS_DISK_SPACE_AVAILABLE, "true");
        setDCParameter(IS_TIMEOUT, "false");
        setDCParameter(IS_PROCEED_MANUAL, "false");
        setDCParameter(ARE_PORTS_AVAILABLE, "true");
	}

	/**
	 * Updates single SDP Technician details to DC.
	 */
	public UserCallState updateSDPUserToDC( String module,Properties props) throws Exception
	{
		// Delegates with no DataObject, so on failure the user is backlogged by the id taken from
		// props.
		return updateSDPUserToDC(module,props,null);
	}

	public UserCallState updateSDPUserToDC( String module,final Properties props, DataObject userDobj) throws Exception
	{
        // Sends one technician to the DC plugin servlet as GET parameters and maps the XML reply
        // to a UserCallState. If the reachability flag says the server is down, the user is
        // backlogged by id and FAILURE_BACKLOG is returned without a request. Exceptions are
        // caught, the user is backlogged (by DataObject when one is given), and null is returned.
        // A reply with no DCStatus element carrying a status attribute also yields null.
        UserCallState callState = null;  
        try
        {
    		boolean hiddenUser = false;          	
            String sdp_role =null;
            String dc_role=(String) props.get("role");
            if(props.containsKey("sdpRole"))
            {
            	sdp_role=(String) props.get("sdpRole");
            }
            boolean isServerRunning = false;
            long beforeTime = System.currentTimeMillis();
            isServerRunning = DCBundlingUtil.getInstance().isDCConfigured(false);
            long afterTime = System.currentTimeMillis();
            logger.log(Level.WARNING, "Time taken for checking DCServer running :- {0} ms",new Object[]{(afterTime - beforeTime)});
            if (!isServerRunning) 
            {
                logger.log(Level.WARNING, "----------------------------------------------------");
                logger.log(Level.WARNING, "--    DesktopCentral Server is not running ---------");
                logger.log(Level.WARNING, "----------------------------------------------------");
                callState = UserCallState.FAILURE_BACKLOG;
                // userID is read through String.valueOf and then parsed, so either a Long or a
                // numeric String works.
                UserAPIUtil.getInstance().addUserToDCBacklog(Long.valueOf(Long.parseLong(String.valueOf(props.get("userID")))));
            }
            else
            {            	
                int dcBuildId = UEMMetaDataUtil.getBuildNumber();
                logger.log(Level.WARNING, "DC build version :- {0} ",new Object[]{dcBuildId});
            	// For DC builds below this fixed id, sdpRole is never sent and hidden users are
            	// sent with role DCAdmin.
            	int thisBuild=101213809;
            	boolean isOldDCBuild = dcBuildId < thisBuild ? true : false;
                logger.log(Level.WARNING, "Old build :- {0}",new Object[]{isOldDCBuild});            
            	// A blank role marks a hidden user. On newer builds the role then falls back to
            	// the SDP-derived role, so a user with only ViewInventoryWS and no role is sent as
            	// role=DCGuest.
            	if(dc_role == null || "".contentEquals(dc_role.trim())){
            		hiddenUser = true;
            		if(!isOldDCBuild){
            			dc_role=sdp_role;
            		}
            	}
	    		DCCommonUtil dcCommUtil = DCCommonUtil.getInstance(); 
	    		String servletUrl = "/servlets/DCPluginServelet";
	    		// The app-level DC key authorizes this request through the Authorization header.
	    		// The CallbackURL sent with it points back to this servlet with action addDCLogin
	    		// for the same user.
	    		String appApiKey = DCCommonUtil.getInstance().getDCApiKey(true);
	    		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "action", "addPlugInUser");
	    		APIRequest apiRequest = APIContext.getAPIRequest();
	    		EntityOperation entityOperation = null; 
	    		// The operation parameter copies the current API request's operation when one is
	    		// in context and is UPDATE otherwise. oldDomainName is sent only for an UPDATE
	    		// taken from that context.
	    		if(apiRequest != null){
	        		entityOperation = apiRequest.operation;
	        		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "operation", String.valueOf(entityOperation));
	    	 	}
	    	 	else{
	    	 		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "operation", "UPDATE");
	    	 	}
	    		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userName", (String) props.get("userName"));
	    		String userDomain = (String) props.get("userDomain");
	    		if (userDomain != null && !userDomain.equals(""))
	    		{
	    			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userDomain", userDomain);
	    		}
	    		else
	    		{
	    			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userDomain", "-");
	    		}
	            // Credential and role fields are sent only for modules other than the four
	            // removal-type modules. A null module sends none of them, so such calls carry just
	            // the name, domain, user id and callback.
	            if(module != null && !module.equalsIgnoreCase("delete_tech_details") && !module.equalsIgnoreCase("disableLogin") && !module.equalsIgnoreCase("delete") && !module.equalsIgnoreCase("move_tech_to_requester")){
	            	// String.valueOf turns an absent salt, bsalt, algorithm, createdtime or email
	            	// into the text "null" instead of leaving the parameter out.
	            	servletUrl = dcCommUtil.addRequestParameter(servletUrl, "password", (String) props.get("password"));
		    		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "salt", String.valueOf(props.get("salt")));
		    		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "bpassword", (String) props.get("bpassword"));
		    		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "bsalt", String.valueOf(props.get("bsalt")));
		    		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "algorithm", String.valueOf(props.get("algorithm")));
		    		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "createdtime", String.valueOf(props.get("createdtime")));
		    		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "email", String.valueOf(props.get("email")));
		    		String oldDomain = (String) props.get("oldDomainName");
		    		if(entityOperation != null && EntityOperation.UPDATE == entityOperation){
		    			if(oldDomain != null && !oldDomain.equals(""))
	    				{
		    				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "oldDomainName",oldDomain);
	    				}
	    				else
	    				{
	    					servletUrl = dcCommUtil.addRequestParameter(servletUrl, "oldDomainName", "-");
	    				}
		    		} 
		    		if(hiddenUser)
		    		{
		    			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "isHiddenUser","true");
			    		if(isOldDCBuild)
			    		{
			    			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "role","DCAdmin");
			    			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "isHiddenUser","true");
			    		}            			            		
		    		}
		    		if(!isOldDCBuild){
		    			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "sdpRole",sdp_role);
		    		}            	
		    		// This condition reduces to sending role unless the build is old and the user
		    		// is hidden, in which case role DCAdmin was already added above.
		    		if((isOldDCBuild && !hiddenUser) || (!isOldDCBuild))
	    			{
		    			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "role",dc_role);
	    			}
	            }
	    		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userID", String.valueOf(props.get("userID")));
	    		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "CallbackURL", "/servlets/DCPluginServelet?action=addDCLogin&userID="+props.get("userID"));
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
                headers.put("Authorization", appApiKey);
                Document doc = null;
                try{
                    // Any fetch or parse failure is rethrown as a generic Exception, which the
                    // outer catch turns into a backlog entry and a null result.
                    String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(servletUrl, headers, null, "GET");
                    DocumentBuilder builder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
                    doc = builder.parse(new InputSource(new StringReader(responseFromRemote)));
                } catch(Exception exp){
                    logger.log(Level.SEVERE,"DC unable to process our request");
                    throw new Exception("Response from Dc server throws exception");
                }                			
                if(doc == null )
                {
                    logger.log(Level.WARNING, "User sync encountered an error. Adding to backlog.");
                    callState = UserCallState.FAILURE_BACKLOG;   
                    return callState;
                }
                Element root = doc.getDocumentElement();
                // Every DCStatus element is read, and the last one with a status attribute
                // decides. The success literal matched, ignoring case, is "sucess". On success,
                // error code 2004 or 2001 keeps SUCCESS but attaches a message key. On failure,
                // 2002 stops sync, 2001 gives FAILURE_NOBACKLOG, and any other code gives
                // FAILURE_BACKLOG without adding a backlog entry here.
                NodeList list = root.getElementsByTagName("DCStatus");
                for (int i = 0; i < list.getLength(); i++)
                {
                    Node node = list.item(i);
                    if(node.getAttributes().getNamedItem("status") != null){
                    	String status = node.getAttributes().getNamedItem("status").getNodeValue();
                        logger.log(Level.INFO,"status :: {0}",new Object[]{status});
                    	if (status != null && status.equalsIgnoreCase("sucess"))
                        {
                            logger.log(Level.WARNING, "Sucrssfully Update the userdetails to   DCServer  ");
                            callState = UserCallState.SUCCESS;
                            callState.setErrorMessage("");
                            String errorCode = node.getAttributes().getNamedItem("errorcode").getNodeValue();
                            if(errorCode.equals("2004")) {
                                logger.log(Level.WARNING, "Error code 2004. User already available in UEM server.");
                                callState.setErrorMessage("dc.twoway.tech.add.exisit.msg");                                
                            } else if(errorCode.equals("2001")) {
                                logger.log(Level.WARNING, "Error code 2001. Licensed user limit reached.");
                                callState.setErrorMessage("dc.twoway.tech.add.license.max");
                            }
                        } 
                    	else if (status != null && status.equalsIgnoreCase("failure"))
                        {
                            String errorCode = node.getAttributes().getNamedItem("errorcode").getNodeValue();
        					logger.log(Level.INFO,"Error Code in Tech syc : {0}",new Object[]{errorCode});
                            if("2002".equals(errorCode)) {
                                logger.log(Level.WARNING, "Error code 2002. Integrated SDP to DC server, sync inturrupted.");
                                callState = UserCallState.FAILURE_STOPSYNC;                                
                            } else if("2001".equals(errorCode)) {
                                logger.log(Level.WARNING, "Error code 2001. Licensed user limit reached.");
                                callState = UserCallState.FAILURE_NOBACKLOG;
                                callState.setErrorMessage("dc.twoway.tech.add.license.max");
                            } else {
                                logger.log(Level.WARNING, "User sync encountered an error. Adding to backlog.");
                                callState = UserCallState.FAILURE_BACKLOG; 
                            }
                        } 
                        else
                        {
                            callState = UserCallState.FAILURE_BACKLOG;
                        }
            		}
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception while synching technician. Adding to back log.:: ");
            if(userDobj == null)
			{
				UserAPIUtil.getInstance().addUserToDCBacklog(Long.valueOf(Long.parseLong(String.valueOf(props.get("userID")))));
			}
			else
			{
				UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
			}
		}
	    return callState;
	}

	public void addOrUpdateDCServerSettings( HttpServletRequest request,JSONObject dcSettings) throws Exception
	{
		// server_name, server_port, api_key and is_https are all required, since getString throws
		// otherwise. https is chosen only when is_https is the string "true". The integration is
		// saved first and plugin mode is turned on only after that.
		String serverName = dcSettings.getString("server_name");
		String port = dcSettings.getString("server_port");
		String apiKey = dcSettings.getString("api_key");
		String httpsMode = dcSettings.getString("is_https");
		String serverProtocol = "http";
		if("true".equals(httpsMode)){
			serverProtocol = "https";
		}
		updateSDPServerInfo(request, serverName, port, serverProtocol, apiKey);
		//Enable DC Plug-in server
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DC_PLUGIN_MODE", "DESKTOPCENTRAL", "true");
		
	}
    
    public static String getDCAPIKey()
    {
        // Returns the app-level DC key, or null after printing the stack trace. Callers put the
        // result straight into Authorization headers.
        String apiKey = null;
        try{
            apiKey =  DCCommonUtil.getInstance().getDCApiKey();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return apiKey;
    }
	
	/**
	 * Checks whether the configured DC server is running.
	 */
	public boolean testDCConnection() throws Exception
	{
		// With all arguments null, the key is filled in from the integration when one exists, and
		// protocol, host and port reach fetchRemoteGetResponse as null.
		return testDCConnection(null, null, null, null, null);
	}
	
    /**
     * Sends isServerRunning to DCRequestServlet and returns true when any ServerStatus element has
     * status "running"; it then also records DC_CONFIGURED_AND_RUNNING in UEMMetaDataUtil. Every
     * failure, such as an unreachable host or a ServerStatus without a status attribute, is
     * printed and returns false instead of being thrown. exactError is handed to
     * fetchRemoteGetResponse unchanged.
     */
    @SuppressWarnings("unchecked")
	public boolean testDCConnection(String protocol,String host,String port,String apiKey,StringBuilder exactError) throws Exception 
	{
    	String servletUrl = "/DCRequestServlet";
    	boolean isDCIntegrated =  IntegrationUtil.getInstance().isMEAppIntegrated(UEM_PRODUCTS);
    	if(apiKey == null && isDCIntegrated){
    		apiKey =  DCCommonUtil.getInstance().getDCApiKey();                   
    	}
    	String url = servletUrl + "?action=isServerRunning";
    	boolean isServerRunning = false;
    	try
    	{
    		HashMap<String,String> headers = new HashMap<String,String>();
    		headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
			headers.put("Authorization",apiKey);
    		String responseFromRemote= DCCommonUtil.getInstance().fetchRemoteGetResponse(protocol,host,port, url,headers,0,exactError);
    		DocumentBuilder builder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
    		Document doc = builder.parse(new InputSource(new StringReader(responseFromRemote)));
    		Element root = doc.getDocumentElement();  
    		NodeList list = root.getElementsByTagName("ServerStatus");
    		for (int i = 0; i < list.getLength(); i++) 
    		{
    			Node node = list.item(i);
    			NamedNodeMap map = node.getAttributes();
    			Node statusNode = map.getNamedItem("status");
    			String statusValue = statusNode.getNodeValue();
    			if(statusValue != null && statusValue.equals("running")) 
    			{
    				UEMMetaDataUtil.setDcConnectionStatus(UEMMetaDataUtil.DCConnectionStatus.DC_CONFIGURED_AND_RUNNING);
    				isServerRunning = true;
    			}
    		}
		}
    	catch(Exception ex)
    	{
			ex.printStackTrace();
			isServerRunning = false;
		}
    	return isServerRunning;
	}
	
    public String validateDCServerSettings(String appProtocol,String appServerName,String appServerPort,String apiKey) throws Exception
	{ 
		// Returns invalid_apikey when the key check gives "false" or the status fetch throws
		// DCAPIException, success when the server reports running, and failure otherwise. A null
		// key-check result does not stop the status check. apiKey must be non-null because it is
		// trimmed first.
		String isAPIValid =  requestValidateAPIKey(appProtocol,appServerName,appServerPort,"/DCRequestServlet?action=validateAPIkey",apiKey.trim());
		if(isAPIValid != null && isAPIValid.equalsIgnoreCase("false"))
		{
			return "invalid_apikey";
		}
		String servletUrl = "/DCRequestServlet";
		String url = servletUrl + "?action=isServerRunning";
		boolean isDCServerRunning = false;
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
    	headers.put("Authorization",apiKey);
        String responseFromRemote = null;
        try 
        {
            responseFromRemote = DCCommonUtil.getInstance().fetchRemoteGetResponse(appProtocol,appServerName,appServerPort, url,headers);
		}
        catch(DCAPIException dce)
        {
			logger.log(Level.INFO,"Exception while validating DCServer settings : {0}",new Object[]{dce.getMessage()});
			return "invalid_apikey";
		}
        Document doc = DCCommonUtil.getInstance().createDocument(responseFromRemote);
		Element root = doc.getDocumentElement();  
		NodeList list = root.getElementsByTagName("ServerStatus");
		for (int i = 0; i < list.getLength(); i++) 
		{
			Node node = list.item(i);
			NamedNodeMap map = node.getAttributes();
			Node statusNode = map.getNamedItem("status");
			String statusValue = statusNode.getNodeValue();
			if(statusValue != null && statusValue.equals("running")) 
			{
				isDCServerRunning = true;
			}
		}
		if(isDCServerRunning)
		{
			return "success";
		}
		return "failure";
	}
    
	public String requestValidateAPIKey(String protocol, String host, String port, String url, String apiKey)
	{
    	// Returns "true" or "false" from the last APIStatus element whose status is Success or
    	// Failed, ignoring case. It returns "invalid_apikey" when the fetch throws DCAPIException
    	// and null for any other failure or unknown status. A null url or key falls back to the
    	// validateAPIkey action and the app-level key.
    	String isVaildKey = null;
    	try{
    		if(url == null){
	    		url = "/DCRequestServlet?action=validateAPIkey";
	        }
	        if(apiKey == null){
	        	apiKey = DCCommonUtil.getInstance().getDCApiKey();
	        }
	    	HashMap<String,String> headers = new HashMap<String,String>();
    		headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
			headers.put("Authorization",apiKey);
			String response = null;
			try{
				response = DCCommonUtil.getInstance().fetchRemoteGetResponse(protocol, host, port, url, headers);				
			}
			catch(DCAPIException dce){
				logger.log(Level.INFO,"Exception while validating DCServer settings : {0}",new Object[]{dce.getMessage()});
				return "invalid_apikey";
			}
			DocumentBuilder builder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(response)));
	    	Element root = doc.getDocumentElement();  
	    	NodeList list = root.getElementsByTagName("APIStatus");
	    	for (int i = 0; i < list.getLength(); i++) 
	    	{
	    		Node node = list.item(i);
	    		NamedNodeMap map = node.getAttributes();
	    		Node statusNode = map.getNamedItem("status");
	    		String statusValue = statusNode.getNodeValue();
	    		if(statusValue != null && statusValue.equalsIgnoreCase("Success"))
	    		{
	    			isVaildKey = "true";
	    		}
	    		else if(statusValue != null && statusValue.equalsIgnoreCase("Failed"))
	    		{
	    			isVaildKey = "false";
	    		}
	    	}
    	}
    	catch(Exception ex)
    	{
			logger.log(Level.INFO,"Exception while trying validating API Key {0}",new Object[] {ex});
		}
    	return isVaildKey;
    }
    
	public boolean updateDCServerInfo(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException,Exception
	{
        // Handles a registration call that assumes the DC server runs on this host. It reads
        // https.port from websettings.conf in whichever conf folder exists, and uses the default
        // HTTPS port when there is no file. It tests over https with the apiKey header, or the
        // apiKey parameter when the header is absent. Success stores the trust store and
        // integration and writes a Success result; otherwise it writes a failure XML and returns
        // false.
        String serverName = InetAddress.getLocalHost().getHostName();
        File dcPortFile = null;
        if(new File(DC_CONF_LOC).exists()){
        	dcPortFile = new File(DC_CONF_LOC+File.separator+"websettings.conf");
        }
        else if(new File(UEM_CONF_LOC).exists()){
        	dcPortFile = new File(UEM_CONF_LOC+File.separator+"websettings.conf");
        }
        String serverPort = String.valueOf(DC_DEFAULT_HTTPS_PORT);
        if(dcPortFile != null && dcPortFile.exists())
        {
        	Properties props = new Properties();
        	FileInputStream fis = null;
            try
            {
            	fis = new FileInputStream(dcPortFile);
				props.load(fis);
                // A file without https.port leaves serverPort null, and Long.parseLong in
                // testConnection then throws, so the exception leaves this method instead of
                // writing the failure XML.
                serverPort = props.getProperty("https.port");
				logger.log(Level.INFO, "Got ittt");
			}
            catch (Exception ex)
            {
                logger.log(Level.WARNING, "Caught exception while reading desktop central properties from file: {0}", new Object[]
                            {
                                ex
                            });
			}
            finally
            {
            	try
            	{
            		if(fis != null)
            		{
            			fis.close();
            		}
            	}
            	catch(Exception ex)
            	{
            		ex.printStackTrace();
            	}
            }
        }
        JSONObject paramMap = new JSONObject();
    	paramMap.put("ip-address", request.getRemoteAddr());
    	paramMap.put("user-agent", request.getHeader("User-Agent"));
        String serverProtocol = "https";
        String apiKey = request.getHeader("apiKey");
        if(apiKey == null){
        	logger.log(Level.INFO, "Got through older flow!");
        	apiKey = request.getParameter("apiKey");
        }
        String server_check = testConnection(UEM_PRODUCTS, serverName, serverPort, serverProtocol, apiKey, paramMap);
        if(server_check != null && server_check.equalsIgnoreCase("success") && serverName != null && serverPort != null && serverProtocol != null)
        {
    		DCAPIChannel.getInstance().setTrustStoreForUEM(serverProtocol,serverName, Long.parseLong(serverPort), true,"DCAPIChannel",paramMap);
            updateSDPServerInfo(request, serverName, serverPort, serverProtocol, apiKey);
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-disposition", "attachment; filename=" + "DCBundlingUtil_testConnection.xml");
            PrintWriter out = response.getWriter();
            out.print("<Result>Success</Result>");
            out.close();
        	return true;
        }
        else
        {
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-disposition", "attachment; filename=" + "DCBundlingUtil_testConnection_Failure.xml");
            PrintWriter out = response.getWriter();
            out.print("<Result>Failure</Result>");
            out.print("<Error>Required parameters not passed</Error>");
            out.close();
    		return false;
        }
	}
	
    public static void updateSDPServerInfo(HttpServletRequest request, String serverName, String serverPort,String serverProtocol,String dcAPIKey) throws Exception
    {
        SDResourceBundle bnd = new SDResourceBundle(request);
        bnd.getString("sdp.admin.dcserversettings.defaultpage");
        bnd.getString("sdp.admin.dcserversettings.marketingpage");
        JSONObject globalConfig = new JSONObject().put("parameter", "UEM_product");
        globalConfig.put("category", "UEMPRODUCTS");
        globalConfig.put("paramvalue", "Endpoint Central");
        JSONObject inputData = new JSONObject();
        inputData.put("globalConfig", globalConfig);
        Long aaaServiceId = IntegrationUtil.getInstance().getServiceID(DCBundlingUtil.UEM_PRODUCTS);
        Long actionId = IntegrationUtil.getInstance().getActionID("Basic",aaaServiceId);
        JSONObject action = new JSONObject();
        JSONObject requestParameters = new JSONObject().put("http_method", "POST");
        requestParameters.put("url", serverProtocol + "://" + serverName+":"+serverPort);
        JSONObject request_config = new JSONObject().put("request_params", requestParameters);
        JSONObject auth_details = new JSONObject().put("auth_mechanism", "Basic");
        auth_details.put("accesstoken", dcAPIKey);
        request_config.put("auth_details", auth_details);
        action.put("request_configs", request_config);
        // With no existing action the id is left out, and saveServiceDetails receives an action
        // without one.
        if (actionId != null)
        {
            action.put("id", actionId);
        }
        action.put("auth_details", auth_details);
        action.put("isEnabled", true);
        action.put("name", "Basic");
        action.put("description", "Authentication Info for UEM Products");
        JSONArray actionArray = new JSONArray();
        actionArray.put(action);
        inputData.put("actions", actionArray);
        inputData.put("name", "UEM Products");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("UEM_product", "UEMPRODUCTS", "Endpoint Central");
        Long serviceID = IntegrationUtil.getInstance().getServiceID(DCBundlingUtil.UEM_PRODUCTS);
	
		if (serviceID != null)
		{
			inputData.put("id", serviceID);
		}
        IntegrationUtil.getInstance().saveServiceDetails(inputData, serviceID);
       	getInstance().markUEMProductAsRunning("Endpoint Central");
       	DCAPIChannel.isAdminSynched = false;
       	if(ServiceDeskUtil.isMSPLicense()){
       		MSPFactory.getMSPDeskUtil().setMspEnableCallMadeForECMSP(false);
       	}
    }
	//Enables or disables DC Plugin server
	public static void addOrUpdateDCPluginOption(String isDCPluginMode) throws Exception
	{
		// Stores the given flag in global config as is, with no validation.
		ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_PLUGIN_MODE",isDCPluginMode);
	}
	/*
     * Returns SDP server config settings url
     */
	public StringBuffer getServerConfigURL() throws Exception
	{
	    // Splits the help desk web URL at its last colon into host and port, so a URL ending in
	    // host:8080 gives serverPort=8080 and a URL with no colon gives an empty port. productName
	    // is SDP for service-desk builds and AE otherwise. A StringBuffer is returned so
	    // updateSDPServerConfigToDC can append to it.
	    String servletUrl = "/DCRequestServlet?action=addConfig";
	    StringBuffer url = new StringBuffer(servletUrl);
	    url.append("&serverProtocol=");
	    url.append(ServiceDeskUtil.getInstance().getScheme());
	    url.append("&serverName=");
	    String sdUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
	    String port="";
	    if(sdUrl.lastIndexOf(":")>-1)
	    {
	    	port = sdUrl.substring(sdUrl.lastIndexOf(":")+1);
		    sdUrl = sdUrl.substring(0, sdUrl.lastIndexOf(":"));
	    }
	    url.append(sdUrl);
	    url.append("&serverPort=");
	    url.append(port);
	    url.append("&productName=");
	    if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
	    {
    		url.append("SDP");
	    }
	    else
	    {
    		url.append("AE");
	    }
	    return url;
	}
	
    public void setTechnicianIDforECSilentInstallation() throws Exception
    {
    	// Restores the thread's help desk and user context from the ecInstalledPortal and
    	// ecInstalledBy parameters, each only when stored and non-empty. It must run before
    	// createSDPAPIKeyforEC, since both key creation and the payload read MDHThreadLocal's
    	// user. A non-numeric stored value makes Long.parseLong throw.
    	logger.log(Level.INFO,"Entering getTechnicianIDforECSilentInstallation");
    	
    	String helpdeskIDStr = getInstance().getDCParameter("ecInstalledPortal");
    	String ecDownloadUserId = getInstance().getDCParameter("ecInstalledBy");
        
    	if(helpdeskIDStr != null && !helpdeskIDStr.isEmpty())
    	{
	     MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskIDStr));
    	}
	
		if(ecDownloadUserId != null && !ecDownloadUserId.isEmpty()) 
		{
		 MDHThreadLocal.setUserId(Long.parseLong(ecDownloadUserId)); 
		}
	    
    	logger.log(Level.INFO,"Exiting getTechnicianIDforECSilentInstallation");
    }
    
    public String getSDPAPIKeyforEC() throws Exception
    {
		// Returns the stored silent-installation key when it is active and not expired. Otherwise,
		// if a row with the fixed key name exists, that row is renamed KEY_<current millis> and
		// audited, which frees the name for a new key. A new key is then created for the
		// technician recorded on the old key, when it had one.
		String ecSilentInallationAPIKey = "";
		JSONObject apiKeyResponse = getInstance().getECSilentInstallationApiKey();
		String apiKeyStatus = apiKeyResponse.getString("status");
		 
		if(!apiKeyStatus.equalsIgnoreCase("Success")){
		    Criteria apiKeyNameCriteria = new Criteria(Column.getColumn("IntegrationKeyDefinition", "NAME"), "UEMS SERVER SILENT INSTALLATION INTEGRATION KEY", QueryConstants.EQUAL);
		    DataObject apiKeyDO = DataAccessUtil.getInstance().get("IntegrationKeyDefinition", apiKeyNameCriteria);
	
		    if(apiKeyDO != null && apiKeyDO.containsTable("IntegrationKeyDefinition"))
		    {
				String existECSilentInallationAPIKeyName = "KEY_".concat(String.valueOf(System.currentTimeMillis()));
				UpdateQuery updateSQL = new UpdateQueryImpl("IntegrationKeyDefinition"); 
				updateSQL.setUpdateColumn("NAME", existECSilentInallationAPIKeyName); 
				updateSQL.setCriteria(apiKeyNameCriteria);
				ResourcesUtil.getInstance().update(updateSQL);
				
				JSONObject userAudit = new JSONObject();
	            userAudit.put("action",EntityOperation.UPDATE);
	            userAudit.put("module","Inventory");
	            userAudit.put("module_id",0);
	            userAudit.put("sub_module","");
	            userAudit.put("mode","application");
	            userAudit.put("name","UEMS SERVER SILENT INSTALLATION INTEGRATION KEY renamed, due key become invalid");
	            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service","UEMS SERVER SILENT INSTALLATION INTEGRATION KEY renamed due to key become invalid", " ", 2, 2);
		    }
		    
		    Long technicianId = null;
		    if(apiKeyResponse.has("technician_id"))
		    {
		    	technicianId = apiKeyResponse.getLong("technician_id");
		    }
		    
		    ecSilentInallationAPIKey = createSDPAPIKeyforEC(technicianId);
		}
		else{
			ecSilentInallationAPIKey = apiKeyResponse.getString("API_KEY");
		}
		return ecSilentInallationAPIKey;
    }
    
	public String createSDPAPIKeyforEC(Long technicianId) throws Exception 
	{   
	    // Creates the key through the internal integration_key API as an ADD under the thread's
	    // user id. Any non-success status throws with the first message set. On success it writes
	    // an audit entry and a system log and returns the plain key from the created entity.
	    logger.log(Level.INFO,"createSDPAPIKeyforEC()");
	    APIRequest apiRequest = null;
	    String key;
	    Long roleId = UserAPIUtil.getInstance().getRoleId("SDAdmin");
		JSONObject userInputData = buildIntegrationKeyPayload(roleId, technicianId);
	
	    apiRequest = SDPAPIUtil.invokeAPICall("integration_key", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true); 
	    
	    if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS))
	    {
	       logger.log(Level.SEVERE,"Error while creating integration key: {0}", new Object[]{apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages")});
	       throw new Exception("Exception occurred while creating integration key " + apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages"));
	    }
	    
	    JSONObject userAudit = new JSONObject();
	    userAudit.put("action",EntityOperation.ADD);
	    userAudit.put("module","Inventory");
	    userAudit.put("module_id",0);
	    userAudit.put("sub_module","");
	    userAudit.put("mode","application");
	    userAudit.put("name","UEMS SERVER SILENT INSTALLATION INTEGRATION KEY created");
	    UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service","UEMS SERVER SILENT INSTALLATION INTEGRATION KEY created", " ", 2, 1);
	    
		EntityBeanObject ebo = (EntityBeanObject)apiRequest.er.getData();
		key = ebo.getString("key");
		logger.log(Level.INFO,"API key for EC successfully created");
	    return key;
	}
	
	public JSONObject buildIntegrationKeyPayload(Long roleId, Long technicianId) throws Exception
	{
		// Builds an active key payload with validity value 0 and the SDAdmin role, with a
		// description that names the application by build type. The technician is the explicit id
		// when given, otherwise the ecInstalledBy parameter, otherwise the current thread user.
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String applicationName = ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "ServiceDeskPlus";
		
		JSONObject validity = new JSONObject();
		validity.put("value",0);
		JSONObject role = new JSONObject();
		role.put("id", roleId.toString());
		role.put("name", "SDAdmin");
		JSONArray rolesArray = new JSONArray();
		rolesArray.put(role);
		
		JSONObject integrationKey = new JSONObject();
		integrationKey.put("name", "UEMS SERVER SILENT INSTALLATION INTEGRATION KEY");
		integrationKey.put("validity", validity);
		integrationKey.put("roles", rolesArray);
		integrationKey.put("status", "active");
		integrationKey.put("description", bnd.getString("sdp.integration.key_desc", new Object[] {applicationName}));
		
		if(technicianId != null)
		{
			integrationKey.put("technician_id", technicianId);
		}
		else
		{
		    String ecDownloadUserId = getInstance().getDCParameter("ecInstalledBy");
		    
		    Long currentUserId = MDHThreadLocal.getUserId();
		    if(currentUserId == null)
		    {
		        // When the thread has no user, the first help desk owner is used and also set on
		        // the thread, so later calls on the same thread see that user.
		        Long portalOwnerId = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHThreadLocal.getHelpdesk()).get(0);
			    MDHThreadLocal.setUserId(portalOwnerId);
			    currentUserId = portalOwnerId;
		    }
		    
		    if(ecDownloadUserId == null)
		    {
		        ecDownloadUserId = currentUserId.toString();
		    }
		    
		    integrationKey.put("technician_id", Long.parseLong(ecDownloadUserId));
		}
		
		return integrationKey;
	}

    public JSONObject getECSilentInstallationApiKey() throws Exception
    {
		// Looks up the integration key by its fixed name and classifies the first match. Active
		// keys give Success with the decrypted key, or Expired when the validity value is at or
		// before now and not -1. Non-active keys give InActive with their id. technician_id is
		// copied when present, and no match or a failed list call gives Failure.
		JSONObject response = new JSONObject();
		JSONObject search_criteria = new JSONObject();
		search_criteria.put("field", "name");
		search_criteria.put("condition", "=");
		search_criteria.put("value", "UEMS SERVER SILENT INSTALLATION INTEGRATION KEY");
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("integration_key", new JSONObject().put("search_criteria", search_criteria), null, null, false, false);
		if(SDPAPIUtil.isAPICallSuccessfull(apiRequest))
		{
			JSONArray result = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("integration_keys");
			//If key found
		   	if(result.length() > 0)
			{
				JSONObject integrationKey = result.getJSONObject(0);
			    //If key is active
			    if(integrationKey.getString("status").equalsIgnoreCase("active"))
				{
					Long currentTime = System.currentTimeMillis();
				    // JSONObject.NULL equals null, so a JSON null validity skips the expiry check
				    // and the key counts as valid.
				    if(!integrationKey.get("validity").equals(null) && integrationKey.getJSONObject("validity").getLong("value") <= currentTime && integrationKey.getJSONObject("validity").getLong("value") != -1)
				    {
						response.put("status", "Expired");
						if(integrationKey.has("technician_id"))
						{
							response.put("technician_id", integrationKey.getLong("technician_id"));
						}
				    }
				    else
				    {
						String apiKey = CryptoUtil.decrypt(integrationKey.getString("key"));
						response.put("status", "Success");
						response.put("API_KEY", apiKey);
				    }
				}
				else
				{
				    response.put("status", "InActive");
					if(integrationKey.has("technician_id"))
					{
						response.put("technician_id", integrationKey.getLong("technician_id"));
					}
					response.put("uniqueId", integrationKey.getLong("id"));
				}
				return response;
			}
		}
	    response.put("status", "Failure");
		return response;
    }
    public static boolean updateSDPServerConfigToDC(StringBuffer url,String apiKey)
    {
		// Sends the config URL with the app key as Authorization. For the DC build check, the
		// caller's StringBuffer is modified in place when the key is appended to the URL. Returns
		// true when any ServerStatus element says success; every failure, including a missing
		// status attribute, is logged and returns false.
		boolean dcConfigSaved = false;
		try
    	{
			String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
			HashMap<String,String> headers = new HashMap<String,String>();
			headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
			headers.put("Authorization",appApiKey);
			//Newer DC builds take the SDP auth key as a header, older ones as a URL parameter
			int dcBuild = UEMMetaDataUtil.getBuildNumber();
			if(dcBuild >= 114254001){
				headers.put("sdpAuthKey", apiKey);
			}
			else{
				url.append("&sdpAuthKey=");
				url.append(apiKey);
			}
			String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(url.toString(), headers, null, "GET"); 
			Document doc = DCCommonUtil.getInstance().createDocument(responseFromRemote);
			Element root = doc.getDocumentElement();  
			NodeList list = root.getElementsByTagName("ServerStatus");
            for( int i = 0; i < list.getLength(); ++i)
            {
            	Node node = list.item(i);
            	String status = node.getAttributes().getNamedItem("status").getNodeValue();
            	if(status.equals("success"))
            	{
            		dcConfigSaved = true;
            	}
            }
            if(!dcConfigSaved)
            {
            	logger.log(Level.INFO,"Unknown error while trying to save SDP details in DC");
            }
    	}
		catch(Exception ex)
		{
	    	logger.log(Level.SEVERE,"Exception while trying to save SDP details in DC ");
    		ex.printStackTrace();
		}
		return dcConfigSaved;
    }
    
    public String testConnection(String appName,String appServerName,String appServerPort,String appProtocol,String apiKey,JSONObject paramMap) throws Exception
    {
    	// Only the UEM products name is handled: it calls setTrustStoreForUEM for the target and
    	// then testDCConnection with the trimmed key. Any other name returns failure.
    	// appServerPort must parse as a long and apiKey must be non-null.
    	boolean isServerRunning = false;        
        if(appName.equalsIgnoreCase(DCBundlingUtil.UEM_PRODUCTS))
        {    			
			DCAPIChannel.getInstance().setTrustStoreForUEM(appProtocol,appServerName,Long.parseLong(appServerPort), true,"DCAPIChannel-testAndSaveConnection",paramMap,true);
			StringBuilder exactError = new StringBuilder();
			isServerRunning = testDCConnection(appProtocol, appServerName, appServerPort, apiKey.trim(), exactError);
		}
        if(isServerRunning){
            return "success";
        }
        return "failure";
    }
    
    /*
     * Returns the API key validity and DC login details
     */
    @SuppressWarnings("unchecked")
	public JSONObject getDCLoginDetails(Long acctID){
        // isAPIKeyValid starts as JSON null and is replaced only by a non-null validation result.
        // Failures in the key check or connection test are logged and leave the defaults. dcRole
        // is added only for a given account. Any error after that adds isEnableDCLogin=false and
        // returns what was built so far.
        JSONObject toReturn = new JSONObject();
        try{
        	boolean isServerRunning = false;
        	String isAPIKeyValid = null;
        	toReturn.put("isAPIKeyValid",JSONObject.NULL);
            try{
            	isAPIKeyValid = requestValidateAPIKey();
                isServerRunning = testDCConnection();                            
            } catch(Exception ex){
            	logger.log(Level.WARNING,"Exception ",ex);                            
            }
            String dcRole = null;
            if(acctID != null)
            {
            	dcRole = getDCRolesForUser(acctID);
            	toReturn.put("dcRole", dcRole);
            }
            boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated(UEM_PRODUCTS);
            toReturn.put("isDCIntegrated", isDCIntegrated);
            String isDCCompatable = (Boolean.toString(UEMMetaDataUtil.isUEMCompatible()));
            toReturn.put("isDCCompatable", isDCCompatable);
            
            toReturn.put("isDCServerRunning", isServerRunning);
            if(isAPIKeyValid != null){
            	toReturn.put("isAPIKeyValid", isAPIKeyValid);
            }
            toReturn.put("isFreeEdition", UEMMetaDataUtil.isFreeEdition());
        }catch(Exception e){
        	logger.log(Level.WARNING,"Exception ",e);
            toReturn.put("isEnableDCLogin",false);
        }
        return toReturn;
    }
    
    public String requestValidateAPIKey()
	{
    	// All-null arguments make the check use the configured integration and app-level key.
    	return requestValidateAPIKey(null, null, null, null, null);
    }
	

	/**
	 * Returns the  Role name for the given Technician
	 * @param acctID the given Technician ID
	 * @return  Role name
	 */
	public String getDCRolesForUser(Long acctID) throws Exception
	{
		// Finds roles of the account that belong to this service's AaaService id, are linked to a
		// category and are named in DC_ROLES, and returns the name from one such row. Because
		// DC_ROLES holds only DCAdmin, the result is DCAdmin or null.
		logger.entering("AssociateRoleAction", "getDCRolesForUser", acctID);
		Hashtable hash = new Hashtable();
		SelectQueryImpl sq = null;
		sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		Join join = null;
		join = new Join("AaaRole", "SDAuthorizedRole", new String[]
		{
			"ROLE_ID"
		}, new String[]
		{
			"ROLE_ID"
		}, Join.LEFT_JOIN);
		sq.addJoin(join);
		String[] baseTableColumns1 = {"ROLE_ID"};
		String[] referencedTableColumns1 = {"ROLE_ID"};
		Join join1 = null;
		join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1, referencedTableColumns1,Join.LEFT_JOIN);
		sq.addJoin(join1);
		Criteria crit = null;
		crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, QueryConstants.EQUAL);
		Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
		Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);
		crit = crit.and(serviceIDCrit);
		Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"),null,QueryConstants.NOT_EQUAL);
		crit = crit.and(criteria);
		Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole", "NAME"), DC_ROLES, QueryConstants.IN);
		crit = crit.and(sdAppRoleCrit);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
		DataObject userRoles = DataAccessUtil.getInstance().get(sq);
		String roleName = null;
		if(userRoles.size("AaaRole")>0){
			Row row = userRoles.getRow("AaaRole");
			roleName = (String) row.get("NAME");
		}
		logger.exiting("AssociateRoleAction", "getDCRolesForUser",roleName);
		return roleName;
	}

	/**
	 * Returns the AaaLogin rows for the given user IDs
	 * @param techIdArray
	 * @return ArrayList which contains the Row object
	 */
	public List getSDPLoginName(String techIdArray[])
	{
		// Returns AaaLogin rows for the given user ids only when both the DC server and the plugin
		// are enabled. Otherwise, and on any error, the list is empty. The ids are matched with IN
		// against USER_ID.
		List userDetailsList = new ArrayList();
		try{
			boolean isDCServerAndPlugInEnabled = DCPluginUtil.getInstance().isDCSeverAndPluginEnabled();
			if(!isDCServerAndPlugInEnabled)
			{
				return userDetailsList;
			}
			SelectQueryImpl sq = null;
			sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), techIdArray , QueryConstants.IN);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			DataObject userNameDO = DataAccessUtil.getInstance().get(sq);
			if(userNameDO.size("AaaLogin")>0){
				Iterator itr  = userNameDO.getRows("AaaLogin");
				while(itr.hasNext()){
					Row aaaloginRow = (Row)itr.next();
					userDetailsList.add(aaaloginRow);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return userDetailsList;
	}

	/**
	 * Sends the given users' details to DC through updateSDPUserToDC()
	 * @param userDetailsList ArrayList which contains Row objects
	 * @param module the String in which case we calling this method
	 */
	public void deleteUserDetails(List<Row> userDetailsList,String module)
	{
		// For each AaaLogin row it builds the minimal props (id, name, domain) and calls
		// updateSDPUserToDC with the given module. With the removal-type modules, no password or
		// role fields are sent. Results are not checked, and an exception thrown here stops the
		// loop for the remaining users.
		try{
			if(!DCPluginUtil.getInstance().isDCSeverAndPluginEnabled()){
				return;
			}
			boolean isDCCompatable = UEMMetaDataUtil.isUEMCompatible();
			if(isDCCompatable){
				logger.log(Level.INFO," deleteUserDetails DC Server incompatable found **** ");
			}
			for(int i=0;i<userDetailsList.size();i++)
			{
				Row aaaLogInRow = userDetailsList.get(i);
				Properties props = new Properties();
				props.put("userID",aaaLogInRow.get("USER_ID"));
				props.put("userName",aaaLogInRow.get("NAME"));
				props.put("userDomain",aaaLogInRow.get("DOMAINNAME"));
				updateSDPUserToDC(module,props);
			}
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception ",e);
		}
	}

    public HashMap applyLicenseDependentPluginServers(HttpServletRequest request,HashMap map)
    {
        // For the UEM products entry, applies the plugin license and copies the resulting status
        // and message into request attributes. When those properties are unset, the attributes
        // default to "true" and "Successfully upgraded".
        logger.log(Level.INFO, "applyLicenseDependentPluginServers() map {0} ",map);
        Iterator itr = map.keySet().iterator();
        while(itr.hasNext())
        {
            String serviceName = (String) itr.next();
            if(serviceName == DCBundlingUtil.UEM_PRODUCTS)
            {
                Properties props = (Properties) map.get(serviceName);
                props = applyPluginLicense(request, props);
                request.setAttribute("DesktopCentral_status", props.getProperty("DesktopCentral_status", "true"));
                request.setAttribute("DesktopCentral_statusMessage", props.getProperty("DesktopCentral_statusMessage", "Successfully upgraded"));
                map.put(serviceName, props);
            }
        }
        return map;
    }
    public Properties applyPluginLicense(HttpServletRequest request,Properties prop)
    {	
		// Posts the contents of the DC license file to the DC operations servlet with
		// SaveLicenseFile=true and reads the outcome into the properties. A failed connection test
		// sets status false and an error message but does not stop the post, so a later success
		// overwrites both. On an exception the status is false; when the message mentions
		// Connection refused, the thread sleeps five seconds before returning.
		String fileName = DCCommonUtil.DC_LICENSE_FILE;
		InputStream in = null;
		try
		{
			boolean isDCServerRunning = testDCConnection();
			if(!isDCServerRunning){
				prop.setProperty("DesktopCentral_status", "false");
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.dcconfig.connection.error.message");
	   	 		prop.setProperty("DesktopCentral_statusMessage", "<li>"+message+"</li>");
			}
			String uri = "/servlets/DCOperationsServlet?operation=applyLicense&SaveLicenseFile=true";
			uri = uri + "&fileName="+URLEncoder.encode(fileName,"UTF-8")+"";
			String urlString = uri;
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
            headers.put("Authorization",getDCAPIKey());
			String dataFromFile = CommonUtil.getInstance().readFile(fileName);
            String responseFromResponse = DCCommonUtil.getInstance().fetchRemoteResponse(urlString, headers, new StringEntity(dataFromFile), "POST");
			prop = getLicenseStatus(responseFromResponse,prop);
		} catch(Exception e) {
			logger.log(Level.WARNING, " errorMsg... {0} {1}",new Object[]{e.getMessage(),e});
			prop.setProperty("DesktopCentral_status", "false");
			if (e.getMessage() != null && e.getMessage().indexOf("Connection refused") != -1)
			{
				try
				{
					Thread.sleep(5000);
				}
				catch(Exception te)
				{
					te.printStackTrace();
				}
			}
		}
		return prop;
    }
	private Properties getLicenseStatus(String line,Properties prop) throws Exception
	{
        // Flattens the operation element's leaf children into a map. Status is true only when
        // operationstatus is exactly "Success". The message is copied as is, and setProperty
        // rejects a null value, so the reply must carry a message element.
        logger.log(Level.INFO, "getLicenseStatus() properties {0} ",prop);
		logger.log(Level.INFO, "getLicenseStatus() line {0} ",line);
		Document doc = getXMLDoc(line);
        NodeList nodeLst = doc.getElementsByTagName("operation");
        LinkedHashMap responseDetailsMap = new LinkedHashMap();
        getNodeList(nodeLst,responseDetailsMap,true);
		logger.log(Level.INFO, "getLicenseStatus() responseDetailsMap {0} ",responseDetailsMap);
		String statusValue = (String) responseDetailsMap.get("operationstatus");
                String statusMessageValue = (String)responseDetailsMap.get("message");
		boolean status = false;
		if(statusValue != null && statusValue.equals("Success"))
		{
			status = true;
		}
		if(status)
		{
			prop.setProperty("DesktopCentral_status", "true");
		}
		else
		{
			prop.setProperty("DesktopCentral_status", "false");
		}
                prop.setProperty("DesktopCentral_statusMessage", statusMessageValue);
		return prop;
	}
	public Document getXMLDoc(String xmlStr) throws Exception
	{
		 // Returns null for a null, empty or literal "null" string instead of throwing. Otherwise
		 // it parses with the DocumentBuilder from the IAM SecurityUtil and UTF-8 set on the input
		 // source; parse errors are logged and rethrown.
		 Document xmlDoc = null;
		 try
		 {					 			 
			 if(xmlStr==null || "".equals(xmlStr) || "null".equalsIgnoreCase(xmlStr))
			 {
				 logger.log(Level.INFO, "No xml string data to construct xml document");				 
			 }
			 else
			 {
				 DocumentBuilder builder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();				 				 				 
				 InputSource inputSrc = new InputSource(new StringReader(xmlStr));
			     inputSrc.setEncoding("UTF-8");
				 xmlDoc = builder.parse(inputSrc);
			 }
		 }
		 catch (Exception e) 
		 {
			logger.log(Level.SEVERE, "Exception when parsing input xml string data to construct xml document", e);
		    throw e;
		 }		
		 return xmlDoc;
	}	
	@SuppressWarnings("unchecked")
    private static LinkedHashMap getNodeList(NodeList nodeLst,LinkedHashMap sourceMap,boolean isFirstTime) throws Exception
	{
		// Depth-first walk that records each leaf element as name → first child's text in one map,
		// with later duplicates overwriting earlier ones. A node with more than one child is
		// descended into. Once that node's parent is named operation the walk returns, so children
		// of operation after the first multi-child one are not read. An element with no children
		// makes item(0) null, and the exception ends that level's loop.
		try
		{
			for (int s = 0; s < nodeLst.getLength(); s++) 
			{  
				Node fstNode = nodeLst.item(s);
				NodeList childNodes1 = fstNode.getChildNodes();
				String nodeName = fstNode.getNodeName();
				int len = childNodes1.getLength();
				//for looping more than one child node
				if(len > 1)
				{
					sourceMap = getNodeList(childNodes1,sourceMap,false);
					Node parentNode = fstNode.getParentNode();
					String parenNodeName = parentNode.getNodeName();
					if(parenNodeName!=null && parenNodeName.equalsIgnoreCase("operation"))
						return sourceMap;
				}
				else if (fstNode.getNodeType() == Node.ELEMENT_NODE) 
				{ 
					Element fstElmnt1 = (Element) fstNode;
					NodeList lstNm = fstElmnt1.getChildNodes();
					String nodeValue = lstNm.item(0).getNodeValue();
					sourceMap.put(nodeName, nodeValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
        }
		return sourceMap;		
	}
    public boolean syncTechToDC(Long userId)
    {
    	// Syncs a technician only when their implied roles include ViewInventoryWS,
    	// AERemoteControl or DCAdmin; otherwise it returns false without contacting DC. A DCAdmin
    	// role is sent explicitly, and other users go with the role derived by
    	// getDCroleforSDPRole. Only SUCCESS counts as synced, and a null state from
    	// updateSDPUserToDC ends in the catch and returns false.
    	logger.log(Level.INFO, "user id in syncTechToDC :: {0}", new Object[]
                    {
                   userId
                    });
    	try
    	{
    		ServiceDeskUtil.getInstance().getUserName(userId);
    		ArrayList<String> roleList = RoleUtils.getInstance().getImpliedRolesForUserId(userId);
    		if(roleList != null && (roleList.contains(DCBundlingUtil.VIEWINVENTORYWS) || roleList.contains(DCBundlingUtil.AEREMOTECONTROL)||roleList.contains(DCBundlingUtil.DC_ADMIN))){
    		
    		
    	Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userId);;
		if(roleList.contains(DCBundlingUtil.DC_ADMIN)){
			prop.put("role", "DCAdmin");
            }
		prop.put("sdpRole", DCBundlingUtil.getInstance().getDCroleforSDPRole(roleList));
			DCBundlingUtil.UserCallState callState = DCBundlingUtil.getInstance().updateSDPUserToDC("Save",prop);
		logger.log(Level.INFO, "callState :: {0}", new Object[]
                    {
                    callState
                    });

		if(!callState.equals(DCBundlingUtil.UserCallState.SUCCESS))
		{
		    return false;
       	}
		logger.log(Level.INFO, "User ID: {0} synced successfully", new Object[]
                    {
                    		userId
                    });
		return true;
    	}
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE,"Exception while synching technician to DC :");
    		e.printStackTrace();
    	}
    	return false;
    }
    
    public void markUEMProductAsRunning(String productName) throws Exception{
    	// On the first call it raises the status to INSTALLED, resets the error flags and sets
    	// SHOW_HEADER_SUCCESS. On every call it sets STATUS to RUNNING, reports not-running and
    	// then up to UEMMetaDataUtil, records the product name and clears
    	// DCAPIChannel.isAdminSynched. getDCStatus throws if the stored status is not numeric.
    	if(!getInstance().getDCStatus().equals(DC_STATUS_INSTALLED)){
    		getInstance().setDCStatus(DC_STATUS_INSTALLED);
    		getInstance().resetDCParams();
    		getInstance().setDCParameter("SHOW_HEADER_SUCCESS", "true");
    	}
    	getInstance().setDCParameter(STATUS, DC_RUNNING);
    	UEMMetaDataUtil.notifyUEMServiceDown(false,UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING);
        UEMMetaDataUtil.notifyUEMServiceUp();
        UEMMetaDataUtil.setProductName(productName);
        DCAPIChannel.isAdminSynched = false;
    }

    public static String getDCUpgradeLink() throws Exception
    {
		// Uses the DC_PATCH_URL global config value unless it is "-". Otherwise it picks a fixed
		// page, checking asset builds first, then rebranding, then the default. With no
		// DC_PATCH_URL row, getRow returns null and a fixed page is used.
		String url = null;
        Criteria upgMsgCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"DC_PATCH_URL",QueryConstants.EQUAL);
        DataObject gcDO = DataAccessUtil.getInstance().get("GlobalConfig",upgMsgCri);
        Row upgMsgRow = gcDO.getRow("GlobalConfig",upgMsgCri);
        if(upgMsgRow != null && !upgMsgRow.get("PARAMVALUE").equals("-")){
            url = (String) upgMsgRow.get("PARAMVALUE");
        }else if(ServiceDeskUtil.getInstance().isAssetBuild()){
            url = "https://www.calvodex.com/products/asset-explorer/unified-asset-inventory-agent.html";
        }else if(RebrandUtil.getInstance().isRebrand()) {
        	url = "https://zmonit.com";
        }else{
    		url = "https://www.calvodex.com/products/service-desk/integrations/unified-asset-inventory-agent.html";
        }
        logger.log(Level.INFO,"dc patch url: {0}", new Object[]{url});
        return url;
    }
    public void resetDCUserPref(String prefName) throws Exception
    {
        // Blanks PERSONALIZEDDATA for every key that matches prefName with LIKE, so wildcards in
        // prefName widen the match; "dc%" clears every key starting with dc, for all users.
        logger.log(Level.INFO,"Going into User preference: ");
		UpdateQuery updateQuery = new UpdateQueryImpl("UserPersonalize");
		Column personalizeColumn = Column.getColumn("UserPersonalize", "PERSONALIZEKEY");
		Criteria personalizeCriteria = new Criteria(personalizeColumn, prefName, QueryConstants.LIKE);
		updateQuery.setCriteria(personalizeCriteria);
        updateQuery.setUpdateColumn("PERSONALIZEDDATA", "");
        ResourcesUtil.getInstance().update(updateQuery);
        logger.log(Level.INFO,"User preference reset");
    }
    private String readFile(String filePath, boolean isNewLine) throws IOException
    {
        // Reads a file only when its name is on the allow list and its canonical path stays under
        // <root>/bin; "../x", or any name other than InstallDC.iss, returns null. Lines are joined
        // with "\n" when isNewLine is true and otherwise run together. A missing file or read
        // error is logged and returns null.
        String inputData = null;

        ArrayList allowedFileList = new ArrayList();

        allowedFileList.add("InstallDC.iss");

        if(filePath == null)
        {
            return inputData;
        }

        File rootFile = new File(SDDataManager.getInstance().getRootDir());
        String rootDir = rootFile.getCanonicalPath();
        File newFile = new File(rootDir + File.separator + "bin" + File.separator + filePath);
        String canoFile = newFile.getCanonicalPath();

        if(canoFile.startsWith(rootDir + File.separator + "bin") && allowedFileList.contains(filePath))
        {		
            try
            {
                BufferedReader br = new BufferedReader(new FileReader(canoFile));
                try
                {
                    StringBuilder sb = new StringBuilder();
                    String line = br.readLine();
    
                    while(line != null)
                    {
                        sb.append(line);
                        if(isNewLine)
                        {
                            sb.append("\n");
                        }
                        line = br.readLine();
                    }
                    inputData = sb.toString();
    
                }
                catch(IOException e)
                {
                    logger.log(Level.INFO,"I/O exception while reading file-> {0}",new Object[]{filePath});
                    e.printStackTrace();
                }
                finally
                {
                    try{
                        br.close();
                    }catch(IOException ex){
                        logger.log(Level.INFO,"I/O exception while reading file->{0}",new Object[]{filePath});
                    }
                }
            }
            catch(FileNotFoundException f)
            {
                logger.log(Level.INFO,"File not found exception while reading file->{0}",new Object[]{filePath});
            }
        }
        return inputData;
    }
    public JSONObject getUEMProdName(){
        // Three names for callers: the single-product constant, the combined constant and the
        // integrated product from getIntegProdName.
        JSONObject uemProdName = new JSONObject();
        uemProdName.put("uem_prod",UEM_PRODUCT);
        uemProdName.put("uem_central",UEM_CENTRAL_DC);
        uemProdName.put("uem_integ_prod",getIntegProdName());
        return uemProdName;
    }
    public String getIntegProdName(){
    	// Returns UEM_PRODUCT when nothing is integrated or on any error. Otherwise it returns the
    	// name stored under UEM_product/UEMPRODUCTS, with ENDPOINT_CENTRAL as the default when
    	// nothing is stored.
    	try{
    		boolean isInteg = IntegrationUtil.getInstance().isMEAppIntegrated(UEM_PRODUCTS);
    		if(!isInteg){
    			return UEM_PRODUCT;
    		}
    		String prodName = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
    		if(prodName == null){
    			return DCBundlingUtil.ENDPOINT_CENTRAL;
    		}
    		else{
    			return prodName;
    		}
    	}
    	catch(Exception e){
    		logger.log(Level.SEVERE,"Exception while retrieving integrated UEM product name", e);
    		return UEM_PRODUCT;
    	}
    }
    public String getPluginProdName(){
    	// Appends " and MDM" only for ENDPOINT_CENTRAL or UEM_CENTRAL_DC; every other name is
    	// returned unchanged.
    	String uemPluginProdName = getIntegProdName();
    	if(uemPluginProdName.equals(DCBundlingUtil.ENDPOINT_CENTRAL) || uemPluginProdName.equals(DCBundlingUtil.UEM_CENTRAL_DC)){
    		return uemPluginProdName+" and MDM";
    	}
    	return uemPluginProdName;
    }
    
    private DataObject getDCParamterCache() throws Exception{
        // Returns the cached DCParameters rows. When the cache is missing or empty, it loads the
        // whole table and registers the cache against that table name. An empty table is reloaded
        // on every call, because an empty object counts as a miss.
        DataObject dcParamsCache = (DataObject)CacheUtil.getFromCache("DCPARAMETERS");
        if(dcParamsCache == null || dcParamsCache.isEmpty()){
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DCParameters"));
            sqImpl.addSelectColumn(Column.getColumn("DCParameters", "PARAMID"));
            sqImpl.addSelectColumn(Column.getColumn("DCParameters", "PARAMNAME"));
            sqImpl.addSelectColumn(Column.getColumn("DCParameters", "PARAMVALUE"));
            dcParamsCache = DataAccessUtil.getInstance().get(sqImpl);
            ArrayList cacheTableNames = new ArrayList(1);
            cacheTableNames.add("DCParameters");
            CacheUtil.addToCache("DCPARAMETERS", dcParamsCache, cacheTableNames);
        }
        return dcParamsCache;
    }
    public static void updatePKIXTrustManager(){
    	// For an https integration, it checks the TLS handshake with the configured server. A
    	// failed handshake of type warning with code 4001 adds the DCAPIChannel custom trust
    	// store, or updates it when one exists, and sets IS_CUSTOM_TRUSTSTORE to true. Any other
    	// handshake result, or plain http, removes an existing custom store and sets the flag to
    	// false. Errors are only logged.
    	try{
	    	JSONObject paramMap = new JSONObject();
	    	paramMap.put("ip-address", InetAddress.getLocalHost().getHostName());
	    	paramMap.put("user-agent", DCBundlingUtil.DC_USER_AGENT);
	        JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(DCBundlingUtil.UEM_PRODUCTS);
		    String appProtocol = dcAppJSON.get("protocol").toString();
		    String appServerPort = dcAppJSON.get("port").toString();
		    String appServerName = dcAppJSON.get("server").toString();
	    	if("https".equals(appProtocol)){
	    		JSONObject hStatusResponse = PKIXPathUtil.getInstance().getHandshakeStatus(appServerName, Integer.parseInt(appServerPort), null);
	    		if(hStatusResponse.has("status") && "failed".equals(hStatusResponse.optString("status")) && hStatusResponse.has("type") && "warning".equals(hStatusResponse.optString("type")) && hStatusResponse.has("code") && 4001 == Long.parseLong(hStatusResponse.optString("code"))){
	    			if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel")){
	    				PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("DCAPIChannel", appServerName,Integer.parseInt(appServerPort), false,null, paramMap);
	    			}else{
	    				PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("DCAPIChannel", appServerName,Integer.parseInt(appServerPort), true,null, paramMap);
	    			}
	    			getInstance().setDCParameter(DCBundlingUtil.IS_CUSTOM_TRUSTSTORE, "true");
	    		}else{
	    			if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel")){
	        			PKIXPathUtil.getInstance().removeCustomTrustStore("DCAPIChannel",null, paramMap);	
	    			}
	    			getInstance().setDCParameter(DCBundlingUtil.IS_CUSTOM_TRUSTSTORE, "false");
	    		}
	    	}
	    	else{
	    		if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel")){
	    			PKIXPathUtil.getInstance().removeCustomTrustStore("DCAPIChannel",null, paramMap);					        			
	    		}
	    		getInstance().setDCParameter(DCBundlingUtil.IS_CUSTOM_TRUSTSTORE, "false");
	    	}
    	}
    	catch(Exception e){
    		logger.log(Level.WARNING,"Exception while setting SSL Handshake : {0}",new Object[]{e.getMessage()});
    	}
     }
    
    public String getAgentFileName(){
        // Same LocalOffice base name used in the agent download Content-disposition headers.
        return "LocalOffice";
    }
    
    /**
     * Returns DC resource ID of a given workstation by calling DC's 
     * bulk API for getting workstation details with resource name
     * 
     * @param entityId
     * @return dcResourceId
     * @throws Exception
     */
    public Long getDCResourceIdFromAPI(Long entityId) throws Exception
    {
    	// Splits the asset name at its first dot, so a.b.c gives resource a and domain b.c, and
    	// only the resource name is sent to the bulk lookup. The first returned computer is
    	// accepted only when its managedStatus is 61; otherwise, or when nothing comes back, the
    	// result is null. computerId must parse as a long or the method throws.
    	String wsFullName = AssetUtil.getInstance().getAssetName(entityId);
        String domainName = "-";
        String resourceName = wsFullName;
        if(wsFullName.contains("."))
        {
    	   String []wsDetails = wsFullName.split("\\.",2);
    	   resourceName = wsDetails[0];
    	   domainName = wsDetails[1];
        }
        logger.log(Level.INFO, "Calling API to get dcResourceId for entityId: {0}", entityId);
        String dcApiKey = DCAPIChannel.getInstance().getAPIKeyOfDCForUser();
        JSONArray response = DCAPIChannel.getInstance().getWorkstationDetailsInBulk(Arrays.asList(resourceName),null,"resuorce_names",dcApiKey);
        if(response != null && response.length() > 0){
    	   JSONObject obj = response.getJSONObject(0);
    	   Long dcResId = Long.parseLong(obj.getString("computerId"));
    	   if(obj.has("managedStatus") && obj.getInt("managedStatus") == 61)
    	   {
            if(dcResId == null) {
                logger.log(Level.WARNING, "No valid resourceId found in response for entityId: {0}", entityId);
                return null;
            }
    	       logger.log(Level.INFO, "Fetched resourceId: {0} for entityId: {1}", new Object[]{dcResId, entityId});
    	       return dcResId;
    	   }
    	   logger.log(Level.WARNING, "Resource status is not managed in response for entityId: {0}, managedStatus is : {1}", new Object[]{entityId, obj.getInt("managedStatus")});
    	   return null;   
        }
        logger.log(Level.WARNING, "No computers found in message_response for entityId: {0}", entityId);
        return null;
    }
}
