/*
 * Carries email settings as a flat set of String properties, each reached through a get/set pair
 * that reads or writes one private field and touches nothing else. The fields fall into families
 * by prefix: inc or incoming against out or outgoing, each split again by Java, Ews or Graph and
 * by Basic or Oauth, beside shared settings for fetch interval, debug, error folder, notification
 * and parsing. No method validates, converts or compares fields, so the form needs no call order,
 * and any agreement between families is left to the code reading it. Every field starts null
 * except incAuthType and outAuthType, which start as empty strings.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The subclass adds only state to ActionForm and never reads one of its fields from another, so
 * setters can be called in any order and the last call for a property wins.
 */
public class EMailDefForm extends ActionForm
{
	/**
	 * The mail option and type fields default to null, so a getter called before its setter
	 * returns null and callers must test for that before using the value.
	 */
	private String incomingMailOption = null;
	private String outgoingMailOption = null;
	private String mailType = null;
	private String incomingEmailType = null;
	private String outgoingEmailType = null;
	/**
	 * The proto fields exist only in Java Oauth variants, one per prefix; the Ews and Graph
	 * families carry no matching field.
	 */
	private String incJavaOauthProto = null;
	private String outJavaOauthProto = null;
	/**
	 * These two default to the empty string instead of null, so on a new form
	 * getIncAuthType().equals(x) returns false, while the same call through getMailType() throws
	 * NullPointerException.
	 */
	private String incAuthType = "";
	private String outAuthType = "";
	/**
	 * Six grant type fields, one for each pairing of inc or out with Ews, Graph or Java, each held
	 * and returned independently of the others.
	 */
	private String incEwsOauthGrantType = null;
	private String incGraphOauthGrantType = null;
	private String incJavaOauthGrantType = null;
	private String outEwsOauthGrantType = null;
	private String outGraphOauthGrantType = null;
	private String outJavaOauthGrantType = null;
	/**
	 * The add and edit flags are plain Strings with no link between them, so both can hold values
	 * at once and nothing here makes one clear the other.
	 */
	private String addEmailSetting = null;
	private String editEmailSetting = null;
	/**
	 * Client secrets come in the same six pairings as the grant types and are held exactly as
	 * passed in, with no masking or trimming.
	 */
	private String incJavaOauthClientSecret = null;
	private String incEwsOauthClientSecret = null;
	private String outJavaOauthClientSecret = null;
	private String outEwsOauthClientSecret = null;
	private String incGraphOauthClientSecret = null;
	private String outGraphOauthClientSecret = null;
	/**
	 * Proxy flags are kept as text, not booleans: whatever String arrives, including empty or
	 * mixed case, is returned unchanged, and deciding what counts as enabled belongs to whoever
	 * reads it. Graph has only Oauth variants, so there are ten flags, not twelve.
	 */
	private String incJavaBasicProxyEnabled = null;
	private String incJavaOauthProxyEnabled = null;
	private String incEwsBasicProxyEnabled = null;
	private String incEwsOauthProxyEnabled = null;
	private String outJavaBasicProxyEnabled = null;
	private String outJavaOauthProxyEnabled = null;
	private String outEwsBasicProxyEnabled = null;
	private String outEwsOauthProxyEnabled = null;
	private String incGraphOauthProxyEnabled = null;
	private String outGraphOauthProxyEnabled = null;
	/**
	 * Port and TLS values are text, so a port such as 993 is stored as the String "993" and text
	 * such as "abc" is accepted as well; parsing and range checks are the reader's job.
	 */
	private String tlsEnabled = null;
	private String incomingPort = null;
	private String incJavaOauthPort = null;
	private String incJavaOauthTls = null;
	/**
	 * The interval is held as raw text with no range check, so "0", "-5" or an empty string is
	 * kept and returned as given.
	 */
	private String fetchInterval = null;
	private String disableNewRequest = null;
	/**
	 * The exception list is a single String; no splitting or separator handling happens in this
	 * class.
	 */
	private String exceptionList = null;
	private String enableDebug = null;
	/**
	 * The debug period is held as text like the other numeric settings, so "30" comes back as "30"
	 * and a non-number is not rejected here.
	 */
	private String mailDebugPeriodDays = null;
	/**
	 * The error folder option, name and threshold are three unrelated fields; setting the option
	 * does not require or clear the name or threshold.
	 */
	private String errorFolderOption = null;
	private String errorFolderName = null;
	private String errorFolderThreshold = null;
	/**
	 * The notification setting and toEmail are separate fields, and nothing checks that an address
	 * exists when notification is set.
	 */
	private String errorNotification = null;
	private String toEmail = null;
	private String incJavaOauthEmail = null;
	/**
	 * These outgoing TLS and port fields mirror the incoming ones and are likewise kept as
	 * unparsed text.
	 */
	private String outgoingTlsEnabled = null;
	private String outgoingPort = null;
	private String outJavaOauthTls = null;
	private String outJavaOauthPort = null;
	/**
	 * requireAuthentication is a String flag with no tie to smtpUserName or smtpPassword; an empty
	 * user name can sit beside any value here.
	 */
	private String requireAuthentication = null;
	/**
	 * The unprefixed host, userName and userPwd sit beside the incJavaOauth fields; the class does
	 * not choose which group applies.
	 */
	private String incomingHost = null;
	private String userName = null;
	private String incJavaOauthHost = null;
	private String incJavaOauthUsername = null;
	private String userPwd = null;
	private String incJavaOauthClientId = null;
	private String incJavaOauthAuthUrl = null;
	private String incJavaOauthTokenUrl = null;
	private String incJavaOauthScope = null;
	/**
	 * The Ews fields come in a Basic set (URL, username, email address, password) and an Oauth set
	 * (connect URL, username, email, auth and token URLs, client id, scope).
	 */
	private String incomingEwsUrl = null;
	private String incomingEwsUsername = null;
	private String incomingEwsEmailAddress = null;
	private String incEwsOauthConnectUrl = null;
	private String incEwsOauthUsername = null;
	private String incEwsOauthEmail = null;
	private String incomingEwsPassword = null;
	private String incEwsOauthAuthUrl = null;
	private String incEwsOauthClientId = null;
	private String incEwsOauthTokenUrl = null;
	private String incEwsOauthScope = null;
	/**
	 * The Graph fields carry only Oauth settings plus an endpoint and two email fields, one of
	 * them a primary email.
	 */
	private String incGraphEndpoint = null;
	private String incGraphEmail = null;
	private String incGraphOauthClientId = null;
	private String incGraphOauthAuthUrl = null;
	private String incGraphOauthTokenUrl = null;
	private String incGraphOauthScope = null;
	/**
	 * retainMailOnServer is a loose String flag like the others; this class never reads it.
	 */
	private String retainMailOnServer = null;
	private String incGraphPrimaryEmail = null;
	/**
	 * Outgoing Java settings pair a basic set (host, sender name, from email, alternate host) with
	 * an Oauth set that repeats each of those and adds client, URL and scope fields.
	 */
	private String outgoingHost = null;
	private String senderName = null;
	private String fromEmail = null;
	private String altOutgoingHost = null;
	private String outJavaOauthHost = null;
	private String outJavaOauthSenderName = null;
	private String outJavaOauthEmail = null;
	private String outJavaOauthAltHost = null;
	private String outJavaOauthClientId = null;
	private String outJavaOauthAuthUrl = null;
	private String outJavaOauthTokenUrl = null;
	private String outJavaOauthScope = null;
	/**
	 * The outgoing Ews fields split the same way as the incoming ones, with sender name and reply
	 * address added to the Basic set.
	 */
	private String outgoingEwsUrl = null;
	private String outgoingEwsUsername = null;
	private String outgoingEwsPassword = null;
	private String ewsSendersName = null;
	private String ewsReplyAddress = null;
	private String outEwsOauthConnectUrl = null;
	private String outEwsOauthUsername = null;
	private String outEwsOauthSenderName = null;
	private String outEwsOauthEmail = null;
	private String outEwsOauthClientId = null;
	private String outEwsOauthAuthUrl = null;
	private String outEwsOauthTokenUrl = null;
	private String outEwsOauthScope = null;
	/**
	 * The outgoing Graph fields mirror the incoming Graph endpoint, email and Oauth fields, but
	 * have no primary email field.
	 */
	private String outGraphEndpoint = null;
	private String outGraphEmail = null;
	private String outGraphOauthClientId = null;
	private String outGraphOauthAuthUrl = null;
	private String outGraphOauthTokenUrl = null;
	private String outGraphOauthScope = null;
	/**
	 * The SMTP credentials are held as passed and are independent of the outJavaOauth credentials
	 * declared above.
	 */
	private String smtpUserName = null;
	private String smtpPassword = null;
	/**
	 * The parse settings are four independent Strings; the delimiter and sample content are not
	 * applied to each other here.
	 */
	private String parseEnabled = null;
	private String titleString = null;
	private String parseDelimiter = null;
	private String sampleContent = null;
	/**
	 * These three fields come after the parse group, though they belong to the inc and out
	 * families; declaration order does not affect behaviour.
	 */
	private String incEwsOauthPrimaryEmail = null;
	private String incJavaOauthPrimaryEmail = null;
	private String outJavaOauthUsername = null;

	/**
	 * Returns the stored reference, or null if no setter call has happened yet.
	 */
	public String getIncomingMailOption()
	{
		return incomingMailOption;
	}

	public void setIncomingMailOption(String incomingMailOption)
	{
		this.incomingMailOption = incomingMailOption;
	}

	public String getOutgoingMailOption()
	{
		return outgoingMailOption;
	}

	public void setOutgoingMailOption(String outgoingMailOption)
	{
		this.outgoingMailOption = outgoingMailOption;
	}

	public String getMailType()
	{
		return mailType;
	}

	public void setMailType(String mailType)
	{
		this.mailType = mailType;
	}

	public String getIncomingEmailType()
	{
		return incomingEmailType;
	}

	public void setIncomingEmailType(String incomingEmailType)
	{
		this.incomingEmailType = incomingEmailType;
	}

	public String getOutgoingEmailType()
	{
		return outgoingEmailType;
	}

	public void setOutgoingEmailType(String outgoingEmailType)
	{
		this.outgoingEmailType = outgoingEmailType;
	}

	public String getIncJavaOauthProto()
	{
		return incJavaOauthProto;
	}

	public void setIncJavaOauthProto(String incJavaOauthProto)
	{
		this.incJavaOauthProto = incJavaOauthProto;
	}

	public String getOutJavaOauthProto()
	{
		return outJavaOauthProto;
	}

	public void setOutJavaOauthProto(String outJavaOauthProto)
	{
		this.outJavaOauthProto = outJavaOauthProto;
	}

	/**
	 * Returns "" on a new form until setIncAuthType is called.
	 */
	public String getIncAuthType()
	{
		return incAuthType;
	}

	/**
	 * Passing null replaces the "" default, so the getter's non-null result holds only until a
	 * null is set.
	 */
	public void setIncAuthType(String incAuthType)
	{
		this.incAuthType = incAuthType;
	}

	public String getOutAuthType()
	{
		return outAuthType;
	}

	/**
	 * As with the incoming auth type, a null argument here makes getOutAuthType return null from
	 * then on.
	 */
	public void setOutAuthType(String outAuthType)
	{
		this.outAuthType = outAuthType;
	}

	public String getIncEwsOauthGrantType()
	{
		return incEwsOauthGrantType;
	}

	public void setIncEwsOauthGrantType(String incEwsOauthGrantType)
	{
		this.incEwsOauthGrantType = incEwsOauthGrantType;
	}

	public String getIncGraphOauthGrantType()
	{
		return incGraphOauthGrantType;
	}

	public void setIncGraphOauthGrantType(String incGraphOauthGrantType)
	{
		this.incGraphOauthGrantType = incGraphOauthGrantType;
	}

	public String getIncJavaOauthGrantType()
	{
		return incJavaOauthGrantType;
	}

	public void setIncJavaOauthGrantType(String incJavaOauthGrantType)
	{
		this.incJavaOauthGrantType = incJavaOauthGrantType;
	}

	public String getOutEwsOauthGrantType()
	{
		return outEwsOauthGrantType;
	}

	public void setOutEwsOauthGrantType(String outEwsOauthGrantType)
	{
		this.outEwsOauthGrantType = outEwsOauthGrantType;
	}

	public String getOutGraphOauthGrantType()
	{
		return outGraphOauthGrantType;
	}

	public void setOutGraphOauthGrantType(String outGraphOauthGrantType)
	{
		this.outGraphOauthGrantType = outGraphOauthGrantType;
	}

	public String getOutJavaOauthGrantType()
	{
		return outJavaOauthGrantType;
	}

	public void setOutJavaOauthGrantType(String outJavaOauthGrantType)
	{
		this.outJavaOauthGrantType = outJavaOauthGrantType;
	}

	/**
	 * The value is whatever the last setter call left; this class does not use it to pick between
	 * add and edit.
	 */
	public String getAddEmailSetting()
	{
		return addEmailSetting;
	}

	public void setAddEmailSetting(String addEmailSetting)
	{
		this.addEmailSetting = addEmailSetting;
	}

	public String getEditEmailSetting()
	{
		return editEmailSetting;
	}

	public void setEditEmailSetting(String editEmailSetting)
	{
		this.editEmailSetting = editEmailSetting;
	}

	public String getIncJavaOauthClientSecret()
	{
		return incJavaOauthClientSecret;
	}

	/**
	 * Stores the secret reference as given; a later call overwrites it and there is no way to
	 * restore the earlier one.
	 */
	public void setIncJavaOauthClientSecret(String incJavaOauthClientSecret)
	{
		this.incJavaOauthClientSecret = incJavaOauthClientSecret;
	}

	public String getIncEwsOauthClientSecret()
	{
		return incEwsOauthClientSecret;
	}

	public void setIncEwsOauthClientSecret(String incEwsOauthClientSecret)
	{
		this.incEwsOauthClientSecret = incEwsOauthClientSecret;
	}

	public String getOutJavaOauthClientSecret()
	{
		return outJavaOauthClientSecret;
	}

	public void setOutJavaOauthClientSecret(String outJavaOauthClientSecret)
	{
		this.outJavaOauthClientSecret = outJavaOauthClientSecret;
	}

	public String getOutEwsOauthClientSecret()
	{
		return outEwsOauthClientSecret;
	}

	public void setOutEwsOauthClientSecret(String outEwsOauthClientSecret)
	{
		this.outEwsOauthClientSecret = outEwsOauthClientSecret;
	}

	public String getIncGraphOauthClientSecret()
	{
		return incGraphOauthClientSecret;
	}

	public void setIncGraphOauthClientSecret(String incGraphOauthClientSecret)
	{
		this.incGraphOauthClientSecret = incGraphOauthClientSecret;
	}

	public String getOutGraphOauthClientSecret()
	{
		return outGraphOauthClientSecret;
	}

	public void setOutGraphOauthClientSecret(String outGraphOauthClientSecret)
	{
		this.outGraphOauthClientSecret = outGraphOauthClientSecret;
	}

	/**
	 * The returned text is not normalised, so "TRUE" and "true" come back as different values.
	 */
	public String getIncJavaBasicProxyEnabled()
	{
		return incJavaBasicProxyEnabled;
	}

	public void setIncJavaBasicProxyEnabled(String incJavaBasicProxyEnabled)
	{
		this.incJavaBasicProxyEnabled = incJavaBasicProxyEnabled;
	}

	public String getIncJavaOauthProxyEnabled()
	{
		return incJavaOauthProxyEnabled;
	}

	public void setIncJavaOauthProxyEnabled(String incJavaOauthProxyEnabled)
	{
		this.incJavaOauthProxyEnabled = incJavaOauthProxyEnabled;
	}

	public String getIncEwsBasicProxyEnabled()
	{
		return incEwsBasicProxyEnabled;
	}

	public void setIncEwsBasicProxyEnabled(String incEwsBasicProxyEnabled)
	{
		this.incEwsBasicProxyEnabled = incEwsBasicProxyEnabled;
	}

	public String getIncEwsOauthProxyEnabled()
	{
		return incEwsOauthProxyEnabled;
	}

	public void setIncEwsOauthProxyEnabled(String incEwsOauthProxyEnabled)
	{
		this.incEwsOauthProxyEnabled = incEwsOauthProxyEnabled;
	}

	public String getOutJavaBasicProxyEnabled()
	{
		return outJavaBasicProxyEnabled;
	}

	public void setOutJavaBasicProxyEnabled(String outJavaBasicProxyEnabled)
	{
		this.outJavaBasicProxyEnabled = outJavaBasicProxyEnabled;
	}

	public String getOutJavaOauthProxyEnabled()
	{
		return outJavaOauthProxyEnabled;
	}

	public void setOutJavaOauthProxyEnabled(String outJavaOauthProxyEnabled)
	{
		this.outJavaOauthProxyEnabled = outJavaOauthProxyEnabled;
	}

	public String getOutEwsBasicProxyEnabled()
	{
		return outEwsBasicProxyEnabled;
	}

	public void setOutEwsBasicProxyEnabled(String outEwsBasicProxyEnabled)
	{
		this.outEwsBasicProxyEnabled = outEwsBasicProxyEnabled;
	}

	public String getOutEwsOauthProxyEnabled()
	{
		return outEwsOauthProxyEnabled;
	}

	public void setOutEwsOauthProxyEnabled(String outEwsOauthProxyEnabled)
	{
		this.outEwsOauthProxyEnabled = outEwsOauthProxyEnabled;
	}

	public String getIncGraphOauthProxyEnabled()
	{
		return incGraphOauthProxyEnabled;
	}

	public void setIncGraphOauthProxyEnabled(String incGraphOauthProxyEnabled)
	{
		this.incGraphOauthProxyEnabled = incGraphOauthProxyEnabled;
	}

	public String getOutGraphOauthProxyEnabled()
	{
		return outGraphOauthProxyEnabled;
	}

	public void setOutGraphOauthProxyEnabled(String outGraphOauthProxyEnabled)
	{
		this.outGraphOauthProxyEnabled = outGraphOauthProxyEnabled;
	}

	public String getTlsEnabled()
	{
		return tlsEnabled;
	}

	public void setTlsEnabled(String tlsEnabled)
	{
		this.tlsEnabled = tlsEnabled;
	}

	/**
	 * Gives back the raw port text; a caller needing an int must parse it and handle a null or
	 * non-numeric value.
	 */
	public String getIncomingPort()
	{
		return incomingPort;
	}

	public void setIncomingPort(String incomingPort)
	{
		this.incomingPort = incomingPort;
	}

	public String getIncJavaOauthPort()
	{
		return incJavaOauthPort;
	}

	public void setIncJavaOauthPort(String incJavaOauthPort)
	{
		this.incJavaOauthPort = incJavaOauthPort;
	}

	public String getIncJavaOauthTls()
	{
		return incJavaOauthTls;
	}

	public void setIncJavaOauthTls(String incJavaOauthTls)
	{
		this.incJavaOauthTls = incJavaOauthTls;
	}

	public String getFetchInterval()
	{
		return fetchInterval;
	}

	/**
	 * Accepts any String, including null, which returns the property to its initial state.
	 */
	public void setFetchInterval(String fetchInterval)
	{
		this.fetchInterval = fetchInterval;
	}

	public String getDisableNewRequest()
	{
		return disableNewRequest;
	}

	public void setDisableNewRequest(String disableNewRequest)
	{
		this.disableNewRequest = disableNewRequest;
	}

	public String getExceptionList()
	{
		return exceptionList;
	}

	public void setExceptionList(String exceptionList)
	{
		this.exceptionList = exceptionList;
	}

	public String getEnableDebug()
	{
		return enableDebug;
	}

	public void setEnableDebug(String enableDebug)
	{
		this.enableDebug = enableDebug;
	}

	public String getMailDebugPeriodDays()
	{
		return mailDebugPeriodDays;
	}

	/**
	 * No conversion to days happens here; the text is stored as given.
	 */
	public void setMailDebugPeriodDays(String mailDebugPeriodDays)
	{
		this.mailDebugPeriodDays = mailDebugPeriodDays;
	}

	public String getErrorFolderOption()
	{
		return errorFolderOption;
	}

	public void setErrorFolderOption(String errorFolderOption)
	{
		this.errorFolderOption = errorFolderOption;
	}

	public String getErrorFolderName()
	{
		return errorFolderName;
	}

	public void setErrorFolderName(String errorFolderName)
	{
		this.errorFolderName = errorFolderName;
	}

	public String getErrorFolderThreshold()
	{
		return errorFolderThreshold;
	}

	/**
	 * The threshold text is stored without bounds, so a caller comparing counts must parse it
	 * first.
	 */
	public void setErrorFolderThreshold(String errorFolderThreshold)
	{
		this.errorFolderThreshold = errorFolderThreshold;
	}

	public String getErrorNotification()
	{
		return errorNotification;
	}

	public void setErrorNotification(String errorNotification)
	{
		this.errorNotification = errorNotification;
	}

	public String getToEmail()
	{
		return toEmail;
	}

	public void setToEmail(String toEmail)
	{
		this.toEmail = toEmail;
	}

	public String getIncJavaOauthEmail()
	{
		return incJavaOauthEmail;
	}

	public void setIncJavaOauthEmail(String incJavaOauthEmail)
	{
		this.incJavaOauthEmail = incJavaOauthEmail;
	}

	public String getOutgoingTlsEnabled()
	{
		return outgoingTlsEnabled;
	}

	public void setOutgoingTlsEnabled(String outgoingTlsEnabled)
	{
		this.outgoingTlsEnabled = outgoingTlsEnabled;
	}

	public String getOutgoingPort()
	{
		return outgoingPort;
	}

	public void setOutgoingPort(String outgoingPort)
	{
		this.outgoingPort = outgoingPort;
	}

	public String getOutJavaOauthTls()
	{
		return outJavaOauthTls;
	}

	public void setOutJavaOauthTls(String outJavaOauthTls)
	{
		this.outJavaOauthTls = outJavaOauthTls;
	}

	public String getOutJavaOauthPort()
	{
		return outJavaOauthPort;
	}

	public void setOutJavaOauthPort(String outJavaOauthPort)
	{
		this.outJavaOauthPort = outJavaOauthPort;
	}

	public String getRequireAuthentication()
	{
		return requireAuthentication;
	}

	public void setRequireAuthentication(String requireAuthentication)
	{
		this.requireAuthentication = requireAuthentication;
	}

	public String getIncomingHost()
	{
		return incomingHost;
	}

	public void setIncomingHost(String incomingHost)
	{
		this.incomingHost = incomingHost;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getIncJavaOauthHost()
	{
		return incJavaOauthHost;
	}

	public void setIncJavaOauthHost(String incJavaOauthHost)
	{
		this.incJavaOauthHost = incJavaOauthHost;
	}

	public String getIncJavaOauthUsername()
	{
		return incJavaOauthUsername;
	}

	public void setIncJavaOauthUsername(String incJavaOauthUsername)
	{
		this.incJavaOauthUsername = incJavaOauthUsername;
	}

	/**
	 * Returns the password exactly as last set, with no masking.
	 */
	public String getUserPwd()
	{
		return userPwd;
	}

	public void setUserPwd(String userPwd)
	{
		this.userPwd = userPwd;
	}

	public String getIncJavaOauthClientId()
	{
		return incJavaOauthClientId;
	}

	public void setIncJavaOauthClientId(String incJavaOauthClientId)
	{
		this.incJavaOauthClientId = incJavaOauthClientId;
	}

	public String getIncJavaOauthAuthUrl()
	{
		return incJavaOauthAuthUrl;
	}

	public void setIncJavaOauthAuthUrl(String incJavaOauthAuthUrl)
	{
		this.incJavaOauthAuthUrl = incJavaOauthAuthUrl;
	}

	public String getIncJavaOauthTokenUrl()
	{
		return incJavaOauthTokenUrl;
	}

	public void setIncJavaOauthTokenUrl(String incJavaOauthTokenUrl)
	{
		this.incJavaOauthTokenUrl = incJavaOauthTokenUrl;
	}

	public String getIncJavaOauthScope()
	{
		return incJavaOauthScope;
	}

	public void setIncJavaOauthScope(String incJavaOauthScope)
	{
		this.incJavaOauthScope = incJavaOauthScope;
	}

	public String getIncomingEwsUrl()
	{
		return incomingEwsUrl;
	}

	public void setIncomingEwsUrl(String incomingEwsUrl)
	{
		this.incomingEwsUrl = incomingEwsUrl;
	}

	public String getIncomingEwsUsername()
	{
		return incomingEwsUsername;
	}

	public void setIncomingEwsUsername(String incomingEwsUsername)
	{
		this.incomingEwsUsername = incomingEwsUsername;
	}

	public String getIncomingEwsEmailAddress()
	{
		return incomingEwsEmailAddress;
	}

	public void setIncomingEwsEmailAddress(String incomingEwsEmailAddress)
	{
		this.incomingEwsEmailAddress = incomingEwsEmailAddress;
	}

	public String getIncEwsOauthConnectUrl()
	{
		return incEwsOauthConnectUrl;
	}

	public void setIncEwsOauthConnectUrl(String incEwsOauthConnectUrl)
	{
		this.incEwsOauthConnectUrl = incEwsOauthConnectUrl;
	}

	public String getIncEwsOauthUsername()
	{
		return incEwsOauthUsername;
	}

	public void setIncEwsOauthUsername(String incEwsOauthUsername)
	{
		this.incEwsOauthUsername = incEwsOauthUsername;
	}

	public String getIncEwsOauthEmail()
	{
		return incEwsOauthEmail;
	}

	public void setIncEwsOauthEmail(String incEwsOauthEmail)
	{
		this.incEwsOauthEmail = incEwsOauthEmail;
	}

	public String getIncomingEwsPassword()
	{
		return incomingEwsPassword;
	}

	public void setIncomingEwsPassword(String incomingEwsPassword)
	{
		this.incomingEwsPassword = incomingEwsPassword;
	}

	public String getIncEwsOauthAuthUrl()
	{
		return incEwsOauthAuthUrl;
	}

	public void setIncEwsOauthAuthUrl(String incEwsOauthAuthUrl)
	{
		this.incEwsOauthAuthUrl = incEwsOauthAuthUrl;
	}

	public String getIncEwsOauthClientId()
	{
		return incEwsOauthClientId;
	}

	public void setIncEwsOauthClientId(String incEwsOauthClientId)
	{
		this.incEwsOauthClientId = incEwsOauthClientId;
	}

	public String getIncEwsOauthTokenUrl()
	{
		return incEwsOauthTokenUrl;
	}

	public void setIncEwsOauthTokenUrl(String incEwsOauthTokenUrl)
	{
		this.incEwsOauthTokenUrl = incEwsOauthTokenUrl;
	}

	public String getIncEwsOauthScope()
	{
		return incEwsOauthScope;
	}

	public void setIncEwsOauthScope(String incEwsOauthScope)
	{
		this.incEwsOauthScope = incEwsOauthScope;
	}

	public String getIncGraphEndpoint()
	{
		return incGraphEndpoint;
	}

	public void setIncGraphEndpoint(String incGraphEndpoint)
	{
		this.incGraphEndpoint = incGraphEndpoint;
	}

	public String getIncGraphEmail()
	{
		return incGraphEmail;
	}

	public void setIncGraphEmail(String incGraphEmail)
	{
		this.incGraphEmail = incGraphEmail;
	}

	public String getIncGraphOauthClientId()
	{
		return incGraphOauthClientId;
	}

	public void setIncGraphOauthClientId(String incGraphOauthClientId)
	{
		this.incGraphOauthClientId = incGraphOauthClientId;
	}

	public String getIncGraphOauthAuthUrl()
	{
		return incGraphOauthAuthUrl;
	}

	public void setIncGraphOauthAuthUrl(String incGraphOauthAuthUrl)
	{
		this.incGraphOauthAuthUrl = incGraphOauthAuthUrl;
	}

	public String getIncGraphOauthTokenUrl()
	{
		return incGraphOauthTokenUrl;
	}

	public void setIncGraphOauthTokenUrl(String incGraphOauthTokenUrl)
	{
		this.incGraphOauthTokenUrl = incGraphOauthTokenUrl;
	}

	public String getIncGraphOauthScope()
	{
		return incGraphOauthScope;
	}

	public void setIncGraphOauthScope(String incGraphOauthScope)
	{
		this.incGraphOauthScope = incGraphOauthScope;
	}

	/**
	 * Returns null until set, since this field has no default.
	 */
	public String getRetainMailOnServer()
	{
		return retainMailOnServer;
	}

	public void setRetainMailOnServer(String retainMailOnServer)
	{
		this.retainMailOnServer = retainMailOnServer;
	}

	public String getIncGraphPrimaryEmail()
	{
		return incGraphPrimaryEmail;
	}

	public void setIncGraphPrimaryEmail(String incGraphPrimaryEmail)
	{
		this.incGraphPrimaryEmail = incGraphPrimaryEmail;
	}

	public String getOutgoingHost()
	{
		return outgoingHost;
	}

	public void setOutgoingHost(String outgoingHost)
	{
		this.outgoingHost = outgoingHost;
	}

	public String getSenderName()
	{
		return senderName;
	}

	public void setSenderName(String senderName)
	{
		this.senderName = senderName;
	}

	public String getFromEmail()
	{
		return fromEmail;
	}

	public void setFromEmail(String fromEmail)
	{
		this.fromEmail = fromEmail;
	}

	public String getAltOutgoingHost()
	{
		return altOutgoingHost;
	}

	public void setAltOutgoingHost(String altOutgoingHost)
	{
		this.altOutgoingHost = altOutgoingHost;
	}

	public String getOutJavaOauthHost()
	{
		return outJavaOauthHost;
	}

	public void setOutJavaOauthHost(String outJavaOauthHost)
	{
		this.outJavaOauthHost = outJavaOauthHost;
	}

	public String getOutJavaOauthSenderName()
	{
		return outJavaOauthSenderName;
	}

	public void setOutJavaOauthSenderName(String outJavaOauthSenderName)
	{
		this.outJavaOauthSenderName = outJavaOauthSenderName;
	}

	public String getOutJavaOauthEmail()
	{
		return outJavaOauthEmail;
	}

	public void setOutJavaOauthEmail(String outJavaOauthEmail)
	{
		this.outJavaOauthEmail = outJavaOauthEmail;
	}

	public String getOutJavaOauthAltHost()
	{
		return outJavaOauthAltHost;
	}

	public void setOutJavaOauthAltHost(String outJavaOauthAltHost)
	{
		this.outJavaOauthAltHost = outJavaOauthAltHost;
	}

	public String getOutJavaOauthClientId()
	{
		return outJavaOauthClientId;
	}

	public void setOutJavaOauthClientId(String outJavaOauthClientId)
	{
		this.outJavaOauthClientId = outJavaOauthClientId;
	}

	public String getOutJavaOauthAuthUrl()
	{
		return outJavaOauthAuthUrl;
	}

	public void setOutJavaOauthAuthUrl(String outJavaOauthAuthUrl)
	{
		this.outJavaOauthAuthUrl = outJavaOauthAuthUrl;
	}

	public String getOutJavaOauthTokenUrl()
	{
		return outJavaOauthTokenUrl;
	}

	public void setOutJavaOauthTokenUrl(String outJavaOauthTokenUrl)
	{
		this.outJavaOauthTokenUrl = outJavaOauthTokenUrl;
	}

	public String getOutJavaOauthScope()
	{
		return outJavaOauthScope;
	}

	public void setOutJavaOauthScope(String outJavaOauthScope)
	{
		this.outJavaOauthScope = outJavaOauthScope;
	}

	public String getOutgoingEwsUrl()
	{
		return outgoingEwsUrl;
	}

	public void setOutgoingEwsUrl(String outgoingEwsUrl)
	{
		this.outgoingEwsUrl = outgoingEwsUrl;
	}

	public String getOutgoingEwsUsername()
	{
		return outgoingEwsUsername;
	}

	public void setOutgoingEwsUsername(String outgoingEwsUsername)
	{
		this.outgoingEwsUsername = outgoingEwsUsername;
	}

	public String getOutgoingEwsPassword()
	{
		return outgoingEwsPassword;
	}

	public void setOutgoingEwsPassword(String outgoingEwsPassword)
	{
		this.outgoingEwsPassword = outgoingEwsPassword;
	}

	public String getEwsSendersName()
	{
		return ewsSendersName;
	}

	public void setEwsSendersName(String ewsSendersName)
	{
		this.ewsSendersName = ewsSendersName;
	}

	public String getEwsReplyAddress()
	{
		return ewsReplyAddress;
	}

	public void setEwsReplyAddress(String ewsReplyAddress)
	{
		this.ewsReplyAddress = ewsReplyAddress;
	}

	public String getOutEwsOauthConnectUrl()
	{
		return outEwsOauthConnectUrl;
	}

	public void setOutEwsOauthConnectUrl(String outEwsOauthConnectUrl)
	{
		this.outEwsOauthConnectUrl = outEwsOauthConnectUrl;
	}

	public String getOutEwsOauthUsername()
	{
		return outEwsOauthUsername;
	}

	public void setOutEwsOauthUsername(String outEwsOauthUsername)
	{
		this.outEwsOauthUsername = outEwsOauthUsername;
	}

	public String getOutEwsOauthSenderName()
	{
		return outEwsOauthSenderName;
	}

	public void setOutEwsOauthSenderName(String outEwsOauthSenderName)
	{
		this.outEwsOauthSenderName = outEwsOauthSenderName;
	}

	public String getOutEwsOauthEmail()
	{
		return outEwsOauthEmail;
	}

	public void setOutEwsOauthEmail(String outEwsOauthEmail)
	{
		this.outEwsOauthEmail = outEwsOauthEmail;
	}

	public String getOutEwsOauthClientId()
	{
		return outEwsOauthClientId;
	}

	public void setOutEwsOauthClientId(String outEwsOauthClientId)
	{
		this.outEwsOauthClientId = outEwsOauthClientId;
	}

	public String getOutEwsOauthAuthUrl()
	{
		return outEwsOauthAuthUrl;
	}

	public void setOutEwsOauthAuthUrl(String outEwsOauthAuthUrl)
	{
		this.outEwsOauthAuthUrl = outEwsOauthAuthUrl;
	}

	public String getOutEwsOauthTokenUrl()
	{
		return outEwsOauthTokenUrl;
	}

	public void setOutEwsOauthTokenUrl(String outEwsOauthTokenUrl)
	{
		this.outEwsOauthTokenUrl = outEwsOauthTokenUrl;
	}

	public String getOutEwsOauthScope()
	{
		return outEwsOauthScope;
	}

	public void setOutEwsOauthScope(String outEwsOauthScope)
	{
		this.outEwsOauthScope = outEwsOauthScope;
	}

	public String getOutGraphEndpoint()
	{
		return outGraphEndpoint;
	}

	public void setOutGraphEndpoint(String outGraphEndpoint)
	{
		this.outGraphEndpoint = outGraphEndpoint;
	}

	public String getOutGraphEmail()
	{
		return outGraphEmail;
	}

	public void setOutGraphEmail(String outGraphEmail)
	{
		this.outGraphEmail = outGraphEmail;
	}

	public String getOutGraphOauthClientId()
	{
		return outGraphOauthClientId;
	}

	public void setOutGraphOauthClientId(String outGraphOauthClientId)
	{
		this.outGraphOauthClientId = outGraphOauthClientId;
	}

	public String getOutGraphOauthAuthUrl()
	{
		return outGraphOauthAuthUrl;
	}

	public void setOutGraphOauthAuthUrl(String outGraphOauthAuthUrl)
	{
		this.outGraphOauthAuthUrl = outGraphOauthAuthUrl;
	}

	public String getOutGraphOauthTokenUrl()
	{
		return outGraphOauthTokenUrl;
	}

	public void setOutGraphOauthTokenUrl(String outGraphOauthTokenUrl)
	{
		this.outGraphOauthTokenUrl = outGraphOauthTokenUrl;
	}

	public String getOutGraphOauthScope()
	{
		return outGraphOauthScope;
	}

	public void setOutGraphOauthScope(String outGraphOauthScope)
	{
		this.outGraphOauthScope = outGraphOauthScope;
	}

	public String getSmtpUserName()
	{
		return smtpUserName;
	}

	public void setSmtpUserName(String smtpUserName)
	{
		this.smtpUserName = smtpUserName;
	}

	/**
	 * Returns the SMTP password exactly as last set.
	 */
	public String getSmtpPassword()
	{
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword)
	{
		this.smtpPassword = smtpPassword;
	}

	public String getParseEnabled()
	{
		return parseEnabled;
	}

	public void setParseEnabled(String parseEnabled)
	{
		this.parseEnabled = parseEnabled;
	}

	public String getTitleString()
	{
		return titleString;
	}

	public void setTitleString(String titleString)
	{
		this.titleString = titleString;
	}

	public String getParseDelimiter()
	{
		return parseDelimiter;
	}

	/**
	 * The delimiter is stored verbatim, so leading or trailing spaces stay part of the value.
	 */
	public void setParseDelimiter(String parseDelimiter)
	{
		this.parseDelimiter = parseDelimiter;
	}

	public String getSampleContent()
	{
		return sampleContent;
	}

	/**
	 * The sample content is stored whole; this class does not parse it with the delimiter.
	 */
	public void setSampleContent(String sampleContent)
	{
		this.sampleContent = sampleContent;
	}

	public String getIncEwsOauthPrimaryEmail()
	{
		return incEwsOauthPrimaryEmail;
	}

	public void setIncEwsOauthPrimaryEmail(String incEwsOauthPrimaryEmail)
	{
		this.incEwsOauthPrimaryEmail = incEwsOauthPrimaryEmail;
	}

	public String getIncJavaOauthPrimaryEmail()
	{
		return incJavaOauthPrimaryEmail;
	}

	public void setIncJavaOauthPrimaryEmail(String incJavaOauthPrimaryEmail)
	{
		this.incJavaOauthPrimaryEmail = incJavaOauthPrimaryEmail;
	}

	public String getOutJavaOauthUsername()
	{
		return outJavaOauthUsername;
	}

	/**
	 * Like every setter here, this overwrites only its own field and leaves the matching
	 * incJavaOauthUsername untouched.
	 */
	public void setOutJavaOauthUsername(String outJavaOauthUsername)
	{
		this.outJavaOauthUsername = outJavaOauthUsername;
	}
}
