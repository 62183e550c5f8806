/*
 * Gathers a large set of settings values as independent bean properties. Each private field has
 * one reader and one writer that copy the value in or out with no validation, parsing, defaulting
 * or cross-field checks. Values come in four shapes: Strings that start null, primitive booleans
 * that start false, Boolean and Integer wrappers that start null (with one exception), and a
 * single String array. No field is derived from another and no method depends on an earlier call,
 * so any subset can be set in any order, and callers own all interpretation and conversion of the
 * stored text.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * No constructor is declared, so the implicit no-argument one runs and every field begins at the
 * initial value written beside it.
 */
public class SettingsForm extends ActionForm
{
	/**
	 * Both start null and are only stored and returned; this class never reads them itself, so a
	 * non-null value is the only thing it records about them.
	 */
	private String save = null;
	private String headSubmit = null;
	private String processEmailFromNewUser = null;
	/**
	 * A primitive boolean cannot be null, so false here means either switched off or never set;
	 * callers cannot tell the two cases apart.
	 */
	private boolean hideGPTConfigurations = false;
	/**
	 * These three limits are held as text, not numbers: "30", "abc" and "" are all stored
	 * unchanged, so parsing, range checks and handling of a NumberFormatException fall to whoever
	 * reads them.
	 */
	private String trashTimeLimit = null;
	private String ohVersionDeleteLimit = null;
	private String historyRecordsLimit = null;
	/**
	 * Zone, date format and time format are raw strings; nothing here checks them against a zone
	 * list or a format pattern, so an invalid pattern only fails where a caller uses it.
	 */
	private String appTimeZone = null;
	private String appDateFormat = null;
	private String appTimeFormat = null;
	/**
	 * The five overwrite flags are Boolean objects with three states: null until set, then TRUE or
	 * FALSE. Unboxing an unset one, as in if (form.getLangOverwrite()), throws
	 * NullPointerException, so compare with Boolean.TRUE.equals(...) or test for null first.
	 */
	private Boolean langOverwrite = null;
	private Boolean siteTimezoneOverwrite = null;
	private Boolean personalizeTimezoneOverwrite = null;
	private Boolean dateFormatOverwrite = null;
	private Boolean timeFormatOverwrite = null;
	/**
	 * The start day is kept as a string with no mapping to a day-of-week value; any encoding is
	 * decided outside this class.
	 */
	private String weekStartDay = null;
	private String taskShow = null;
	private String quickCreate = null;
	/**
	 * selectAsset, quickCreate and taskShow are plain strings with no fixed set of allowed values
	 * in this class.
	 */
	private String selectAsset = null;
	private String allowNotificationPreferencesModification = null;
	/**
	 * Currency and symbol are separate strings with no link kept between them; setting one leaves
	 * the other as it was, so the pair can disagree.
	 */
	private String currency = null;
	private String currencySymbol = null;
	private String reqSearch = null;
	private String reqReOpenOption = null;
	/**
	 * stopTimer and stopTimerStatus are stored independently; the class does not clear the status
	 * when the timer value changes.
	 */
	private String stopTimer = null;
	private String stopTimerStatus = null;
	private String showApprovalTab = null;
	/**
	 * The restriction flag and the restriction type are separate strings, so a type may be present
	 * while the flag is null, and the reverse.
	 */
	private String advancedApprovalRestriction = null;
	private String approvalRestrictionType = null;
	private String approvalRequiresLogin = null;
	/**
	 * Primitive booleans with get-prefixed readers; JavaBeans accepts get as well as is for a
	 * primitive boolean, so the property names are still approveIfRequesterIsAppr and
	 * approveIfAlreadyApproved.
	 */
	private boolean approveIfRequesterIsAppr = false;
	private boolean approveIfAlreadyApproved = false;
	private String reqGlobalReOpenOption = null;
	private String reqCloseOption = null;
	/**
	 * The close, on-hold and edit options are stored as separate strings; the class enforces no
	 * combination between them.
	 */
	private String onholdOption = null;
	private String editIncident = null;
	private String editService = null;
	/**
	 * The two cost-visibility flags are separate primitives; setting one never changes the other,
	 * and both read false until set.
	 */
	private boolean showCostToReq = false;
	private boolean showCostToApprover = false;
	private String reqProjectOption = null;
	private String showSiteDetails = null;
	private String mergeTemplates = null;
	private String disableDefaultTemplate = null;
	private String autoSuggestForRequesters = null;
	private String statusCommentForRequest = null;
	/**
	 * Each reminder setting is paired with a count-based stop setting, but all four are plain
	 * strings: no count is parsed and no pairing is enforced here.
	 */
	private String approvalReminder = null;
	private String stopApprovalReminderNotifBasedOnCount = null;
	private String approvalClarifReminder = null;
	private String stopApprovalClarifReminderNotifBasedOnCount = null;
	/**
	 * These settings are strings, not booleans, so a caller must decide which text means enabled;
	 * null means the value was never set.
	 */
	private String cleanClosedWOSystemNotificationEnabled = null;
	private String approvalReplyActionEnabled = null;
	private String enableAcknowledgeNotification = null;
	private String allowMobileAppsForRequester = null;
	private String showFreeAnswers = null;
	private String solSelfApprove = null;
	/**
	 * These hide flags read false until set true, so a caller that only checks them treats a fresh
	 * form as not hiding anything.
	 */
	private boolean hideSolutionToReq = false;
	private boolean hideReqHistoryForRequester = false;
	private boolean hideForwardSolutionToReq = false;
	private String remoteDA = null;
	private boolean worklogTypeMandatory = false;
	/**
	 * The underscore is part of the accessor names, so the bean property is
	 * inc_nonOperationalHours; renaming the accessors changes that property name for anything that
	 * looks it up by name.
	 */
	private String inc_nonOperationalHours = null;
	/**
	 * autoFillStartEndTime is a string like the settings around it; this class performs no filling
	 * itself.
	 */
	private String autoFillStartEndTime = null;
	private String backupTechConfiguration = null;
	private String allowNonLoginSolutionView = null;
	private String allowTechCreateReplyTemplate = null;
	private String allowLoginClose = null;
	/**
	 * The move configuration, status and closure code are three separate strings; nothing here
	 * requires the status or closure code to be set when the configuration is.
	 */
	private String moveConfiguration = null;
	private String moveStatus = null;
	private String moveClosureCode = null;
	/**
	 * Primitive, so this reads false rather than null when never set.
	 */
	private boolean allowCancelRequestDirectly = false;
	/**
	 * Unlike the other Boolean fields, this one starts as Boolean.FALSE, so its getter returns a
	 * non-null value until the setter is handed null.
	 */
	private Boolean openNotificationAsNewTab = Boolean.FALSE;
	/**
	 * The flag and the action name are stored apart; the class neither requires a name when the
	 * flag is true nor clears the name when the flag is false.
	 */
	private boolean mandateApprovalComments = false;
	private String actionNameForMandateComments = null;
	/**
	 * These strings are each stored and returned as given; none is interpreted, trimmed or checked
	 * against another field here.
	 */
	private String logCheck = null;
	private String headCheck = null;
	/**
	 * addUser, localAuth, emailIDBased and addLogin are independent strings; choosing one does not
	 * clear or check another.
	 */
	private String addUser = null;
	private String localAuth = null;
	private String emailIDBased = null;
	private String addLogin = null;
	/**
	 * The reopen age is text, so any numeric meaning must be parsed by the caller, and a null or
	 * empty value passes through unchanged.
	 */
	private String reOpenAge = null;
	private String chooseLanguage = null;
	private String reqDetail = null;
	private String showAssocWS = null;
	/**
	 * Integer rather than int, so both start null; assigning an unset getNoOfTries() or
	 * getTimePeriod() to an int throws NullPointerException. No bound is applied, so 0 or a
	 * negative number is stored as given.
	 */
	private Integer noOfTries = null;
	private Integer timePeriod = null;
	/**
	 * Independent of noOfTries and timePeriod: turning this on does not fill them in, and they
	 * keep their values when it is off.
	 */
	private boolean enableAccountLocked = false;
	/**
	 * Approval preview and print preview are held separately, and both stay null until set.
	 */
	private String approvalPreview = null;
	private String printPreview = null;
	/**
	 * Restricted fields are single strings, not arrays; any separator format is decided by the
	 * code that builds and splits them.
	 */
	private String userFieldRestrictionType = null;
	private String techFieldRestrictionType = null;
	private String userRestrictedFields = null;
	private String techRestrictedFields = null;
	/**
	 * The only array field. It starts null rather than empty, so read its length only after a null
	 * check.
	 */
	private String[] portalList = null;
	/**
	 * Because the name begins with two capitals, the bean property from getSSPCustomizationType
	 * keeps its case as SSPCustomizationType instead of lowering the first letter, following the
	 * JavaBeans decapitalize rule.
	 */
	private String SSPCustomizationType = null;
	/**
	 * The DNS name is stored verbatim; no host-name syntax check or lower-casing happens here.
	 */
	private String dnsName = null;
	private boolean showAllSites = false;

	public String getSave()
	{
		return save;
	}

	public void setSave(String save)
	{
		this.save = save;
	}

	public String getHeadSubmit()
	{
		return headSubmit;
	}

	public void setHeadSubmit(String headSubmit)
	{
		this.headSubmit = headSubmit;
	}

	public String getProcessEmailFromNewUser()
	{
		return processEmailFromNewUser;
	}

	public void setProcessEmailFromNewUser(String processEmailFromNewUser)
	{
		this.processEmailFromNewUser = processEmailFromNewUser;
	}

	/**
	 * The is prefix on a primitive boolean reader makes the bean property hideGPTConfigurations.
	 */
	public boolean isHideGPTConfigurations()
	{
		return hideGPTConfigurations;
	}

	public void setHideGPTConfigurations(boolean hideGPTConfigurations)
	{
		this.hideGPTConfigurations = hideGPTConfigurations;
	}

	public String getTrashTimeLimit()
	{
		return trashTimeLimit;
	}

	public void setTrashTimeLimit(String trashTimeLimit)
	{
		this.trashTimeLimit = trashTimeLimit;
	}

	public String getOhVersionDeleteLimit()
	{
		return ohVersionDeleteLimit;
	}

	public void setOhVersionDeleteLimit(String ohVersionDeleteLimit)
	{
		this.ohVersionDeleteLimit = ohVersionDeleteLimit;
	}

	public String getHistoryRecordsLimit()
	{
		return historyRecordsLimit;
	}

	public void setHistoryRecordsLimit(String historyRecordsLimit)
	{
		this.historyRecordsLimit = historyRecordsLimit;
	}

	public String getAppTimeZone()
	{
		return appTimeZone;
	}

	public void setAppTimeZone(String appTimeZone)
	{
		this.appTimeZone = appTimeZone;
	}

	public String getAppDateFormat()
	{
		return appDateFormat;
	}

	public void setAppDateFormat(String appDateFormat)
	{
		this.appDateFormat = appDateFormat;
	}

	public String getAppTimeFormat()
	{
		return appTimeFormat;
	}

	public void setAppTimeFormat(String appTimeFormat)
	{
		this.appTimeFormat = appTimeFormat;
	}

	/**
	 * Returns the Boolean object, which may be null; the getter never substitutes a default.
	 */
	public Boolean getLangOverwrite()
	{
		return langOverwrite;
	}

	public void setLangOverwrite(Boolean langOverwrite)
	{
		this.langOverwrite = langOverwrite;
	}

	public Boolean getSiteTimezoneOverwrite()
	{
		return siteTimezoneOverwrite;
	}

	public void setSiteTimezoneOverwrite(Boolean siteTimezoneOverwrite)
	{
		this.siteTimezoneOverwrite = siteTimezoneOverwrite;
	}

	public Boolean getPersonalizeTimezoneOverwrite()
	{
		return personalizeTimezoneOverwrite;
	}

	public void setPersonalizeTimezoneOverwrite(Boolean personalizeTimezoneOverwrite)
	{
		this.personalizeTimezoneOverwrite = personalizeTimezoneOverwrite;
	}

	public Boolean getDateFormatOverwrite()
	{
		return dateFormatOverwrite;
	}

	public void setDateFormatOverwrite(Boolean dateFormatOverwrite)
	{
		this.dateFormatOverwrite = dateFormatOverwrite;
	}

	public Boolean getTimeFormatOverwrite()
	{
		return timeFormatOverwrite;
	}

	public void setTimeFormatOverwrite(Boolean timeFormatOverwrite)
	{
		this.timeFormatOverwrite = timeFormatOverwrite;
	}

	public String getWeekStartDay()
	{
		return weekStartDay;
	}

	public void setWeekStartDay(String weekStartDay)
	{
		this.weekStartDay = weekStartDay;
	}

	public String getTaskShow()
	{
		return taskShow;
	}

	public void setTaskShow(String taskShow)
	{
		this.taskShow = taskShow;
	}

	public String getQuickCreate()
	{
		return quickCreate;
	}

	public void setQuickCreate(String quickCreate)
	{
		this.quickCreate = quickCreate;
	}

	public String getSelectAsset()
	{
		return selectAsset;
	}

	public void setSelectAsset(String selectAsset)
	{
		this.selectAsset = selectAsset;
	}

	public String getAllowNotificationPreferencesModification()
	{
		return allowNotificationPreferencesModification;
	}

	public void setAllowNotificationPreferencesModification(String allowNotificationPreferencesModification)
	{
		this.allowNotificationPreferencesModification = allowNotificationPreferencesModification;
	}

	public String getCurrency()
	{
		return currency;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public String getCurrencySymbol()
	{
		return currencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol)
	{
		this.currencySymbol = currencySymbol;
	}

	public String getReqSearch()
	{
		return reqSearch;
	}

	public void setReqSearch(String reqSearch)
	{
		this.reqSearch = reqSearch;
	}

	public String getReqReOpenOption()
	{
		return reqReOpenOption;
	}

	public void setReqReOpenOption(String reqReOpenOption)
	{
		this.reqReOpenOption = reqReOpenOption;
	}

	public String getStopTimer()
	{
		return stopTimer;
	}

	public void setStopTimer(String stopTimer)
	{
		this.stopTimer = stopTimer;
	}

	public String getStopTimerStatus()
	{
		return stopTimerStatus;
	}

	public void setStopTimerStatus(String stopTimerStatus)
	{
		this.stopTimerStatus = stopTimerStatus;
	}

	public String getShowApprovalTab()
	{
		return showApprovalTab;
	}

	public void setShowApprovalTab(String showApprovalTab)
	{
		this.showApprovalTab = showApprovalTab;
	}

	public String getAdvancedApprovalRestriction()
	{
		return advancedApprovalRestriction;
	}

	public void setAdvancedApprovalRestriction(String advancedApprovalRestriction)
	{
		this.advancedApprovalRestriction = advancedApprovalRestriction;
	}

	public String getApprovalRestrictionType()
	{
		return approvalRestrictionType;
	}

	public void setApprovalRestrictionType(String approvalRestrictionType)
	{
		this.approvalRestrictionType = approvalRestrictionType;
	}

	public String getApprovalRequiresLogin()
	{
		return approvalRequiresLogin;
	}

	public void setApprovalRequiresLogin(String approvalRequiresLogin)
	{
		this.approvalRequiresLogin = approvalRequiresLogin;
	}

	public boolean getApproveIfRequesterIsAppr()
	{
		return approveIfRequesterIsAppr;
	}

	public void setApproveIfRequesterIsAppr(boolean approveIfRequesterIsAppr)
	{
		this.approveIfRequesterIsAppr = approveIfRequesterIsAppr;
	}

	public boolean getApproveIfAlreadyApproved()
	{
		return approveIfAlreadyApproved;
	}

	public void setApproveIfAlreadyApproved(boolean approveIfAlreadyApproved)
	{
		this.approveIfAlreadyApproved = approveIfAlreadyApproved;
	}

	public String getReqGlobalReOpenOption()
	{
		return reqGlobalReOpenOption;
	}

	public void setReqGlobalReOpenOption(String reqGlobalReOpenOption)
	{
		this.reqGlobalReOpenOption = reqGlobalReOpenOption;
	}

	public String getReqCloseOption()
	{
		return reqCloseOption;
	}

	public void setReqCloseOption(String reqCloseOption)
	{
		this.reqCloseOption = reqCloseOption;
	}

	public String getOnholdOption()
	{
		return onholdOption;
	}

	public void setOnholdOption(String onholdOption)
	{
		this.onholdOption = onholdOption;
	}

	public String getEditIncident()
	{
		return editIncident;
	}

	public void setEditIncident(String editIncident)
	{
		this.editIncident = editIncident;
	}

	public String getEditService()
	{
		return editService;
	}

	public void setEditService(String editService)
	{
		this.editService = editService;
	}

	public boolean getShowCostToReq()
	{
		return showCostToReq;
	}

	public void setShowCostToReq(boolean showCostToReq)
	{
		this.showCostToReq = showCostToReq;
	}

	public boolean getShowCostToApprover()
	{
		return showCostToApprover;
	}

	public void setShowCostToApprover(boolean showCostToApprover)
	{
		this.showCostToApprover = showCostToApprover;
	}

	public String getReqProjectOption()
	{
		return reqProjectOption;
	}

	public void setReqProjectOption(String reqProjectOption)
	{
		this.reqProjectOption = reqProjectOption;
	}

	public String getShowSiteDetails()
	{
		return showSiteDetails;
	}

	public void setShowSiteDetails(String showSiteDetails)
	{
		this.showSiteDetails = showSiteDetails;
	}

	public String getMergeTemplates()
	{
		return mergeTemplates;
	}

	public void setMergeTemplates(String mergeTemplates)
	{
		this.mergeTemplates = mergeTemplates;
	}

	public String getDisableDefaultTemplate()
	{
		return disableDefaultTemplate;
	}

	public void setDisableDefaultTemplate(String disableDefaultTemplate)
	{
		this.disableDefaultTemplate = disableDefaultTemplate;
	}

	public String getAutoSuggestForRequesters()
	{
		return autoSuggestForRequesters;
	}

	public void setAutoSuggestForRequesters(String autoSuggestForRequesters)
	{
		this.autoSuggestForRequesters = autoSuggestForRequesters;
	}

	public String getStatusCommentForRequest()
	{
		return statusCommentForRequest;
	}

	public void setStatusCommentForRequest(String statusCommentForRequest)
	{
		this.statusCommentForRequest = statusCommentForRequest;
	}

	public String getApprovalReminder()
	{
		return approvalReminder;
	}

	public void setApprovalReminder(String approvalReminder)
	{
		this.approvalReminder = approvalReminder;
	}

	public String getStopApprovalReminderNotifBasedOnCount()
	{
		return stopApprovalReminderNotifBasedOnCount;
	}

	public void setStopApprovalReminderNotifBasedOnCount(String stopApprovalReminderNotifBasedOnCount)
	{
		this.stopApprovalReminderNotifBasedOnCount = stopApprovalReminderNotifBasedOnCount;
	}

	public String getApprovalClarifReminder()
	{
		return approvalClarifReminder;
	}

	public void setApprovalClarifReminder(String approvalClarifReminder)
	{
		this.approvalClarifReminder = approvalClarifReminder;
	}

	public String getStopApprovalClarifReminderNotifBasedOnCount()
	{
		return stopApprovalClarifReminderNotifBasedOnCount;
	}

	public void setStopApprovalClarifReminderNotifBasedOnCount(String stopApprovalClarifReminderNotifBasedOnCount)
	{
		this.stopApprovalClarifReminderNotifBasedOnCount = stopApprovalClarifReminderNotifBasedOnCount;
	}

	public String getCleanClosedWOSystemNotificationEnabled()
	{
		return cleanClosedWOSystemNotificationEnabled;
	}

	public void setCleanClosedWOSystemNotificationEnabled(String cleanClosedWOSystemNotificationEnabled)
	{
		this.cleanClosedWOSystemNotificationEnabled = cleanClosedWOSystemNotificationEnabled;
	}

	public String getApprovalReplyActionEnabled()
	{
		return approvalReplyActionEnabled;
	}

	public void setApprovalReplyActionEnabled(String approvalReplyActionEnabled)
	{
		this.approvalReplyActionEnabled = approvalReplyActionEnabled;
	}

	public String getEnableAcknowledgeNotification()
	{
		return enableAcknowledgeNotification;
	}

	public void setEnableAcknowledgeNotification(String enableAcknowledgeNotification)
	{
		this.enableAcknowledgeNotification = enableAcknowledgeNotification;
	}

	public String getAllowMobileAppsForRequester()
	{
		return allowMobileAppsForRequester;
	}

	public void setAllowMobileAppsForRequester(String allowMobileAppsForRequester)
	{
		this.allowMobileAppsForRequester = allowMobileAppsForRequester;
	}

	public String getShowFreeAnswers()
	{
		return showFreeAnswers;
	}

	public void setShowFreeAnswers(String showFreeAnswers)
	{
		this.showFreeAnswers = showFreeAnswers;
	}

	public String getSolSelfApprove()
	{
		return solSelfApprove;
	}

	public void setSolSelfApprove(String solSelfApprove)
	{
		this.solSelfApprove = solSelfApprove;
	}

	public boolean getHideSolutionToReq()
	{
		return hideSolutionToReq;
	}

	public void setHideSolutionToReq(boolean hideSolutionToReq)
	{
		this.hideSolutionToReq = hideSolutionToReq;
	}

	public boolean getHideReqHistoryForRequester()
	{
		return hideReqHistoryForRequester;
	}

	public void setHideReqHistoryForRequester(boolean hideReqHistoryForRequester)
	{
		this.hideReqHistoryForRequester = hideReqHistoryForRequester;
	}

	public boolean getHideForwardSolutionToReq()
	{
		return hideForwardSolutionToReq;
	}

	public void setHideForwardSolutionToReq(boolean hideForwardSolutionToReq)
	{
		this.hideForwardSolutionToReq = hideForwardSolutionToReq;
	}

	public String getRemoteDA()
	{
		return remoteDA;
	}

	public void setRemoteDA(String remoteDA)
	{
		this.remoteDA = remoteDA;
	}

	public boolean getWorklogTypeMandatory()
	{
		return worklogTypeMandatory;
	}

	public void setWorklogTypeMandatory(boolean worklogTypeMandatory)
	{
		this.worklogTypeMandatory = worklogTypeMandatory;
	}

	public String getInc_nonOperationalHours()
	{
		return inc_nonOperationalHours;
	}

	public void setInc_nonOperationalHours(String inc_nonOperationalHours)
	{
		this.inc_nonOperationalHours = inc_nonOperationalHours;
	}

	public String getAutoFillStartEndTime()
	{
		return autoFillStartEndTime;
	}

	public void setAutoFillStartEndTime(String autoFillStartEndTime)
	{
		this.autoFillStartEndTime = autoFillStartEndTime;
	}

	public String getBackupTechConfiguration()
	{
		return backupTechConfiguration;
	}

	public void setBackupTechConfiguration(String backupTechConfiguration)
	{
		this.backupTechConfiguration = backupTechConfiguration;
	}

	public String getAllowNonLoginSolutionView()
	{
		return allowNonLoginSolutionView;
	}

	public void setAllowNonLoginSolutionView(String allowNonLoginSolutionView)
	{
		this.allowNonLoginSolutionView = allowNonLoginSolutionView;
	}

	public String getAllowTechCreateReplyTemplate()
	{
		return allowTechCreateReplyTemplate;
	}

	public void setAllowTechCreateReplyTemplate(String allowTechCreateReplyTemplate)
	{
		this.allowTechCreateReplyTemplate = allowTechCreateReplyTemplate;
	}

	public String getAllowLoginClose()
	{
		return allowLoginClose;
	}

	public void setAllowLoginClose(String allowLoginClose)
	{
		this.allowLoginClose = allowLoginClose;
	}

	public String getMoveConfiguration()
	{
		return moveConfiguration;
	}

	public void setMoveConfiguration(String moveConfiguration)
	{
		this.moveConfiguration = moveConfiguration;
	}

	public String getMoveStatus()
	{
		return moveStatus;
	}

	public void setMoveStatus(String moveStatus)
	{
		this.moveStatus = moveStatus;
	}

	public String getMoveClosureCode()
	{
		return moveClosureCode;
	}

	public void setMoveClosureCode(String moveClosureCode)
	{
		this.moveClosureCode = moveClosureCode;
	}

	public boolean getAllowCancelRequestDirectly()
	{
		return allowCancelRequestDirectly;
	}

	public void setAllowCancelRequestDirectly(boolean allowCancelRequestDirectly)
	{
		this.allowCancelRequestDirectly = allowCancelRequestDirectly;
	}

	public Boolean getOpenNotificationAsNewTab()
	{
		return openNotificationAsNewTab;
	}

	/**
	 * Passing null here is the only way this field becomes null.
	 */
	public void setOpenNotificationAsNewTab(Boolean openNotificationAsNewTab)
	{
		this.openNotificationAsNewTab = openNotificationAsNewTab;
	}

	public boolean getMandateApprovalComments()
	{
		return mandateApprovalComments;
	}

	public void setMandateApprovalComments(boolean mandateApprovalComments)
	{
		this.mandateApprovalComments = mandateApprovalComments;
	}

	public String getActionNameForMandateComments()
	{
		return actionNameForMandateComments;
	}

	public void setActionNameForMandateComments(String actionNameForMandateComments)
	{
		this.actionNameForMandateComments = actionNameForMandateComments;
	}

	public String getLogCheck()
	{
		return logCheck;
	}

	public void setLogCheck(String logCheck)
	{
		this.logCheck = logCheck;
	}

	public String getHeadCheck()
	{
		return headCheck;
	}

	public void setHeadCheck(String headCheck)
	{
		this.headCheck = headCheck;
	}

	public String getAddUser()
	{
		return addUser;
	}

	public void setAddUser(String addUser)
	{
		this.addUser = addUser;
	}

	public String getLocalAuth()
	{
		return localAuth;
	}

	public void setLocalAuth(String localAuth)
	{
		this.localAuth = localAuth;
	}

	public String getEmailIDBased()
	{
		return emailIDBased;
	}

	public void setEmailIDBased(String emailIDBased)
	{
		this.emailIDBased = emailIDBased;
	}

	public String getAddLogin()
	{
		return addLogin;
	}

	public void setAddLogin(String addLogin)
	{
		this.addLogin = addLogin;
	}

	public String getReOpenAge()
	{
		return reOpenAge;
	}

	public void setReOpenAge(String reOpenAge)
	{
		this.reOpenAge = reOpenAge;
	}

	public String getChooseLanguage()
	{
		return chooseLanguage;
	}

	public void setChooseLanguage(String chooseLanguage)
	{
		this.chooseLanguage = chooseLanguage;
	}

	public String getReqDetail()
	{
		return reqDetail;
	}

	public void setReqDetail(String reqDetail)
	{
		this.reqDetail = reqDetail;
	}

	public String getShowAssocWS()
	{
		return showAssocWS;
	}

	public void setShowAssocWS(String showAssocWS)
	{
		this.showAssocWS = showAssocWS;
	}

	/**
	 * May return null; callers that need a number must handle that before unboxing.
	 */
	public Integer getNoOfTries()
	{
		return noOfTries;
	}

	/**
	 * Accepts null, which puts the field back to its unset state; no range check is made.
	 */
	public void setNoOfTries(Integer noOfTries)
	{
		this.noOfTries = noOfTries;
	}

	public Integer getTimePeriod()
	{
		return timePeriod;
	}

	public void setTimePeriod(Integer timePeriod)
	{
		this.timePeriod = timePeriod;
	}

	/**
	 * Uses the is prefix, so the property name is enableAccountLocked.
	 */
	public boolean isEnableAccountLocked()
	{
		return enableAccountLocked;
	}

	public void setEnableAccountLocked(boolean enableAccountLocked)
	{
		this.enableAccountLocked = enableAccountLocked;
	}

	public String getApprovalPreview()
	{
		return approvalPreview;
	}

	public void setApprovalPreview(String approvalPreview)
	{
		this.approvalPreview = approvalPreview;
	}

	public String getPrintPreview()
	{
		return printPreview;
	}

	public void setPrintPreview(String printPreview)
	{
		this.printPreview = printPreview;
	}

	public String getUserFieldRestrictionType()
	{
		return userFieldRestrictionType;
	}

	public void setUserFieldRestrictionType(String userFieldRestrictionType)
	{
		this.userFieldRestrictionType = userFieldRestrictionType;
	}

	public String getTechFieldRestrictionType()
	{
		return techFieldRestrictionType;
	}

	public void setTechFieldRestrictionType(String techFieldRestrictionType)
	{
		this.techFieldRestrictionType = techFieldRestrictionType;
	}

	public String getUserRestrictedFields()
	{
		return userRestrictedFields;
	}

	public void setUserRestrictedFields(String userRestrictedFields)
	{
		this.userRestrictedFields = userRestrictedFields;
	}

	public String getTechRestrictedFields()
	{
		return techRestrictedFields;
	}

	public void setTechRestrictedFields(String techRestrictedFields)
	{
		this.techRestrictedFields = techRestrictedFields;
	}

	/**
	 * Returns the stored array itself, so a caller that changes an element changes the form's
	 * value too.
	 */
	public String[] getPortalList()
	{
		return portalList;
	}

	/**
	 * Keeps the reference it is given without copying, so later changes the caller makes to that
	 * array are seen through getPortalList; passing null clears the list.
	 */
	public void setPortalList(String[] portalList)
	{
		this.portalList = portalList;
	}

	public String getSSPCustomizationType()
	{
		return SSPCustomizationType;
	}

	public void setSSPCustomizationType(String SSPCustomizationType)
	{
		this.SSPCustomizationType = SSPCustomizationType;
	}

	public String getDnsName()
	{
		return dnsName;
	}

	public void setDnsName(String dnsName)
	{
		this.dnsName = dnsName;
	}

	/**
	 * Reads false until set; like the other primitive flags, it cannot tell unset from off.
	 */
	public boolean isShowAllSites()
	{
		return showAllSites;
	}

	public void setShowAllSites(boolean showAllSites)
	{
		this.showAllSites = showAllSites;
	}
}
