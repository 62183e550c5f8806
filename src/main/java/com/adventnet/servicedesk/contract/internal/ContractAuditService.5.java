package com.adventnet.servicedesk.contract.internal;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.perf.task.CheckDBConnection;
import com.calvodex.servicedesk.usermerge.UserMergeUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContractAuditService implements ContractAuditServiceMBean, Service{
    

    private final Logger logger = Logger.getLogger(ContractAuditService.class.getName());

    
	private void processLuceneIndexerTask(){
		try{
			// The task is scheduled only when no task for this template exists, so repeated
			// startups do not add duplicates.
			boolean taskExists = checkTaskExists("LuceneIndexerTemplate");
			if(!taskExists){
                logger.log(Level.INFO,"----->>>>> Going to schedule");
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow=new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);
                logger.log(Level.INFO, "----->>>>> Task Input added : "+spTaskInput);
                
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine(); 
		        logger.log(Level.INFO, "----->>>>> Going to schedule task : ");
                scheduler.scheduleTask("LuceneIndexerSchedule", "LuceneIndexerTemplate",
                                   spTaskInput,2,500,-1,"ServiceDeskCommon"); 
                logger.log(Level.INFO, "----->>>>> Task added : "+spTaskInput);
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule lucene indexer.");
		}
	}
	/*
	 * Schedules the FOS SDP HA task if it is not scheduled yet
	 */
	private void processSDPHASchedule(){
		try{
			// Same guard as the indexer task: nothing is scheduled if a task for this template
			// already exists.
			boolean taskExists = checkTaskExists("FOSSDPTemplate");
			if(!taskExists){
                logger.log(Level.INFO,"----->>>>> Going to schedule");
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow=new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);
                logger.log(Level.INFO, "----->>>>> Task Input added : "+spTaskInput);
                
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine(); 
		        logger.log(Level.INFO, "----->>>>> Going to schedule task : ");
                scheduler.scheduleTask("FOSSDPSchedule", "FOSSDPTemplate",
                                   spTaskInput,2,500,-1,"ServiceDeskCommon"); 
                logger.log(Level.INFO, "----->>>>> Task added : "+spTaskInput);
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule FOSSDPSchedule.");
		}
	}

    private void scheduleQueryMonitoringTask() {
        try {
            scheduleTask("QueryMonitoringTemplate", "QueryMonitoringSchedule", "CommonActivities");
            logger.log(Level.INFO,"Entered QueryMonitoring Schedule");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while scheduling QueryMonitoring task");
            e.printStackTrace();
        }
    }

    private void scheduleRecreateMissingIndex() {
        try {
            scheduleTask("RecreateMissingIndexTemplate", "RecreateMissingIndexSchedule", 2, -1, "CommonActivities");
            logger.log(Level.INFO,"Entered RecreateMissingIndex Schedule");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while scheduling RecreateMissingIndex task");
            e.printStackTrace();
        }
    }
    
    
    public void destroy() throws Exception {
        String isAppServerStartedCheck = SDDataManager.getInstance().getRootDir()+"bin"+File.separator+"trayiconstartup.txt";
        try{
            // The startup marker file is removed on shutdown. Its absence is only logged.
            if(new File(isAppServerStartedCheck).exists()) {
            	if(new File(isAppServerStartedCheck).delete()){
            	logger.log(Level.FINE, "trayiconstartup.txt file deleted");
            	}
            } else {
                logger.log(Level.SEVERE,"trayiconstartup.txt not present.");
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while deleting trayiconstartup.txt file");
        }
    	
    }
    
    private void updateAuthenticationModuleDetails() {
    	try{
    	String pamModuleTable = "AaaPamModule";
    	String pamConfTable = "AaaPamConf";
    	String moduleId = "PAMMODULE_ID";
    	String module = "NAME";
    	String ctrlFlag = "CONTROL_FLAG";
    	String challengeModule = "ChallengeResponseLoginModule";
	    String keepmeSignedinModule = "RememberMeLoginModule";
	    String adModule = "SDRelationalLoginModule";
	    String ldapModule = "LDAPLoginModule";
	    String required = "required";
	    String requisite = "requisite";
	    
		SelectQuery query = new SelectQueryImpl(Table.getTable(pamConfTable));
		query.addSelectColumn(Column.getColumn(pamConfTable, "*"));
		query.addSelectColumn(Column.getColumn(pamModuleTable, moduleId));
		query.addSelectColumn(Column.getColumn(pamModuleTable, module));
			
		query.setCriteria(new Criteria(Column.getColumn(pamModuleTable, module),new String[]{challengeModule,keepmeSignedinModule,adModule,ldapModule},8));
			
		Join pamJoin = new Join(pamConfTable, pamModuleTable, new String[]{moduleId}, new String[]{moduleId}, 1);
		query.addJoin(pamJoin);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		
		// Only the challenge-response, remember-me, SDRelational and LDAP modules are loaded. Rows
		// are changed only when one of them has the "required" flag.
		if(dObj.containsTable(pamConfTable)){
			Row rowObj = null;
			Row confRow = null;
			Long pamModuleId = null;
			String moduleName = null;
			String controlFlag = null;
			Iterator it = dObj.getRows(pamModuleTable);
			
			while(it.hasNext()){
				rowObj = (Row)it.next();
				pamModuleId = (Long)rowObj.get(moduleId);
				moduleName = (String)rowObj.get(module);
				confRow = dObj.getRow(pamConfTable , new Criteria(Column.getColumn(pamConfTable, moduleId),pamModuleId,0));
				controlFlag = (String)confRow.get(ctrlFlag);
				// When challenge-response is required, remember-me takes over the required flag
				// and the challenge-response conf row is removed.
				if(challengeModule.equals(moduleName) && required.equals(controlFlag)) {
					Row keepMeSignedInModuleRow = dObj.getRow(pamConfTable , new Criteria(Column.getColumn(pamModuleTable, module),keepmeSignedinModule,0));
					if(keepMeSignedInModuleRow != null) {
					keepMeSignedInModuleRow.set(ctrlFlag, required);
					dObj.updateRow(keepMeSignedInModuleRow);
					dObj.deleteRow(confRow);
					DataAccessUtil.getInstance().update(dObj);
					// At most one change is written per call. The loop stops after the first
					// update.
					return;
					}
				} else if((adModule.equals(moduleName) || ldapModule.equals(moduleName)) && required.equals(controlFlag)) {
					Row keepMeSignedInModuleRow = dObj.getRow(pamConfTable , new Criteria(Column.getColumn(pamModuleTable, module),keepmeSignedinModule,0));
					if(keepMeSignedInModuleRow != null) {
					dObj.deleteRow(keepMeSignedInModuleRow);
					DataAccessUtil.getInstance().update(dObj);
					return;
					}
				}
			}	
		}
    	}
		catch(Exception e)	{
			e.printStackTrace();
		}
    }
    
    private void migrateStateHistorySchedule() {
        try {
            Boolean isAssetCleanupDone = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("isMigrateStateHistoryData", "ASSET", "false"));
            // The global config flag defaults to "false" when absent, so the migration is
            // scheduled until the flag is set.
            if (!isAssetCleanupDone) {
                Calendar cal = Calendar.getInstance();
                Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
                // The one-time run is placed ten minutes after the current time of day.
                Integer minute = new Integer(cal.get(Calendar.MINUTE) + 10);
                Properties prop = new Properties();
                prop.put("workflowName", "MigrateStateHistoryTemplate");
                prop.put("scheduleType", "Once");
                prop.put("scheduleName", "migrateStateHistorySchedule");
                prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hour, minute));
                prop.put("dateOfMonth",""+cal.get(Calendar.DAY_OF_MONTH));
                // Calendar.MONTH is zero-based and is passed on unchanged.
                prop.put("monthOfYear",""+ cal.get(Calendar.MONTH));
                prop.put("yearOfDecade",""+ cal.get(Calendar.YEAR));
                CalendarScheduler scheduler = new CalendarScheduler();
                scheduler.addSchedule(prop);
                logger.log(Level.INFO, "migrateStateHistorySchedule created.");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occured while creating schedule: migrateStateHistorySchedule.", e);
        }
    }
    
    private void userMergeSchedule(){
    	try{
    		// Failures are logged and printed so the remaining startup steps still run.
    		UserMergeUtil.getInstance().enableUserMergeSchedule();
    	}catch(Exception e){
    		logger.log(Level.SEVERE, "Exception while trying to add schedule task for User Merge : {0}", e.getMessage());
		    e.printStackTrace();
    	}
    }

    private void startPerformanceMonitoringTask() throws Exception {
        // The existing PerformanceMonitoringSchedule row is reset to run every 2 minutes from now
        // before the task is added. The schedule row must already exist for this.
        boolean taskExists = checkTaskExists("PerformanceMonitoringTemplate");
        if (!taskExists) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
            sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
            sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
            sq.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID"));
            sq.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
            sq.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));
            sq.addSelectColumn(Column.getColumn("Periodic", "UNIT_OF_TIME"));
            sq.addJoin(new Join("Schedule","Periodic",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
            sq.setCriteria(new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),"PerformanceMonitoringSchedule",0));
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            Row periodicRow = dObj.getFirstRow("Periodic");
            periodicRow.set("TIME_PERIOD",2);
            periodicRow.set("UNIT_OF_TIME","Minutes");
            // The start date is stored as a "yyyy-MM-dd HH:mm:ss" string in local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startDateStr = sdf.format(new Date(System.currentTimeMillis()));
            periodicRow.set("START_DATE",startDateStr);
            dObj.updateRow(periodicRow);
            logger.log(Level.INFO, "Going to update time period : {0} ",periodicRow);
            ResourcesUtil.getInstance().update(dObj);

            logger.log(Level.INFO, "Going to add new schedule.");
            DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
            Row taskInputRow=new Row("Task_Input");
            spTaskInput.addRow(taskInputRow);
            logger.log(Level.INFO, "Task Input added : {0} ",spTaskInput);
            ResourcesUtil.getInstance().getTaskEngine().scheduleTask("PerformanceMonitoringSchedule", "PerformanceMonitoringTemplate", spTaskInput,2,500,-1,"CommonActivities");
            logger.log(Level.INFO, "Task added : {0}",spTaskInput);
        }
    }
    
    private void startDBConnectionCheckIfEnabled() throws Exception
    {
    	String paramValue = "false";
    	paramValue = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "DBConnectionCheck");
    	// Only the exact value "true" enables the check. Any other value, including null, leaves
    	// it disabled.
    	if( "true".equals(paramValue) )
    	{
	    	CheckDBConnection cdc = new CheckDBConnection();
	        // Each call starts a new thread for the connection check.
	        Thread t1 = new Thread(cdc);
	        t1.start();
	        logger.log(Level.SEVERE, "DBConnectioncheck Started");
	    }
    	else
    	{
    		logger.log(Level.INFO, "CheckDBConnection Disabled");    		
    	}		
    }
    
    private void initializeUpdateDBStatisticsSchedule() throws Exception {
    	
    	boolean isEntryValid = false;
    	long time = -1;
    	int dayOfTheWeek = -1;
    	String frequency = "-1";
    	
    	String scheduleString = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Schedule", "UpdateDBStatistics");
    	String[] scheduleArray = scheduleString.split(":");
    	
    	int length = scheduleArray.length;
    	
    	// The accepted format is "Daily:<minutes>" or "Weekly:<minutes>:<day>". For example,
    	// "Weekly:120:2" means 120 minutes after midnight (02:00) on day 2. Daily needs exactly
    	// two parts and Weekly exactly three; any other shape ends in the exception below.
    	if ((length >= 1) && (length <= 3) && (scheduleArray[0].equalsIgnoreCase("Daily") || scheduleArray[0].equalsIgnoreCase("Weekly"))) {
    	
    		frequency = scheduleArray[0];
    		time = Long.parseLong(scheduleArray[1]);
    		
    		// The time is in minutes since midnight, so only 0 to 1439 is accepted.
    		if ((time >= 0) && (time < 24*60)) {
    		
    			if ((frequency.equalsIgnoreCase("Weekly")) && (length == 3)) {
    			
    				dayOfTheWeek  = Integer.parseInt(scheduleArray[2]);
    				
    				// Day of week must be 1 to 7. For Daily entries it stays at -1 when passed on.
    				if ((dayOfTheWeek >= 1) && (dayOfTheWeek <= 7)) {
    				
    					isEntryValid = true;
    				}
    			}
    			else if((frequency.equalsIgnoreCase("Daily")) && (length==2)) {
    		
    				isEntryValid = true;
    			}
    		}
    	}    	

		// An invalid entry fails startup of this step rather than scheduling with the -1
		// placeholders.
		if(!isEntryValid) {
		
			throw new RuntimeException("Entry in stabilityglobalconfig for updatedbstatisticsschedule is invalid : "+scheduleString);
		}
		PerformanceUtil.scheduleUpdateDBStatisticsTask(frequency, time, dayOfTheWeek);
    }

    private void createAllowedOriginsTxtFile(){
        try{
            File file =
        new File(SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "allowed_origins.txt");

        // An existing allowed_origins.txt is left untouched. Only a missing file is created,
        // empty.
        if (!file.exists()) {
            file.createNewFile();
        }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    private void checkPostgresDBUserDefaultPassword() {
    	try{
    		String databaseName = PersistenceInitializer.getConfigurationValue("DBName");
	    	
	        if("postgres".equals(databaseName)){
		        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
	    		if(dbAdapter.isBundledDB()){
			        Properties dbProps=PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
			        String username = dbProps.getProperty("username");
					String password = dbProps.getProperty("password");
					// This check only runs for the bundled postgres database. SCP credentials are
					// checked only under an SCP license.
					if(("sdpadmin".equals(username) && "sdp@123".equals(password)) || (ServiceDeskUtil.isSCPLicense() && "scpadmin".equals(username) && "scp@123".equals(password))){ //default password has to be changed.
						String message = "The bundled postgres database has default password for '" + username + "' user, so going to stop the build. Please reset it to continue using the application";
						logger.log(Level.SEVERE,message);
						ConsoleOut.println("Change the default PGSQL password for "+username+" and restart the application. Learn how: https://docs.example/change-postgres-user-password");
						// The shutdown call is what stops the server. The exception thrown next is
						// caught by the catch below and only printed.
						LicenseExpire.getInstance().invokeShutDown();
						throw new IllegalStateException(message);
					}
	    		}
	        }
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    
private void checkFIPSModeconsistency() {
    	
    	// Unlike the postgres check, a FIPS failure is rethrown after the shutdown call, so it
    	// propagates to the caller.
    	try {
			FIPSUtil.getInstance().validateFIPSMode();
		} catch (Exception e) {
			String message = "FIPS Validation Error : ";
			logger.log(Level.SEVERE, message, e);
			com.adventnet.tools.prevalent.ConsoleOut.println(message);
			LicenseExpire.getInstance().invokeShutDown();
			throw new IllegalStateException(message);
		}
    	
    }

	@Override
	public void startService() throws Exception {
		logger.log(Level.INFO, "Start service invoked");
		Row row = new Row("ApplicationStatus");
		row.set("STARTUPTIME", System.currentTimeMillis());
		DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		// The row returned by add carries the generated UID. The app server link below reads it,
		// so the add must come first.
		dobj = ResourcesUtil.getInstance().add(dobj);
		// Under the load balancer each startup row is tied to the current server, which is what
		// setServerShutdown filters on.
		if(AELoadbalancerUtil.getInstance().isEnabled()){
			long serverID = AELoadbalancerUtil.getInstance().getCurrentServerID();
			Row AppServerRow = new Row ("AppServerApplicationStatus");
			AppServerRow.set("APPSERVER_ID", serverID);
			AppServerRow.set("APPLICATIONSTATUS_ID",dobj.getRow("ApplicationStatus").getLong("UID"));
			DataObject dobject = ResourcesUtil.getInstance().constructDataObject();
			dobject.addRow(AppServerRow);
			ResourcesUtil.getInstance().add(dobject);
			}   
	}
	
	private void setServerShutdown() throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ApplicationStatus"));
		/*Update the Server Shut-down in application status table in Failover Environment*/
		if(AELoadbalancerUtil.getInstance().isEnabled()) {
		SelectQuery sqlQuery = new SelectQueryImpl(Table.getTable("AppServerApplicationStatus"));
		sqlQuery.addSelectColumn(Column.getColumn("AppServerApplicationStatus", "APPLICATIONSTATUS_ID"));
		Criteria criteria = new Criteria(Column.getColumn("AppServerApplicationStatus", "APPSERVER_ID"),AELoadbalancerUtil.getInstance().getCurrentServerID(),0);
		sqlQuery.setCriteria(criteria);
		Column dc = new DerivedColumn("AppServerApplicationStatus",sqlQuery);            
		Criteria cri=new Criteria(Column.getColumn("ApplicationStatus","UID"),dc,8);
		sq.setCriteria(cri);
		}
		sq.addSelectColumn(Column.getColumn("ApplicationStatus", "*"));
    	// Sorting UID descending with a range of one row picks the most recent startup entry.
    	SortColumn sc = new SortColumn(Column.getColumn("ApplicationStatus", "UID"), false);
		sq.addSortColumn(sc);
		Range range = new Range(0, 1);
		sq.setRange(range);
		DataObject dobj = ResourcesUtil.getInstance().get(sq);
		if(!dobj.isEmpty()){
		Row row = dobj.getRow("ApplicationStatus");
		// SHUTDOWNTIME is only set when empty, so a second call never overwrites the first
		// recorded shutdown.
		if (row.get("SHUTDOWNTIME") == null) {
			row.set("SHUTDOWNTIME", System.currentTimeMillis());
			dobj.updateRow(row);
			ResourcesUtil.getInstance().update(dobj);
		}
		}else{
			logger.log(Level.INFO, "No data is available for Server start up and hence shut down entry is not added");
		}
	}
}
