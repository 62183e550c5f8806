/*
 * Serves the admin page for asset scan scheduling. A getDetails request returns one JSON object
 * that bundles four sections: workstation rediscovery, audit history cleanup, the local
 * workstation scan schedule and the schedule held on the UEM side. A POST writes those same four
 * sections back. Reads go through the Schedule table joined to Periodic or Calendar rows and
 * through DCAPIChannel; writes go through CalendarScheduler, admin status changes on Task_Input
 * rows and DCAPIChannel calls. The local scan schedule is either periodic (the WorkstationSchedule
 * row) or calendar based (rows named WorkStationCalendarSchedule*), and saving one kind disables
 * the other. Each save step appends to auditBuf, which execute clears first and saveDetails writes
 * to the system log, while changes also go to admin audit history as FieldDiff entries.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.utils.SchedulerUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.asset.util.UEMScheduleScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request handler whose only instance state is auditBuf. execute must run first for each request
 * because it empties that buffer before the save helpers append to it.
 */
public class ScheduleScanAction {

    private static Logger logger = Logger.getLogger(ScheduleScanAction.class.getName());
    /**
     * Text summary of the settings saved in one request. The rediscovery, audit cleanup and scan
     * schedule steps append to it in that order, and saveDetails logs the whole string once.
     * Because it is an instance field, its text outlives a call unless execute clears it.
     */
    private StringBuffer auditBuf = new StringBuffer();

    /**
     * Dispatches on the action parameter once both the isITHelpdesk check and the Assets module
     * check pass; otherwise it forwards to AuthError. getDetails and view are served for any HTTP
     * method, while every other action needs POST and, on a demo build, gets only an error
     * message. JSON answers are written straight to the response and null is returned, so no
     * forward follows them.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if (MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            // Clears text left by an earlier request on this instance, so the system log entry
            // written by saveDetails holds only this save.
            auditBuf.delete(0, auditBuf.length());
            logger.log(Level.INFO, "Into Schedule Scan Action Class");
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            JSONObject resultJson = null;
            if (request.getParameter("action").equalsIgnoreCase("getDetails")) {
                // Under an MSP license the account from accId is placed in thread-local state
                // before reading, so the reads below run for that account.
                if (ServiceDeskUtil.isMSPLicense()) {
                    MSPFactory.getMSPDeskUtil().setAccountInThreadLocal(request.getParameter("accId"));
                }
                resultJson = fetchDetails(request);
                // Sent as an attachment named getschedulescanning.json, carrying the four sections
                // plus uem_product as built by fetchDetails.
                response.setHeader("Content-disposition", "attachment; filename=getschedulescanning.json");
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.getWriter().print(resultJson.toString());
                response.getWriter().close();
                return null;
            } else if (request.getParameter("action").equalsIgnoreCase("view")) {
                return mapping.findForward("scanSchedulePage");
            } else if (!"POST".equals(request.getMethod())) {
                return (mapping.findForward("AuthError"));
            }
            else if (SDDataManager.getInstance().isDemoBuild()) {
                JSONObject resultJSON = new JSONObject();
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                resultJSON.put("errorStr", bnd.getString("sdp.setup.orgdef.demoonline.jserror"));
                response.setHeader("Content-disposition", "attachment; filename=setschedulescanning.json");
                response.setContentType("application/json ");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(resultJSON);
                out.close();
                return null;
            }
                else {
                // The save result carries a separate status key per section plus an overall
                // status, built by saveDetails.
                resultJson = saveDetails(request);
                response.setHeader("Content-disposition", "attachment; filename=setschedulescanning.json");
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.getWriter().print(resultJson.toString());
                response.getWriter().close();
                return null;
            }
        } else {
            return (mapping.findForward("AuthError"));
        }
    }

    /**
     * Builds the getDetails payload from four readers plus the UEM product name. Each reader
     * catches its own errors and marks its section with a failure key, so one bad section does not
     * empty the others. Only an exception from this method's own puts or from getProductName
     * reaches the catch, which sets a failure request attribute and returns null.
     */
    private JSONObject fetchDetails(HttpServletRequest request) {
        try {
            JSONObject resultJson = new JSONObject();
            resultJson.put("rediscoverySettings", getRediscoveryDetails());
            resultJson.put("auditCleanupSettings", getAuditCleanUpDetails());
            resultJson.put("scheduleSettings", getScheduleDetails());
            resultJson.put("uemScheduleSettings", getUEMScheduleDetails());
            resultJson.put("uem_product", UEMMetaDataUtil.getProductName());
            return resultJson;
        } catch (Exception ex) {
            request.setAttribute("failure", "Error occurred while trying to fetch schedule details");
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
        }
        return null;
    }

    /**
     * Reports the UEM schedule in four states checked in order: not deployed, not reachable, not
     * compatible, and usable. Only the usable state asks DCAPIChannel for schedule info. A reply
     * with taskID is reshaped into the fields the page expects; a reply without one is told apart
     * as unreachable, UEM error or no schedule configured. Any exception leaves status failure
     * plus the product names for the page's message.
     */
    private JSONObject getUEMScheduleDetails() {
        JSONObject uemSchedDetails = new JSONObject();
        try {
            // Each earlier state returns only its own flag, with a product name or build number
            // where set, so the client can tell which check failed; is_installed, is_reachable and
            // is_compatible are all true only in the last branch.
            if (!DCBundlingUtil.getInstance().isDCDeployed()) {
                uemSchedDetails.put("is_installed", false);
            } else if (!UEMMetaDataUtil.getIsReachable()) {
                uemSchedDetails.put("is_reachable", false);
                uemSchedDetails.put("uem_integ_prod", UEMMetaDataUtil.getProductName());
            } else if (!UEMMetaDataUtil.isUEMCompatible()) {
                uemSchedDetails.put("is_compatible", false);
                uemSchedDetails.put("compatible_build", UEMMetaDataUtil.getCompatibleBuildNumber());
            } else {
                uemSchedDetails.put("is_installed", true);
                uemSchedDetails.put("is_reachable", true);
                uemSchedDetails.put("is_compatible", true);
                JSONObject infoFromUEM = DCAPIChannel.getInstance().getScheduleInfo();
                // A taskID in the reply is what marks a configured schedule; its absence is
                // handled by the else-if branches further down.
                if (infoFromUEM != null && infoFromUEM.has("taskID")) {
                    String scheduleType = infoFromUEM.optString("scheduleType");
                    String id = infoFromUEM.getString("taskTimeZone");
                    // The display name comes from UEM's own time zone list when one is returned.
                    // If that list is null or empty, the JVM's zone ids are searched instead and
                    // the name is built from a TimeZone. When neither source has a match,
                    // displayName stays null.
                    JSONArray zones = DCAPIChannel.getInstance().getTimeZones();
                    int zoneCount = zones != null ? zones.length() : 0;
                    String displayName = null;
                    if (zoneCount == 0) {
                        Set<String> zoneIds = ZoneId.getAvailableZoneIds();
                        // Only an id exactly equal to taskTimeZone is used, and the loop stops at
                        // that first match.
                        for (String element : zoneIds) {
                            if (element.equals(id)) {
                                ZoneId zoneId = ZoneId.of(element);
                                TimeZone timeZone = TimeZone.getTimeZone(zoneId);
                                displayName = UEMScheduleScanUtil.getTimeZoneDisplayName(timeZone);
                                break;
                            }
                        }
                    }
                    // When zoneCount is 0 this loop does not run, so the JVM lookup above is the
                    // only source; otherwise entries are compared by their id field.
                    for (int i = 0; i < zoneCount; i++) {
                        JSONObject zone = (JSONObject) zones.get(i);
                        if (id.equals(zone.getString("id"))) {
                            displayName = zone.getString("displayName");
                            break;
                        }
                    }
                    uemSchedDetails.put("taskTimeZone", new JSONObject().put("id", id).put("displayName", displayName));
                    if (scheduleType != null || "".equals(scheduleType)) {
                        uemSchedDetails.put("scheduleType", scheduleType);
                        // Daily info arrives as text in MM/dd/yyyy,HH:mm. It is parsed in the JVM
                        // default time zone and sent back both as a display string and as epoch
                        // milliseconds. For example, a time part of 14:30 is shown as 02:30 PM in
                        // the MMM dd, yyyy hh:mm a pattern.
                        if ("Daily".equals(scheduleType)) {
                            String dailyTimeDate = infoFromUEM.optString("dailyTime");
                            // A missing or blank dailyTime stops the method with status failure
                            // and remarks uem.invalidschedule, which also skips the
                            // getSDPConfiguration step below.
                            if (dailyTimeDate == null || "".equals(dailyTimeDate.trim())) {
                                logger.log(Level.INFO, "Invalid schedule info from UEM");
                                uemSchedDetails.put("status", "failure");
                                uemSchedDetails.put("remarks", "uem.invalidschedule");
                                uemSchedDetails.put("uem_integ_prod", DCBundlingUtil.getInstance().getIntegProdName());
                                uemSchedDetails.put("uem_central", "Endpoint Central(formerly Desktop Central)");
                                return uemSchedDetails;
                            }
                            DateFormat sdpForm = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                            DateFormat uemForm = new SimpleDateFormat("MM/dd/yyyy,HH:mm");
                            Date date = null;
                            date = uemForm.parse(dailyTimeDate);
                            dailyTimeDate = sdpForm.format(date);
                            uemSchedDetails.put("dailyTimeDisplayValue", dailyTimeDate);
                            uemSchedDetails.put("dailyTime", date.getTime());
                            uemSchedDetails.put("dailyIntervalType", infoFromUEM.getString("dailyIntervalType"));
                        } else if ("Weekly".equals(scheduleType)) {
                            uemSchedDetails.put("weeklyTime", infoFromUEM.getString("weeklyTime"));
                            uemSchedDetails.put("daysOfWeek", infoFromUEM.getJSONArray("daysOfWeek"));
                        } else if ("Monthly".equals(scheduleType)) {
                            uemSchedDetails.put("monthlyTime", infoFromUEM.getString("monthlyTime"));
                            String monthlyPerform = infoFromUEM.getString("monthlyPerform");
                            uemSchedDetails.put("monthlyPerform", monthlyPerform);
                            // Monthly info must name either WeekDay (a week number plus a weekday)
                            // or Day (one day of the month); any other monthlyPerform counts as
                            // invalid schedule info and returns at once.
                            if ("WeekDay".equals(monthlyPerform)) {
                                uemSchedDetails.put("monthlyWeekNum", infoFromUEM.getString("monthlyWeekNum"));
                                uemSchedDetails.put("monthlyWeekDay", infoFromUEM.getString("monthlyWeekDay"));
                            } else if ("Day".equals(monthlyPerform)) {
                                uemSchedDetails.put("monthlyDay", infoFromUEM.getString("monthlyDay"));
                            } else {
                                logger.log(Level.INFO, "Invalid schedule info from UEM");
                                uemSchedDetails.put("status", "failure");
                                uemSchedDetails.put("remarks", "uem.invalidschedule");
                                uemSchedDetails.put("uem_integ_prod", DCBundlingUtil.getInstance().getIntegProdName());
                                uemSchedDetails.put("uem_central", "Endpoint Central(formerly Desktop Central)");
                                return uemSchedDetails;
                            }
                            uemSchedDetails.put("monthsList", infoFromUEM.getJSONArray("monthsList"));
                        } else {
                            logger.log(Level.INFO, "Invalid schedule info from UEM");
                            uemSchedDetails.put("status", "failure");
                            uemSchedDetails.put("remarks", "uem.invalidschedule");
                            uemSchedDetails.put("uem_integ_prod", DCBundlingUtil.getInstance().getIntegProdName());
                            uemSchedDetails.put("uem_central", "Endpoint Central(formerly Desktop Central)");
                            return uemSchedDetails;
                        }
                    }
                    // Reached only when the schedule fields were copied without an early return.
                    uemSchedDetails.put("status", "success");
                    uemSchedDetails.put("schedulerDisabled", infoFromUEM.getBoolean("schedulerDisabled"));
                    // After a good read, the UEM task id is passed to
                    // synchScheduleInstanceWithUEM, so each getDetails call also makes that call.
                    Long taskID = infoFromUEM.optLong("taskID");
                    if (taskID != null) {
                        UEMScheduleScanUtil.synchScheduleInstanceWithUEM(taskID);
                    }
                } else if (!UEMMetaDataUtil.getIsReachable()) {
                    uemSchedDetails.put("is_reachable", false);
                    uemSchedDetails.put("uem_integ_prod", UEMMetaDataUtil.getProductName());
                } else if (infoFromUEM != null && infoFromUEM.has("errorCode")) {
                    logger.log(Level.INFO, "Error while fetching schedule Info");
                    uemSchedDetails.put("status", "failure");
                    uemSchedDetails.put("uem_integ_prod", DCBundlingUtil.getInstance().getIntegProdName());
                    uemSchedDetails.put("uem_central", "Endpoint Central(formerly Desktop Central)");
                } else {
                    uemSchedDetails.put("is_schedule_configured", false);
                }
            }
            // Repeats the three gate checks, so the connection status is added only for a usable
            // UEM; the early returns for invalid info skip this step. The message from
            // getSDPConfiguration replaces remarks on every path that reaches here.
            if (DCBundlingUtil.getInstance().isDCDeployed() && UEMMetaDataUtil.getIsReachable() && UEMMetaDataUtil.isUEMCompatible()) {
                HashMap<String, Object> resultMap = ScanUtil.getInstance().getSDPConfiguration();
                // isError is cast and unboxed, so the map from getSDPConfiguration must hold a
                // Boolean under that key.
                boolean isError = (Boolean) resultMap.get("isError");
                String message = (String) resultMap.get("message");
                if (isError) {
                    uemSchedDetails.put("sdp_ae_concetionStatus", false);
                } else {
                    uemSchedDetails.put("sdp_ae_concetionStatus", true);
                }
                uemSchedDetails.put("remarks", message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception in fetching uem shcedule info : {0}", new Object[]{e.getMessage()});
            uemSchedDetails.put("status", "failure");
            uemSchedDetails.put("uem_integ_prod", DCBundlingUtil.getInstance().getIntegProdName());
            uemSchedDetails.put("uem_central", "Endpoint Central(formerly Desktop Central)");
        }
        return uemSchedDetails;
    }

    /**
     * Builds the local scan schedule section, with Once as the default type and isEnabled false
     * unless a reader set it. Calendar details are read first and periodic details second. As a
     * result, an enabled WorkstationSchedule overrides the type to Periodic, and a reverse-date
     * day found in getPeriodicDetails replaces a dayOfMonth written by setMonthlyDetails.
     */
    private JSONObject getScheduleDetails() {
        JSONObject scheduleObj = new JSONObject();
        try {
            scheduleObj.put("scheduleType", "Once");
            getCalendarDetails(scheduleObj);
            getPeriodicDetails(scheduleObj);
            // Neither reader sets isEnabled when no schedule is enabled and no calendar error
            // occurred, so the default is filled in here.
            if (!scheduleObj.has("isEnabled")) {
                scheduleObj.put("isEnabled", false);
            }
            return scheduleObj;
        } catch (Exception ex) {
            scheduleObj.put("status", "failure");
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
        }
        return scheduleObj;
    }

    /**
     * Adds two things to the schedule section: a reverse-date day of the month taken from the
     * calendar rows, and the periodic scan interval with its enabled state. Errors are recorded
     * under a failure key rather than thrown, so getScheduleDetails still returns the section.
     */
    private void getPeriodicDetails(JSONObject scheduleObj) {
        try {
            DataObject periodicDo = getPeriodicDO();
            DataObject calendarDo = getCalendarDO();
            // A set USE_DATE_IN_REVERSE flag means a day counted from the month's end.
            // MONTH_OF_YEAR is zero based here, so 1 is February. If any non-February row exists,
            // its flag alone decides the result, which is 31.
            if (!calendarDo.isEmpty()) {
                Row nonFebRow = calendarDo.getRow("Calendar", new Criteria(new Column("Calendar", "MONTH_OF_YEAR"), 1, QueryConstants.NOT_EQUAL));
                Row febRow = calendarDo.getRow("Calendar", new Criteria(new Column("Calendar", "MONTH_OF_YEAR"), 1, QueryConstants.EQUAL));
                Integer dateToBeSet = 0;
                if (nonFebRow != null) {
                    Boolean useDateInReverse = (Boolean) nonFebRow.get("USE_DATE_IN_REVERSE");
                    if (useDateInReverse) {
                        dateToBeSet = 31;
                    }
                } else if (nonFebRow == null && febRow != null) {
                    Boolean useDateInReverse = (Boolean) febRow.get("USE_DATE_IN_REVERSE");
                    Integer year = (Integer) febRow.get("YEAR_OF_DECADE");
                    if (useDateInReverse && year % 4 != 0) {
                        dateToBeSet = 28;
                    } else if (useDateInReverse && year % 4 == 0) {
                        dateToBeSet = 29;
                    }
                }
                // Zero means no reverse-date day applies, so a dayOfMonth written earlier is kept.
                if (dateToBeSet != 0) {
                    scheduleObj.put("dayOfMonth", dateToBeSet.toString());
                }
            }
            // The interval is read from the first Periodic row even when WorkstationSchedule is
            // disabled, so the stored value is returned either way.
            if (!periodicDo.isEmpty()) {
                Row periodicRow = periodicDo.getFirstRow("Periodic");
                if (CalendarScheduler.isScheduleEnabled("WorkstationSchedule")) {
                    scheduleObj.put("scheduleType", "Periodic");
                    scheduleObj.put("isEnabled", true);
                }
                // TIME_PERIOD is stored in hours and returned in whole days by integer division:
                // 168 becomes "7", and 36 becomes "1" because the remainder is dropped.
                Long interval = (Long) periodicRow.get("TIME_PERIOD");
                if (interval.toString() != null) {
                    long inter = (long) interval;
                    inter = (inter / 24);
                    scheduleObj.put("scheduleInterval", new Long(inter).toString());
                }
            }
        } catch (Exception ex) {
            scheduleObj.put("failure", "Error occurred while trying to fetch rediscovery details");
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
        }
    }

    /**
     * Loads the WorkstationSchedule Schedule row with its Periodic row through an inner join on
     * SCHEDULE_ID; an empty DataObject means no periodic schedule row exists.
     */
    private DataObject getPeriodicDO() throws Exception {
        String table0 = "Schedule";
        String table1 = "Periodic";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*"));
        sq.addSelectColumn(Column.getColumn(table1, "*"));
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), "WorkstationSchedule", QueryConstants.EQUAL);
        sq.setCriteria(c);
        String[] base = new String[]{"SCHEDULE_ID"};
        Join join = new Join(table0, table1, base, base, Join.INNER_JOIN);
        sq.addJoin(join);
        DataObject periodicDO = DataAccessUtil.getInstance().get(sq);
        return periodicDO;
    }

    /**
     * Marks the section enabled when WorkStationCalendarSchedule is enabled, then copies the
     * stored calendar fields into it through getConfiguredScheduleDetails.
     */
    private void getCalendarDetails(JSONObject scheduleObj) {
        try {
            logger.log(Level.INFO, "Schedule Scan Action : Going to fetch configured scheduling details");
            String errorMssg = "";
            DataObject calendarDo = getCalendarDO();
            if (!calendarDo.isEmpty()) {
                calendarDo.getFirstRow("Calendar");
                if (CalendarScheduler.isScheduleEnabled("WorkStationCalendarSchedule")) {
                    scheduleObj.put("isEnabled", true);
                }
            }
            // A non-empty message from the detail readers is stored under failure and forces
            // isEnabled to true, even when the check above left it unset.
            errorMssg = getConfiguredScheduleDetails(scheduleObj, calendarDo);
            if (!errorMssg.equalsIgnoreCase("")) {
                scheduleObj.put("failure", errorMssg);
                scheduleObj.put("isEnabled", true);
            }
        } catch (Exception ex) {
            scheduleObj.put("failure", "Error occurred while trying to fetch rediscovery details");
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
        }
    }

    /**
     * Matches every Schedule row whose name fits WorkStationCalendarSchedule* and joins their
     * Calendar rows on SCHEDULE_ID. The weekly and monthly readers collect values across all the
     * returned Calendar rows.
     */
    private DataObject getCalendarDO() throws Exception {
        String table0 = "Schedule";
        String table1 = "Calendar";

        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*"));
        sq.addSelectColumn(Column.getColumn(table1, "*"));

        // The trailing * is part of the LIKE pattern, the same pattern the scheduleScan methods
        // pass to deleteSchedule.
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), "WorkStationCalendarSchedule*", QueryConstants.LIKE);

        sq.setCriteria(c);

        String[] base = new String[]{"SCHEDULE_ID"};
        Join join = new Join(table0, table1, base, base, Join.INNER_JOIN);
        sq.addJoin(join);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Picks the schedule type from REPEAT_FREQUENCY on the first Calendar row, compared
     * case-insensitively, and delegates to the matching set*Details method, whose error text it
     * returns. An empty DataObject returns "" and leaves scheduleObj unchanged; an unknown
     * frequency is shown as Once.
     */
    public static String getConfiguredScheduleDetails(JSONObject scheduleObj, DataObject calendarDO) throws Exception {

        if (!calendarDO.isEmpty()) {
            Row calendarRow = calendarDO.getRow("Calendar");
            String repeat_frequency = (String) calendarRow.get("REPEAT_FREQUENCY");
            logger.log(Level.INFO, "repeat_frequency : " + repeat_frequency);
            if (repeat_frequency.equalsIgnoreCase("Once")) {
                scheduleObj.put("scheduleType", "Once");
                return setOnceDetails(scheduleObj, calendarDO);
            } else if (repeat_frequency.equalsIgnoreCase("Daily")) {
                scheduleObj.put("scheduleType", "Daily");
                setDailyDetails(scheduleObj, calendarDO);
            } else if (repeat_frequency.equalsIgnoreCase("Weekly")) {
                // A Weekly frequency is split by the Long at column index 6 of the row: -1 gives
                // the Weekly view, and any other value is read as a Monthly schedule.
                String testString = ((Long) calendarRow.get(6)).toString();
                if (testString.equals("-1")) {
                    scheduleObj.put("scheduleType", "Weekly");
                    return setWeeklyDetails(scheduleObj, calendarDO);
                } else {
                    scheduleObj.put("scheduleType", "Monthly");
                    return setMonthlyDetails(scheduleObj, calendarDO);
                }

            } else if (repeat_frequency.equalsIgnoreCase("Monthly") || repeat_frequency.equalsIgnoreCase("Yearly")) {
                scheduleObj.put("scheduleType", "Monthly");
                return setMonthlyDetails(scheduleObj, calendarDO);
            } else {
                scheduleObj.put("scheduleType", "Once");
                return setOnceDetails(scheduleObj, calendarDO);
            }
        }
        return "";
    }

    /**
     * Returns the one-off run as onceDate in yyyy-MM-dd and onceTime in H:mm. Errors return a
     * message instead of throwing, so the caller can store it under failure.
     */
    public static String setOnceDetails(JSONObject scheduleObj, DataObject calendarDO) {

        try {
            Row calendarRow = calendarDO.getRow("Calendar");
            String date = getDateInReqFormat(calendarRow);

            // TIME_OF_DAY holds seconds after midnight: 34200 gives h = 9 and m = 30, formatted as
            // 9:30 with no leading zero on the hour.
            long time_Of_Day = (long) calendarRow.get("TIME_OF_DAY");
            int h = (int) time_Of_Day / 3600;
            int m = (int) ((time_Of_Day % 3600) / 60);
            String time = String.format("%d:%02d", h, m);
            logger.log(Level.INFO, "Time in calendar scheduler :", time);

            scheduleObj.put("onceDate", date);
            scheduleObj.put("onceTime", time);

        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
        return "";
    }

    /**
     * Rebuilds the daily start as text in MMM dd yyyy, hh:mm a via getDateTimeInFormat, then
     * parses it back with the same pattern to get epoch milliseconds in the JVM default time zone.
     * The millisecond value goes under dailyTime and the text under dailyTimeDisplayValue.
     */
    public static String setDailyDetails(JSONObject scheduleObj, DataObject calendarDO) {
        try {
            Row calendarRow = calendarDO.getRow("Calendar");
            String dateStr = getDateTimeInFormat(calendarRow);
            logger.log(Level.INFO, "Time in calendar scheduler {0}", dateStr);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy, hh:mm a");
            Date date = sdf.parse(dateStr);
            long millis = date.getTime();
            scheduleObj.put("dailyTime", millis);
            scheduleObj.put("dailyTimeDisplayValue", dateStr);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
        return "";
    }

    /**
     * Collects DAY_OF_WEEK from every Calendar row, as strings, into selectedDays. weeklyTime
     * comes from the last row read, so all rows are expected to share one time. With no rows,
     * selectedDays is an empty list and weeklyTime has no value.
     */
    public static String setWeeklyDetails(JSONObject scheduleObj, DataObject calendarDO) {
        try {
            ArrayList<String> daysOfWeek = new ArrayList<>();
            Iterator iterator = calendarDO.getRows("Calendar");
            Row calendarRow = null;
            String time = null;

            int count = 0;
            while (iterator.hasNext()) {
                calendarRow = (Row) iterator.next();
                // Seconds after midnight become H:mm; for example, 64800 gives 18:00.
                long time_Of_Day = (long) calendarRow.get("TIME_OF_DAY");

                int h = (int) time_Of_Day / 3600;
                int m = (int) ((time_Of_Day % 3600) / 60);
                time = String.format("%d:%02d", h, m);

                daysOfWeek.add(((Integer) calendarRow.get("DAY_OF_WEEK")).toString());
                count++;
            }

            scheduleObj.put("weeklyTime", time);
            scheduleObj.put("selectedDays", daysOfWeek);

        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
        return "";
    }

    /**
     * Rebuilds the monthly view from all Calendar rows. Each distinct MONTH_OF_YEAR goes once into
     * selectedMonths, in the order first seen, while the time and the day choice come from the
     * last row read. A DAY_OF_WEEK of -1 or 0 means a day-of-month schedule (weekOrDay Day); any
     * other value means a weekday schedule.
     */
    public static String setMonthlyDetails(JSONObject scheduleObj, DataObject calendarDO) {

        try {

            // Twelve slots match the zero-based month values 0 to 11. Slots after the distinct
            // months seen stay null, so two distinct months give a 12-element array with ten
            // nulls.
            String[] selectedMonths = new String[12];
            Iterator iterator = calendarDO.getRows("Calendar");
            Row calendarRow = null;

            int count = 0;
            ArrayList seenMonths = new ArrayList();
            String time = null;
            while (iterator.hasNext()) {
                calendarRow = (Row) iterator.next();
                Integer monthInt = (Integer) calendarRow.get("MONTH_OF_YEAR");
                long time_Of_Day = (long) calendarRow.get("TIME_OF_DAY");
                int h = (int) time_Of_Day / 3600;
                int m = (int) ((time_Of_Day % 3600) / 60);
                time = String.format("%d:%02d", h, m);

                String DayOfWeek = ((Integer) calendarRow.get("DAY_OF_WEEK")).toString();
                if (DayOfWeek.equals("-1") || DayOfWeek.equals("0")) {
                    String DayOfMonth = ((Integer) calendarRow.get("DATE_OF_MONTH")).toString();
                    scheduleObj.put("dayOfMonth", DayOfMonth);
                    scheduleObj.put("weekOrDay", "Day");
                } else {
                    scheduleObj.put("dayOfWeek", DayOfWeek.trim());
                    scheduleObj.put("weekOrDay", "WeekDay");

                }
                // Several rows can share a month, so seenMonths keeps each month once; rows for
                // months 0, 0 and 5 fill slot 0 with "0" and slot 1 with "5".
                if (!seenMonths.contains(monthInt)) {
                    selectedMonths[count] = monthInt.toString();
                    seenMonths.add(monthInt);
                    count++;
                }
            }
            scheduleObj.put("monthlyTime", time);
            scheduleObj.put("selectedMonths", selectedMonths);

        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
        return "";
    }

    /**
     * Reports whether new-workstation rediscovery is on and its interval in days. With no
     * WorkstationRediscovery Periodic row, the section only says enableRediscovery false.
     */
    private JSONObject getRediscoveryDetails() {
        JSONObject rediscObj = new JSONObject();
        try {
            DataObject dObject = getExistingRediscovery();
            if (!dObject.isEmpty()) {
                // The flag comes from AdminUtil rather than from the row, so the stored interval
                // is returned even when rediscovery is off.
                rediscObj.put("enableRediscovery", AdminUtil.getInstance().isRediscoveryEnabled());
                Row row = dObject.getFirstRow("Periodic");
                String unit = (String) row.get("UNIT_OF_TIME");
                // Stored hours become whole days: 48 gives "2".
                Long interval = (Long) row.get("TIME_PERIOD");
                if (interval.toString() != null) {
                    long inter = (long) interval;
                    inter = (inter / 24);
                    rediscObj.put("rediscoveryInterval", new Long(inter).toString());
                }
            } else {
                rediscObj.put("enableRediscovery", false);
            }
            return rediscObj;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
            rediscObj.put("status", "failure");
        }
        return rediscObj;
    }

    /**
     * Reports the audit history cleanup flag and CLEANUPINTERVAL from the first AuditConfiguration
     * row. The interval is passed through without any unit change, unlike the rediscovery and scan
     * intervals.
     */
    private JSONObject getAuditCleanUpDetails() {
        JSONObject auditCleanpObj = new JSONObject();
        try {
            DataObject dObject = AdminUtil.getInstance().getExistingAuditCleanupSchedule();
            if (!dObject.isEmpty()) {
                if (AdminUtil.getInstance().isAuditCleanupEnabled()) {
                    auditCleanpObj.put("enableAuditCleanup", true);
                } else {
                    auditCleanpObj.put("enableAuditCleanup", false);
                }
                Row row = dObject.getFirstRow("AuditConfiguration");
                Long interval = (Long) row.get("CLEANUPINTERVAL");
                if (interval.toString() != null) {
                    auditCleanpObj.put("auditCleanupInterval", interval.toString());
                }
            } else {
                auditCleanpObj.put("enableAuditCleanup", false);
            }
            return auditCleanpObj;
        } catch (Exception ex) {
            auditCleanpObj.put("status", "failure");
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
        }
        return auditCleanpObj;
    }

    /**
     * Applies the posted settings in a fixed order: rediscovery, audit cleanup, local scan
     * schedule, then the UEM schedule. The JSON comes from the input_data request parameter.
     * Rediscovery and audit cleanup report their own status keys and never throw. An exception in
     * the local schedule step jumps to the outer catch, so the system log entry and the UEM step
     * are skipped and status is failure.
     */
    private JSONObject saveDetails(HttpServletRequest request) throws Exception {
        JSONObject resultJSON = new JSONObject();
        try {
            StringBuilder buffer = new StringBuilder();
            BufferedReader reader = request.getReader();
            String status = null;
            String body;
            while ((body = reader.readLine()) != null) {
                buffer.append(body);
            }
            // Read before any change, so the audit entry can say Updated when a schedule was
            // already on and Enabled when none was.
            Boolean isScheduleScanEnabled = CalendarScheduler.isScheduleEnabled("WorkstationSchedule") || CalendarScheduler.isScheduleEnabled("WorkStationCalendarSchedule");
            String dataStr = request.getParameter("input_data");
            JSONObject data = new JSONObject(dataStr);
            // getJSONObject throws when a section is missing, which ends in the outer catch with
            // status failure.
            status = saveRediscoveryDetails(data.getJSONObject("rediscoverySettings")) ? "success" : "failure";
            resultJSON.put("rediscovery_save_status", status);

            status = saveAuditCleanUpDetails(data.getJSONObject("auditCleanupSettings")) ? "success" : "failure";
            resultJSON.put("audit_cleanup_save_status", status);

            JSONObject inputJSOn = null;
            logger.log(Level.INFO, "Schedule Scan Action : Saving scheduling details");
            // When scheduleSettings is present with isEnabled false, neither schedule is changed
            // here; only a request without the key disables both.
            if (data.has("scheduleSettings")) {
                inputJSOn = data.getJSONObject("scheduleSettings");
                if (inputJSOn.getBoolean("isEnabled")) {
                    String schType = inputJSOn.getString("scheduleType");

                    auditBuf.append(" Enable Schedule Scan: on");
                    Long schId = null;
                    // Periodic and calendar modes exclude each other: each branch first disables
                    // the other kind's task input before setting up its own.
                    if (schType.equalsIgnoreCase("Periodic")) {
                        disableCalendarScheduling();
                        // The interval arrives in days and is stored in hours, so 7 is saved as
                        // 168; zero or a negative value throws ServiceDeskException.
                        Long scheduleInterval = inputJSOn.getLong("scheduleInterval");
                        if (scheduleInterval != null) {
                            if (scheduleInterval <= 0) {
                                throw new ServiceDeskException("Schedule scan value should be greater than 0.");
                            }
                            auditBuf.append(", Schedule Type: " + schType);
                            auditBuf.append(", Schedule Interval: " + scheduleInterval);
                            resumeWorkstationSchedule(scheduleInterval * 24);
                            schId = SchedulerUtil.getInstance().getScheduleIDByName("WorkstationSchedule");
                        }
                    } else {
                        disablePeriodicScheduling();
                        handleCalendarScheduling(schType, inputJSOn, request);
                        // Both branches look up the WorkstationSchedule id for the audit entry,
                        // the same entity id used when scanning is turned off.
                        schId = SchedulerUtil.getInstance().getScheduleIDByName("WorkstationSchedule");
                    }
                    if (schId != null) {
                        FieldDiff diff = null;
                        // The old value is null for an update and false when scanning was off. The
                        // new value names the chosen type, for example Enabled - Weekly.
                        if (isScheduleScanEnabled) {
                            diff = new FieldDiff("scan_schedule", null, "Updated - " + schType);
                        } else {
                            diff = new FieldDiff("scan_schedule", false, "Enabled - " + schType);
                        }
                        HashMap<String, Object> paraMap = new HashMap<String, Object>();
                        paraMap.put("module", "scan_schedule");
                        paraMap.put("operation", "edit");
                        paraMap.put("entityId", schId);
                        List<FieldDiff> fieldDiffList = new ArrayList<>();
                        fieldDiffList.add(diff);
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paraMap);
                    }

                }
            } else {
                // Turning scanning off disables both kinds. An audit entry from true to false is
                // written only when either kind was enabled before the save.
                auditBuf.append(" Enable schedule scan: off");
                disablePeriodicScheduling();
                disableCalendarScheduling();

                if (isScheduleScanEnabled) {
                    Long schId = SchedulerUtil.getInstance().getScheduleIDByName("WorkstationSchedule");
                    FieldDiff diff = new FieldDiff("scan_schedule", true, false);
                    HashMap<String, Object> paraMap = new HashMap<>();
                    paraMap.put("module", "scan_schedule");
                    paraMap.put("operation", "edit");
                    paraMap.put("entityId", schId);
                    List<FieldDiff> fieldDiffList = new ArrayList<>();
                    fieldDiffList.add(diff);
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paraMap);
                }
            }
            // Written once for the whole save, after the three local steps have appended their
            // text to auditBuf.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Audit Settings", auditBuf.toString(), "", 2, 2);
            // Stays "-" unless a schedule with a taskID is read back from UEM, and is logged as
            // the saved schedule either way.
            String uemSchedFromUemStr = "-";
            if (data.has("uemScheduleSettings")) {
                try {
                    // An unreachable UEM is reported with is_reachable false and the product name;
                    // the throw only moves control to the inner catch, which marks the UEM save as
                    // failed.
                    if (!UEMMetaDataUtil.getIsReachable()) {
                        resultJSON.put("uem_schedule_save_status", "failure");
                        resultJSON.put("is_reachable", false);
                        resultJSON.put("uem_integ_prod", UEMMetaDataUtil.getProductName());
                        throw new Exception();
                    }
                    inputJSOn = data.getJSONObject("uemScheduleSettings");
                    // Under an MSP license, when accountId is given, the account is set in
                    // thread-local state before any UEM call.
                    if (ServiceDeskUtil.isMSPLicense() && inputJSOn.has("accountId")) {
                        MSPFactory.getMSPDeskUtil().setAccountInThreadLocal(inputJSOn.getString("accountId"));
                    }
                    // When schedulerDisabled is true, no schedule is sent; only the enabled flag
                    // of the existing UEM task is synced further down.
                    boolean isUemDisabled = inputJSOn.getBoolean("schedulerDisabled");
                    JSONObject uemResponse = null;
                    JSONObject uemSched = new JSONObject();
                    JSONObject uemschedBeforeUpd = null;
                    if (!isUemDisabled) {
                        // The current UEM schedule is read first, so its notification settings can
                        // be carried into the rewrite.
                        uemschedBeforeUpd = DCAPIChannel.getInstance().getScheduleInfo();
                        uemSched.put("taskTimeZone", inputJSOn.getString("taskTimeZone"));
                        uemSched.put("schedulerDisabled", isUemDisabled);
                        String scheduleType = inputJSOn.getString("scheduleType");
                        uemSched.put("scheduleType", scheduleType);
                        uemSched.put("notificationEmail", new JSONArray());
                        // notificationEmail defaults to an empty string, replacing the array put
                        // just before; a value from the existing schedule replaces it below.
                        uemSched.put("notificationEmail", "");
                        if ("Daily".equals(scheduleType)) {
                            // The page sends the daily start as epoch milliseconds under
                            // dailyTimeUEM, which is turned into MM/dd/yyyy, HH:mm text for UEM.
                            Long dailyTime = inputJSOn.optLong("dailyTimeUEM");

                            // On this branch the method returns at once with remarks
                            // uemsched.save.failure.invalid, without the later log entry or a
                            // top-level status.
                            if (dailyTime == null) {
                                logger.log(Level.INFO, "Invalid schedule info from UEM");
                                resultJSON.put("uem_schedule_save_status", "failure");
                                resultJSON.put("remarks", "uemsched.save.failure.invalid");
                                return resultJSON;
                            } else {
                                SimpleDateFormat uemdateTimeFormat = new SimpleDateFormat("MM/dd/yyyy, HH:mm");
                                String date = DateTime.longdateToString(dailyTime, "MM/dd/yyyy, HH:mm");
                                uemSched.put("dailyTime", date);
                            }
                            uemSched.put("dailyIntervalType", inputJSOn.getString("dailyIntervalType"));
                        } else if ("Weekly".equals(scheduleType)) {
                            // Weekly and monthly values are read from the page's *UEM keys and
                            // list keys and are passed as strings.
                            uemSched.put("weeklyTime", inputJSOn.getString("weeklyTimeUEM"));
                            uemSched.put("daysOfWeek", inputJSOn.getString("daysOfWeek"));
                        } else if ("Monthly".equals(scheduleType)) {
                            uemSched.put("monthlyTime", inputJSOn.getString("monthlyTimeUEM"));
                            uemSched.put("monthsList", inputJSOn.getString("monthsList"));
                            String monthlyPerform = inputJSOn.getString("monthlyPerform");
                            uemSched.put("monthlyPerform", monthlyPerform);

                            // Only the fields for the chosen monthly mode are sent; any other
                            // monthlyPerform sends neither.
                            if ("WeekDay".equals(monthlyPerform)) {
                                uemSched.put("monthlyWeekNum", inputJSOn.get("monthlyWeekNum"));
                                uemSched.put("monthlyWeekDay", inputJSOn.get("monthlyWeekDay"));
                            } else if ("Day".equals(monthlyPerform)) {
                                uemSched.put("monthlyDay", inputJSOn.get("monthlyDay"));
                            }
                        }

                        if (uemschedBeforeUpd != null) {
                            if (uemschedBeforeUpd.has("notificationEmail")) {
                                uemSched.put("notificationEmail", uemschedBeforeUpd.get("notificationEmail"));
                            }
                            // Each user object from the existing schedule is reduced to its userID
                            // before being sent back; an empty array gives an empty list.
                            if (uemschedBeforeUpd.has("pushNotifyUsers")) {
                                JSONArray notifyUsers = uemschedBeforeUpd.getJSONArray("pushNotifyUsers");
                                JSONArray userIds = new JSONArray();
                                int len = notifyUsers.length();
                                if (len > 0) {
                                    for (int i = 0; i < len; i++) {
                                        JSONObject user = notifyUsers.getJSONObject(i);
                                        userIds.put(user.get("userID"));
                                    }
                                }
                                uemSched.put("pushNotifyUsers", userIds);
                            }
                        }
                        uemResponse = DCAPIChannel.getInstance().createUEMSchedule(uemSched);
                        // A null reply or a status of failure ends the save with
                        // uem_schedule_save_status failure and no top-level status.
                        if (uemResponse == null || "failure".equals(uemResponse.optString("status"))) {
                            resultJSON.put("uem_schedule_save_status", "failure");
                            return resultJSON;
                        }
                    }
                    // The schedule is read back from UEM after any create, so the enable toggle
                    // and the local sync below act on the task UEM holds.
                    JSONObject uemSchedFromUem = DCAPIChannel.getInstance().getScheduleInfo();
                    Long taskID = null;
                    if (uemSchedFromUem != null && uemSchedFromUem.has("taskID")) {
                        uemSchedFromUemStr = uemSchedFromUem.toString();
                        taskID = uemSchedFromUem.getLong("taskID");
                        boolean statusInUEM = uemSchedFromUem.getBoolean("schedulerDisabled");
                        // If UEM's enabled state differs from the requested one, it is toggled by
                        // task id; a failed toggle returns early, like a failed create.
                        if (isUemDisabled != statusInUEM) {
                            JSONObject uemDisableResponse = DCAPIChannel.getInstance().disableEnableUEMSchedule(taskID, isUemDisabled);
                            if (uemDisableResponse == null || "failure".equals(uemDisableResponse.optString("status")) || uemDisableResponse.has("errorMsg")) {
                                logger.log(Level.INFO, "Unable to disable/enable schedule scan in UEM.");
                                resultJSON.put("uem_schedule_save_status", "failure");
                                return resultJSON;
                            }
                            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "UEM Schedule enable status changed from  " + isUemDisabled + " to " + statusInUEM, "");
                        }
                        // After the toggle check, the local schedule instance is synced with the
                        // UEM task id.
                        UEMScheduleScanUtil.synchScheduleInstanceWithUEM(taskID);
                    } else if (!isUemDisabled) {
                        resultJSON.put("uem_schedule_save_status", "failure");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultJSON.put("uem_schedule_save_status", "failure");
                }
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "UEM Schedule saved as   " + uemSchedFromUemStr, "");
                // status success here means the save reached its end. The UEM result appears only
                // in uem_schedule_save_status, which the branches above or the inner catch may
                // have set to failure.
                resultJSON.put("status", "success");
            }
        } catch (Exception e) {
            // Any exception reaching here gives status failure and a system log entry with the
            // exception message; sections saved before the error are not undone.
            e.printStackTrace();
            resultJSON.put("status", "failure");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Audit Settings", "Error while saving the settings", e.getMessage(), 1, 2);
        }
        return resultJSON;
    }

    /**
     * Enables the WorkstationSchedule task input and writes the hour interval to its Periodic row.
     * With no Periodic row, nothing is done, not even the enable call.
     */
    private void resumeWorkstationSchedule(Long timePeriod) throws Exception {
        logger.log(Level.INFO, "Going to resume schedule task : ");
        DataObject dObject = getPeriodicDO();
        String table1 = "Periodic";
        if (!dObject.isEmpty()) {
            Row periodicRow = dObject.getFirstRow(table1);
            CalendarScheduler.enableTaskInputForSchedule("WorkstationSchedule", "ScheduleWorkstation", "Asset");
            Long time = (Long) periodicRow.get("TIME_PERIOD");
            // The period is written only when it differs, but UNIT_OF_TIME is always set to Hours,
            // so the row is updated on every call.
            if (timePeriod != null && time.longValue() != timePeriod.longValue()) {
                periodicRow.set("TIME_PERIOD", timePeriod);
            }
            periodicRow.set("UNIT_OF_TIME", "Hours");
            dObject.updateRow(periodicRow);
            ResourcesUtil.getInstance().update(dObject);
        }

    }

    /**
     * Disables the calendar task input by schedule name. The calendar rows stay in place until a
     * later scheduleScan call deletes them.
     */
    private void disableCalendarScheduling() throws Exception {
        logger.log(Level.INFO, "Going to suspend workstation schedule.");
        CalendarScheduler.disableTaskInputForSchedule("WorkStationCalendarSchedule");
    }

    /**
     * Disables the periodic task input; the Periodic row and its interval are kept for the next
     * resume.
     */
    private void disablePeriodicScheduling() throws Exception {
        logger.log(Level.INFO, "Going to suspend workstation schedule.");
        CalendarScheduler.disableTaskInputForSchedule("WorkstationSchedule");
    }

    /**
     * Turns rediscovery on, with the interval converted from days to hours, or off, with an audit
     * entry when it was on before. Returns false and logs the error instead of throwing, so the
     * other sections are still saved; auditBuf text added before the error stays.
     */
    private boolean saveRediscoveryDetails(JSONObject rediscoveryObj) {
        try {
            boolean enableRediscovery = rediscoveryObj.getBoolean("enableRediscovery");
            if (enableRediscovery) {
                Long rediscoveryInterval = rediscoveryObj.getLong("rediscoveryInterval");
                String rediscoveryUnit = "Hours";
                auditBuf.append(" New workstations discovery: on");
                auditBuf.append(", Rediscovery Interval: " + rediscoveryInterval + rediscoveryUnit);
                // Zero or negative intervals throw ServiceDeskException, which the catch below
                // turns into false; 2 days is passed on as 48 hours.
                if (rediscoveryInterval != null) {
                    if (rediscoveryInterval <= 0) {
                        throw new ServiceDeskException("Re-scan schedule value should be greater than 0.");
                    }
                    resumeWorkstationRediscovery(rediscoveryInterval * 24, rediscoveryUnit);
                }
            } else {
                auditBuf.append(" New workstations discovery: off");
                Boolean isDeleteHistory = false;
                // The enabled state is read before suspending, because it decides whether an audit
                // entry is written after the suspend.
                if (CalendarScheduler.isScheduleEnabled("WorkstationRediscovery")) {
                    isDeleteHistory = true;
                }
                suspendWorkstationRediscovery();
                if (isDeleteHistory) {
                    FieldDiff diff = new FieldDiff("scan_new_devices", true, false);
                    HashMap<String, Object> paraMap = new HashMap<>();
                    paraMap.put("module", "scan_schedule");
                    paraMap.put("operation", "edit");
                    paraMap.put("entityId", SchedulerUtil.getInstance().getScheduleIDByName("WorkstationRediscovery"));
                    List<FieldDiff> fieldDiffList = new ArrayList<>();
                    fieldDiffList.add(diff);
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paraMap);
                }
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add rediscovery details ", ex);
        }
        return false;
    }

    /**
     * Follows the pattern of saveRediscoveryDetails for the CleanupAuditSchedule task, except the
     * interval goes to resumeAuditCleanupSchedule as given, with no day-to-hour conversion.
     */
    private boolean saveAuditCleanUpDetails(JSONObject auditCleanupObj) {
        try {
            boolean enableAuditCleanup = auditCleanupObj.getBoolean("enableAuditCleanup");
            if (enableAuditCleanup) {
                Long auditCleanupInterval = auditCleanupObj.getLong("auditCleanupInterval");
                auditBuf.append(" History Cleanup : on");
                auditBuf.append(", Cleanup Interval: " + auditCleanupInterval);
                if (auditCleanupInterval != null) {
                    if (auditCleanupInterval <= 0) {
                        throw new ServiceDeskException("Audit history clean up value should be greater than 0.");
                    }
                    AdminUtil.getInstance().resumeAuditCleanupSchedule(auditCleanupInterval);
                }
            } else {
                auditBuf.append(" History Cleanup : off");
                Boolean isDeleteHistory = false;
                if (CalendarScheduler.isScheduleEnabled("CleanupAuditSchedule")) {
                    isDeleteHistory = true;
                }
                suspendAuditCleanup();
                if (isDeleteHistory) {

                    FieldDiff diff = new FieldDiff("scan_history_cleanup", true, false);
                    HashMap<String, Object> paraMap = new HashMap<>();
                    paraMap.put("module", "scan_schedule");
                    paraMap.put("operation", "edit");
                    paraMap.put("entityId", SchedulerUtil.getInstance().getScheduleIDByName("CleanupAuditSchedule"));
                    List<FieldDiff> fieldDiffList = new ArrayList<>();
                    fieldDiffList.add(diff);
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paraMap);
                }
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add rediscovery details ", ex);
        }
        return false;
    }

    /**
     * Turns the posted calendar choice into one CalendarScheduler schedule and adds readable text
     * to auditBuf. Times go through CalendarScheduler.getConvertedTime first, and dates are passed
     * in dd-MM-yyyy form. An unknown schType only adds its name to the audit text and schedules
     * nothing.
     */
    private void handleCalendarScheduling(String schType, JSONObject scheduleJson, HttpServletRequest request) throws Exception {
        auditBuf.append(" Scheduling type: " + schType);
        Long dateL = null;
        if (schType.equals("Once")) {
            String time = scheduleJson.getString("onceTime");
            String date = scheduleJson.getString("onceDate");//format - yyyy-MM-dd
            auditBuf.append(", Scan schedule - Date: " + date + "Time: " + time);
            // The yyyy-MM-dd page date is parsed to milliseconds and formatted again as
            // dd-MM-yyyy, the form passed to the CalendarScheduler date helpers.
            dateL = new Long(DateTime.dateInLong(date, "yyyy-MM-dd"));
            date = DateTime.longdateToString(dateL, "dd-MM-yyyy");
            scheduleScanOnce(CalendarScheduler.getConvertedTime(time), date);
        } else if (schType.equals("Daily")) {
            // Daily takes one epoch millisecond value and splits it into a dd-MM-yyyy start date
            // and an HH:mm time; this branch adds no date or time to auditBuf.
            dateL = scheduleJson.getLong("dailyTime");
            Timestamp tstamp = new Timestamp((long) dateL);
            String date = DateTime.longdateToString(dateL, "dd-MM-yyyy");
            String time = DateTime.longdateToString(dateL, "HH:mm");
            scheduleScanDaily(CalendarScheduler.getConvertedTime(time), date);
        } else if (schType.equals("Weekly")) {
            String time = scheduleJson.getString("weeklyTime");
            JSONArray months = scheduleJson.getJSONArray("selectedDays");
            auditBuf.append(", Scan schedule - Days: ");
            int monthlen = months.length();
            for (int i = 0; i < monthlen; i++) {
                if (i != 0) {
                    auditBuf.append(", ");
                }
                // Days 1 to 7 are written as Sunday to Saturday; any other value adds nothing but
                // its separator.
                switch (months.getInt(i)) {
                    case 1:
                        auditBuf.append("Sunday");
                        break;
                    case 2:
                        auditBuf.append("Monday");
                        break;
                    case 3:
                        auditBuf.append("Tuesday");
                        break;
                    case 4:
                        auditBuf.append("Wednesday");
                        break;
                    case 5:
                        auditBuf.append("Thursday");
                        break;
                    case 6:
                        auditBuf.append("Friday");
                        break;
                    case 7:
                        auditBuf.append("Saturday");
                        break;
                }
            }
            auditBuf.append(", Time: " + time);
            scheduleScanWeekly(CalendarScheduler.getConvertedTime(time), months);
        } else if (schType.equals("Monthly")) {
            String time = scheduleJson.getString("monthlyTime");
            JSONArray months = scheduleJson.getJSONArray("selectedMonths");
            auditBuf.append(", Scan schedule - Month: ");
            int monthlen = months.length();
            for (int i = 0; i < monthlen; i++) {
                if (i != 0) {
                    auditBuf.append(", ");
                }
                // Months are zero based, 0 for January through 11 for December, matching
                // MONTH_OF_YEAR as read back in getDateInReqFormat.
                switch (months.getInt(i)) {
                    case 0:
                        auditBuf.append("January");
                        break;
                    case 1:
                        auditBuf.append("February");
                        break;
                    case 2:
                        auditBuf.append("March");
                        break;
                    case 3:
                        auditBuf.append("April");
                        break;
                    case 4:
                        auditBuf.append("May");
                        break;
                    case 5:
                        auditBuf.append("June");
                        break;
                    case 6:
                        auditBuf.append("July");
                        break;
                    case 7:
                        auditBuf.append("August");
                        break;
                    case 8:
                        auditBuf.append("September");
                        break;
                    case 9:
                        auditBuf.append("October");
                        break;
                    case 10:
                        auditBuf.append("November");
                        break;
                    case 11:
                        auditBuf.append("December");
                        break;
                }
            }
            // weekOrDay decides whether dayOfWeek or dayOfMonth is read; the other stays null, and
            // scheduleScanMonthly then sets only the chosen one.
            String monthlyPerform = scheduleJson.getString("weekOrDay");
            Integer dayOfWeek = null;
            Integer dayOfMonth = null;
            if (monthlyPerform.equals("WeekDay")) {
                dayOfWeek = scheduleJson.getInt("dayOfWeek");
                auditBuf.append(" Week Day: ");
                switch (dayOfWeek) {
                    case 1:
                        auditBuf.append("Sunday");
                        break;
                    case 2:
                        auditBuf.append("Monday");
                        break;
                    case 3:
                        auditBuf.append("Tuesday");
                        break;
                    case 4:
                        auditBuf.append("Wednesday");
                        break;
                    case 5:
                        auditBuf.append("Thursday");
                        break;
                    case 6:
                        auditBuf.append("Friday");
                        break;
                    case 7:
                        auditBuf.append("Saturday");
                        break;
                }
            } else if (monthlyPerform.equals("Day")) {
                dayOfMonth = scheduleJson.getInt("dayOfMonth");
                auditBuf.append(" Date: " + dayOfMonth);
            }
            auditBuf.append(", Time: " + time);
            scheduleScanMonthly(CalendarScheduler.getConvertedTime(time), monthlyPerform, months, dayOfWeek, dayOfMonth);
        }
    }

    /**
     * Builds the properties for a one-time run of the ScheduleWorkstation workflow on the given
     * date. Every WorkStationCalendarSchedule* schedule is deleted before the new one is added, so
     * it replaces any earlier calendar scan schedule.
     */
    private void scheduleScanOnce(String time, String date) {

        Properties prop = new Properties();

        prop.put("workflowName", "ScheduleWorkstation");
        prop.put("scheduleType", "Once");
        prop.put("scheduleName", "WorkStationCalendarSchedule");

        prop.put("timeOfDay", time);

        prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
        prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
        prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));

        logger.log(Level.INFO, "Schedule Once Properties : {0}", new Object[]{prop});

        CalendarScheduler scheduler = new CalendarScheduler();
        CalendarScheduler.deleteSchedule("WorkStationCalendarSchedule*");

        scheduler.addSchedule(prop);

    }

    /**
     * Follows scheduleScanOnce with type Daily and also passes the day, month and year parts of
     * the date.
     */
    private void scheduleScanDaily(String time, String date) {

        Properties prop = new Properties();

        prop.put("workflowName", "ScheduleWorkstation");
        prop.put("scheduleType", "Daily");
        prop.put("scheduleName", "WorkStationCalendarSchedule");

        prop.put("timeOfDay", time);

        prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
        prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
        prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));

        logger.log(Level.INFO, "Schedule Once Properties : {0}", new Object[]{prop});

        CalendarScheduler scheduler = new CalendarScheduler();
        CalendarScheduler.deleteSchedule("WorkStationCalendarSchedule*");
        scheduler.addSchedule(prop);
    }

    /**
     * Sends the selected days as a list of numeric strings, so [1, 4] becomes "1" and "4"; no date
     * is passed.
     */
    private void scheduleScanWeekly(String time, JSONArray daysOfWeek) {

        Properties prop = new Properties();

        prop.put("workflowName", "ScheduleWorkstation");
        prop.put("scheduleType", "Weekly");
        prop.put("scheduleName", "WorkStationCalendarSchedule");

        prop.put("timeOfDay", time);

        ArrayList<String> daysOfWeekList = new ArrayList<>();
        int daysLen = daysOfWeek.length();
        for (int i = 0; i < daysLen; i++) {
            daysOfWeekList.add("" + daysOfWeek.getInt(i));
        }
        prop.put("daysOfWeek", daysOfWeekList);

        CalendarScheduler scheduler = new CalendarScheduler();
        CalendarScheduler.deleteSchedule("WorkStationCalendarSchedule*");
        scheduler.addSchedule(prop);
    }

    /**
     * Sends the months as numeric strings and only the day field for the chosen mode: dayOfWeek
     * for WeekDay, dateOfMonth for Day.
     */
    private void scheduleScanMonthly(String time, String dayType, JSONArray months, Integer dayOfWeek, Integer dayOfMonth) {

        Properties prop = new Properties();

        prop.put("workflowName", "ScheduleWorkstation");
        prop.put("scheduleType", "Monthly");
        prop.put("scheduleName", "WorkStationCalendarSchedule");

        prop.put("timeOfDay", time);

        ArrayList<String> monthsList = new ArrayList<>();
        int monLen = months.length();
        for (int i = 0; i < monLen; i++) {
            monthsList.add("" + months.getInt(i));
        }
        prop.put("monthsList", monthsList);

        if (dayType.equals("WeekDay")) {
            prop.put("dayOfWeek", Integer.toString(dayOfWeek));
        } else if (dayType.equals("Day")) {
            prop.put("dateOfMonth", Integer.toString(dayOfMonth));
        }

        CalendarScheduler scheduler = new CalendarScheduler();
        CalendarScheduler.deleteSchedule("WorkStationCalendarSchedule*");
        scheduler.addSchedule(prop);
    }

    /**
     * Finds the RediscoverWorkstation task and returns its Task_Input rows, which may be empty; a
     * missing task throws ServiceDeskException instead. Only the first matching task is used.
     */
    public DataObject getExistingRediscoveryTask() throws Exception {
        String table1 = "TaskEngine_Task";
        Criteria c = new Criteria(Column.getColumn(table1, "TASK_NAME"), "RediscoverWorkstation", QueryConstants.LIKE);
        DataObject dObject = DataAccessUtil.getInstance().get(table1, c);
        if (dObject.isEmpty()) {
            throw new ServiceDeskException("Workstation rediscovery task entry is not available.");
        }
        Row row = dObject.getFirstRow(table1);
        Long wfId = (Long) row.get("TASK_ID");
        String table2 = "Task_Input";
        c = new Criteria(Column.getColumn(table2, "TASK_ID"), wfId, QueryConstants.EQUAL);
        dObject = DataAccessUtil.getInstance().get(table2, c);
        return dObject;
    }

    /**
     * Same Schedule and Periodic join as getPeriodicDO, but for the WorkstationRediscovery
     * schedule.
     */
    public DataObject getExistingRediscovery() throws Exception {
        String table0 = "Schedule";
        String table1 = "Periodic";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*"));
        sq.addSelectColumn(Column.getColumn(table1, "*"));
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), "WorkstationRediscovery", QueryConstants.LIKE);
        sq.setCriteria(c);
        String[] base = new String[]{"SCHEDULE_ID"};
        Join join = new Join(table0, table1, base, base, Join.INNER_JOIN);
        sq.addJoin(join);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        return dObject;
    }

    /**
     * Updates the rediscovery Periodic row, then restarts or creates its task input, collecting
     * audit diffs along the way. The diff records the period in days, so a change from 48 to 72
     * hours is logged as 2 to 3.
     */
    public void resumeWorkstationRediscovery(Long timePeriod, String unit) throws Exception {
        logger.log(Level.INFO, "Going to resume rediscovery task : ");
        DataObject dObject = getExistingRediscovery();
        String table1 = "Periodic";
        boolean changed = false;
        HashMap<String, Object> paraMap = new HashMap<>();
        paraMap.put("module", "scan_schedule");
        paraMap.put("operation", "edit");
        paraMap.put("entityId", SchedulerUtil.getInstance().getScheduleIDByName("WorkstationRediscovery"));
        List<FieldDiff> fieldDiffList = new ArrayList<>();
        if (!dObject.isEmpty()) {
            Row periodicRow = dObject.getFirstRow(table1);
            Long time = (Long) periodicRow.get("TIME_PERIOD");
            String u = (String) periodicRow.get("UNIT_OF_TIME");
            // changed is true when either the period or the unit differs from what is stored; it
            // later forces each task instance to be cycled.
            if (time.longValue() != timePeriod.longValue() || !u.equals(unit)) {
                changed = true;
            }
            if (timePeriod != null && time.longValue() != timePeriod.longValue()) {
                periodicRow.set("TIME_PERIOD", timePeriod);
            }
            if (unit != null && !u.equals(unit)) {
                periodicRow.set("UNIT_OF_TIME", unit);
            }
            dObject.updateRow(periodicRow);
            ResourcesUtil.getInstance().update(dObject);
            if (changed) {
                FieldDiff diff = new FieldDiff("scan_new_devices_days", time / 24, timePeriod / 24);
                fieldDiffList.add(diff);
            }
        }
        String table2 = "Task_Input";
        dObject = getExistingRediscoveryTask();
        // No Task_Input rows means rediscovery has no scheduled instance, so AdminUtil creates one
        // and the audit logs an enable; the return skips the instance loop.
        if (dObject.isEmpty()) {
            logger.log(Level.INFO, "Going to add new rediscovery.");
            AdminUtil.getInstance().rediscoverWorkstation();
            FieldDiff diff = new FieldDiff("scan_new_devices", false, true);
            fieldDiffList.add(diff);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paraMap);
            return;
        }
        Iterator iterator = dObject.getRows(table2);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            // An instance is set to admin status 4 and then 3 when the settings changed or it
            // already sits at 4, the status the suspend methods set. Only an instance found at 4
            // adds an enable diff to the audit.
            if (changed || opStatus == 4) {
                Long instanceId = (Long) row.get("INSTANCE_ID");
                AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, (byte) 4);
                AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, (byte) 3);
                if (opStatus == 4) {
                    FieldDiff diff = new FieldDiff("scan_new_devices", false, true);
                    fieldDiffList.add(diff);
                }
            }
        }
        // Audit is written only when something was recorded, so saving unchanged settings on a
        // running task adds no history.
        if (!fieldDiffList.isEmpty()) {
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paraMap);
        }
    }

    /**
     * Sets admin status 4 on each rediscovery task instance not already at 4. No rows means
     * nothing is scheduled and the call returns quietly, while a missing task row throws from
     * getExistingRediscoveryTask.
     */
    public void suspendWorkstationRediscovery() throws Exception {
        logger.log(Level.INFO, "Going to suspend workstation rediscovery.");
        DataObject dObject = getExistingRediscoveryTask();
        if (dObject.isEmpty()) {
            logger.log(Level.INFO, "Rediscovery task is not currently scheduled.");
            return;
        }
        String table2 = "Task_Input";
        Iterator iterator = dObject.getRows(table2);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            if (opStatus != 4) {
                Long instanceId = (Long) row.get("INSTANCE_ID");
                AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, (byte) 4);
            } else {
                logger.log(Level.INFO, "The task is already disabled ");
            }
        }
    }

    /**
     * Same as suspendWorkstationRediscovery, but for the CleanupAudit task's instances.
     */
    public void suspendAuditCleanup() throws Exception {
        logger.log(Level.INFO, "Going to suspend audit clean up task.");
        DataObject dObject = getExistingAuditTask();
        if (dObject.isEmpty()) {
            logger.log(Level.INFO, "Audit cleanup task is not currently scheduled.");
            return;
        }
        String table2 = "Task_Input";
        Iterator iterator = dObject.getRows(table2);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            if (opStatus != 4) {
                Long instanceId = (Long) row.get("INSTANCE_ID");
                AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, (byte) 4);
            } else {
                logger.log(Level.INFO, "The task is already disabled : ");
            }
        }
    }

    /**
     * Same lookup as getExistingRediscoveryTask, for the CleanupAudit task name; it throws when no
     * such task exists.
     */
    public DataObject getExistingAuditTask() throws Exception {
        String table1 = "TaskEngine_Task";
        Criteria c = new Criteria(Column.getColumn(table1, "TASK_NAME"), "CleanupAudit", QueryConstants.LIKE);
        DataObject dObject = DataAccessUtil.getInstance().get(table1, c);
        if (dObject.isEmpty()) {
            throw new ServiceDeskException("Audit cleanup task entry is not available.");
        }
        Row row = dObject.getFirstRow(table1);
        Long wfId = (Long) row.get("TASK_ID");
        String table2 = "Task_Input";
        c = new Criteria(Column.getColumn(table2, "TASK_ID"), wfId, QueryConstants.EQUAL);
        dObject = DataAccessUtil.getInstance().get(table2, c);
        return dObject;
    }

    /**
     * Builds yyyy-MM-dd from the Calendar row, zero-padding day and month. MONTH_OF_YEAR is zero
     * based, so day 5 with month 0 gives -01-05 after the stored year.
     */
    private static String getDateInReqFormat(Row calendarRow) throws Exception {
        String day = calendarRow.get("DATE_OF_MONTH").toString();
        if (day.length() == 1) {
            day = "0" + day;
        }

        Integer monthInt = (Integer) calendarRow.get("MONTH_OF_YEAR");
        // Adding 1 turns the zero-based month into the calendar month number; 11 becomes 12.
        String month = "" + (monthInt + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }

        String year = calendarRow.get("YEAR_OF_DECADE").toString();

        String date = year + "-" + month + "-" + day; // yyyy-MM-dd

        return date;
    }

    /**
     * Builds MMM dd yyyy, hh:mm a by hand, so setDailyDetails can parse it back with that same
     * pattern.
     */
    private static String getDateTimeInFormat(Row calendarRow) throws Exception {
        String day = calendarRow.get("DATE_OF_MONTH").toString();
        if (day.length() == 1) {
            day = "0" + day;
        }

        Integer monthInt = (Integer) calendarRow.get("MONTH_OF_YEAR");
        String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May",
            "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        // The zero-based month indexes the English abbreviations directly, so 0 gives Jan.
        String month = months[monthInt];

        String year = calendarRow.get("YEAR_OF_DECADE").toString();

        long time_Of_Day = (long) calendarRow.get("TIME_OF_DAY");
        int h = (int) time_Of_Day / 3600;
        int m = (int) ((time_Of_Day % 3600) / 60);

        String amPM = "AM";

        // Converts the hour to 12-hour form: 13 becomes 01 PM and 12 stays 12 PM; hours before
        // noon keep their value with AM.
        if (h >= 12) {
            h = h > 12 ? h - 12 : h;
            amPM = "PM";
        }
        String time = String.format("%02d:%02d", h, m);

        String date = month + " " + day + " " + year + ", " + time + " " + amPM; // MMM dd yyyy, hh:mm a

        return date;
    }

}
