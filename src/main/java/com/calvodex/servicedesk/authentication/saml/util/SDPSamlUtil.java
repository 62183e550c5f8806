/*
 * Manages SAML single sign-on settings for the service desk. It reads and writes the SAMLSP,
 * SAMLIDP, SDSamlFieldMap and AUTHCONFIG rows, builds the JSON the admin screens show, validates
 * uploaded IdP certificates and ACS URLs, and switches AUTH_MODE between SAML and GENERAL. The
 * shared instance comes from getInstance and may be a subclass supplied by ServiceDeskUtil. The
 * base protected hooks (getSPCriteria, getIDPCriteria, getIdFromRequest and others) return null,
 * so the base class works on whole tables. Static flags, mirrored in the external cache, carry
 * warnings from updateCorrectSPDetails to getInfoWarningMessages. Every write is followed by
 * populateAuditHistoryForSamlConfig, which turns old DataObjects and new-value maps into admin
 * audit entries.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.authentication.saml.action.SamlAction;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.UserDefaultField;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPSamlUtil {

	private static Logger logger = Logger.getLogger(SDPSamlUtil.class.getName());
	public static final String ACSURL = "SamlResponseServlet";
	/**
	 * Servlet name appended to the web URL to build the single logout (SLS) URL in createSPRow and
	 * updateCorrectSPDetails.
	 */
	public static final String SLSURL = "SamlLogoutResponseServlet";
	/**
	 * getSPProperties offers this link when no SP certificate is stored yet, and the other link
	 * once one exists.
	 */
	private static final String GENERATE_CERTIFICATE_LINK = "/Saml.do?method=generateCertificate";
	public static final String GET_CERTIFICATE_LINK = "/Saml.do?method=getCertificate";
	public static final String SP_CERTIFICATE_FILE = "sdp_public.cer";
	public static final String SP_METADATA_FILE = "metadata.xml";
	/**
	 * Serves as the audit module name, as the key of the enable and disable audit entries, and as
	 * an i18n map key. getEditedEntries never looks up an old value for this key.
	 */
	protected static final String SAMLENTITY = "saml_auth";
	/**
	 * Request parameters that checkIsNullOrEmpty requires to be present and non-empty when an IdP
	 * is saved. It skips "logouturl", so only the other three are mandatory.
	 */
	private static final ArrayList<String> PARAMS_LIST = new ArrayList<String>();
	/**
	 * Signature algorithms that addIdP accepts. Any other submitted value is rejected before
	 * anything is written.
	 */
	private static final ArrayList<String> ALGO = new ArrayList<String>();
	/**
	 * Maps a NameID format URN to its display label. addIdP accepts only these keys, and
	 * getEditedEntries swaps stored URNs for labels so that history shows readable values.
	 */
	private static final Properties NAMEID_FORMATS = new Properties();
	/**
	 * Maps column names, audit keys and user field names to resource-bundle keys. History
	 * rendering and the history search field list use it to turn stored names into localized
	 * labels.
	 */
	private static final HashMap<String, String> FIELDNAME_VS_I18NMAP = new HashMap<String, String>();
	/**
	 * Set by updateCorrectSPDetails when the SP URLs are rewritten. getInfoWarningMessages reads
	 * it, shows the ACS warning once, and then resets it, both here and in the external cache.
	 */
	private static Boolean acsurl_changed;
	/**
	 * Works like acsurl_changed, but is set when the URL rewrite came from the "SSP" caller. It
	 * produces a different warning message.
	 */
	private static Boolean changeFromSSP;
	/**
	 * Result of checkSamlCssInCustomizedLoginPage, read by hasSamlCssExists. It is true when the
	 * custom login page carries all SAML CSS selectors or when there is no custom page.
	 */
	private static Boolean saml_css_exists;
	public static final String SPMETASERVLET = "/servlet/SamlMetaServlet";
	public static String troubleshoot = "https://help.vendor.example/saml-authentication$troubleshoot";
	protected static String customLoginTroubleshoot = "https://help.vendor.example/saml-authentication$misalign";
	protected static String newUserLoginTroubleshoot = "https://help.vendor.example/saml-authentication$adduser";
	/**
	 * A certificate whose expiry is this many whole days away or fewer is reported as expiring
	 * soon by getIDPCertExpiryInfo.
	 */
	protected static final int IDP_CERT_EXPIRY_WARNING_DAYS = 30;

	static{
		// Static initializers run in textual order, so these tables and the CSS check are ready
		// before the INSTANCE block below creates the singleton.
		ALGO.add("RSA_SHA256");
		ALGO.add("RSA_SHA384");
		ALGO.add("RSA_SHA512");
		
		NAMEID_FORMATS.setProperty("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "Unspecified");
		NAMEID_FORMATS.setProperty("urn:oasis:names:tc:SAML:2.0:nameid-format:transient", "Transient");
		NAMEID_FORMATS.setProperty("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", "Persistent");
		NAMEID_FORMATS.setProperty("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", "Email Address");

		// Runs once at class load, so whether the ACCOUNT field label is present depends on the
		// license at that moment.
		loadFieldNameVsI18nMap();
		
		PARAMS_LIST.add("loginurl");
		PARAMS_LIST.add("logouturl");
		PARAMS_LIST.add("algorithm");
		PARAMS_LIST.add("name_id_format");
		// Scans the custom login page once at class load and caches the result. Later edits to
		// that page are only seen if this method is called again.
		checkSamlCssInCustomizedLoginPage();
	}

	protected static SDPSamlUtil INSTANCE = null;

	static {
		try {
			// Asks ServiceDeskUtil for a registered "SAMLUtil" implementation, which may be a
			// subclass overriding the protected hooks. Any exception is logged and does not stop
			// class loading.
			INSTANCE = (SDPSamlUtil) ServiceDeskUtil.getUtilClassInstance("SAMLUtil", null);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while creating SDPSamlUtil instance", ex);
		}
		// If no implementation was registered, or creating it failed, this falls back to the base
		// class. As a result, getInstance returns a non-null object once the class has loaded.
		if(INSTANCE == null) {
			INSTANCE = new SDPSamlUtil();
		}
	}

	/**
	 * Protected, so instances come only from the static block or from subclasses.
	 */
	protected SDPSamlUtil() {
		logger.log(Level.INFO, "Inside sdpsamlutil constructor");
	}

	public static SDPSamlUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Fills the label map. Both hide_login_form and collapse_login_form map to the same bundle
	 * key. User default fields are added except PASSWORD, and ACCOUNT is added only for MSP or SCP
	 * licenses.
	 */
	private static void loadFieldNameVsI18nMap() {
		FIELDNAME_VS_I18NMAP.put("SSO_URL", "saml.loginurl");
		FIELDNAME_VS_I18NMAP.put("SLO_URL", "saml.logouturl");
		FIELDNAME_VS_I18NMAP.put("ALGORITHM", "saml.algorithm");
		FIELDNAME_VS_I18NMAP.put("NAME_ID_FORMAT","saml.nameidformat");
		FIELDNAME_VS_I18NMAP.put("IDPCERTIFICATE", "saml.certificate");
		FIELDNAME_VS_I18NMAP.put("ACS_URL", "saml.acsurl");
		FIELDNAME_VS_I18NMAP.put("SLS_URL", "saml.slsurl");
		FIELDNAME_VS_I18NMAP.put("SPCERTIFICATE", "saml.certfile");
		FIELDNAME_VS_I18NMAP.put("samlidp", "saml.samlidp.conf");
		FIELDNAME_VS_I18NMAP.put("samlsp", "saml.samlsp.conf");
		FIELDNAME_VS_I18NMAP.put("saml_auth", "saml.title");
		FIELDNAME_VS_I18NMAP.put("hide_login_form", "loginform.collapse");
		FIELDNAME_VS_I18NMAP.put("collapse_login_form", "loginform.collapse");
		FIELDNAME_VS_I18NMAP.put("samlspcer", "saml.samlsp.cer.conf");
		for (UserDefaultField field: UserDefaultField.values()) {
			if(!field.equals(UserDefaultField.PASSWORD) && !field.equals(UserDefaultField.ACCOUNT)) {
				FIELDNAME_VS_I18NMAP.put(field.fieldName(), field.displayKey());
			}
		}
		if (ServiceDeskUtil.isMSPOrSCP()) {
			FIELDNAME_VS_I18NMAP.put(UserDefaultField.ACCOUNT.fieldName(), UserDefaultField.ACCOUNT.displayKey());
		}

	}


	/**
	 * Builds the whole settings payload for the admin page: help link, warnings, SP and IdP
	 * details, field mappings, enabled state, the SameSite flag, the login-form collapse flag and
	 * dynamic user addition. Sections that come back null are left out, and each status lookup
	 * that fails is logged and skipped without failing the response.
	 */
	public JSONObject getSamlProperties(long id, SDResourceBundle bnd) {
		logger.log(Level.INFO, "Going to get SAML properties");
		JSONObject samlObj = new JSONObject();
		// The field starts with a non-null value, so a build-specific link is chosen only after
		// troubleshoot has been set to null. An asset build takes precedence over an SCP license.
		if (troubleshoot == null) {
			troubleshoot = "https://help.vendor.example/saml-authentication$troubleshoot";
			try {
				if (ServiceDeskUtil.getInstance().isAssetBuild()) {
					// AE help link
					troubleshoot = "https://assets-help.vendor.example/saml-authentication.html#troubleshoot";
				} else if (ServiceDeskUtil.isSCPLicense()) {
					troubleshoot = "https://support-help.vendor.example/saml-authentication#Troubleshooting";
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while getting build info: ", e);
			}
		}
		samlObj.put("troubleshoot", troubleshoot);
		// Runs before getInfoWarningMessages, so an SP URL rewrite detected now raises its warning
		// in this same response.
		updateCorrectSPDetails();

		JSONObject infoMessages = getInfoWarningMessages();
		if(infoMessages.length()>0) {
			samlObj.put("infoMessages", infoMessages);
		}

		JSONObject samlSP = getSPProperties(bnd, id);
		JSONObject samlIDP = getIDPProperties(id);

        // Under an MSP license the incoming mapping id is replaced by the IdP row's own ID,
        // because field-map rows are keyed by SAMLIDP. For example, mapping id 5 whose IdP reports
        // "12" gives field maps for IdP 12. The ID arrives as a string and is parsed back here.
        if (ServiceDeskUtil.isMSPLicense() && samlIDP != null && samlIDP.get("id") != null) {
            id = Long.parseLong(samlIDP.get("id")+"");
        }
		JSONObject samlFieldMapJson = getFieldMapJson(id, bnd);

		boolean samlEnabled = false;
		try {
			// If the status cannot be read, it is logged and reported as disabled.
			samlEnabled = SamlUtil.isSamlEnabled();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while trying to get saml status", ex);
		}
		samlObj.put("enabled", samlEnabled);

		// Add SameSite warning check
		String sameSiteForClient = SecurityUtil.getInstance().getSameSiteValue(false);
		// True whenever a SameSite value is set and is not "None" in any case. For example, "Lax"
		// gives true, while "none" or null gives false.
		samlObj.put("show_samesite_warning", sameSiteForClient != null && !"None".equalsIgnoreCase(sameSiteForClient));
		
        // Add hide login form status
        try {
            Boolean hideLoginForm = AuthenticationUtil.canCollapseLoginForm();
            samlObj.put("hide_login_form", hideLoginForm);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to get canCollapseLoginForm", ex);
        }

		if(samlSP != null) {
			samlObj.put("samlsp", samlSP);
		}
		if(samlIDP != null) {
			samlObj.put("samlidp", samlIDP);
		}
		if(samlFieldMapJson != null) {
			samlObj.put("samlfieldmaps", samlFieldMapJson);
		}
        try {
            samlObj.put("dynamicUserAddition", ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking is dynamic user addition enabled", e);
        }
        logger.log(Level.FINE, "Saml Properties json :::{0}", samlObj);
		return samlObj;
	}

	/**
	 * Returns {sdFieldName: {value, import}} for one IdP, read from the cache entry
	 * "SAML_FIELD_MAP" keyed by IdP id. On a miss, it builds the JSON from the SDSamlFieldMap rows
	 * and caches it, registering the entry against that table. If building fails, the JSON built
	 * so far is returned without being cached, so the next call queries again.
	 */
	public static JSONObject getSamlFieldMapFromCache(Long samlIdpId) throws Exception {
		JSONObject finalJson = (JSONObject) CacheUtil.getFromCache("SAML_FIELD_MAP", samlIdpId);
		if (finalJson == null) {
			try {
				finalJson = new JSONObject();
				Set<String> udfFieldNames = UserImportUtil.getUdfAliasMap().keySet();
				Criteria idpIdCriteria = new Criteria(Column.getColumn("SDSamlFieldMap", "SAMLIDP"), samlIdpId, QueryConstants.EQUAL);
				DataObject dataObject = DataAccessUtil.getInstance().get("SDSamlFieldMap", idpIdCriteria);
				Iterator iterator = dataObject.getRows("SDSamlFieldMap");
				while(iterator.hasNext()) {
					Row fieldRow = (Row) iterator.next();
					String fieldName = fieldRow.getString("SDFIELDNAME");
					// A user-defined field mapping is kept only while its "udf_" name is still in
					// the alias map, so mappings of removed user fields disappear. Names without
					// that prefix are always kept.
					if (!fieldName.startsWith("udf_") || udfFieldNames.contains(fieldName)) {
						JSONObject fieldJson = new JSONObject();
						fieldJson.put("value", fieldRow.getString("SAMLFIELDNAME"));
						fieldJson.put("import", fieldRow.getBoolean("IMPORT"));
						finalJson.put(fieldName, fieldJson);
					}
				}
				CacheUtil.addToCache("SAML_FIELD_MAP", samlIdpId, finalJson, Collections.singletonList("SDSamlFieldMap"));
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while getting samlfieldmap from cache", e);
			}
		}
		return finalJson;
	}

	/**
	 * True only when the IdP has a mapping for the field and that mapping's import flag is true. A
	 * missing mapping counts as not enabled.
	 */
	private static boolean isFieldEnabled(Long idpId, String fieldName) throws Exception {
		JSONObject mapping = getSamlFieldMapFromCache(idpId);
		boolean mapped = false;
		if(mapping.has(fieldName)) {
			mapped = mapping.getJSONObject(fieldName).optBoolean("import");
		}
		return mapped;
	}

	public static String getIdpFieldName(long idpId, String sdpFieldName) throws Exception {
		JSONObject fieldMap = getSamlFieldMapFromCache(idpId);
		// getJSONObject throws when the field has no mapping, so callers must handle an unmapped
		// field as an exception.
		return fieldMap.getJSONObject(sdpFieldName).getString("value");
	}

	public static String getIdpClaimValue(long idpId, Map<String, List<String>> attributes, String sdFieldName) throws Exception {
		return getIdpClaimValue(idpId, attributes, sdFieldName, true);
	}

	/**
	 * For an optional field (mandatory false), a disabled or missing mapping returns null before
	 * any lookup. A mandatory field is looked up even when import is off. When the attribute has
	 * several values, the first is returned. When it is missing or empty, a mandatory field throws
	 * and an optional one returns null.
	 */
	public static String getIdpClaimValue(long idpId, Map<String, List<String>> attributes, String sdFieldName, boolean mandatory) throws Exception {
		if(!mandatory && !isFieldEnabled(idpId, sdFieldName)) {
			return null;
		}
		String idpFieldName = getIdpFieldName(idpId, sdFieldName);
		List<String> values = attributes.get(idpFieldName);
		if(values != null && values.size() > 0) {
			return values.get(0);
		}
		if(mandatory) {
			throw new Exception(idpFieldName + " for " + sdFieldName + " was not found in the attributes");
		}
		return null;
	}

	/**
	 * Takes the ID of the first SAMLIDP row read without a filter. It returns -1 when the table is
	 * empty, which callers must treat as "no IdP".
	 */
	public static long getPrimaryIdpId() throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().get("SAMLIDP", (Criteria) null);
		if(!dataObject.isEmpty()) {
			return dataObject.getFirstRow("SAMLIDP").getLong("ID");
		}
		return -1;
	}
	
	/**
	 * Builds the mapping editor JSON: "default_fields" holds the user default fields and
	 * "additional_fields" holds user-defined fields with their mapped attribute and import flag.
	 * "additional_fields_url" points to where such fields are created when none qualify. Any
	 * exception returns whatever was assembled so far.
	 */
	private JSONObject getFieldMapJson(long idpId, SDResourceBundle bnd) {
		JSONObject finalJson = new JSONObject();
		try {
			JSONObject samlFieldMap = getSamlFieldMapFromCache(idpId);
			JSONArray defaultPropsJson = new JSONArray();
			for (UserDefaultField field : UserDefaultField.values()) {
				JSONObject outputFieldJson = new JSONObject();

				// PASSWORD is never mappable. LOGIN_NAME is flagged mandatory so the editor marks
				// it as required.
				if (field == UserDefaultField.PASSWORD) {
					continue;
				} else if (field == UserDefaultField.LOGIN_NAME) {
					outputFieldJson.put("mandatory", true);
				}


				JSONObject fieldJson = samlFieldMap.optJSONObject(field.fieldName());
				// Includes every field except ACCOUNT when the license is neither MSP nor SCP.
				// This matches the condition under which ACCOUNT has a label in
				// FIELDNAME_VS_I18NMAP.
				if(!(!ServiceDeskUtil.isMSPOrSCP()
						&& field.fieldName().equals(UserDefaultField.ACCOUNT.fieldName()))) {
					outputFieldJson.put("key", field.fieldName());
					outputFieldJson.put("name", bnd.getString(FIELDNAME_VS_I18NMAP.get(field.fieldName())));
					outputFieldJson.put("value", fieldJson != null? fieldJson.getString("value") : "");
					// A field with no stored mapping is shown with an empty value and disabled.
					outputFieldJson.put("enabled", fieldJson != null && fieldJson.getBoolean("import"));
					defaultPropsJson.put(outputFieldJson);
				}

			}
			finalJson.put("default_fields", defaultPropsJson);

			JSONArray additionalFieldsJson = new JSONArray();
			Map<String, String> udfAliasMap = UserImportUtil.getUdfAliasMap();
			if(udfAliasMap.size() > 0) {
				for (String fieldName : udfAliasMap.keySet()) {
					JSONObject outputFieldJson = new JSONObject();

					try {
						APIRequest apiCFGetResponse;
						// One API call per user-defined field to learn its type. A field whose
						// lookup throws is logged and left out, rather than failing the whole
						// list.
						apiCFGetResponse = SDPAPIUtil.invokeAPICall("udf_field", UserImportUtil.getAttributeId(fieldName), EntityOperation.GET, null, null, false, null);
						JSONObject apiCFResultJSON = apiCFGetResponse.er.getResultJSON(EntityOperation.GET).getJSONObject("udf_field");

						String fieldType = apiCFResultJSON.getString("field_type");
						// Date/Time and Multi Line fields cannot be mapped to SAML attributes
						// here, so they are skipped.
						if ("Date/Time".equals(fieldType) || "Multi Line".equals(fieldType)) {
							continue;
						}
					}
					catch (Exception e){
						logger.log(Level.SEVERE, "Exception occurred while getting udf", e);
						continue;
					}

					JSONObject fieldJson = samlFieldMap.optJSONObject(fieldName);

					outputFieldJson.put("key", fieldName);
					outputFieldJson.put("name", udfAliasMap.get(fieldName));
					outputFieldJson.put("value", fieldJson != null? fieldJson.getString("value"): "");
					outputFieldJson.put("enabled", fieldJson != null && fieldJson.getBoolean("import"));
					additionalFieldsJson.put(outputFieldJson);
				}

				finalJson.put("additional_fields",additionalFieldsJson);
			}

			// Checked after filtering, so the creation link is also added when user fields exist
			// but all of them were skipped. The target path depends on whether an MDH setup is
			// active.
			if(additionalFieldsJson.length() == 0){
				finalJson.put("additional_fields_url", MDHSettings.getInstance().isMDHSetup() ? "/ESM.do?type=users-udf" : "/app#/admin/additional-fields/user");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting field map json", ex);
		}
		return finalJson;
	}

	/**
	 * Returns {"warning": [...], "info": [...]} for the settings page and omits empty arrays.
	 * Because the arrays are attached only at the end, an exception anywhere returns an empty
	 * object.
	 */
	public JSONObject getInfoWarningMessages() {
		JSONObject infoWarningObj = new JSONObject();
		JSONArray warning = new JSONArray();
		JSONArray info = new JSONArray();

		try {
			SDResourceBundle bnd = new SDResourceBundle(
					ServiceDeskUtil.getInstance().getUserId());
			// A value in the external cache overrides the static field, and null falls back to
			// false. The same pattern follows for the SSP flag.
			Boolean acsurlChanged_fromCache = (Boolean) ExternalCacheRepositoryImpl.getInstance()
					.getFromCache("SDPSAMLUTIL_ACSURL_CHANGED");
			if(acsurlChanged_fromCache != null) {
				acsurl_changed = acsurlChanged_fromCache;
			}
			if (acsurl_changed == null) {
				acsurl_changed = false;
			}
			Boolean changeFromSSP_fromCache = (Boolean) ExternalCacheRepositoryImpl.getInstance()
					.getFromCache("SDPSAMLUTIL_CHANGEFROMSSP");
			if(changeFromSSP_fromCache != null) {
				changeFromSSP = changeFromSSP_fromCache;
			}
			if (changeFromSSP == null) {
				changeFromSSP = false;
			}
			// Only one SP-change warning is shown per call. The ACS change takes precedence over a
			// change from SSP.
			if (acsurl_changed) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("message", bnd.getString("saml.sp.warning"));
				warning.put(jsonObject);
			}
			else if (changeFromSSP) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("message", bnd.getString("saml.sp.ssp.warning"));
				warning.put(jsonObject);
			}
			// Both flags are cleared locally and in the cache right after being read, so each
			// warning appears on one page load only.
			acsurl_changed = false;
			ExternalCacheRepositoryImpl.getInstance().addToCache("SDPSAMLUTIL_ACSURL_CHANGED",
					acsurl_changed);
			changeFromSSP = false;
			ExternalCacheRepositoryImpl.getInstance().addToCache("SDPSAMLUTIL_CHANGEFROMSSP", changeFromSSP);

			if (SDDataManager.getInstance().isDemoBuild()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("message", bnd.getString("saml.enable.demo"));
				info.put(jsonObject);
			}

			// Add SameSite warning if applicable
			String sameSiteValue = SecurityUtil.getInstance().getSameSiteValue(false);
			if (sameSiteValue != null && !"None".equalsIgnoreCase(sameSiteValue)) {
				JSONObject jsonObject = new JSONObject();
				String alertLink = "<a href='https://help.vendor.example/configurations/helpdesk/troubleshootingmailserver$samesite-cookie-attribute-issue' target='_blank' rel=\"noopener noreferrer\" class='text-link'>"+bnd.getString("sdp.admin.dcconfig.tools.knowmore")+"</a>";
				// The message takes two arguments: the localized SAML mode title and an HTML "know
				// more" link that the page renders.
				jsonObject.put("message", bnd.getString("auth.warning.samesite", new String[] {bnd.getString("sso.mode.title", new Object[] { bnd.getString("saml.entity") }),alertLink}));
				warning.put(jsonObject);
			}
			// The remaining notices only matter while SAML is active: one about dynamic user
			// addition, and one when the custom login page lacks the SAML CSS.
			if (SamlUtil.isSamlEnabled()) {
				if (ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("message", bnd.getString("sso.dynamic.message", new Object[] { bnd.getString("saml.fields.title")}));
					JSONObject link = new JSONObject();
					link.put("name", bnd.getString("sdp.admin.dcconfig.tools.knowmore"));
					link.put("url", newUserLoginTroubleshoot);
					jsonObject.put("link", link);
					warning.put(jsonObject);
				}

				if (!hasSamlCssExists()) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("message", bnd.getString("saml.logincustom.message"));
					JSONObject link = new JSONObject();
					link.put("name", bnd.getString("sdp.admin.dcconfig.tools.knowmore"));
					// Same reset pattern as troubleshoot: a build-specific link is chosen only
					// after the field has been set to null.
					if (customLoginTroubleshoot == null) {
						customLoginTroubleshoot = "https://help.vendor.example/saml-authentication$misalign";
						if (ServiceDeskUtil.getInstance().isAssetBuild()) {
							// AE help link
							customLoginTroubleshoot = "https://assets-help.vendor.example/saml-authentication.html#misalign";
						}
					}
					link.put("url", customLoginTroubleshoot);
					jsonObject.put("link", link);
					warning.put(jsonObject);
				}
			}
			if (warning.length() > 0) {
				infoWarningObj.put("warning", warning);
			}
			if (info.length() > 0) {
				infoWarningObj.put("info", info);
			}

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting info warning messages", ex);
		}
		return infoWarningObj;
	}

	/**
	 * Protected so that a subclass can supply its own check. The base version returns the flag set
	 * by checkSamlCssInCustomizedLoginPage.
	 */
	protected boolean hasSamlCssExists() {
		return saml_css_exists;
	}

	public JSONObject getSPProperties(SDResourceBundle bnd){
		return getSPProperties(bnd, null);
	}
	/**
	 * Returns the SP section: entity id, ACS URL, optional alternate ACS URLs, SLS URL, plus
	 * certificate and metadata entries. It returns null when there is no SP row or when anything
	 * throws.
	 */
	public JSONObject getSPProperties(SDResourceBundle bnd, Long mappingId) {
		logger.log(Level.INFO, "Going to get SP properties {0}", mappingId);
		JSONObject samlSP = null;
		try {
			Criteria idCrit = getSPCriteria(mappingId);

			DataObject samlDO = DataAccessUtil.getInstance().get("SAMLSP", idCrit);
			if (!samlDO.isEmpty()) {
				Row spRow = samlDO.getRow("SAMLSP");
				if (spRow != null) {
					samlSP = new JSONObject();

					JSONObject entity = new JSONObject();
					entity.put("value", spRow.get("ENTITY_ID") + "");
					samlSP.put("entityid", entity);

					String acsUrl = spRow.get("ACS_URL")+"";
					if(acsUrl.contains(",")) {
						int commaIndex = acsUrl.indexOf(",");
						String addAcsUrl = acsUrl.substring(commaIndex + 1);
						samlSP.put("alt_acs_url", new JSONObject().put("value", addAcsUrl));
						acsUrl = acsUrl.substring(0, commaIndex);
					}
					samlSP.put("acs_url", new JSONObject().put("value", acsUrl));

					JSONObject sls = new JSONObject();
					sls.put("value", spRow.get("SLS_URL") + "");
					samlSP.put("sls_url", sls);

                    JSONObject meta = new JSONObject();
					JSONObject cer = new JSONObject();
					// checkForCertificateExists returns "true", "false" or "" as a string, and
					// only "true" parses to true. Without a certificate, the entries carry the
					// generate-certificate prompt instead of download links.
					if (Boolean.parseBoolean(checkForCertificateExists(null))) {
						cer.put("value", SP_CERTIFICATE_FILE);
						cer.put("link", GET_CERTIFICATE_LINK);
						meta.put("value", SP_METADATA_FILE);
						meta.put("link", getSPMetaDataLink(mappingId));
					} else {
						cer.put("value", bnd.getString("saml.certificate.generate"));
						cer.put("link", GENERATE_CERTIFICATE_LINK);
						meta.put("value",  bnd.getString("saml.meta.generate.msg"));
					}
					samlSP.put("spcertificate", cer);
					samlSP.put("metadata", meta);
				}
			}
			logger.log(Level.FINE, "SP properties are :: {0}", samlSP);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occured while getting details about SP", ex);
			samlSP = null;
		}
		return samlSP;
	}

	/**
	 * Hook for the metadata download link. The base version ignores the id and returns the fixed
	 * servlet path.
	 */
	protected String getSPMetaDataLink(Long mappingID){
		return SPMETASERVLET;
	}

	public boolean canCreateUserForEmail() {
		return false;
	}

	/**
	 * Hook for selecting one SP row. The base version returns null, the same criteria the other
	 * queries in this class pass when they read the whole SAMLSP table.
	 */
	protected Criteria getSPCriteria(Long mappingId) throws Exception {
		return null;
	}

	private JSONObject getIDPProperties(){
		return null;
	}

	/**
	 * Hook called by addIdP after the IdP row is saved. The base version does nothing.
	 */
	public void addMappingDetails(HttpServletRequest request, Long idpId) throws Exception {
	}

	/**
	 * Treats the argument as a mapping id. addIdP instead calls the private form with false,
	 * passing an IdP id.
	 */
	public JSONObject getIDPProperties(Long mappingId) {
		return getIDPProperties(mappingId, true);
	}


	/**
	 * Returns id, login_url, logout_url, algorithm, parsed certificate attributes and
	 * name_id_format. Values are built by string concatenation, so a null column shows as "null".
	 * It returns null when no row matches or on any exception.
	 */
	private JSONObject getIDPProperties(Long id, boolean ismappingid) {
		logger.log(Level.INFO, "Going to get IDP properties");
		JSONObject samlIDP = null;
		try {
			Criteria idCrit = getIDPCriteria(id, ismappingid);

			DataObject samlDO = DataAccessUtil.getInstance().get("SAMLIDP", idCrit);
			if (!samlDO.isEmpty()) {
				Row idpRow = samlDO.getRow("SAMLIDP");
				if (idpRow != null) {
					samlIDP = new JSONObject();
					samlIDP.put("id", idpRow.get("ID") + "");
					samlIDP.put("login_url", idpRow.get("SSO_URL") + "");
					samlIDP.put("logout_url", idpRow.get("SLO_URL") + "");
					samlIDP.put("algorithm", idpRow.get("ALGORITHM") + "");
					samlIDP.put("certificate", getCertificateAttributes(idpRow.get("CERTIFICATE") + ""));
					samlIDP.put("name_id_format", idpRow.get("NAME_ID_FORMAT") + "");
				}
			}
			logger.log(Level.FINE, "idp properties are :: {0}", samlIDP);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while getting details about IDP", ex);
			samlIDP = null;
		}

		return samlIDP;
	}
	
	/**
	 * Hook for choosing the IdP row. ismappingid says whether the id is a mapping id or an IdP id.
	 * The base version ignores both and returns null.
	 */
	protected Criteria getIDPCriteria(Long mappingId, boolean ismappingid) throws Exception {
		return null;
	}

	/**
	 * Returns JSONObject with "expiringSoon" (boolean), "expired" (boolean), and
	 * "daysRemaining" (long) if the earliest expiring enabled SAML IdP cert expires soon or is already expired.
	 * Returns an empty JSONObject if cert is healthy or cannot be parsed.
	 * The expiry timestamp is cached.
	 */
	public JSONObject getIDPCertExpiryInfo() {
		JSONObject expiryInfo = new JSONObject();
		try {
			// Try to get the minimum expiry timestamp from cache first
			Long mostRecentExpiry = (Long) ExternalCacheRepositoryImpl.getInstance()
					.getFromCache("SDPSAMLUTIL_IDP_CERT_EXPIRY");

			// On a cache miss, every enabled IdP certificate is parsed and the earliest notAfter
			// is kept in mostRecentExpiry. Blank certificates are skipped, and certificates that
			// fail to parse are logged and skipped.
			if (mostRecentExpiry == null) {
				// Cache miss - parse all enabled IdP certs and find the earliest expiry
				Criteria enabledCrit = new Criteria(Column.getColumn("SAMLIDP", "ENABLED"), true, QueryConstants.EQUAL);
				DataObject idpDO = DataAccessUtil.getInstance().get("SAMLIDP", enabledCrit);
				Iterator<Row> idpRows = idpDO.getRows("SAMLIDP");
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				while (idpRows != null && idpRows.hasNext()) {
					String certString = idpRows.next().getString("CERTIFICATE");
					if (certString == null || certString.trim().isEmpty()) {
						continue;
					}
					try {
						X509Certificate cert = (X509Certificate) cf.generateCertificate(
								new ByteArrayInputStream(certString.getBytes(StandardCharsets.UTF_8)));
						long currentExpiry = cert.getNotAfter().getTime();
						// Keep the min expiry timestamp
						if (mostRecentExpiry == null || currentExpiry < mostRecentExpiry) {
							mostRecentExpiry = currentExpiry;
						}
					} catch (Exception ex) {
						logger.log(Level.WARNING, "Exception occurred while parsing SAML IdP certificate for expiry check", ex);
					}
				}
				// Cache the result only when a valid cert was found
				if (mostRecentExpiry != null) {
					ExternalCacheRepositoryImpl.getInstance().addToCache("SDPSAMLUTIL_IDP_CERT_EXPIRY", mostRecentExpiry);
				}
			}

			// Build response JSON based on the expiry timestamp
			if (mostRecentExpiry != null) {
				long now = System.currentTimeMillis();
				// An expiry equal to now counts as expired. daysRemaining is the absolute gap
				// truncated to whole days. For example, 30.5 days left gives 30 and expiringSoon,
				// 45.9 days gives 45 and an empty result, and an expiry three days ago gives
				// expired with daysRemaining 3.
				boolean expired = mostRecentExpiry <= now;
				long daysRemaining = TimeUnit.MILLISECONDS.toDays(Math.abs(mostRecentExpiry - now));
				boolean expiringSoon = !expired && daysRemaining <= IDP_CERT_EXPIRY_WARNING_DAYS;
				if (expired || expiringSoon) {
					expiryInfo.put("expired", expired);
					expiryInfo.put("expiringSoon", expiringSoon);
					expiryInfo.put("daysRemaining", daysRemaining);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred while getting SAML IdP certificate expiry info", ex);
		}
		return expiryInfo;
	}

	/**
	 * Parses a PEM certificate string and returns issuer, subject, serialNumber and sigAlgName. On
	 * any failure, including a null input, each value stays "-", so callers always get all four
	 * keys.
	 */
	public JSONObject getCertificateAttributes(String certiString) {
		logger.log(Level.INFO, "Going to get certificate attributes");
		JSONObject certificateattributes = new JSONObject();
		InputStream inStream = null;
		String issuer = "-";
		String subject = "-";
		String serialNumber = "-";
		String sigAlg = "-";
		try {
			inStream = new ByteArrayInputStream(certiString.getBytes(StandardCharsets.UTF_8));
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
			issuer = cert.getIssuerDN().toString();
			subject = cert.getSubjectDN().toString();
			serialNumber = String.valueOf(cert.getSerialNumber());
			sigAlg = cert.getSigAlgName();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting certificate attributes", ex);
		}
		certificateattributes.put("issuer", issuer);
		certificateattributes.put("subject", subject);
		certificateattributes.put("serialNumber", serialNumber);
		certificateattributes.put("sigAlgName", sigAlg);
		logger.log(Level.FINE, "certificate attributes :: {0}", certificateattributes);
		return certificateattributes;
	}

	/**
	 * Uses the configured web URL and no caller tag, so a rewrite found here raises the generic
	 * ACS warning.
	 */
	private void updateCorrectSPDetails(){
		updateCorrectSPDetails(null, null);
	}

	/**
	 * Compares the stored ACS URL with one built from the alias URL or the configured web URL,
	 * after AuthenticationUtil.replaceDefaultPorts. On a mismatch it rewrites ACS and SLS, turns
	 * SAML off, clears the SP certificate, raises the matching one-time warning and writes an
	 * audit entry. The from value "SSP" selects the SSP warning.
	 */
	public void updateCorrectSPDetails(String currentAliasUrl, String from) {
		logger.log(Level.INFO, "Going to correct SP details -> from :: {0}", from);
		try {
			String webURL = AuthenticationUtil.replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(),(currentAliasUrl != null ? currentAliasUrl : ServiceDeskUtil.getInstance().getSDWebUrl())); 			String currentACSURL = webURL + "/"+ACSURL; 			String currentSLSURL = webURL + "/"+SLSURL;
			DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
			if (!spDO.isEmpty()) {
				HashMap<String,Object> paramMap = new HashMap<>();
				Row sprow = spDO.getRow("SAMLSP");
				if (sprow != null && !((String) sprow.get("ACS_URL")).contains(currentACSURL)) {
					// The clone is taken before updateACSSLSUrl changes the row, so the audit diff
					// can read the previous URLs.
					DataObject oldDO = (DataObject)spDO.clone();
					paramMap.put("table","SAMLSP");
					paramMap.put("ACS_URL",currentACSURL);
					paramMap.put("SLS_URL",currentSLSURL);

					updateACSSLSUrl(spDO, currentACSURL, currentSLSURL);

					// disableSaml and clearSPCertificate write their own audit entries. The URL
					// change itself is audited last, from paramMap.
					disableSaml();
					clearSPCertificate();
					if ("SSP".equals(from)) {
						changeFromSSP = true;
						ExternalCacheRepositoryImpl.getInstance().addToCache("SDPSAMLUTIL_CHANGEFROMSSP", changeFromSSP);
					} else {
						acsurl_changed = true;
						ExternalCacheRepositoryImpl.getInstance().addToCache("SDPSAMLUTIL_ACSURL_CHANGED", acsurl_changed);
					}
					populateAuditHistoryForSamlConfig(oldDO,paramMap);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred in updateCorrectSPDetails() method in samlUtil", ex);
		}
	}

	/**
	 * Overwrites both URL columns on the SAMLSP row and saves it. Because ACS_URL is replaced with
	 * the single URL, any alternate ACS URLs stored in the comma list are dropped.
	 */
	protected void updateACSSLSUrl(DataObject spDO, String currentACSURL, String currentSLSURL) throws Exception {
		Row sprow = spDO.getRow("SAMLSP");
		logger.log(Level.INFO, "Going to update ACS URL in DB as the current URL and the acs url in DB mismatches");
		sprow.set("ACS_URL", currentACSURL);
		sprow.set("SLS_URL", currentSLSURL);
		spDO.updateRow(sprow);
		ResourcesUtil.getInstance().update(spDO);
	}

	/**
	 * Removes the SP certificate and its private key together and audits SPCERTIFICATE as changed
	 * to null. It does nothing when there is no SP row or no stored certificate, and exceptions
	 * are only logged.
	 */
	public void clearSPCertificate() {
		logger.log(Level.INFO, "Going to clear SP certificate");
		try {
			DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
			if (spDO.isEmpty()) {
				return;
			}
			HashMap<String,Object> paramMap = new HashMap<>();
			paramMap.put("table","SAMLSP");
			Row sprow = spDO.getRow("SAMLSP");
			if (sprow == null) {
				return;
			}
			// Concatenating a null column gives the string "null", which checkIsNullOrEmpty counts
			// as empty.
			if (!(checkIsNullOrEmpty(null, sprow.get("CERTIFICATE")+""))) {
				DataObject oldDO = (DataObject)spDO.clone();
				sprow.set("CERTIFICATE", null);
				sprow.set("PRIVATE_KEY", null);
				paramMap.put("SPCERTIFICATE", null);
				spDO.updateRow(sprow);
				ResourcesUtil.getInstance().update(spDO);
				logger.log(Level.INFO, "SP certificate file cleared");
				populateAuditHistoryForSamlConfig(oldDO, paramMap);
			} else {
				logger.log(Level.INFO, "Certificate file doesn't exist");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while clearing SP Certificate", ex);
		}

	}



	public String checkForCertificateExists(String getCertificateContent, HttpServletRequest request) {
		// Calls the hook and then runs the same whole-table check as the one-argument form.
		getIdFromRequest(request);
		return checkForCertificateExists(getCertificateContent);
	}

	/**
	 * Has two modes. With a null argument it reports "true" or "false", or "" when the query
	 * fails. With any non-null argument, such as the marker writeCertToFile passes, it returns the
	 * stored PEM text, or "" when there is none.
	 */
	public String checkForCertificateExists(String getCertificateContent) {
		logger.log(Level.INFO, "Going to check SP certificate exists or not");
		String certificateExists = "false";
		String certiString = "";
		try {
			DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
			if (!spDO.isEmpty()) {
				Row spRow = spDO.getRow("SAMLSP");
				if (spRow != null) {
					certiString = spRow.get("CERTIFICATE") + "";
					if (!(checkIsNullOrEmpty(null, certiString))) {
						certificateExists = "true";
						logger.log(Level.INFO, "certificate file exists in DB");
					}
				}
			}
		} catch (Exception ex) {
			certificateExists = "";
			logger.log(Level.SEVERE, "Exception occurred while checking whether certificate exists in DB", ex);
		}
		if(getCertificateContent == null) {
			return certificateExists;
		} else if(Boolean.parseBoolean(certificateExists)){
			return certiString;
		} else {
			return "";
		}
	}

	public void generateCertificate() throws Exception {
		generateCertificate(null);
	}
	/**
	 * Creates a self-signed certificate and stores it, with its private key, on the SP row
	 * selected by id through saveCertificate.
	 */
	public void generateCertificate(Long id) throws Exception {
		logger.log(Level.INFO, "Going to generate certificate");
		JSONObject certJson = CertificateUtil.getInstance().generateSelfSignedCertificate();
		String pemCertString = certJson.getString("pemCertString");
		String privateString = certJson.getString("privateString");
		saveCertificate(id, pemCertString, privateString);
	}

	/**
	 * Writes the certificate and private key onto the first matching SAMLSP row and audits an
	 * "add" entry labelled samlspcer that carries the issuer. It throws when the table is present
	 * but has no row. When the fetched object does not contain the table, nothing is written.
	 */
	protected void saveCertificate(Long id, String pemCertString, String privateString) throws Exception{
		DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP", getSPCriteria(id));
		if (spDO.containsTable("SAMLSP")) {
			Row sp = spDO.getFirstRow("SAMLSP");
			if (sp == null) {
				logger.log(Level.SEVERE, "No SAMLSP row found in DataBase. Hence, couldn't add the generated certificate");
				throw new Exception("No SAMLSP row found in DataBase");
			}
			sp.set("CERTIFICATE", pemCertString);
			sp.set("PRIVATE_KEY", privateString);
			spDO.updateRow(sp);
			ResourcesUtil.getInstance().update(spDO);
			logger.log(Level.INFO, "Updated certificate values in Database");
			HashMap<String,Object> paramMap = new HashMap<>();
			paramMap.put("table","SAMLSP");
			JSONObject historyJSON = new JSONObject();
			historyJSON.put("newEntry", "samlspcer");
			historyJSON.put("SPCERTIFICATE","Issuer : "+getCertificateAttributes(pemCertString).get("issuer"));
			paramMap.put("addedValue",historyJSON);
			paramMap.put("operation","add");
			populateAuditHistoryForSamlConfig(null,paramMap);
		}
	}

	/**
	 * Normalizes the input with validateAcsUrl first, so bad URLs throw before the database is
	 * read. A value equal to the stored one raises a 4001 "no changes" error. After saving, SAML
	 * settings are reloaded if SAML is on, so the new ACS list takes effect.
	 */
	public void updateAcsUrl(String acsUrl) throws Exception {
		acsUrl = validateAcsUrl(acsUrl);
		DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
		// Cloned before the row is changed, so the audit can show the old ACS list.
		DataObject oldDO = (DataObject) spDO.clone();
		if (spDO.containsTable("SAMLSP")) {
			Row spRow = spDO.getFirstRow("SAMLSP");
			if (spRow == null) {
				logger.log(Level.SEVERE, "No SAMLSP row found in DataBase. Hence, couldn't add the generated certificate");
				throw new Exception("No SAMLSP row found in DataBase");
			}
			String oldAcsUrl = String.valueOf(spRow.get("ACS_URL"));
			if (acsUrl.equals(oldAcsUrl)) {
				logger.log(Level.INFO, "No change in ACS URL");
				throw new SDPAPIException("sdp.common.nochangestosave", 4001, "acs_url");
			}
			spRow.set("ACS_URL", acsUrl);
			spDO.updateRow(spRow);
			ResourcesUtil.getInstance().update(spDO);
			logger.log(Level.INFO, "Updated AcsUrl in Database");
			HashMap<String,Object> paramMap = new HashMap<>();
			paramMap.put("table","SAMLSP");
			paramMap.put("ACS_URL",acsUrl);
			paramMap.put("operation","edit");
			populateAuditHistoryForSamlConfig(oldDO,paramMap);
		}

		if (SamlUtil.isSamlEnabled()) {
			SamlUtil.loadSamlProperties();
		}
	}

	public String validateAcsUrl(String acsUrl) throws SDPAPIException {
		return validateAcsUrl(acsUrl, null);
	}
	/**
	 * Splits the input on commas, trims each part, drops blanks and duplicates while keeping
	 * first-seen order, and requires http or https with the path exactly "/SamlResponseServlet". A
	 * null input yields "". A non-null spId switches to MSP rules, described below.
	 */
	public String validateAcsUrl(String acsUrl, Long spId) throws SDPAPIException {
		boolean isMSP = spId != null;
		ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();

		Set<String> unique = new LinkedHashSet<>();
		String primary = null;
		if (isMSP) {
			try {
				String webURL = AuthenticationUtil.replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(),ServiceDeskUtil.getInstance().getSDWebUrl());
				primary = webURL + "/" + ACSURL + "/?id=" + spId;
				// Ensure the primary ACS is present in the stored list/value first
				unique.add(primary);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Failed to derive MSP primary ACS URL while validating", ex);
				throw new SDPAPIException("sdp.api.error.url.invalid", 4001, "acs_url");
			}
		}

		String[] parts = acsUrl == null ? new String[0] : acsUrl.split(",");
		logger.log(Level.INFO, "Validating ACS URL: {0}", acsUrl);

		for (String part : parts) {
			String url = part.trim();
			if (url.isEmpty()) {
				continue;
			}
			// Skip altering the MSP primary ACS URL
			if (url.equals(primary)) {
				continue;
			}

			URI uri;
			try {
				// A relative or scheme-less string parses but has a null scheme, so it fails the
				// scheme check that follows.
				uri = new URI(url);
			} catch (URISyntaxException e) {
				logger.log(Level.SEVERE, "Invalid ACS URL provided: {0}", url);
				throw new SDPAPIException("sdp.api.error.url.invalid", 4001, "acs_url");
			}
			if(!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
				logger.log(Level.SEVERE, "Invalid ACS URL scheme provided: {0}", uri.getScheme());
				throw new SDPAPIException("sdp.admin.workflow.statement.invalidattributevalue", new String[]{apiInterface.getI18nMsg("sdp.healthmeter.properties.install.certificate"), apiInterface.getI18nMsg("saml.alt_acs_url")}, 4001, "acs_url");
			}
			String path = uri.getPath();
			if(isMSP && path!=null && path.length()>1 && path.endsWith("/")){
				path = path.substring(0, path.length()-1);
			}

			if(!(("/" + ACSURL).equals(path))){
				logger.log(Level.SEVERE, "Invalid ACS URL path provided: {0}", uri.getPath());
				throw new SDPAPIException("sdp.admin.workflow.statement.invalidattributevalue", new String[]{apiInterface.getI18nMsg("admp.common_path"), apiInterface.getI18nMsg("saml.alt_acs_url")}, 4001, "acs_url");
			}
			if (isMSP) {
				String query = uri.getQuery();
				// The id must be a whole query parameter. With spId 7, "x=1&id=7" and "id=7&y=2"
				// pass, while "id=70" and "pid=7" fail.
				if (query == null || !query.matches("(?:^|.*&)id=" + spId + "(?:&.*|$)")) {
					logger.log(Level.SEVERE, "ACS URL missing required id={0} query param: {1}", new Object[]{spId, url});
					throw new SDPAPIException("sdp.admin.workflow.statement.invalidattributevalue", new String[]{"id=" + spId, apiInterface.getI18nMsg("saml.alt_acs_url")}, 4001, "acs_url");
				}
			}
			unique.add(url);
		}

		acsUrl = String.join(",", unique);
		logger.log(Level.INFO, "ACS URL to be updated: {0}", acsUrl);
		return acsUrl;
	}

	/**
	 * Rejects a null, empty or "null" string, or one that does not parse as an X.509 certificate,
	 * by throwing ServiceDeskException with the localized invalid-certificate message.
	 */
	private void checkCertificateString(String certificateString) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		boolean isValidCert = false;
		if (!(checkIsNullOrEmpty(null, certificateString))) {
			InputStream stream = new ByteArrayInputStream(certificateString.getBytes(StandardCharsets.UTF_8));
			int available = stream.available();
			if (available > 0) {
				byte[] b = new byte[available];
				stream.read(b);
				ByteArrayInputStream bis = new ByteArrayInputStream(b);
				try {
					bis.mark(bis.available());
					isValidCert = isValidCertificate(bis);
					bis.reset();
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception occurred while checking isValidCertificate", ex);
				} finally {
					stream.close();
					bis.close();
				}
			}
		}
		if (!isValidCert) {
			throw new ServiceDeskException(bnd.getString("saml.certificate.invalid"));
		}
	}

	/**
	 * Saves the IdP form: it loads the current rows, reads and validates the uploaded certificate
	 * and form fields, adds or updates the IdP row, upserts field mappings, audits everything,
	 * reloads SAML settings and writes JSON to the response. If the first load fails, a failure
	 * response is written and the method returns. Later validation failures throw
	 * ServiceDeskException with a localized message.
	 */
	public void addIdP(HttpServletRequest request, HttpServletResponse response) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		JSONObject idp = new JSONObject();
		boolean isadd = false;
		DataObject idpDO, spDO, fieldMapDO;
		try {
			Long id = null;
			// A non-numeric id throws here and takes the failure-response path below.
			if(request.getParameter("id")!=null){
				id = new Long(request.getParameter("id"));
			}
			idpDO = DataAccessUtil.getInstance().get("SAMLIDP", getIDPCriteria(id, true));
			spDO = DataAccessUtil.getInstance().get("SAMLSP", getSPCriteria(id));
			fieldMapDO = DataAccessUtil.getInstance().get("SDSamlFieldMap", (Criteria) null);
			// Whether this is an add or an edit depends only on whether an IdP row matched the
			// criteria.
			if (idpDO.isEmpty()) {
				isadd = true;
			}
		} catch (Exception ex) {
			idp.put("status", "failure");
			idp.put("message", bnd.getString("saml.idp.update.failure") + ". " + bnd.getString("common.referlogs"));
			SamlAction.writeResponse(response, idp);
			logger.log(Level.SEVERE, "Exception in addIDP method.", ex);
			return;
		}
		HashMap<String,Object> idpNewValueMap = new HashMap<>();
		idpNewValueMap.put("table","SAMLIDP");
		HashMap<String,Object> spNewValueMap = new HashMap<>();
		spNewValueMap.put("table","SAMLSP");
		HashMap<String,Object> fieldsNewValueMap = new HashMap<>();
		fieldsNewValueMap.put("table", "SDSamlFieldMap");
		String certificateString = null;
		boolean certificateUpdate = false;
		// The clones are taken before any change, so populateAuditHistoryForSamlConfig can compare
		// old and new values for all three tables.
		DataObject oldIdpDO = (DataObject) idpDO.clone();
		DataObject oldSpDO = (DataObject) spDO.clone();
		DataObject oldFieldMapDO = (DataObject) fieldMapDO.clone();
		ArrayList<UploadedFileItem> uploadedFileItems = new ArrayList<UploadedFileItem>();
		try {
			// Expects the uploaded files, parsed earlier in the request, as a list stored under
			// "MULTIPART_FORM_REQUEST".
			uploadedFileItems = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting attribute from request", ex);
		}
		// A new IdP cannot be saved without a certificate. An edit may keep the stored one.
		if (isadd && uploadedFileItems.isEmpty()) {
			throw new ServiceDeskException(bnd.getString("saml.certificate.mandate"));
		}
		if (!uploadedFileItems.isEmpty()) {
			// Only the first upload is used. It must come from the "certificateFile" field and
			// carry no upload exception.
			UploadedFileItem fileItem = uploadedFileItems.get(0);
			if (!("certificateFile".equals(fileItem.getFieldName()))) {
                throw new ServiceDeskException(bnd.getString("saml.certificate.invalid"));
			}
			if (fileItem.getException() != null) {
				throw new ServiceDeskException(bnd.getString("saml.certificate.invalid"));
			}
			File certificateFile = fileItem.getUploadedFile();
			if (certificateFile != null) {
				InputStream is = new FileInputStream(certificateFile);
				int available = is.available();
				if (available > 0) {
					byte[] b = new byte[available];
					is.read(b);
					certificateString = new String(b, StandardCharsets.UTF_8);

					// If the certificate is in DER format, convert it to PEM format
					if (!certificateString.contains("BEGIN CERTIFICATE")) {
						ByteArrayInputStream bis = new ByteArrayInputStream(b);
						bis.mark(bis.available());
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						Certificate c = cf.generateCertificate(bis);
						StringWriter sw = new StringWriter();
						try {
							sw.write("-----BEGIN CERTIFICATE-----\n");
							sw.write(DatatypeConverter.printBase64Binary(c.getEncoded()).replaceAll("(.{64})", "$1\n"));
							sw.write("\n-----END CERTIFICATE-----\n");
						} catch (CertificateEncodingException e) {
							logger.log(Level.SEVERE, "Certificate encoding exception", e);
						}
						certificateString = sw.toString();
					}

					// Runs after any conversion, so PEM uploads and converted DER uploads pass
					// through the same check before the file read is logged.
					checkCertificateString(certificateString);
					SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(request), "saml idp certificate", (long) certificateString.length(), "SAMLIDP.CERTIFICATE", ServiceDeskUtil.getInstance().getUserId(), "saml", SDPAPIUtil.getClientIP(request), true);
					certificateUpdate = true;
				}
			}
		}
		// With a request, this checks that loginurl, algorithm and name_id_format are present and
		// non-empty.
		if (checkIsNullOrEmpty(request, null)) {
			throw new ServiceDeskException(bnd.getString("saml.idp.mandate"));
		}
		String login_url = request.getParameter("loginurl");
		String logout_url = request.getParameter("logouturl");
		String algorithm = request.getParameter("algorithm");
		String nameIdFormat = request.getParameter("name_id_format");
		logger.log(Level.FINE, "Submitted values of login_url, logout_url and algo are :: {0} :: {1} :: {2}", new Object[]{login_url, logout_url, algorithm});
		JSONArray defaultFieldsInput, additionalFieldsInput;
		try {
			// Both parameters must be JSON arrays. A missing or malformed value is reported as an
			// invalid "additional fields" input.
			defaultFieldsInput = new JSONArray(request.getParameter("defaultFields"));
			additionalFieldsInput = new JSONArray(request.getParameter("additionalFields"));
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while getiing default fields and additional fields from request", e);
			throw new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[]{"additional fields"}));
		}
		URL loginURL;
		try {
			// new URL rejects an unknown protocol and toURI rejects bad syntax. The parsed host is
			// later stored as DOMAIN.
			loginURL = new URL(login_url);
			loginURL.toURI();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Given login url is not valid");
			throw new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[]{bnd.getString("saml.loginurl")}));
		}
		try {
			// The logout URL is optional. An empty value skips validation and is stored as given.
			if (logout_url != null && !logout_url.isEmpty()) {
				URL logoutURL = new URL(logout_url);
				logoutURL.toURI();
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Given logout url is not valid");
			logger.log(Level.FINE, "Logout URL :: {0}", logout_url);
			throw new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[]{bnd.getString("saml.logouturl")}));
		}
		if (!ALGO.contains(algorithm)) {
			logger.log(Level.SEVERE, "Given algorithm is not valid");
			logger.log(Level.FINE, "Algorithm :: {0}", algorithm);
			throw new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[]{bnd.getString("saml.algorithm")}));
		}
		if (!NAMEID_FORMATS.containsKey(nameIdFormat)) {
			logger.log(Level.SEVERE, "Given name_id_format is not valid");
			logger.log(Level.FINE, "name_id_format :: {0}", nameIdFormat);
			throw new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[]{bnd.getString("saml.nameidformat")}));
		}
		// A new IdP row is created enabled and signed. Its values are audited as one "addedValue"
		// JSON whose newEntry is "samlidp".
		if (isadd) {
			logger.log(Level.INFO, "Going to add idp details");
			JSONObject addHistoryJSON = new JSONObject();
			addHistoryJSON.put("newEntry", "samlidp");
			Row addIDP = new Row("SAMLIDP");
			addIDP.set("DOMAIN",loginURL.getHost());
			addIDP.set("SSO_URL", login_url);
			addHistoryJSON.put("SSO_URL", login_url);
			addIDP.set("SLO_URL", logout_url);
			addHistoryJSON.put("SLO_URL", logout_url);
			addIDP.set("ALGORITHM", algorithm);
			addHistoryJSON.put("ALGORITHM", algorithm);
			addIDP.set("CERTIFICATE", certificateString);
			addHistoryJSON.put("IDPCERTIFICATE", "Issuer : "+getCertificateAttributes(certificateString).get("issuer"));
			addIDP.set("ENABLED", true);
			addIDP.set("SIGNED", true);
			idpDO.addRow(addIDP);
			idpNewValueMap.put("addedValue",addHistoryJSON);
			// Both branches drop the cached expiry, so the next getIDPCertExpiryInfo re-parses the
			// certificates after this change.
			ExternalCacheRepositoryImpl.getInstance().removeCachedData("SDPSAMLUTIL_IDP_CERT_EXPIRY");
		} else {
			logger.log(Level.INFO, "Going to update idp details");
			Row addIDP = idpDO.getRow("SAMLIDP");
			// The certificate is replaced only when a new file was uploaded. Otherwise the stored
			// certificate stays.
			if (certificateUpdate) {
				addIDP.set("CERTIFICATE", certificateString);
				idpNewValueMap.put("IDPCERTIFICATE","Issuer : "+getCertificateAttributes(certificateString).get("issuer"));
			}
			addIDP.set("SSO_URL", login_url);
			addIDP.set("DOMAIN",loginURL.getHost());
			idpNewValueMap.put("SSO_URL", login_url);
			addIDP.set("SLO_URL", logout_url);
			idpNewValueMap.put("SLO_URL", logout_url);
			addIDP.set("ALGORITHM", algorithm);
			idpNewValueMap.put("ALGORITHM", algorithm);
			addIDP.set("ENABLED", true);
			addIDP.set("SIGNED", true);
			idpDO.updateRow(addIDP);
			ExternalCacheRepositoryImpl.getInstance().removeCachedData("SDPSAMLUTIL_IDP_CERT_EXPIRY");
		}
		// Applies to whichever row the branch above produced, so the NameID format is set for both
		// add and update.
		Row row = idpDO.getRow("SAMLIDP");
		if(row!=null){
			row.set("NAME_ID_FORMAT",nameIdFormat);
			idpNewValueMap.put("NAME_ID_FORMAT",nameIdFormat);
			idpDO.updateRow(row);
		}
		try {
			ResourcesUtil.getInstance().update(idpDO);
			// Under an MSP license the SP object is not saved here.
			if (!ServiceDeskUtil.isMSPLicense()) {
				ResourcesUtil.getInstance().update(spDO);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while updating IdP details in database", ex);
			throw new ServiceDeskException(bnd.getString("saml.idp.db.error"));
		}
		JSONArray allFields = new JSONArray();
		for(JSONArray jsonObj : new JSONArray[]{defaultFieldsInput, additionalFieldsInput}) for(Object fieldJson: jsonObj) {
			allFields.put(fieldJson);
		}
		Long idp_id = (Long) idpDO.getFirstRow("SAMLIDP").get("ID");
		long idpId = 0;
		// Under MSP, mappings belong to the IdP row just saved. Otherwise they go to the first
		// IdP, taken from getPrimaryIdpId.
		if(ServiceDeskUtil.isMSPLicense()) {
			idpId = idp_id;
		} else {
			idpId = getPrimaryIdpId();
		}
		addMappingDetails(request,idpId);
		fieldsNewValueMap.put("operation", "edit");
		// Each entry is {name, value, enabled}. An empty value deletes an existing mapping,
		// audited as disabled, or is ignored when no mapping exists. Any other value creates the
		// mapping or updates its attribute name and import flag.
		for(Object fieldJsonObj: allFields) {
			JSONObject fieldJson = (JSONObject)fieldJsonObj;
			String fieldName = fieldJson.getString("name");
			boolean toRemove = fieldJson.getString("value").isEmpty();
			Criteria fieldNameCriteria = new Criteria(Column.getColumn("SDSamlFieldMap", "SDFIELDNAME"), fieldName, QueryConstants.EQUAL);
			if(ServiceDeskUtil.isMSPLicense()) {
				// fieldMapDO holds mappings for every IdP, so under MSP the lookup must also match
				// this IdP.
				fieldNameCriteria = fieldNameCriteria.and(new Criteria(Column.getColumn("SDSamlFieldMap", "SAMLIDP"), idpId, QueryConstants.EQUAL));
			}

			Row fieldRow = fieldMapDO.getRow("SDSamlFieldMap", fieldNameCriteria);

			if(fieldRow != null) {
				if (toRemove) {
					fieldMapDO.deleteRow(fieldRow);
					fieldsNewValueMap.put(fieldRow.getString("SDFIELDNAME"), new JSONObject().put("enabled", false));
					continue;
				}
			} else {
				if (toRemove) {
					continue;
				}
				fieldRow = new Row("SDSamlFieldMap");
				fieldMapDO.addRow(fieldRow);
				fieldRow.set("SAMLIDP", idpId);
				fieldRow.set("SDFIELDNAME", fieldName);
			}
			fieldRow.set("IMPORT", Boolean.valueOf(fieldJson.getBoolean("enabled")));
			fieldRow.set("SAMLFIELDNAME", fieldJson.getString("value"));
			JSONObject fieldHistoryJson = new JSONObject();
			fieldHistoryJson.put("value", fieldRow.getString("SAMLFIELDNAME"));
			fieldHistoryJson.put("enabled", fieldRow.getBoolean("IMPORT"));
			fieldsNewValueMap.put(fieldRow.getString("SDFIELDNAME"), fieldHistoryJson);
			fieldMapDO.updateRow(fieldRow);
		}
		try {
			ResourcesUtil.getInstance().update(fieldMapDO);
			// The three old objects are paired with the three value maps by array index.
			populateAuditHistoryForSamlConfig(new DataObject[]{oldIdpDO, oldSpDO, oldFieldMapDO},
					new Map[]{idpNewValueMap, spNewValueMap, fieldsNewValueMap});
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while updating IdP details in database", ex);
			throw new ServiceDeskException(bnd.getString("saml.idp.db.error"));
		}
		// Runs only after all writes succeed, so the runtime settings pick up the new IdP. The
		// response then re-reads the IdP by its own id.
		SamlUtil.loadSamlProperties();
		JSONObject finalJson = new JSONObject();
		JSONObject idpProperties = getIDPProperties(idpId, false);
		JSONObject samlFieldMapJson = getFieldMapJson(idpId, bnd);
		if (idpProperties != null) {
			finalJson.put("status", "success");
			if (isadd) {
				finalJson.put("message", bnd.getString("sdp.admin.common.add.success", new String[]{bnd.getString("saml.idp")}));
			} else {
				finalJson.put("message", bnd.getString("sdp.admin.common.save.success", new String[]{bnd.getString("saml.idp")}));
			}
			finalJson.put("samlidp", idpProperties);
			finalJson.put("samlsp", new JSONObject().put("name_id_format", nameIdFormat));
			finalJson.put("samlfieldmaps", samlFieldMapJson);
            try {
                finalJson.put("dynamicUserAddition", ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while checking is dynamic user addition enabled", e);
            }
			SamlAction.writeResponse(response, finalJson);
		} else {
			logger.log(Level.SEVERE, "samlIDP is null");
			throw new Exception("samlIDP is null");
		}
	}

	/**
	 * Has two modes. With a request, it returns true if any PARAMS_LIST parameter other than
	 * logouturl is null or "". Without a request, it returns true for null, "" or the literal
	 * "null". Any exception also counts as empty.
	 */
	private boolean checkIsNullOrEmpty(HttpServletRequest request, String parameter) {
		logger.log(Level.FINE, "Going to check isNullOrEmpty for string :: {0}", parameter);
		try {
			if (request != null) {
				for (String param : PARAMS_LIST) {
					if (param.equals("logouturl")) {
						continue;
					}
					param = request.getParameter(param);
					if (param == null || "".equals(param)) {
						return true;
					}
				}
				return false;
			} else if (parameter == null || "".equals(parameter) || "null".equals(parameter)) {
				return true;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while checking the given string is null or empty", ex);
			return true;
		}
		return false;
	}
	/**
	 * True when the stream parses as an X.509 certificate. Parse failures are logged and return
	 * false.
	 */
	private static boolean isValidCertificate(InputStream is) {
		boolean isValid = true;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cf.generateCertificate(is);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while checking is valid certificate", ex);
			isValid = false;
		}
		return isValid;
	}

	/**
	 * The base version ignores the request and reports the global SAML state.
	 */
	public boolean isSAMLEnabled(HttpServletRequest request) throws Exception {
		return SamlUtil.isSamlEnabled();
	}
	/**
	 * Returns the SAML request servlet URL built from scheme and web URL, or null while SAML is
	 * disabled. The base version ignores accountId.
	 */
	public String getSamlRequestUrl(Long accountId) throws Exception {
		if (SamlUtil.isSamlEnabled()) {
			return ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/SamlRequestServlet";
		}
		return null;
	}

	/**
	 * Reports its result through status, which may be null, and never throws. It refuses demo
	 * builds and a SameSite value other than "None", validates the SP and IdP setup, then sets
	 * AUTH_MODE to "SAML". If SAML is already on and no id is given, it reports success without
	 * writing.
	 */
	public void enableSaml(HttpServletRequest request, JSONObject status) {
		logger.log(Level.INFO, "Going to enable SAML");
		SDResourceBundle bnd = null;
		try {
			bnd = new SDResourceBundle(request);
			if (SDDataManager.getInstance().isDemoBuild()) {
				if (status != null) {
					status.put("status", "failure");
					status.put("message", bnd.getString("saml.enable.demo"));
				}
				return;
			}

			// Check SameSite cookie attribute before enabling SAML
			boolean isHttpRequest = request.getScheme().equalsIgnoreCase("http");
			String sameSiteValue = SecurityUtil.getInstance().getSameSiteValue(isHttpRequest);
			
			if (sameSiteValue != null && !"None".equalsIgnoreCase(sameSiteValue)) {
				if (status != null) {
					status.put("status", "failure");
					String alertLink = "<a href='https://help.vendor.example/configurations/helpdesk/troubleshootingmailserver$samesite-cookie-attribute-issue' target='_blank' rel=\"noopener noreferrer\" class='text-link'>"+bnd.getString("sdp.admin.dcconfig.tools.knowmore")+"</a>";
					status.put("message", bnd.getString("auth.warning.samesite", new String[] {bnd.getString("sso.mode.title", new Object[] { bnd.getString("saml.entity") }), alertLink}));
				}
				return;
			}

			DataObject authconfigDO = DataAccessUtil.getInstance().get("AUTHCONFIG", (Criteria) null);
			HashMap<String,Object> paramMap = new HashMap<>();
			paramMap.put("table","AUTHCONFIG");
			paramMap.put(SAMLENTITY,"common.enabled");
			paramMap.put("operation","edit");
			Long id = getIdFromRequest(request);
			// Validation is skipped only when SAML is already enabled and no id came with the
			// request.
			if (!(isSAMLEnabled(request)) || (id != null)) {
				boolean isValid = validateSaml(id, bnd, status);
				if (!isValid) {
					return;
				}
			}
			if (!(isSAMLEnabled(request))) {
				// Updates the existing AUTHCONFIG row, or adds one when the table is empty.
				if (!authconfigDO.isEmpty()) {
					Row r = authconfigDO.getFirstRow("AUTHCONFIG");
					r.set("AUTH_MODE", "SAML");
					authconfigDO.updateRow(r);
				} else {
					Row r = new Row("AUTHCONFIG");
					r.set("AUTH_MODE", "SAML");
					authconfigDO.addRow(r);
				}
				try {
					ResourcesUtil.getInstance().update(authconfigDO);
					SamlUtil.loadSamlProperties();
					// The audit value is the bundle key "common.enabled", which getDiffJson
					// resolves when history is displayed.
					populateAuditHistoryForSamlConfig(null,paramMap);
				} catch (Exception ex) {
					if (status != null) {
						status.put("status", "failure");
						status.put("message", bnd.getString("saml.enable.failure") + ". " + bnd.getString("common.referlogs"));
					}
					return;
				}
			}

			if (status != null) {
				status.put("status", "success");
				status.put("message", bnd.getString("common.enabled.success.msg",new String[]{bnd.getString("saml.entity")}));
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while enabling saml", ex);
			if (status != null && bnd != null) {
				status.put("status", "failure");
				status.put("message", bnd.getString("saml.enable.failure") + ". " + bnd.getString("common.referlogs"));
			}
		}
	}

	/**
	 * Requires, in this order, an SP row, a stored SP certificate and an IdP row. The first one
	 * missing puts its failure message in status and returns false.
	 */
	protected boolean validateSaml(Long id, SDResourceBundle bnd, JSONObject status) throws Exception {
		boolean valid = true;
		DataObject samlDO = DataAccessUtil.getInstance().get("SAMLSP", getSPCriteria(id));
		if((samlDO == null) || (samlDO.isEmpty())) {
			logger.log(Level.SEVERE, "SAML SP configurations are empty. Restart the server and enable SAML");
			if (status != null) {
				status.put("status", "failure");
				status.put("message", bnd.getString("saml.enable.failure") + ". " + bnd.getString("common.referlogs"));
			}
			valid = false;
			return  valid;
		}
		if(Boolean.parseBoolean(checkForCertificateExists(null))) {
			samlDO = DataAccessUtil.getInstance().get("SAMLIDP", getIDPCriteria(id, true));
			if ((samlDO == null) || (samlDO.isEmpty())) {
				if (status != null) {
					status.put("status", "failure");
					status.put("message", bnd.getString("saml.enable.warning"));
				}
				valid = false;
				return valid;
			}
		} else {
			if (status != null) {
				status.put("status", "failure");
				status.put("message", bnd.getString("saml.enable.cer"));
			}
			valid = false;
			return valid;
		}
		return valid;
	}

	/**
	 * With no custom login page the flag is true. With one, it is true only when all three
	 * selectors occur somewhere in the file. A read failure keeps the previous flag. The result is
	 * also written to the external cache.
	 */
	public static void checkSamlCssInCustomizedLoginPage() {
		try {
			File customHtml = new File(SDDataManager.getInstance().getRootDir() + File.separator + "custom" + File.separator + "login" + File.separator + "custom.html");
			if(customHtml.exists()) {
				try {

					ArrayList<String> cssList = new ArrayList<String>();
					cssList.add(".sign-line");
					cssList.add(".or-ctr");
					cssList.add(".sign-saml");
					ArrayList<String> cloneList = (ArrayList<String>) cssList.clone();
					BufferedReader bf = new BufferedReader(new FileReader(customHtml));
					String line;
					while ((line = bf.readLine()) != null) {
						for (String s : cssList) {
							if (line.contains(s)) {
								// Items are removed from the copy, not from the list being
								// iterated, so the loop avoids a ConcurrentModificationException.
								cloneList.remove(s);
							}
						}
					}
					if (cloneList.size() == 0) {
						saml_css_exists = true;
					} else {
						saml_css_exists = false;
					}
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception occurred while checking Saml Css In CustomizedLoginPage", ex);
				}
			}
			else {
				saml_css_exists = true;
			}
			ExternalCacheRepositoryImpl.getInstance().addToCache("SDPSAMLUTIL_SAML_CSS_EXISTS", saml_css_exists);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while checking saml css In CustomizedLoginPage", ex);
		}
	}

    /**
     * Checks if the login form should be collapsed, as set in the global configuration.
     *
     * @param accountId The account ID (not used here)
     * @return true if the login form should be collapsed, false otherwise
     * @throws Exception if there's an error checking the global configuration
     */
    public boolean isLoginFormCollapsed(Long accountId) throws Exception {
        // Boolean.parseBoolean means only "true", in any case, collapses the form. A missing value
        // gives false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("COLLAPSE_LOGIN_FORM", "LOGIN_FORM"));
    }

	/**
	 * Null bundle and null status, so SAML is switched off without writing any status message.
	 */
	public void disableSaml() {
		disableSaml((SDResourceBundle) null, null);
	}

	public SamlSettings getSamlSettings(Long id) throws Exception {
		return SamlUtil.getSamlSettings();
	}

	/**
	 * Single logout counts as on when settings exist and carry an IdP logout URL. Errors are
	 * logged and reported as off.
	 */
	public boolean isSloEnabled() {
		try {
			SamlSettings samlSettings = SamlUtil.getSamlSettings();
			return samlSettings != null && samlSettings.getIdpSingleLogoutServiceUrl() != null;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while checking SLO enabled status", ex);
			return false;
		}
	}

	public Long getSamlSpIdForCurrentUser() {
		return null;
	}

	/**
	 * If the bundle cannot be built, SAML is still disabled, but with a null bundle no status
	 * message is written.
	 */
	public void disableSaml(HttpServletRequest request, JSONObject status) {
		SDResourceBundle bnd = null;
		try {
			bnd = new SDResourceBundle(request);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while disabling saml", ex);
		}
		disableSaml(bnd, status);
	}

	/**
	 * Writes and audits only when AUTH_MODE is not already "GENERAL". Success is reported even
	 * when there was no AUTHCONFIG row or nothing to change.
	 */
	public void disableSaml(SDResourceBundle bnd, JSONObject status) {
		logger.log(Level.INFO, "Going to disable SAML");
		try {
			DataObject authconfigDO = DataAccessUtil.getInstance().get("AUTHCONFIG", (Criteria) null);
			if (!authconfigDO.isEmpty()) {
				Row r = authconfigDO.getFirstRow("AUTHCONFIG");
				String samlStatus = String.valueOf(r.get("AUTH_MODE"));
				if(!"GENERAL".equals(samlStatus)) {
					r.set("AUTH_MODE", "GENERAL");
					authconfigDO.updateRow(r);
					ResourcesUtil.getInstance().update(authconfigDO);
					logger.log(Level.INFO, "SAML disabled successfully");
					HashMap<String,Object> paramMap = new HashMap<>();
					paramMap.put("table","AUTHCONFIG");
					paramMap.put(SAMLENTITY,"sdp.admin.api.disabled");
					paramMap.put("operation","edit");
					populateAuditHistoryForSamlConfig(null,paramMap);
				}
			}
			if (status != null && bnd != null) {
				status.put("status", "success");
				status.put("message", bnd.getString("common.disabled.success.msg",new String[]{bnd.getString("saml.entity")}));
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while disabling saml", ex);
			if (status != null && bnd != null) {
				status.put("status", "failure");
				status.put("message", bnd.getString("saml.disable.failure") + ". " + bnd.getString("common.referlogs"));
			}
		}
	}

	/**
	 * Wraps one old object and one map into the array form.
	 */
	private void populateAuditHistoryForSamlConfig(DataObject oldDO, Map<String, Object> paramVsNewValueMap) {
		populateAuditHistoryForSamlConfig(new DataObject[]{oldDO}, new Map[]{paramVsNewValueMap});
	}

	/**
	 * For each index, it removes the "table", "operation" and "addedValue" keys from the caller's
	 * map, so only field values are diffed. It defaults the operation to "add" when there is no
	 * old object for the table and to "edit" otherwise, merges added values, then writes at most
	 * one edit record and one add record for entity 1 under module saml_auth.
	 */
	private void populateAuditHistoryForSamlConfig(DataObject[] oldDOArray, Map<String, Object>[] paramVsNewValueMapArray) {
		logger.log(Level.INFO, "Inside populateAuditHistoryForSamlConfig method");
		ArrayList<FieldDiff> editedEntries = new ArrayList<>();
		JSONObject addedEntries = new JSONObject();
		HashMap<String,Object> paramMap = new HashMap<>();
		paramMap.put("entityId",1L);
		paramMap.put("module",SAMLENTITY);
		for(int i=0; i<paramVsNewValueMapArray.length; i++) {
			try {
				// These removals must come before getEditedEntries, or the control keys would be
				// recorded as changed fields.
				String tableName = String.valueOf(paramVsNewValueMapArray[i].remove("table"));
				String currentOperation = (String)paramVsNewValueMapArray[i].remove("operation");
				if(null == currentOperation){
					if(oldDOArray[i] == null || !oldDOArray[i].containsTable(tableName)){
						currentOperation = "add";
					} else {
						currentOperation = "edit";
					}
				}
				if("add".equals(currentOperation)) {
					JSONObject currentlyAddedJson = (JSONObject)paramVsNewValueMapArray[i].remove("addedValue");
					if (currentlyAddedJson != null) {
						for (String key: currentlyAddedJson.keySet()) {
							addedEntries.put(key, currentlyAddedJson.get(key));
						}
					}
				}
				editedEntries.addAll(getEditedEntries(tableName, oldDOArray[i], paramVsNewValueMapArray[i], "edit".equals(currentOperation)));
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Failed to populate history entry", ex);
			}
		}
		try {
			// The thread-local flag is removed in finally, so it does not leak to later work on
			// this thread.
			MDHThreadLocal.setAdditionalInfo("isCommonNotification","true");
			if (editedEntries.size() > 0) {
				paramMap.put("operation", "edit");
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(editedEntries, null, paramMap);
			}
			if (addedEntries.length() > 0) {
				paramMap.put("operation", "add");
				paramMap.put("currentValue", addedEntries);
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(editedEntries, null, paramMap);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while populating admin audit history", ex);
		} finally {
			MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
		}
	}

	/**
	 * Turns each remaining map key into FieldDiff entries. Old values are looked up only for edits
	 * and only for keys outside excludeList: certificates are compared by issuer text,
	 * NAME_ID_FORMAT by label, and field mappings yield up to two "field_" diffs. Errors stop the
	 * loop and return the diffs collected so far.
	 */
	private ArrayList<FieldDiff> getEditedEntries(String tableName, DataObject oldDO, Map<String, Object> paramVsNewValueMap, boolean isEditOperation) {
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
		try {
			if (paramVsNewValueMap != null && paramVsNewValueMap.size() > 0) {
				Set keySet = paramVsNewValueMap.keySet();
				ArrayList<String> excludeList = new ArrayList<>();
				excludeList.add(SAMLENTITY);
				excludeList.add("hide_login_form");
				for (Object o : keySet) {
					String key = (String) o;
					Object oldValue = null;
					Object newValue = paramVsNewValueMap.get(key);
					if(isEditOperation && !excludeList.contains(key)) {
					    // Both certificate keys read the old CERTIFICATE column and reduce it to
					    // "Issuer : ...", the same form the new value was given in.
					    if("IDPCERTIFICATE".equals(key) || "SPCERTIFICATE".equals(key)) {
							oldValue = oldDO.getRow(tableName).get("CERTIFICATE");
							if (oldValue != null) {
								JSONObject certificateAttributes = getCertificateAttributes(oldValue.toString());
								oldValue = "Issuer : " + certificateAttributes.get("issuer");
							}
				        } else if("NAME_ID_FORMAT".equals(key)) {
							oldValue = oldDO.getRow(tableName).getString(key);
							if(NAMEID_FORMATS.containsKey(oldValue)) {
								oldValue = NAMEID_FORMATS.get(oldValue);
							}
							if(NAMEID_FORMATS.containsKey(newValue)) {
								newValue = NAMEID_FORMATS.get(newValue);
							}
						} else if("SDSamlFieldMap".equals(tableName)){
							Criteria sdFieldNameCriteria = new Criteria(Column.getColumn("SDSamlFieldMap", "SDFIELDNAME"), key, QueryConstants.EQUAL);
					        Row fieldRow = oldDO.getRow("SDSamlFieldMap", sdFieldNameCriteria);
                            Boolean wasEnabled=null;
					        if(fieldRow!=null) {
								oldValue = fieldRow.get("SAMLFIELDNAME");
								wasEnabled = fieldRow.getBoolean("IMPORT");
							}
                            // For example, a new mapping with value "mail" and enabled true, with
                            // no old row, gives two diffs: flag null to true, and value null to
                            // "mail".
                            Boolean isEnabled = ((JSONObject) newValue).optBoolean("enabled");
					        newValue = ((JSONObject) newValue).optString("value");
					        if(wasEnabled!=isEnabled){
								fieldDiffArrayList.add(new FieldDiff("field_"+key, wasEnabled, isEnabled));
                            }
                            if(!Objects.equals(newValue, oldValue)) {
								fieldDiffArrayList.add(new FieldDiff("field_"+key, oldValue, newValue));
                            }
						    continue;
						} else {
							oldValue = oldDO.getRow(tableName).get(key);
						}

						// An equal old value suppresses the diff, but a null old value always
						// records one.
						if (oldValue != null && oldValue.equals(newValue)) {
							continue;
						}
					}
					fieldDiffArrayList.add(new FieldDiff(key, oldValue, newValue));

				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while getting edited entries", ex);
		}
		return fieldDiffArrayList;
	}

	/**
	 * The module argument is only checked for being empty. The query reads saml_auth entries
	 * merged with collapse_login_form entries, sorted by time ascending when sort_order is "asc"
	 * and descending otherwise. Each entry carries its diff, operation, times and owner. Errors
	 * return what was built so far.
	 */
	public JSONObject getHistoryForModule(String module, String sort_order) {
		logger.log(Level.INFO, "Going to get SAML history");
		JSONObject historyObject = new JSONObject();
		if (checkIsNullOrEmpty(null, module)) {
			return historyObject;
		}
		try {
			JSONArray historyArray = new JSONArray();
			ArrayList<String> tableList = new ArrayList<>();
			tableList.add("AdminAuditHistory");
			tableList.add("AdminAuditHistoryDiff");
			Criteria moduleCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), SAMLENTITY, QueryConstants.EQUAL);
			Criteria otherCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), "collapse_login_form", QueryConstants.EQUAL);
			moduleCriteria = APIFrameworkUtil.mergeCriteria(moduleCriteria, otherCriteria, false);

			DataObject samlHistoryDO = ResourcesUtil.getInstance().get(tableList, moduleCriteria);
			if (samlHistoryDO != null && samlHistoryDO.containsTable("AdminAuditHistory")) {
				samlHistoryDO.sortRows("AdminAuditHistory", new SortColumn[]{new SortColumn(new Column("AdminAuditHistory", "OPERATIONTIME"), "asc".equals(sort_order))});
				Iterator historyItr = samlHistoryDO.getRows("AdminAuditHistory");
				while (historyItr.hasNext()) {
					Row adminAuditHistoryRow = (Row) historyItr.next();
					Long historyId = (Long) adminAuditHistoryRow.get("HISTORYID");
					JSONObject historyJSON = new JSONObject();
					JSONArray diffJSONArray = getDiffJson(samlHistoryDO, adminAuditHistoryRow, historyId);
					historyJSON.put("diff", diffJSONArray);
					historyJSON.put("id", historyId);
					historyJSON.put("operation_name", adminAuditHistoryRow.get("OPERATION"));
					Long userID = (Long) adminAuditHistoryRow.get("OPERATIONOWNERID");
					Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
					Long modifiedTime = (Long) adminAuditHistoryRow.get("OPERATIONTIME");
					JSONObject timeObj = new JSONObject();
					timeObj.put("value", modifiedTime);
					timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(loggedInUserId, modifiedTime, "-"));
					historyJSON.put("time", timeObj);
					JSONObject clientTimeObj = new JSONObject();
					clientTimeObj.put("date", ServiceDeskUtil.getClientTime(userID, modifiedTime, "N/A", ServiceDeskUtil.getDateFormatForUser(loggedInUserId)));
					clientTimeObj.put("time", ServiceDeskUtil.getClientTime(userID, modifiedTime, "N/A", "HH:mm"));
					historyJSON.put("client_time", clientTimeObj);
					Long ownerId = (Long) adminAuditHistoryRow.get("OPERATIONOWNERID");
					JSONObject byJSON = new JSONObject();
					byJSON.put("id", ownerId);
					byJSON.put("name", ServiceDeskUtil.getInstance().getUserName(ownerId));
					historyJSON.put("by", byJSON);

					historyArray.put(historyJSON);
				}
			}
			historyObject.put("history", historyArray);
			historyObject.put("fields", getFieldsForSearch());
			// The isMDH flag is added only in an MDH setup and for users holding the SDOrgAdmin
			// role.
			if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
				historyObject.put("isMDH", true);
			}
			logger.log(Level.FINE, "history Object :: {0}", historyObject.toString());
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting history for saml", ex);
		}
		return historyObject;
	}

	/**
	 * Lists the labels offered as history filters, with id and text both set to the label.
	 * Default-field labels get a prefix so that they differ from other labels. User-defined fields
	 * are filtered the same way as in getFieldMapJson. hide_login_form and collapse_login_form
	 * share one bundle key, so that label appears twice.
	 */
	private JSONArray getFieldsForSearch(){
		JSONArray fieldsArr = new JSONArray();
		try {
			SDResourceBundle bnd = new SDResourceBundle(
					ServiceDeskUtil.getInstance().getUserId());
			if(FIELDNAME_VS_I18NMAP!=null && FIELDNAME_VS_I18NMAP.size()>0){
				Set set = FIELDNAME_VS_I18NMAP.keySet();
				for(Object o : set){
					String field = (String) o;
					if("samlidp".equals(field) || "samlsp".equals(field)) {
						continue;
					}
					String name = bnd.getString(FIELDNAME_VS_I18NMAP.get(field));
					if(UserDefaultField.getEnum(field) != null) {
						// This is a default field. Hence its name is not unique.
						name = bnd.getString("saml.history.default.field.prefix", new Object[]{name});
					}
					JSONObject select2JSON = new JSONObject();
					select2JSON.put("id",name);
					select2JSON.put("text",name);
					fieldsArr.put(select2JSON);
				}
			}
			Map<String, String> udfAliasMap = UserImportUtil.getUdfAliasMap();
			if(udfAliasMap.size()>0){

				for(String field: udfAliasMap.keySet()) {

					try {
						APIRequest apiCFGetResponse;
						apiCFGetResponse = SDPAPIUtil.invokeAPICall("udf_field", UserImportUtil.getAttributeId(field), EntityOperation.GET, null, null, false, null);
						JSONObject apiCFResultJSON = apiCFGetResponse.er.getResultJSON(EntityOperation.GET).getJSONObject("udf_field");

						String fieldType = apiCFResultJSON.getString("field_type");
						if ("Date/Time".equals(fieldType) || "Multi Line".equals(fieldType)) {
							continue;
						}
					}
					catch (Exception e){
						logger.log(Level.SEVERE, "Exception occurred while getting udf fields for search in saml history", e);
						continue;
					}

					String fieldName = bnd.getString("saml.history.udf.field.prefix", new Object[]{udfAliasMap.get(field)});

					JSONObject select2JSON = new JSONObject();
					select2JSON.put("id", fieldName);
					select2JSON.put("text", fieldName);
					fieldsArr.put(select2JSON);
				}
			}
		}
		catch (Exception ex){
			logger.log(Level.SEVERE, "Exception occurred while getting fields for search in saml history", ex);
		}
		logger.log(Level.FINE, "fields Array :: {0}", fieldsArr);
		return fieldsArr;
	}

	/**
	 * Turns the diff rows of one history record into display JSON. For an "add" record,
	 * CURRENT_VALUE holds a JSON object of added values whose known keys are labelled. For other
	 * records, each row becomes field, previous_value and current_value, with labels and values
	 * localized as described below.
	 */
	private JSONArray getDiffJson(DataObject historyDO, Row historyRow, Long historyID) {
		JSONArray diffJSONArray = new JSONArray();
		try {
			SDResourceBundle bnd = new SDResourceBundle(
					ServiceDeskUtil.getInstance().getUserId());
			if (historyDO != null && historyDO.containsTable("AdminAuditHistoryDiff")) {
				DataObject historyDiffDO = historyDO.getDataObject("AdminAuditHistoryDiff", new Criteria(new Column("AdminAuditHistoryDiff", "HISTORYID"), historyID, QueryConstants.EQUAL));
				if (historyDiffDO.containsTable("AdminAuditHistoryDiff")) {
					Iterator diffRowItr = historyDiffDO.getRows("AdminAuditHistoryDiff");
					Map<String, String> udfAliasMap = UserImportUtil.getUdfAliasMap();
					while (diffRowItr.hasNext()) {
						Row diffRow = (Row) diffRowItr.next();
						String columnName = (String) diffRow.get("COLUMNNAME");
						String operation = (String) historyRow.get("OPERATION");
						if ("add".equals(operation)) {
							String currentValue = (String) diffRow.get("CURRENT_VALUE");
							JSONObject currentValueJSON = new JSONObject(currentValue);
							Iterator itr = currentValueJSON.keys();
							while (itr.hasNext()) {
								JSONObject diffJSON = new JSONObject();
								String key = (String) itr.next();
								if ("newEntry".equals(key)) {
									diffJSON.put("current_value", bnd.getString(FIELDNAME_VS_I18NMAP.get(currentValueJSON.get(key))));
									// Moves the newEntry heading to the front. For example, [A, B]
									// plus heading N becomes [N, B, A].
									if (diffJSONArray.length() > 0) {
										Object firstIndexValue = diffJSONArray.get(0);
										diffJSONArray.put(0, diffJSON);
										diffJSONArray.put(firstIndexValue);
									} else {
										diffJSONArray.put(diffJSON);
									}
								} else {
									if (FIELDNAME_VS_I18NMAP.containsKey(key)) {
										diffJSON.put("field", bnd.getString(FIELDNAME_VS_I18NMAP.get(key)));
										diffJSON.put("current_value", currentValueJSON.get(key));
										diffJSONArray.put(diffJSON);
									}
								}
							}
						} else {
							JSONObject diffJSON = new JSONObject();
							diffJSON.put("field", FIELDNAME_VS_I18NMAP.get(columnName) != null
									? bnd.getString(FIELDNAME_VS_I18NMAP.get(columnName)) : columnName);
							diffJSON.put("previous_value", diffRow.get("PREV_VALUE"));
							diffJSON.put("current_value", diffRow.get("CURRENT_VALUE"));
							diffJSON.put("filter_entity", JSONObject.NULL);

							// "field_" rows come from getEditedEntries. A "true" or "false" value
							// is an import-flag change shown as enabled or disabled without a
							// previous value. Any other value is an attribute-name change.
							if(columnName.startsWith("field_")) {
								String fieldName = columnName.replace("field_", "");
								boolean isUdf = false;
								if(!fieldName.startsWith("udf_")){
									fieldName = bnd.getString(FIELDNAME_VS_I18NMAP.get(fieldName));
								} else {
									isUdf = true;
									if(udfAliasMap.size() > 0) {
										fieldName = udfAliasMap.get(fieldName);
									}
								}
								if(diffRow.getString("CURRENT_VALUE").toLowerCase().matches("true|false")){
									// Boolean field
									diffJSON.remove("previous_value");
									diffJSON.put("current_value", bnd.getString(Boolean.parseBoolean(diffRow.getString("CURRENT_VALUE"))? "common.enabled" : "common.disabled"));
									fieldName = bnd.getString( isUdf? "saml.history.udf.field.prefix" : "saml.history.default.field.prefix", new Object[]{fieldName});
								} else {
									// Text field
									fieldName = bnd.getString( isUdf? "saml.history.udf.field.value" : "saml.history.default.field.value", new Object[]{fieldName});
								}
								diffJSON.put("field", fieldName);
							}
							// These rows store bundle keys such as "common.enabled", which are
							// resolved here into display text.
							if (SAMLENTITY.equals(columnName) || "hide_login_form".equals(columnName)) {
								diffJSON.put("current_value", bnd.getString((String) diffJSON.get("current_value")));
							}
							if ("collapse_login_form".equals(columnName)) {
								diffJSON.remove("previous_value");
								diffJSON.put("current_value", bnd.getString(Boolean.parseBoolean(diffRow.getString("CURRENT_VALUE"))? "common.enabled" : "common.disabled"));
							}
							diffJSONArray.put(diffJSON);
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting diff json for provided history Id", ex);
		}
		return diffJSONArray;
	}



	public void constructSPDetails() {
		constructSPDetails(null);
	}

	/**
	 * Makes sure an SP row exists. If one exists with a different ACS URL, updateCorrectSPDetails
	 * decides whether to rewrite it. Otherwise it creates the row, audits it as a new "samlsp"
	 * entry and generates a certificate for the new ID. It returns that ID, or the id passed in,
	 * and errors are only logged.
	 */
	public Long constructSPDetails(Long id) {
		try {
			String currentWebUrl = AuthenticationUtil.replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(),ServiceDeskUtil.getInstance().getSDWebUrl());
			DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP", getSPCriteria(id));
			logger.log(Level.FINE, "spDO is :: {0}", spDO);
			if (!spDO.isEmpty()) {
				Row sprow = spDO.getRow("SAMLSP");
				if (sprow != null) {
					String acsurl = String.valueOf(sprow.get("ACS_URL"));
					// This is an exact comparison, but the rewrite uses a contains test, so a
					// stored list that includes the current URL is left unchanged.
					if (!acsurl.equals(currentWebUrl + "/"+ACSURL)) {
						updateCorrectSPDetails();
					}
				}
			} else {
				logger.log(Level.INFO, "#########Going to add new row in SP");
				HashMap<String,Object> paramMap = new HashMap<>();
				paramMap.put("table","SAMLSP");
				JSONObject addHistoryJSON = new JSONObject();
				addHistoryJSON.put("newEntry", "samlsp");
				Row r = createSPRow();
				addHistoryJSON.put("ACS_URL", r.get("ACS_URL"));
				addHistoryJSON.put("ENTITY_ID", r.get("ENTITY_ID"));
				addHistoryJSON.put("SLS_URL", r.get("SLS_URL"));
				spDO.addRow(r);
				DataAccessUtil.getInstance().add(spDO);
				paramMap.put("addedValue",addHistoryJSON);
				populateAuditHistoryForSamlConfig(null,paramMap);
				id = (Long) spDO.getFirstRow("SAMLSP").get("ID");
				generateCertificate(id);
				logger.log(Level.INFO, "Successfully create SP details");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while trying to update SP Details", ex);
		}
		return id;
	}

	/**
	 * Builds a new SP row with ACS and SLS URLs from the current web URL and an entity id from
	 * SamlUtil.generateUniqueID. The caller saves it.
	 */
	protected Row createSPRow() throws Exception{
        Row spRow = new Row("SAMLSP");
        String currentWebUrl = AuthenticationUtil.replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(),ServiceDeskUtil.getInstance().getSDWebUrl());
		spRow.set("ACS_URL", currentWebUrl + "/"+ACSURL);
		spRow.set("ENTITY_ID", SamlUtil.generateUniqueID());
		spRow.set("SLS_URL", currentWebUrl + "/"+SLSURL);
		return spRow;
	}

	public Long getIdFromRequest(HttpServletRequest request){
		return null;
	}

	public Long getIdpId(HttpServletRequest request) throws Exception {
		return null;
	}

	public Long getSpId(HttpServletRequest request) throws Exception {
		// A non-numeric "id" parameter throws NumberFormatException to the caller.
		return request.getParameter("id") == null ? null : Long.valueOf(request.getParameter("id"));
	}

	public Long getAccountIDFromSpId(Long spId) throws Exception {
		return null;
	}

	public Long getAccountIDFromLoginDomain(String domainName) throws  Exception {
		return null;
	}

	/**
	 * The base version ignores spId and delegates to the static lookup.
	 */
	public String getIdpClaimValue(Long spId, long idpId, Map<String, List<String>> attributes, String sdFieldName, boolean mandatory) throws Exception {
		return getIdpClaimValue(idpId, attributes, sdFieldName, mandatory);
	}

	public Long getDefaultId() throws Exception {
		return null;
	}

	/**
	 * Writes the stored SP certificate through the shared instance to filePath, creating parent
	 * directories first. It returns false when there is no certificate or any step throws.
	 */
	public boolean writeCertToFile(String filePath) {
		String certContent = getInstance().checkForCertificateExists("getCertificateContent");
		File file = new File(filePath);
		try {
			if(certContent.equals("")) {
                logger.log(Level.INFO, "Saml Cert content is empty"); //No I18N
				return false;
			}
			else {
				file.getParentFile().mkdirs();
				file.createNewFile();
				try (FileWriter fileWriter = new FileWriter(file)) {
					fileWriter.write(certContent);
				} catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while writing certificate"+e.getMessage(), e); //No I18N
					return false;
				}
			}
			return true;
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in writeCertToFile"+e.getMessage(), e); //No I18N
			return false;
		}
	}

	public String getAcsUrlForAccount(Long accountId) {
		return null;
	}
}
