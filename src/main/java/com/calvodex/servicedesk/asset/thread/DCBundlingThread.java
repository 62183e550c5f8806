/*
 * Runs one background job per thread instance, chosen by the action code given to the constructor:
 * fetching and then launching a DC installer, stopping the DC service, fetching agents, or pushing
 * technician role changes to DC. Every run first sets the default helpdesk id in MDHThreadLocal
 * and puts the caller's value back in a finally block. Results are not returned but written as DC
 * status and named parameters through DCBundlingUtil. The download branch reads that status back
 * to decide whether to start a second instance with the install action. The URL and user-list
 * setters must be called before start, because run reads those fields; the static
 * syncITTechniciansToDC walks all technicians independently of any action.
 */
package com.calvodex.servicedesk.asset.thread;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>
 * This is the thread which will be invoked from all the events for performing the actions
 * Download from DC
 * Install DC
 * Shutdown DC
 * Constant Action 0 - "Download";
 * Constant Action 1 - "Install";
 * Constant Action 2 - "Shutdown";
 * </p>
 *
 *
 */
public class DCBundlingThread extends Thread{

    private static Logger logger = Logger.getLogger(DCBundlingThread.class.getName());
    /**
     * Action codes are matched with equals against the constructor argument in run; codes 3 and 5
     * have no branch there, so a thread started with them only switches and restores the helpdesk.
     */
    public static final String DOWNLOAD = "0";
    public static final String INSTALL = "1";
    public static final String SHUTDOWN = "2";
    public static final String INITIALSYNC = "3";
    public static final String AGENT_DOWNLOAD = "4";
    public static final String SYNCBACKLOG = "5";
    public static final String DELETEUSERSFORROLECHANGE = "6";
    public static final String ADDUSERSFORROLECHANGE = "7";
    private String action = null;
    /**
     * URL of the setup executable, saved as dc_setup.exe under DC_SETUP_FOLDER by the download
     * branch.
     */
    private String downloadUrl = null;
    /**
     * URL of the installer answer file, saved as InstallDC.iss in the bin folder under the root
     * directory and then passed to updateISSFile.
     */
    private String issDownloadUrl = null;
    /**
     * Read by both role-change methods, which iterate it directly, so it must be set before
     * starting a thread with action 6 or 7.
     */
    private ArrayList<Long> userList = null;

    /**
     * The thread will be invoked with the respective action
     *
     * @param currentAction The action which needs to be performed
     */
    public DCBundlingThread(String currentAction){
        this.action= currentAction;
    }

    /**Sets DC download download URL
     *
     * @param url The DC download URL
     */
    public void setDownloadUrl(String url){
        this.downloadUrl = url;
    }

    /**Sets DC installation download URL
     *
     * @param url The DC installation URL
     */
    public void setIssDownloadUrl(String url){
        this.issDownloadUrl = url;
    }

    /**
     * Stores the given list by reference with no copy; its elements are read as Long user ids by
     * the role-change loops.
     */
    public void setUserList(ArrayList userList) {
        this.userList = userList;
    }

    /**The thread will run accordingly based on the current action
     *
     */
    public void run(){
        // Kept so the finally block can restore the caller's helpdesk after the default one is set
        // below, whatever branch runs.
        Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            if (currHelpdeskId == null || currHelpdeskId != MDHSettings.getInstance().getDefaultHelpdeskId()) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            logger.log(Level.INFO, "DCBundlingThread called with action : {0}",new Object[]{this.action});
            // Download branch: checks ports, then disk space, saving each result as DC parameters.
            // Both checks always run, even after the first fails, so both flags are set before the
            // branch returns.
            if(DOWNLOAD.equals(this.action)){
                boolean proceedDownload = true;
                //Check whether ports are free
                ArrayList<Integer> requiredPorts;
                try{
                    // Parses the comma-separated REQUIRED_PORTS value, e.g. "8020,8383" becomes
                    // [8020, 8383]; any exception while reading or parsing it falls back to
                    // DC_DEFAULT_PORTS.
                    requiredPorts = new ArrayList(Arrays.stream(Stream.of(DCBundlingUtil.getInstance().getDCParameter("REQUIRED_PORTS").split(",")).mapToInt(Integer::parseInt).toArray()).boxed().collect(Collectors.toList()));
                }catch(Exception e2){
                    requiredPorts = new ArrayList(DCBundlingUtil.DC_DEFAULT_PORTS);
                    e2.printStackTrace();
                }
                StringBuffer availablePortsString = new StringBuffer();
                StringBuffer nonAvailablePortsString = new StringBuffer();
                // Sorts each port into the available or the busy buffer, each entry followed by a
                // comma.
                for(int index=0;index<requiredPorts.size();index++){
                    Integer indexPort = requiredPorts.get(index);
                    if(PortCheckerUtil.getInstance().checkPortAvailability(indexPort)){
                        availablePortsString.append(indexPort);
                        availablePortsString.append(",");
                    }else{
                        nonAvailablePortsString.append(indexPort);
                        nonAvailablePortsString.append(",");
                    }
                }
                // A single busy port is enough to stop the download.
                if(nonAvailablePortsString.length() > 0){
                    logger.log(Level.SEVERE, "Could not install Desktop Central as one of the required ports as mentioned above is not open. Please free the port and try again");
                    try{
                        //Non available ports
                        nonAvailablePortsString.deleteCharAt(nonAvailablePortsString.length() - 1);
                        DCBundlingUtil.getInstance().setDCParameter("ARE_PORTS_AVAILABLE", "false");
                        //Available ports
                        if(availablePortsString.length() > 0){
                            availablePortsString.deleteCharAt(availablePortsString.length() - 1);
                        }
                        DCBundlingUtil.getInstance().setDCParameter("PORTS_AVAILABLE",availablePortsString.toString());
                        DCBundlingUtil.getInstance().setDCParameter("PORTS_NOT_AVAILABLE",nonAvailablePortsString.toString());
                        // Status goes back to yet-to-download so the download can be started again
                        // once the ports are freed.
                        DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    proceedDownload = false;
                }else {
                    try{
                        DCBundlingUtil.getInstance().setDCParameter("ARE_PORTS_AVAILABLE", "true");
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                //Check the free disk space of the working directory
                File rootDir = new File(System.getProperty("user.dir"));
                try{
                    // Converts bytes to MB by integer division, e.g. 5,368,709,120 bytes gives
                    // 5120, which is compared with DISK_SPACE_REQUIRED taken as MB.
                    Long freeSpace = rootDir.getFreeSpace()/(1024*1024);
                    logger.log(Level.INFO, "Free space in MB : {0}",new Object[]{freeSpace});
                    logger.log(Level.INFO, "required space in MB : {0}",new Object[]{new Long(DCBundlingUtil.getInstance().getDCParameter("DISK_SPACE_REQUIRED"))});
                    // If DISK_SPACE_REQUIRED cannot be parsed as a Long, the exception is caught
                    // below and proceedDownload keeps its value, so the disk check then does not
                    // block the download.
                    if(freeSpace < (new Long(DCBundlingUtil.getInstance().getDCParameter("DISK_SPACE_REQUIRED")))){
                        DCBundlingUtil.getInstance().setDCParameter("IS_DISK_SPACE_AVAILABLE", "false");
                        DCBundlingUtil.getInstance().setDCParameter("DISK_SPACE_FREE", freeSpace.toString());
                        DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
                        proceedDownload = false;
                    }else{
                        DCBundlingUtil.getInstance().setDCParameter("IS_DISK_SPACE_AVAILABLE","true");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                //Proceed only if port and diskspace is valid else returns
                if(!proceedDownload){
                    return;
                }
                try {
                    try {
                        downloadFileFromURL(issDownloadUrl, SDDataManager.getInstance().getRootDir() + File.separator + "bin", "InstallDC", "iss");
                        DCBundlingUtil.getInstance().updateISSFile();
                        downloadFileFromURL(downloadUrl, DCBundlingUtil.DC_SETUP_FOLDER, "dc_setup", "exe");
                        DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_DOWNLOADED);
                    } catch (UnknownHostException | SocketException | FileNotFoundException e) {
                        logger.log(Level.WARNING, "Unable to download the file");
                        e.printStackTrace();
                        DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
                        DCBundlingUtil.getInstance().setDCParameter("IS_PROCEED_MANUAL", "true");
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Unable to download the file");
                        e.printStackTrace();
                        DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
                        DCBundlingUtil.getInstance().setDCParameter("IS_PROCEED_MANUAL", "true");
                    }
                    // The status is read back rather than tracked locally, so the install thread
                    // starts only when the status holds downloaded.
                    if (DCBundlingUtil.getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_DOWNLOADED)) {
                        logger.log(Level.INFO, "Install invoke from DCBundlingThread class");
                        // The install runs on its own thread, whose run sets the default helpdesk
                        // again and restores its own prior value.
                        DCBundlingThread installDCThread = new DCBundlingThread(INSTALL);
                        installDCThread.start();
                    }
                }catch(Exception e){
                    logger.log(Level.SEVERE, "Unknown error has occured in the process of downloading Desktop Central.", e);
                    DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
                    try{
                        DCBundlingUtil.getInstance().setDCError("TIMEOUT");
                    }catch(Exception e1){
                        logger.log(Level.SEVERE, "Exception while installing DC :: {0}", new Object[]{e.getMessage()});
                    }
                }
            }else if(INSTALL.equals(this.action)){
                // The command string goes to Runtime.exec, which splits it on whitespace into
                // program and arguments.
                String installCommand = DCBundlingUtil.getInstance().getInstallCommand();
                logger.log(Level.INFO, "installCommand :: {0}",new Object[]{installCommand});
                try {
                    // The command is logged through SecurityUtil before it is run.
                    SecurityUtil.logRemoteCommand("Scan : Install DC command", installCommand);
                    Process proc = Runtime.getRuntime().exec(installCommand);
                    String s = null;
                    BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                    logger.log(Level.INFO, "Standard Output :: ");
                    StringBuilder output = new StringBuilder();
                    StringBuilder errorOut = new StringBuilder();
                    // Reads standard output to its end, then standard error; each line is logged
                    // and the lines are joined with no separators.
                    while ((s = stdInput.readLine()) != null) {
                        logger.log(Level.INFO,s);
                        output.append(s);
                    }
                    logger.log(Level.INFO, "Standard error:: ");
                    while ((s = stdError.readLine()) != null) {
                        logger.log(Level.INFO,s);
                        errorOut.append(s);
                    }
                    // Any text on standard error becomes an Inventory error-log row; the exit code
                    // is not read and the status below is set to installing either way.
                    if(errorOut.length() != 0){
                        try {
                            Row errorLogRow = ServiceDeskUtil.getInstance().getErrorRow("Error occurred while installing Endpoint Central(formerly Desktop Central). Error Message :" + errorOut.toString(),"Inventory","");
                            DataObject errorDOB = ResourcesUtil.getInstance().constructDataObject();
                            errorDOB.addRow(errorLogRow);
                            ResourcesUtil.getInstance().add(errorDOB);
                        }catch(Exception ee){
                            logger.log(Level.SEVERE, "Exception while adding error log for DC installation :: {0}", new Object[]{ee.getMessage()});
                        }
                    }
                    // The timeout wait below treats a status still at installing as a failed
                    // install.
                    DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLING);
                    DCBundlingUtil.getInstance().setDCParameter("STATUS", "STARTING");
                }catch(IOException e){
                    logger.log(Level.SEVERE, "Exception while installing DC :: {0}", new Object[]{e.getMessage()});
                    //If there is a error we will update that DC Status is yet to download.
                    try{
                        DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
                        DCBundlingUtil.getInstance().setDCParameter("IS_TIMEOUT","true");
                        ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Error occurred while installing Endpoint Central(formerly Desktop Central). Error Message :" + e.getMessage(),"");
                    }catch(Exception e1){
                        logger.log(Level.SEVERE, "Exception while installing DC :: {0}", new Object[]{e1.getMessage()});
                    }
                }catch(Exception e){
                    logger.log(Level.SEVERE, "Exception while installing DC :: {0}", new Object[]{e.getMessage()});
                }
                try {
                    //Wait for the installation timeout, configured in minutes
                    Thread.sleep(new Integer(DCBundlingUtil.getInstance().getDCParameter("INSTALLATION_TIMEOUT_VALUE")) * 60 * 1000);
                    // Resets only when the status has not moved off installing during the wait.
                    if (DCBundlingUtil.DC_STATUS_INSTALLING.equals(DCBundlingUtil.getInstance().getDCStatus())) {
                        //Updates status as yet-to-download if timeout occurs
                        DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
                        //Updates the install timeout value to true for showing proceed manually option in UI
                        DCBundlingUtil.getInstance().setDCParameter("IS_TIMEOUT","true");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else if(SHUTDOWN.equals(this.action)){
                DCBundlingUtil.getInstance().stopDCService();
            }else if(AGENT_DOWNLOAD.equals(this.action)){
                try {
                    // Fetches agents using the DC API key; failures are only logged.
                    DCBundlingUtil.getInstance().downloadAgentsFromDC(DCBundlingUtil.getDCAPIKey());
                }catch (Exception e){
                    logger.log(Level.SEVERE,"Could not download agent from Desktop central");
                    e.printStackTrace();
                }
            }else if(DELETEUSERSFORROLECHANGE.equals(this.action)){
                try{
                    logger.log(Level.INFO,"Going to invoke deleteTechniciansWithoutRole");
                    deleteTechniciansWithoutRole();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else if(ADDUSERSFORROLECHANGE.equals(this.action)){
                try{
                    logger.log(Level.INFO,"Going to invoke addTechniciansonRoleUpdate");
                    addTechniciansonRoleUpdate();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while setting HelpDesk to default HelpDesk", e);
        }finally{
            // Runs on every path, including the early return after failed port or disk checks.
            MDHThreadLocal.setHelpdeskId(currHelpdeskId);
        }
    }

    /**
     * Removes from DC the users in userList that hold none of the roles ViewInventoryWS,
     * AERemoteControl and DCAdmin; does nothing unless isDCSeverAndPluginEnabled is true.
     */
    public void deleteTechniciansWithoutRole() throws Exception{
        if (!DCPluginUtil.getInstance().isDCSeverAndPluginEnabled()) {
            return;
        }
        RoleUtils ru=RoleUtils.getInstance();
        // Sized for every user but filled only from the front; ind counts filled slots, e.g. three
        // users where only the second lost its roles gives ["42", null, null] with ind 1.
        String[] filteredUsers = new String[userList.size()];
        int ind=0;
        for (Long userID : userList) {
            ArrayList<String> userRoles = ru.getImpliedRolesForUserId(userID);
            // Users whose implied roles come back null are neither kept nor removed.
            if (userRoles != null && !(userRoles.contains("ViewInventoryWS") || userRoles.contains("AERemoteControl") || userRoles.contains("DCAdmin"))) {
                filteredUsers[ind++] = userID + "";
            }
        }
        // Skips both DC calls when no user qualified.
        if(ind!=0) {
            DCBundlingUtil dcb = DCBundlingUtil.getInstance();
            List userDetailsList = dcb.getSDPLoginName(filteredUsers);
            dcb.deleteUserDetails(userDetailsList, "delete");
        }
    }

    /**
     * Pushes users that hold at least one of the three DC roles to DC, or to the backlog; skipped
     * when the plugin is disabled or isMSPLicense is true.
     */
    public void addTechniciansonRoleUpdate() throws Exception{
        if (!DCPluginUtil.getInstance().isDCSeverAndPluginEnabled()|| ServiceDeskUtil.isMSPLicense()) {
            return;
        }
        RoleUtils ru = RoleUtils.getInstance();
        // Read once before the loop, so every user in this run takes the same path.
        boolean isDCRunning = DCBundlingUtil.getInstance().isDCConfigured();
        for (Long userID : userList) {
            ArrayList<String> userRoles = ru.getImpliedRolesForUserId(userID);
            if (userRoles!=null &&(userRoles.contains("ViewInventoryWS") || userRoles.contains("AERemoteControl") || userRoles.contains("DCAdmin"))) {
                if(isDCRunning){
                    //creates technicians open
                    Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userID);
                    // sdpRole is mapped from the implied roles, and oldDomainName is copied from
                    // userDomain before the save call.
                    prop.put("sdpRole", DCBundlingUtil.getInstance().getDCroleforSDPRole(userRoles));
                    prop.put("oldDomainName",(String)prop.get("userDomain"));
                    DCBundlingUtil.getInstance().updateSDPUserToDC("Save",prop,null);
                }else {
                    //creates backlog
                    UserAPIUtil.getInstance().addUserToDCBacklog(userID);
                }
            }
        }
    }


    /**Technician Full Sync happens here.
     *
     * @param syncedUsers Users that are already synced
     */
    public static void syncITTechniciansToDC(HashSet<Long> syncedUsers) throws Exception {
        // Returns after an error-log entry without changing IS_FULL_SYNC_ENABLED.
        if (!UEMMetaDataUtil.isUEMCompatible()) {
            ServiceDeskUtil.getInstance().populateErrorLog("Inventory","Could not perform technician full sync since "+DCBundlingUtil.getInstance().getIntegProdName()+" is not compatible or MSP Build","");
            return;
        }
        // Keys of the returned table are the user ids iterated below.
        Hashtable<Long,String> allTechs = ServiceDeskUtil.getInstance().getAllTechnician(new Long(-1));
        logger.log(Level.INFO, "Technician Sync from the SDP to DC has Started...");
        ServiceDeskUtil.getInstance().populateErrorLog("Inventory","Technician full sync started.","");
        // marking not full sync enabled
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_FULL_SYNC_ENABLED", "DESKTOPCENTRAL", "false");
        logger.log(Level.INFO, "Iterating through allTechRows...");
        for(Map.Entry<Long,String> entry : allTechs.entrySet()) {
            Long userId = entry.getKey();
            if (syncedUsers.contains(userId)) continue;
            try {
                logger.log(Level.INFO, "Syncing user id: {0}", new Object[]{userId});
                DCBundlingUtil.UserCallState callState = null;
                ArrayList<String> roleList = RoleUtils.getInstance().getImpliedRolesForUserId(userId);
                Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userId);
                // Same role rule as addTechniciansonRoleUpdate: holders of any of the three roles
                // are saved, everyone else is deleted.
                if (roleList != null && (roleList.contains("ViewInventoryWS") || roleList.contains("AERemoteControl") || roleList.contains("DCAdmin"))) {
                    if (roleList.contains("DCAdmin")) {
                        logger.log(Level.INFO, "User ID: {0} is creating as a DC open technician",new Object[]{userId});
                        // DCAdmin holders also get the role property, on top of the mapped
                        // sdpRole.
                        prop.put("role", "DCAdmin");
                    }
                    prop.put("sdpRole", DCBundlingUtil.getInstance().getDCroleforSDPRole(roleList));
                    callState = DCBundlingUtil.getInstance().updateSDPUserToDC("Save", prop);
                } else {
                    callState = DCBundlingUtil.getInstance().updateSDPUserToDC("delete", prop);
                }
                // FAILURE_STOPSYNC ends the whole loop; the remaining users are not tried and not
                // added to syncedUsers.
                if (callState.equals(DCBundlingUtil.UserCallState.FAILURE_STOPSYNC)) {
                    logger.log(Level.INFO, "User ID: {0} Error code 2002. Integrated SDP to DC server, sync inturrupted." , new Object[]{userId});
                    break;
                }
                if (callState.equals(DCBundlingUtil.UserCallState.SUCCESS)) {
                    logger.log(Level.INFO, "User ID: {0} synced successfully", new Object[]{userId});
                    syncedUsers.add(userId);
                }
                // A backlog failure is only logged; the user is not added, so the next call tries
                // it again.
                if (callState.equals(DCBundlingUtil.UserCallState.FAILURE_BACKLOG)) {
                    logger.log(Level.INFO, "User ID: {0} failed to sync" , new Object[]{userId});
                }
            } catch (Exception e){
                logger.log(Level.SEVERE, "Technician sync failed for technician");
                e.printStackTrace();
            }
        }
        // marking full sync enabled
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_FULL_SYNC_ENABLED", "DESKTOPCENTRAL", "true");
    }


    /**This method downloads a file from the given download URL
     * The file will be saved to the given directory as fileName.extension
     *
     * @param url Download URL for the file
     * @return boolean type value whether the download is success or failure
     * @throws Exception Throws exception
     */
    private static boolean downloadFileFromURL(String url, String destDirectory,String fileName, String extension ) throws Exception{
        if(null == url || null==destDirectory || null==fileName || null == extension || "".equals(url) || "".equals(destDirectory) || "".equals(fileName) || "".equals(extension)){
            return false;
        }
        // Answer-file downloads land in the bin folder, so they are exempt from the DC folder
        // check below.
        boolean isIssDownload = extension.equals("iss");
        // Strips traversal characters from the name before the target path is built.
        fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        String installDest = destDirectory + File.separator + fileName+"." + extension;
        //make the directory if it doesn't available yet.
        File destDir = new File(destDirectory);
        if(!destDir.exists()){
            destDir.mkdirs();
        }
        FileOutputStream fileStream = null;
        BufferedInputStream inputStream = null;
        File fileObj = new File(installDest);
        String canoFilePath = fileObj.getCanonicalPath();
        File homePath = new File(SDDataManager.getInstance().getRootDir());
        // Allowed prefix is the canonical root plus DC and a separator, e.g. root /opt/sd gives
        // "/opt/sd/DC/"; a target outside it throws before any file is created.
        String canonicalPath = homePath.getCanonicalPath() + File.separator + "DC" + File.separator;
        File installFile = new File(canoFilePath);
        //only for dc_setup download checks for traversal char
        if (!isIssDownload && !canoFilePath.startsWith(canonicalPath)) {
            throw new Exception("Attempt For Path Traversal Error: untrusted canonical path occurs while silent installation with downloadFileFromUrl in DC");
        }
        // The target file exists, possibly empty, before the connection opens, so a failed
        // download can leave an empty or partial file.
        if(!installFile.exists()){
            installFile.createNewFile();
        }
        try {
            // Opening the stream truncates any earlier copy of the file.
            fileStream = new FileOutputStream(installFile);
            inputStream = new BufferedInputStream(new URL(url).openStream());
            byte data[] = new byte[1024];
            int count;
            // Copies in 1024-byte chunks, writing only the count read so the last short chunk is
            // not padded.
            while ((count = inputStream.read(data, 0, 1024)) != -1) {
                fileStream.write(data, 0, count);
            }
        } catch(Exception e){
            logger.log(Level.WARNING,"Exception while downling from URL : ",e);
            // Rethrows the same exception, so the caller's catches for UnknownHostException,
            // SocketException and FileNotFoundException still match.
            throw e;
        } finally{
            // Errors while closing the streams are ignored.
            try{
                fileStream.close();
                inputStream.close();
            }catch(Exception e){

            }
        }
        return true;
    }
}
