/*
 * Builds the JSON that drives the security-meter banner and related admin notices. It runs a
 * series of checks over global configuration rows, cached tables and platform utilities. Each
 * check that finds an insecure setting adds a flag key to one shared JSONObject and increments
 * disabledConfigurationsCount. getTotalSecurityConfiguration then sizes the denominator from keys
 * the checks left behind, and the ratio becomes a score, label, CSS class and colour. The
 * singleton holds these counters and a scratch list of helpdesk names and IDs in instance fields,
 * so call order matters. Separate methods build advisory, contact-collection and CMDB banners,
 * honouring "remind me later" end times.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.au.SDAutoUpgradeUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.zoho.mickey.ha.HAUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used through getInstance as one shared instance; the counter and scratch fields below describe
 * the most recent call, so results are valid only until the next call on the same instance resets
 * them.
 */
public class BannerUtil {

    /**
     * Used only for the warning logged when the SAML certificate check fails; other failures go to
     * printStackTrace.
     */
    private static final Logger LOGGER = Logger.getLogger(BannerUtil.class.getName());
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static BannerUtil bannerUtil = null;

    /**
     * Resource bundle behind every localized string in this class; it stays null until getInstance
     * runs and is replaced on each getInstance call with a bundle for the current user's ID.
     */
    private static SDResourceBundle bnd = null;

    /**
     * Number of insecure settings found by the current run; reset to zero at the start of
     * getSecurityConfigurationDetails and raised by one for each flagged setting.
     */
    private int disabledConfigurationsCount = 0;
    /**
     * Denominator of the score; getTotalSecurityConfiguration reassigns it from a fixed base, so
     * only adjustments made after that call survive.
     */
    private int totalSecurityConfigurations = 0;

    /**
     * Comma-separated helpdesk names built by the per-helpdesk collectors; each collector resets
     * it, so it must be read right after the collector that filled it.
     */
    private String unconfiguredHelpdeskNames;
    /**
     * Helpdesk IDs in the same order as the names; readers only publish the first element as the
     * link target.
     */
    private List<Long> unconfiguredHelpdeskID;

    /**
     * Creates the instance once, but rebuilds the static bundle on every call so later getString
     * calls use the calling user's locale.
     */
    public static BannerUtil getInstance() throws Exception {
        if (bannerUtil == null) {
            bannerUtil = new BannerUtil();
        }
        bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

        return bannerUtil;
    }

    /**
     * Turns the two counters into a whole-number percentage; with fromSecuritySettings false it
     * uses the counters exactly as the last run of getSecurityConfigurationDetails left them.
     */
    public int getSecurityScoreInPercentage(HttpServletRequest request, boolean fromSecuritySettings) {
        if (fromSecuritySettings) {
            // Reruns every check so the counters reflect the current settings before the ratio is
            // taken.
            this.getSecurityConfigurationDetails(request, true);
        }
        // Enabled share of all checks, e.g. total 34 and disabled 5 gives 29 / 34 = 0.8529.
        double securityPercent = (double) (totalSecurityConfigurations - disabledConfigurationsCount) / totalSecurityConfigurations;
        // Scaling and subtracting one turns 0.8529 into 84.29, which the int cast truncates to 84;
        // a run with nothing disabled therefore scores 99, not 100.
        securityPercent = (securityPercent * 100) - 1;
        return (int) securityPercent;

    }

    /**
     * Maps a score to a localized label in four bands: below 50, 50 to 69, 70 to 89, and 90 or
     * more, so a score of 84 gets the moderate label.
     */
    public String getSecurityBatchStatus(int securityScore) {
        if (securityScore < 50) {
            return bnd.getString("sdp.admin.settings.securitymeter.batch.unsecure");
        } else if (securityScore >= 50 && securityScore < 70) {
            return bnd.getString("sdp.admin.settings.securitymeter.batch.weak");
        } else if (securityScore >= 70 && securityScore < 90) {
            return bnd.getString("sdp.admin.settings.securitymeter.batch.moderate");
        }
        return bnd.getString("sdp.admin.settings.securitymeter.batch.high");
    }

    /**
     * Same four bands as getSecurityBatchStatus, returning the CSS class name used to style the
     * badge; a score of 84 gives "info".
     */
    public String getSecurityBatchClass(int securityScore) {
        if (securityScore < 50) {
            return "danger";
        } else if (securityScore >= 50 && securityScore < 70) {
            return "warning";
        } else if (securityScore >= 70 && securityScore < 90) {
            return "info";
        }
        return "success";
    }

    /**
     * Same four bands again, returning the hex colour for the meter; keep the three methods'
     * thresholds in step when changing any of them.
     */
    public String getMeterColor(int securityScore) {
        if (securityScore < 50) {
            return "#ff3a5a";
        } else if (securityScore >= 50 && securityScore < 70) {
            return "#ff8635";
        } else if (securityScore >= 70 && securityScore < 90) {
            return "#1195eb";
        }
        return "#378d41";
    }

    /**
     * Computes how many checks apply to this installation, so the score only counts checks that
     * could have run; it reads keys that earlier checks put into securityBannerInfo and must run
     * after them.
     */
    public void getTotalSecurityConfiguration(JSONObject securityBannerInfo) throws Exception {
        // Worked example: non-asset build with local authentication, both default accounts
        // present, the helpdesk condition met, not remote, password policy on, not SAML-only,
        // Windows without HA or load balancing, and the directory key true, ends at 33 + 1 = 34.
        totalSecurityConfigurations = 33;
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            if (ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled()) { // No Need to change anything for Local Auth
                totalSecurityConfigurations = totalSecurityConfigurations;
            } else { // 2 to be reduced if in case the product does not have Local Authentication
                // Without local authentication the non-asset base drops to 31.
                totalSecurityConfigurations -= 2;
            }

        } else {
            // Asset builds start lower: 27 with local authentication, 25 without.
            if (ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled()) {
                totalSecurityConfigurations -= 6;
            } else {
                totalSecurityConfigurations -= 8;
            }
        }
        // admin_user_available is only set by the local-authentication check when local
        // authentication is on and the caller is an admin-role user or one of the two named
        // accounts, so any other caller loses this slot.
        if (!securityBannerInfo.has("admin_user_available")) {
            totalSecurityConfigurations -= 1;
        }
        // The guest slot is only removed outside asset builds, because in asset builds the guest
        // password check never counts anyway.
        if (!securityBannerInfo.has("guest_user_available") && !ServiceDeskUtil.getInstance().isAssetBuild()) {
            totalSecurityConfigurations -= 1;
        }
        // Mirrors the condition in getDisabledGeneralSecurityConfigurations, where the
        // admin-password check only runs when both calls are true.
        if (!MDHSettings.getInstance().isITHelpdesk() || !DCBundlingUtil.getInstance().isDCConfigured(false)) { // DC not configured
            totalSecurityConfigurations -= 1;
        }
        // When remote, getSecurityConfigurationDetails skips the privacy check, so its slot is
        // removed here.
        if (AssetUtil.getIsRemote()) {           // AE is not on the same server
            totalSecurityConfigurations -= 1;
        }
        // The extra slot matches the password-expiry check, which can only count when the password
        // policy is enabled.
        if (SecuritySettingsUtil.isPasswordPolicyEnabled()) {
            totalSecurityConfigurations += 1;
        }
        // Requires the saml_only_enabled key put by getSecurityConfigurationDetails; org.json's
        // get throws when the key is absent. SAML-only mode skips the local and login checks,
        // hence the larger cut.
        if (securityBannerInfo.get("saml_only_enabled").toString().equals("true")) {
            totalSecurityConfigurations -= 8;
        }
        // Inverse of the condition guarding the auto-update check, which only runs on Windows
        // without HA and load balancing.
        if (System.getProperty("os.name").indexOf("Windows") == -1 || HAUtil.isHAEnabled() || AELoadbalancerUtil.getInstance().isEnabled()) {
            totalSecurityConfigurations -= 1;
        }
        // optBoolean reads the key put by addInstallationDirectoryAccessPermissionInfo, which
        // exists only when the IS_DIRECTORY_ACCESS_PERMISSION_RESTRICTED row is found. Without it
        // the check is not counted.
        if (!securityBannerInfo.optBoolean("canShowDirectoryAccessPermissionBanner", false)) {
            totalSecurityConfigurations -= 1;
        }
    }

    /**
     * Main entry: gathers every security finding into one JSON object and returns it in a
     * one-element array; any exception stops the remaining checks but the partly filled object is
     * still returned.
     */
    public JSONArray getSecurityConfigurationDetails(HttpServletRequest request, boolean fromSecuritySettings) {
        // Only the disabled count is reset here; totalSecurityConfigurations keeps its previous
        // value until getTotalSecurityConfiguration reassigns it inside the checks branch below.
        disabledConfigurationsCount = 0;
        JSONArray securityBannerArray = new JSONArray();
        JSONObject securityBannerInfo = new JSONObject();
        try {
            // Stored as the string "true" or "false", not a JSON boolean; the key is removed again
            // further down when nothing is flagged.
            securityBannerInfo.put("isShowBanner", String.valueOf(isShowBanner("SECURITYBANNER_PREFERENCE")));
            securityBannerInfo.put("spec_link", getSpecLink());
            String userType = Wield.getInstance().getUserType();
            // Read once up front because both the scored check and the later organization-admin
            // fallback compare it with "no".
            String path_available = GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path_available", "FileAttachment");
            // The checks run only for user types other than "T", outside demo and automation
            // setups, and only when called from settings, when the banner is not snoozed, when
            // there is no referer, or when the referer ends with one of the listed settings or
            // home pages; the null test comes first so endsWith never runs on a missing header.
            if (!"T".equals(userType) && (fromSecuritySettings || isShowBanner("SECURITYBANNER_PREFERENCE")
                    || request.getHeader("referer") == null || request.getHeader("referer").endsWith("/ESM.do?type=securitysettings")
                    || request.getHeader("referer").endsWith("/ESM.do?type=home") || request.getHeader("referer").endsWith("/SetUpWizard.do?forwardTo=securitysettings")
                    || request.getHeader("referer").endsWith("/SetUpWizard.do?forwardTo=securitysettings&PORTALID=1"))
                    && !(SDDataManager.getInstance().isDemoBuild()) && !"true".equals(System.getProperty("automation_setup"))) {
                // This flag must be in place before the checks below and
                // getTotalSecurityConfiguration, which all read it with get.
                if (AuthenticationUtil.isOnlySamlEnabled()) {
                    securityBannerInfo.put("saml_only_enabled", "true");
                } else {
                    securityBannerInfo.put("saml_only_enabled", "false");
                }
                // Check order matters: the collectors that use unconfiguredHelpdeskNames each
                // reset it, and each reader consumes it before the next collector runs.
                this.getDisabledLocalAuthenticationConfigurations(securityBannerInfo);
                this.getDisabledUserRelatedLoginConfigurations(securityBannerInfo);
                this.getDisabledGeneralSecurityConfigurations(securityBannerInfo);
                this.getDisabledAdvancedConfigurations(securityBannerInfo);
                this.getDisabledAttachmentSettings(securityBannerInfo);
                // Skipped when remote; getTotalSecurityConfiguration removes the matching slot in
                // that case.
                if (!AssetUtil.getIsRemote()) {
                    this.getDisabledPrivacySettings(securityBannerInfo);
                }
                this.getHighPrivilegeIntegrationKeyDetails(securityBannerInfo);
                this.getSamlIDPCertificateExpiry(securityBannerInfo);
                // Portal checks apply only to non-asset builds; the asset-build base in
                // getTotalSecurityConfiguration is already lower.
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    this.getDisabledAdvancedPortalSettings(securityBannerInfo);
                    securityBannerInfo.put("is_SDP_Build", "true");
                }
                // Must run before getTotalSecurityConfiguration, which reads the
                // canShowDirectoryAccessPermissionBanner key this call may add.
                this.addInstallationDirectoryAccessPermissionInfo(securityBannerInfo);
                // Runs after all checks because it reassigns the total from its base and reads the
                // keys the checks added.
                this.getTotalSecurityConfiguration(securityBannerInfo);
                // Placed after the total is computed so the extra slot is not overwritten; e.g.
                // total 34 and disabled 5 become 35 and 6.
                if (path_available != null && path_available.equalsIgnoreCase("no")) {
                    securityBannerInfo.put("attachmentPathError", true);
                    disabledConfigurationsCount = disabledConfigurationsCount + 1;
                    totalSecurityConfigurations += 1;
                }
                securityBannerInfo.put("totalSecurityConfigurations", totalSecurityConfigurations);
                // Sent to the page alongside the total so it can show a count such as 29 of 34.
                securityBannerInfo.put("enabledSecurityConfigurations", (totalSecurityConfigurations - disabledConfigurationsCount));
                // With nothing disabled the banner flag is dropped, so the page has no banner to
                // show.
                if (disabledConfigurationsCount == 0) {
                    securityBannerInfo.remove("isShowBanner");
                }

            }

            // Adds the snooze details the page needs for "remind me later" whenever any key is
            // present.
            if (!securityBannerInfo.isEmpty()) {

                // Snooze length in days, defaulting to "30" when the row is missing; the same
                // string is formatted into the tooltip text.
                String expiryDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("EXPIRY_DAYS", "SECURITY_BANNER", "30");
                securityBannerInfo.put("remindeme_tooltip", bnd.getString("securitybanner.remind.me.later.tooltip", new String[]{expiryDays}));
                securityBannerInfo.put("expiry_days", expiryDays);
                securityBannerInfo.put("license_tpye", userType);
            }
            // Show attachment path error banner to organization admins
            if (securityBannerInfo.isNull("attachmentPathError")) {
                if (path_available != null && path_available.equalsIgnoreCase("no")
                        && !("T".equals(userType)) && !(SDDataManager.getInstance().isDemoBuild()) && !"true".equals(System.getProperty("automation_setup"))) {
                    // Only flags organization admins and does not change either counter, so the
                    // score is unaffected.
                    if (MDHSettings.getInstance().isOrganizationAdmin()) {
                        securityBannerInfo.put("attachmentPathError", true);
                    }
                }
            }           
            if (!fromSecuritySettings) {
                // Passing false reuses the counters this call just set instead of running every
                // check a second time.
                securityBannerInfo.put("securityScore", getSecurityScoreInPercentage(request, false));
                if (securityBannerInfo.has("securityScore")) {
                    // The score is read back from the JSON and parsed so all three presentation
                    // values come from the same number.
                    securityBannerInfo.put("meterColor", getMeterColor(Integer.parseInt(securityBannerInfo.get("securityScore").toString())));
                    securityBannerInfo.put("securityBatchStatus", getSecurityBatchStatus(Integer.parseInt(securityBannerInfo.get("securityScore").toString())));
                    securityBannerInfo.put("securityBatchClass", getSecurityBatchClass(Integer.parseInt(securityBannerInfo.get("securityScore").toString())));
                }
            }
            // Cluster health notices are only added for organization admins when load balancing is
            // enabled, and none of them affect the score.
            if (MDHSettings.getInstance().isOrganizationAdmin()) {
                if (AELoadbalancerUtil.getInstance().isEnabled()) {
                    if (AELoadbalancerUtil.getInstance().isOtherMembersAliveInMulticasting()) {
                        securityBannerInfo.put("isOtherMembersAliveInMulticasting", true);
                        securityBannerInfo.put("multicastIP", AELoadbalancerUtil.getInstance().getClusterDetails().getString("address"));
                    }
                    // Only the first true condition of external cache down, attachment path down
                    // or secondary server down is reported.
                    if (!AELoadbalancerUtil.getInstance().isExternalCacheServerRunning()) {
                        securityBannerInfo.put("isShowExternalCacheBanner", true);
                    } else if(AELoadbalancerUtil.getInstance().isAttachmentPathDown()) {
                        securityBannerInfo.put("isShowNetworkPathBanner", true);
                    } else if (AELoadbalancerUtil.getInstance().isAnySecondaryServerDown()) {
                        securityBannerInfo.put("isAnySecondaryDownBanner", true);
                    }
                    // A failed file sync takes precedence over one still in progress, so at most
                    // one of the two keys is set.
                    if (AELoadbalancerUtil.getInstance().isFileSyncFailed()) {
                        securityBannerInfo.put("luceneFileMovementFailed", true);
                    } else if (AELoadbalancerUtil.getInstance().isFileSyncInProgress()) {
                        securityBannerInfo.put("luceneFileMovementInProgress", true);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The result array always holds exactly this one object, even after an exception.
        securityBannerArray.put(securityBannerInfo);
        return securityBannerArray;
    }

    /**
     * License type is tested before build type, so an MSP or SCP license decides the link
     * regardless of build.
     */
    private String getSpecLink() throws Exception {
        if (ServiceDeskUtil.isMSPLicense()) {
            return "https://www.calvodex.com/products/service-desk-msp/security-specifications.html";
        } else if (ServiceDeskUtil.isSCPLicense()) {
            return "https://www.calvodex.com/products/support-center/security-specifications.html";
        } else if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            return "https://www.calvodex.com/products/service-desk/servicedesk-plus-security-specifications.html";
        } else if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            return "https://www.calvodex.com/products/asset-explorer/asset-explorer-security-specifications.html";
        }
        // Returns an empty string when no license or build matches, leaving spec_link blank.
        return "";
    }

    /**
     * Counts weak settings of built-in password login; nothing here runs when local authentication
     * is off.
     */
    private void getDisabledLocalAuthenticationConfigurations(JSONObject securityBannerInfo) throws Exception {

        if (ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled()) {
            securityBannerInfo.put("isLocalAuthenticationEnabled", "true");
            String loginName = ServiceDeskUtil.getInstance().getLoginName();
            // The default-account checks run only for admin-role users or when the caller is one
            // of the two named accounts.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || "guest".equals(loginName) || "administrator".equals(loginName)) {
                // Boolean.valueOf treats a missing row or any value other than "true" as false, so
                // an unset flag counts as an unchanged password.
                boolean isAdminPwdChanged = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY"));
                boolean isGuestPwdChanged = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY"));
                // A null ID means that account does not exist, which suppresses its password
                // finding below.
                Long adUserId = ServiceDeskUtil.getInstance().getUserIdFromLoginName("administrator");
                securityBannerInfo.put("admin_userid", adUserId);
                Long guUserId = ServiceDeskUtil.getInstance().getUserIdFromLoginName("guest");
                securityBannerInfo.put("guest_userid", guUserId);

                // Tells the page which default account the caller is logged in as.
                if ("administrator".equals(loginName)) {
                    securityBannerInfo.put("admin_login", true);
                } else if ("guest".equals(loginName)) {
                    securityBannerInfo.put("guest_login", true);
                }
                // Net effect of the block: admin_password counts when the admin password is
                // unchanged and the account exists; guest_password likewise, but only outside
                // asset builds.
                if (!isAdminPwdChanged || !isGuestPwdChanged) {
                    boolean isGuestPWd = false;
                    boolean isAdminPwd = false;
                    if ("administrator".equals(loginName) && !isAdminPwdChanged) {
                        securityBannerInfo.put("admin_login", true);
                        isAdminPwd = true;
                    }
                    if ("guest".equals(loginName) && !isGuestPwdChanged) {
                        isGuestPWd = true;
                        securityBannerInfo.put("guest_login", true);
                    }
                    if (!isAdminPwdChanged) {
                        isAdminPwd = true;
                    }
                    if (!isGuestPwdChanged) {
                        isGuestPWd = true;
                    }
                    if (isAdminPwd && adUserId != null) {
                        securityBannerInfo.put("admin_password", true);
                        disabledConfigurationsCount += 1;
                    }
                    // Guest passwords are never counted in asset builds, matching the guest slot
                    // rule in getTotalSecurityConfiguration.
                    if (isGuestPWd && guUserId != null && !ServiceDeskUtil.getInstance().isAssetBuild()) {
                        securityBannerInfo.put("guest_password", true);
                        disabledConfigurationsCount += 1;
                    }
                }
                // These availability keys feed getTotalSecurityConfiguration, which removes a slot
                // for each missing account.
                if (guUserId != null) {
                    securityBannerInfo.put("guest_user_available", true);
                }
                if (adUserId != null) {
                    securityBannerInfo.put("admin_user_available", true);
                }
            }
            // A disabled policy counts once; the expiry check below can only count when the policy
            // is on.
            if (!SecuritySettingsUtil.isPasswordPolicyEnabled()) {
                securityBannerInfo.put("password_policy", true);
                disabledConfigurationsCount += 1;
            } else {
                JSONObject jsonResponse = SecuritySettingsUtil.getPasswordPolicy();
                // Password age -1 counts as never-expiring only when two-factor authentication is
                // off; enabling it clears the finding.
                if (jsonResponse.has("password_age") && Long.parseLong(jsonResponse.get("password_age").toString()) == -1 && !SDTFAUtil.getInstance().isTwoFactorAuthEnabled()) {
                    securityBannerInfo.put("password_policy_expires_never", true);
                    disabledConfigurationsCount += 1;
                }
            }
            // Counts when users are not forced to change their password at first login.
            if (!SecuritySettingsUtil.isForcePasswordReset()) {
                securityBannerInfo.put("reset_password_first_login", true);
                disabledConfigurationsCount += 1;
            }
        }
    }

    /**
     * Checks login-related settings; most only apply outside SAML-only mode, while the mobile
     * session check always runs.
     */
    private void getDisabledUserRelatedLoginConfigurations(JSONObject securityBannerInfo) throws Exception {
        // Requires saml_only_enabled to be set; get throws if it is absent.
        if (securityBannerInfo.get("saml_only_enabled").toString().equals("false")) {
            // Defaults to "false" when the row is missing, so an unset lockout policy counts as
            // disabled.
            if ("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BAD_LOGIN_CONFIGURED", "SECURITY_SETTINGS", "false"))) {
                securityBannerInfo.put("user_account_failure", true);
                disabledConfigurationsCount += 1;
            }
            if (!SDTFAUtil.getInstance().isTwoFactorAuthEnabled()) {
                try {
                    // Two-factor authentication is only counted as missing when a password-based
                    // method is active: local, LDAP, or AD on Windows; an exception here only
                    // skips this finding.
                    if (ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled() || LDAPUtil.getInstance().isLDAPAuthenticationEnabled() || ((System.getProperty("os.name").indexOf("Windows") != -1) && ADAuthenticationUtil.getInstance().isADAuthenticationEnabled())) { // Active Directory authentication.
                        securityBannerInfo.put("two_factor_auth", true);
                        disabledConfigurationsCount += 1;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // parseBoolean reads a missing row as false, which counts concurrent logins as
            // allowed.
            Boolean disableConcurrentLogin = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN", "SECURITY_SETTINGS"));
            if (!disableConcurrentLogin) {
                securityBannerInfo.put("disableConcurrentLogin", true);
                disabledConfigurationsCount += 1;
            }
            // Long.parseLong throws on a missing or non-numeric value; the exception reaches the
            // caller's catch and ends all later checks.
            long inActiveSessionTimeout = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT", "SECURITY_SETTINGS"));
            long userInactiveSessionTimeoutConfiguration = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT_CONFIGURATION", "SECURITY_BANNER"));
            // Counts when the configured timeout exceeds the recommended limit, e.g. 60 against 30
            // is flagged, 30 against 30 is not.
            if (inActiveSessionTimeout > userInactiveSessionTimeoutConfiguration) {
                securityBannerInfo.put("inActiveSessionTimeout", true);
                disabledConfigurationsCount += 1;
            }
            // The recommended limit is passed to the page so it can suggest that value.
            securityBannerInfo.put("inActiveSessionTimeoutDefaultValue", userInactiveSessionTimeoutConfiguration);
            boolean isPasswordEncryptionEnabled = new LoginUtil().isPasswordEncryptEnabled();
            if (!isPasswordEncryptionEnabled) {
                securityBannerInfo.put("isPasswordEncryptionNotEnabled", true);
                disabledConfigurationsCount += 1;
            }
        }
        // Also parsed with Long.parseLong, so a missing row ends the checks the same way.
        long userMobileSessionTimeoutConfiguration = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MOBILE_SESSION_TIMEOUT_COMFIGURATION", "SECURITY_BANNER"));
        boolean mobileAppSessionTimeOutEnabled = MobileAppConfigUtil.isMobileAppSessionTimeoutEnabled();
        long mobileAppSessionTimeoutValue = MobileAppConfigUtil.mobileAppSessionTimeoutInMins();
        // Counts when the mobile timeout is off or longer than the limit, e.g. enabled at 120
        // minutes against 60 is flagged.
        if (!mobileAppSessionTimeOutEnabled || mobileAppSessionTimeoutValue > userMobileSessionTimeoutConfiguration) {
            securityBannerInfo.put("mobileAppSessionTimeout", true);
            disabledConfigurationsCount += 1;
        }
        securityBannerInfo.put("mobileAppSessionTimeoutDefaultValue", userMobileSessionTimeoutConfiguration);

    }

    /**
     * Covers the helpdesk console integration, transport, attachment protection, read-only
     * reporting user, auto-update and local-IP settings.
     */
    private void getDisabledGeneralSecurityConfigurations(JSONObject securityBannerInfo) throws Exception {
        // Both conditions must hold; getTotalSecurityConfiguration removes this slot when either
        // fails.
        if (MDHSettings.getInstance().isITHelpdesk() && DCBundlingUtil.getInstance().isDCConfigured(false)) {
            if ("true".equals(DCBundlingUtil.getInstance().getDCParameter("SHOW_PWD_RESET_MSG"))) {
                securityBannerInfo.put("dc_admin_password", true);
                disabledConfigurationsCount += 1;
            }
            // Appends a fixed web client path to the app URL from DCCommonUtil for the page's
            // change-password link.
            String dc_url = DCCommonUtil.getInstance().getDCAppURL() + "/webclient#/uems/admin/user-administration/users";
            securityBannerInfo.put("dc_admin_password_url", dc_url);
            securityBannerInfo.put("uem_prod_names", DCBundlingUtil.getInstance().getUEMProdName());
            securityBannerInfo.put("dc_configured", true);
        } else {
            securityBannerInfo.put("dc_configured", false);
        }
        // Informational flag for the page only; it does not change the count.
        if (!AssetUtil.getIsRemote()) {
            securityBannerInfo.put("remote_server_disabled", true);
        }

        new SDClientUtil();
        // Counts plain HTTP access; any other scheme passes.
        if ("http".equals(SDClientUtil.getRequestScheme())) {
            securityBannerInfo.put("https_mode", true);
            disabledConfigurationsCount += 1;
        }
        // Returns true when at least one helpdesk stores attachments without password protection,
        // and fills the shared names and IDs read right below.
        if (isAttachmentsStoredAsPasswordProtected()) {
            securityBannerInfo.put("isAttachmentsNotStoredAsPasswordProtected", true);

            // Long lists are cut to 50 characters plus "...", so a 60-character list becomes 53
            // characters; the text is HTML-encoded because it goes into the page.
            if (unconfiguredHelpdeskNames.length() > 50) {
                unconfiguredHelpdeskNames = unconfiguredHelpdeskNames.substring(0, 50);
                unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + "...";
                securityBannerInfo.put("isAttachmentsNotStoredAsPasswordProtected_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                securityBannerInfo.put("isAttachmentsNotStoredAsPasswordProtected_ID", unconfiguredHelpdeskID.get(0));

            } else if (!unconfiguredHelpdeskNames.equals("")) {
                securityBannerInfo.put("isAttachmentsNotStoredAsPasswordProtected_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                securityBannerInfo.put("isAttachmentsNotStoredAsPasswordProtected_ID", unconfiguredHelpdeskID.get(0));
            }
            // Counted once however many helpdesks are affected.
            disabledConfigurationsCount += 1;
        }
        // parseBoolean reads a missing parameter as false, which counts the read-only reporting
        // user as not configured.
        Boolean isReadOnlyUserEnabled = Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser"));
        if (isReadOnlyUserEnabled) {
            securityBannerInfo.put("ro_user_configured", true);
        } else {
            securityBannerInfo.put("ro_user_configured", false);
            disabledConfigurationsCount += 1;
        }

        // Auto-update is only checked on Windows without HA or load balancing; elsewhere
        // getTotalSecurityConfiguration drops the slot.
        if (System.getProperty("os.name").indexOf("Windows") != -1 && !HAUtil.isHAEnabled() && !AELoadbalancerUtil.getInstance().isEnabled()) {
            securityBannerInfo.put("windowsSetup", true);
            if (!SDAutoUpgradeUtil.getInstance().isAUEnabled()) {
                securityBannerInfo.put("autoUpdate_disabled", true);
                disabledConfigurationsCount += 1;
            }
        }
        // getGlobalConfigValues resets the shared names, so the names published here are helpdesks
        // whose LOCAL_IP_DISABLED is not "true", not the attachment list.
        if (!getGlobalConfigValues("LOCAL_IP_DISABLED", "SECURITY_SETTINGS", "true")) {
            securityBannerInfo.put("isLocalIPEnabled", true);
            if (unconfiguredHelpdeskNames.length() > 50) {
                unconfiguredHelpdeskNames = unconfiguredHelpdeskNames.substring(0, 50);
                unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + "...";
                securityBannerInfo.put("isLocalIPEnabled_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                securityBannerInfo.put("isLocalIPEnabled_ID", unconfiguredHelpdeskID.get(0));
            } else if (!unconfiguredHelpdeskNames.equals("")) {
                securityBannerInfo.put("isLocalIPEnabled_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                securityBannerInfo.put("isLocalIPEnabled_ID", unconfiguredHelpdeskID.get(0));
            }
            disabledConfigurationsCount += 1;
        }

    }

    /**
     * Scans the cached secure-attachment rows and returns true when any helpdesk's
     * ISPASSWORDPROTECTED is not "true"; e.g. helpdesks 1, 2, 3 with values true, false, false
     * give IDs [2, 3] and true.
     */
    public boolean isAttachmentsStoredAsPasswordProtected() throws Exception {
        // Clears the shared scratch fields so names from an earlier collector never mix in.
        unconfiguredHelpdeskNames = "";
        unconfiguredHelpdeskID = new ArrayList<>();
        boolean isEnable = Boolean.FALSE;
        DataObject dObject = this.getSecureAttachmentConfigCacheDO();
        Iterator<Row> secureAttachmentRows = dObject.getRows("ESMSecureAttachmentConfig");
        if (secureAttachmentRows != null) {
            while (secureAttachmentRows.hasNext()) {
                Row row = secureAttachmentRows.next();
                // Compared as text, so only the exact string "true" counts as protected.
                String columnValue = row.get("ISPASSWORDPROTECTED").toString();
                if (!columnValue.equals("true")) {
                    if (unconfiguredHelpdeskNames.equals("")) {
                        // The first name is stored without a leading separator; later ones are
                        // appended after ", ".
                        unconfiguredHelpdeskNames = getHelpdeskNameOfPortalID(Long.parseLong(row.get("HELPDESKID").toString()));
                    } else {
                        unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + ", " + getHelpdeskNameOfPortalID(Long.parseLong(row.get("HELPDESKID").toString()));
                    }
                    unconfiguredHelpdeskID.add(Long.parseLong(row.get("HELPDESKID").toString()));
                    isEnable = true;
                }
            }
        }
        return isEnable;
    }

    /**
     * Returns the whole secure-attachment table, using the common cache first and loading and
     * caching it on a miss.
     */
    public DataObject getSecureAttachmentConfigCacheDO() throws Exception {

        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("ESMSecureAttachmentConfig");
        DataObject dObject = null;
        try {
            // The table list ties the cache entry to ESMSecureAttachmentConfig under this
            // banner-specific key.
            dObject = (DataObject) ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache("SECURE_ATTACHMENT_CONFIG_DO_BANNER", tableNames, false);
            // Only a null result triggers a reload; an empty cached object is returned as is.
            if (dObject == null) {
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ESMSecureAttachmentConfig"));
                sqi.addSelectColumn(Column.getColumn("ESMSecureAttachmentConfig", "*"));
                // A null criteria loads every row of the table.
                dObject = DataAccess.get("ESMSecureAttachmentConfig", (Criteria) null);
                ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache("SECURE_ATTACHMENT_CONFIG_DO_BANNER", dObject, tableNames);
            }
            return dObject;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Counts when no blacklist or whitelist mode is chosen, treating null and an empty value
     * alike.
     */
    private void getDisabledAttachmentSettings(JSONObject securityBannerInfo) throws Exception {
        String type = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("BlackList_Or_WhiteList");
        if ((type == null) || type.equalsIgnoreCase("")) {
            securityBannerInfo.put("attachmentSettings", true);
            disabledConfigurationsCount += 1;
        }
    }

    /**
     * Covers login-page and server hardening settings; the login-page ones apply only outside
     * SAML-only mode.
     */
    private void getDisabledAdvancedConfigurations(JSONObject securityBannerInfo) throws Exception {
        if (securityBannerInfo.get("saml_only_enabled").toString().equals("false")) {
            Boolean enableDomainDropDown = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("enableDomainDropdown", "LoginInfo"));
            if (enableDomainDropDown) {
                securityBannerInfo.put("disableDomainDropDown", true);
                disabledConfigurationsCount += 1;
                // The filtered domain list is only checked when the dropdown is enabled, so this
                // block adds at most two findings.
                Boolean showFilterDomainList = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowFilteredDomainList", "LoginInfo"));
                if (showFilterDomainList) {
                    securityBannerInfo.put("disableShowFilterDomainList", true);
                    disabledConfigurationsCount += 1;
                }
            }
            // Counts when copying into password fields is still allowed; a missing row reads as
            // allowed.
            Boolean disableClipboardContentOnPasswordFields = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("disableClipboardContentOnPasswordFields", "SECURITY_SETTINGS"));
            if (!disableClipboardContentOnPasswordFields) {
                securityBannerInfo.put("disableClipboardContentOnPasswordFields", true);
                disabledConfigurationsCount += 1;
            }
        }
        // Counts when compression is not disabled, including when the row is missing.
        Boolean disableHTTPCompression = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("disableDataCompression", "SECURITY_SETTINGS"));
        if (!disableHTTPCompression) {
            securityBannerInfo.put("disableHTTPCompression", true);
            disabledConfigurationsCount += 1;
        }
        Boolean enableAntivirusScanning = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_AV", "SECURITY_SETTINGS"));
        if (!enableAntivirusScanning) {
            securityBannerInfo.put("disableAntivirusScanning", true);
            disabledConfigurationsCount += 1;
        }
        Boolean enablePushNotificationForURLAccessViolation = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION", "SECURITY_SETTINGS"));
        if (!enablePushNotificationForURLAccessViolation) {
            securityBannerInfo.put("disablePushNotificationForURLAccessViolation", true);
            disabledConfigurationsCount += 1;
        }
        // Unlike the neighbouring checks this one is flagged when the value is true, because the
        // setting turns throttles off.
        Boolean disableThrottles = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES", "SECURITY_SETTINGS"));
        if (disableThrottles) {
            securityBannerInfo.put("disableThrottles", true);
            disabledConfigurationsCount += 1;
        }
    }

    /**
     * Portal checks covering anonymous solution access, approval without login, automatic user
     * creation and mail from unknown senders.
     */
    private void getDisabledAdvancedPortalSettings(JSONObject securityBannerInfo) throws Exception {

        // Runs for non-MSP/SCP licenses, or for those licenses when the feature flag is on.
        if ((!(ServiceDeskUtil.isMSPOrSCP()) || FeatureConfigurator.IS_SOLUTION_NON_LOGIN_BANNER_ENABLED)) {            
            // getGlobalConfigValues returns false when any helpdesk's value differs from "false",
            // i.e. some portal lets users who are not logged in view solutions.
            if(!getGlobalConfigValues("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "false")){
                securityBannerInfo.put("allowNonLoginUsersToViewSolution", true);
                if (unconfiguredHelpdeskNames.length() > 50) {
                    unconfiguredHelpdeskNames = unconfiguredHelpdeskNames.substring(0, 50);
                    unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + "...";
                    securityBannerInfo.put("allowNonLoginUsersToViewSolution_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                    securityBannerInfo.put("allowNonLoginUsersToViewSolution_ID", unconfiguredHelpdeskID.get(0));
                } else if (!unconfiguredHelpdeskNames.equals("")) {
                    securityBannerInfo.put("allowNonLoginUsersToViewSolution_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                    securityBannerInfo.put("allowNonLoginUsersToViewSolution_ID", unconfiguredHelpdeskID.get(0));
                }
                disabledConfigurationsCount += 1;
            }
        }

        // Flagged when any helpdesk's RequiresLogin value is not "true"; the names reported are
        // those helpdesks.
        if(!getGlobalConfigValues("RequiresLogin", "ApprovalAction", "true")) {
            securityBannerInfo.put("allowLoginUsersForApprovalAction", true);
            if (unconfiguredHelpdeskNames.length() > 50) {
                unconfiguredHelpdeskNames = unconfiguredHelpdeskNames.substring(0, 50);
                unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + "...";
                securityBannerInfo.put("allowLoginUsersForApprovalAction_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                securityBannerInfo.put("allowLoginUsersForApprovalAction_ID", unconfiguredHelpdeskID.get(0));
            } else if (!unconfiguredHelpdeskNames.equals("")) {
                securityBannerInfo.put("allowLoginUsersForApprovalAction_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                securityBannerInfo.put("allowLoginUsersForApprovalAction_ID", unconfiguredHelpdeskID.get(0));
            }
            disabledConfigurationsCount += 1;
        }

        if (ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()) {
            securityBannerInfo.put("dynamicUserAddtion", true);
            disabledConfigurationsCount += 1;
        }
        if (ServiceDeskUtil.getInstance().isDynamicUserLoginEnabled()) {
            securityBannerInfo.put("dynamicUserLogin", true);
            disabledConfigurationsCount += 1;
        }
        // Boolean.valueOf reads a missing row as false, so only an explicit true counts.
        if (Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("Accept_Email_From_New_User", "EmailParsing"))) {
            securityBannerInfo.put("acceptEmailFromNewUser", true);
            disabledConfigurationsCount += 1;
        }

    }

    /**
     * Flags helpdesks whose integration keys carry either of the two listed role IDs and counts
     * the finding once.
     */
    private void getHighPrivilegeIntegrationKeyDetails(JSONObject securityBannerInfo) throws Exception {
        unconfiguredHelpdeskNames = "";
        unconfiguredHelpdeskID = new ArrayList<>();
        boolean returnFlag = false;
        // Holds helpdesk IDs as strings so each helpdesk is named only once even with several
        // matching keys.
        List<String> vulnerableHelpdeskID = new ArrayList<>();
        DataObject integrationKeyDO = getIntegrationKeyCacheBannerDO();
        Iterator getAllHelpdeskIntegrationKeyDetails = integrationKeyDO.getRows("IntegrationKeyDefinition");
        while (getAllHelpdeskIntegrationKeyDetails.hasNext()) {
            Row integKeyData = (Row) getAllHelpdeskIntegrationKeyDetails.next();
            // A fresh iterator per key means each key scans every role row, so work grows as keys
            // times roles.
            Iterator getAllHelpdeskIntegrationKeyRoleDetails = integrationKeyDO.getRows("IntegrationKeyRoles");
            while (getAllHelpdeskIntegrationKeyRoleDetails.hasNext()) {
                Row integKeyRoleData = (Row) getAllHelpdeskIntegrationKeyRoleDetails.next();
                // IDs are compared as strings from toString, linking each role row to its key.
                if (integKeyData.get("ID").toString().equals(integKeyRoleData.get("INTEGRATIONKEYID").toString())) {
                    if (integKeyRoleData.get("ROLEID").toString().equals("3") || integKeyRoleData.get("ROLEID").toString().equals("116")) {
                        if (!vulnerableHelpdeskID.contains((integKeyData.get("HELPDESKID").toString()))) {
                            vulnerableHelpdeskID.add((integKeyData.get("HELPDESKID").toString()));
                            if (unconfiguredHelpdeskNames.equals("")) {
                                unconfiguredHelpdeskNames = getHelpdeskNameOfPortalID(Long.parseLong(integKeyData.get("HELPDESKID").toString()));
                            } else {
                                unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + ", " + getHelpdeskNameOfPortalID(Long.parseLong(integKeyData.get("HELPDESKID").toString()));
                            }
                            unconfiguredHelpdeskID.add(Long.parseLong(integKeyData.get("HELPDESKID").toString()));

                        }
                        // Set for every match, including repeats for a helpdesk already recorded.
                        returnFlag = true;
                    }
                }
            }
        }
        // One finding in total, however many keys or helpdesks matched.
        if (returnFlag) {
            securityBannerInfo.put("assignLowPrivilegeRolesInIntegrationKey", true);
            if (unconfiguredHelpdeskNames.length() > 50) {
                unconfiguredHelpdeskNames = unconfiguredHelpdeskNames.substring(0, 50);
                unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + "...";
                securityBannerInfo.put("assignLowPrivilegeRolesInIntegrationKey_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                securityBannerInfo.put("assignLowPrivilegeRolesInIntegrationKey_ID", unconfiguredHelpdeskID.get(0));
            } else if (!unconfiguredHelpdeskNames.equals("")) {
                securityBannerInfo.put("assignLowPrivilegeRolesInIntegrationKey_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                securityBannerInfo.put("assignLowPrivilegeRolesInIntegrationKey_ID", unconfiguredHelpdeskID.get(0));
            }
            disabledConfigurationsCount += 1;
        }

    }

    /**
     * Adds a finding when the SAML identity provider certificate has expired or is close to
     * expiry.
     */
    private void getSamlIDPCertificateExpiry(JSONObject securityBannerInfo) throws Exception {

        // Only organization admins and SDAdmin users get this finding; others return without
        // changes.
        if (!MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return;
        }
        try {
            if (!SamlUtil.isSamlEnabled()) {
                return;
            }

            JSONObject expiryInfo = SDPSamlUtil.getInstance().getIDPCertExpiryInfo();
            // A null or empty result means no expiry data, and nothing is added.
            if (expiryInfo != null && !expiryInfo.isEmpty()) {
                boolean expired = expiryInfo.optBoolean("expired", false);
                boolean expiringSoon = expiryInfo.optBoolean("expiringSoon", false);

                // Either state alone is enough; both flags are sent so the page can tell the two
                // apart.
                if (expired || expiringSoon) {
                    securityBannerInfo.put("saml_idp_cert_expiring", expiringSoon);
                    securityBannerInfo.put("saml_idp_cert_expired", expired);
                    // Days remaining defaults to 0 when absent.
                    securityBannerInfo.put("saml_idp_cert_expiry_days", expiryInfo.optInt("daysRemaining", 0));
                    disabledConfigurationsCount += 1;
                    totalSecurityConfigurations += 1;
                }
            }
        } catch (Exception ex) {
            // Logged and swallowed, so a failure here does not stop the checks that follow, unlike
            // most other checks.
            LOGGER.log(Level.WARNING, "Exception in getDisabledSamlIDPCertificateExpiry", ex);
        }
    }

    /**
     * Returns all non-deleted integration keys with their roles from the common cache, querying
     * and caching on a miss.
     */
    public DataObject getIntegrationKeyCacheBannerDO() throws Exception {
        ArrayList<String> cacheTableNames = new ArrayList<String>();
        cacheTableNames.add("IntegrationKeyDefinition");
        cacheTableNames.add("IntegrationKeyRoles");
        DataObject integrationKeyDO = (DataObject) ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache("IntegrationKeys_Banner", cacheTableNames, false);
        // Unlike the other cache loaders, an empty cached object also triggers a reload.
        if ((integrationKeyDO == null) || (integrationKeyDO.isEmpty())) {
            SelectQuery integrationKeyQuery = new SelectQueryImpl(Table.getTable("IntegrationKeyDefinition"));
            integrationKeyQuery.addSelectColumn(Column.getColumn("IntegrationKeyDefinition", "*"));
            integrationKeyQuery.addSelectColumn(Column.getColumn("IntegrationKeyRoles", "*"));

            // Left join (1) on equal (0) key IDs; exclude keys whose status is not equal (1) to "deleted"
            Join integrationKeyRoleTableJoin = new Join("IntegrationKeyDefinition", "IntegrationKeyRoles", new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), Column.getColumn("IntegrationKeyRoles", "INTEGRATIONKEYID"), QueryConstants.EQUAL), Join.LEFT_JOIN);
            integrationKeyQuery.addJoin(integrationKeyRoleTableJoin);
            // Keys whose STATUS is "deleted" are left out.
            integrationKeyQuery.setCriteria(new Criteria(Column.getColumn("IntegrationKeyDefinition", "STATUS"), "deleted", QueryConstants.NOT_EQUAL));
            if ((integrationKeyDO == null) || (integrationKeyDO.isEmpty())) {
                integrationKeyDO = DataAccess.get(integrationKeyQuery);
                ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache("IntegrationKeys_Banner", integrationKeyDO, cacheTableNames);
            }
        }
        return integrationKeyDO;
    }

    /**
     * Loads only the GlobalConfig rows read through getGlobalConfigValues and caches them under a
     * banner-specific key.
     */
    private DataObject getGlobalConfigCache() throws Exception {
        ArrayList<String> cacheTableNames = new ArrayList<String>();
        cacheTableNames.add("GlobalConfig");
        DataObject globalConfigDO = (DataObject) ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache("GLOBALCONFIG_Banner", cacheTableNames, false);
        if ((globalConfigDO == null) || (globalConfigDO.isEmpty())) {
            // Only the RequiresLogin, SOLUTION_VIEW_NONLOGIN and LOCAL_IP_DISABLED parameters are
            // loaded, so getGlobalConfigValues for any other parameter finds no rows and returns
            // true.
            Criteria approvalActionCrit = new Criteria(new Column("GlobalConfig", "PARAMETER"), "RequiresLogin", QueryConstants.EQUAL);
            approvalActionCrit.and(new Criteria(new Column("GlobalConfig", "CATEGORY"), "ApprovalAction", QueryConstants.EQUAL));

            Criteria requiresLoginCrit = new Criteria(new Column("GlobalConfig", "PARAMETER"), "SOLUTION_VIEW_NONLOGIN", QueryConstants.EQUAL);
            requiresLoginCrit.and(new Criteria(new Column("GlobalConfig", "CATEGORY"), "SOLUTIONS_NONLOGIN", QueryConstants.EQUAL));

            Criteria localIPConfigCrit = new Criteria(new Column("GlobalConfig", "PARAMETER"), "LOCAL_IP_DISABLED", QueryConstants.EQUAL);
            localIPConfigCrit.and(new Criteria(new Column("GlobalConfig", "CATEGORY"), "SECURITY_SETTINGS", QueryConstants.EQUAL));

            // The three criteria are joined with or so one query fetches all of them.
            Criteria crit = approvalActionCrit.or(requiresLoginCrit);
            crit = crit.or(localIPConfigCrit);

            globalConfigDO = DataAccess.get("GlobalConfig", crit);
            ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache("GLOBALCONFIG_Banner", globalConfigDO, cacheTableNames);
        }
        return globalConfigDO;
    }

    /**
     * Takes category before parameter but passes them to getGlobalConfigCriteria as parameter then
     * category; keep this order in mind when calling it.
     */
    private Iterator<Row> getGlobalConfigRows(String category, String parameter) throws Exception {
        DataObject globalConfigDO = getGlobalConfigCache();
        return globalConfigDO.getRows("GlobalConfig", GlobalConfigUtil.getInstance().getGlobalConfigCriteria(parameter, category));
    }

    /**
     * Returns true only when every matching row equals value, or when there are no rows; otherwise
     * false, with the mismatching helpdesks in the shared fields. E.g. LOCAL_IP_DISABLED rows
     * "true" for helpdesk 1 and "false" for 2 give false and IDs [2].
     */
    private Boolean getGlobalConfigValues(String parameter, String category, String value) throws Exception {
        // Clears the shared fields; callers read them immediately after this returns.
        unconfiguredHelpdeskNames = "";
        unconfiguredHelpdeskID = new ArrayList<>();
        boolean returnFlag = true;
        Iterator<Row> globalConfigRow = getGlobalConfigRows(category, parameter);
        if (globalConfigRow != null) {
            while (globalConfigRow.hasNext()) {
                Row row = globalConfigRow.next();
                String columnValue = (String) row.get("PARAMVALUE");
                // Exact, case-sensitive string comparison with the expected value.
                if (!columnValue.equals(value)) {
                    if (unconfiguredHelpdeskNames.equals("")) {
                        unconfiguredHelpdeskNames = getHelpdeskNameOfPortalID(Long.parseLong(row.get("HELPDESKID").toString()));
                    } else {
                        unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + ", " + getHelpdeskNameOfPortalID(Long.parseLong(row.get("HELPDESKID").toString()));
                    }
                    returnFlag = false;
                    unconfiguredHelpdeskID.add(Long.parseLong(row.get("HELPDESKID").toString()));
                }
            }
        }
        return returnFlag;
    }

    /**
     * Flags helpdesks whose file protection is switched off and counts the finding once.
     */
    private void getDisabledPrivacySettings(JSONObject securityBannerInfo) throws Exception {
        unconfiguredHelpdeskNames = "";
        unconfiguredHelpdeskID = new ArrayList<>();
        boolean returnFlag = false;
        // Restricts the cached rows to the FileProtection category before checking EnableSecurity.
        Criteria crit = new Criteria(new Column("PrivacyGlobalConfig", "CATEGORY"), "FileProtection", QueryConstants.EQUAL);
        Iterator<Row> getAllHelpdeskFileProtectionDetails = getPrivacyGlobalConfigDO().getRows("PrivacyGlobalConfig", crit);
        while (getAllHelpdeskFileProtectionDetails.hasNext()) {
            Row privacyData = getAllHelpdeskFileProtectionDetails.next();
            if (privacyData.get("PARAMETER").toString().equals("EnableSecurity")) {
                // Only the exact value "false" is flagged; any other value is treated as enabled.
                if (privacyData.get("PARAMVALUE").toString().equals("false")) {
                    if (unconfiguredHelpdeskNames.equals("")) {
                        unconfiguredHelpdeskNames = getHelpdeskNameOfPortalID(Long.parseLong(privacyData.get("HELPDESKID").toString()));
                    } else {
                        unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + ", " + getHelpdeskNameOfPortalID(Long.parseLong(privacyData.get("HELPDESKID").toString()));
                    }
                    returnFlag = true;
                    unconfiguredHelpdeskID.add(Long.parseLong(privacyData.get("HELPDESKID").toString()));
                }
            }
        }

        if (returnFlag) {
            securityBannerInfo.put("enableFileProtection", true);
            if (unconfiguredHelpdeskNames.length() > 50) {
                unconfiguredHelpdeskNames = unconfiguredHelpdeskNames.substring(0, 50);
                unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + "...";
                securityBannerInfo.put("enableFileProtection_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                securityBannerInfo.put("enableFileProtection_ID", unconfiguredHelpdeskID.get(0));
            } else if (!unconfiguredHelpdeskNames.equals("")) {
                securityBannerInfo.put("enableFileProtection_instances", XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
                securityBannerInfo.put("enableFileProtection_ID", unconfiguredHelpdeskID.get(0));
            }
            disabledConfigurationsCount += 1;
        }

    }

    /**
     * Returns the helpdesk name, or an empty string when none is known, so the name lists never
     * contain "null".
     */
    private String getHelpdeskNameOfPortalID(long portalID) {
        String helpdeskName = MDHSettings.getInstance().getHelpdeskName(portalID);
        if (helpdeskName != null) {
            return helpdeskName;
        }
        return "";
    }

    /**
     * Returns the whole PrivacyGlobalConfig table from the common cache, loading and caching it
     * when the lookup returns null.
     */
    public DataObject getPrivacyGlobalConfigDO() throws Exception {
        DataObject dObject = null;
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("PrivacyGlobalConfig");
        try {
            dObject = (DataObject) ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache("PRIVACYGLOBALCONFIG_Banner", tableNames, false);
            if (dObject == null) {
                dObject = DataAccess.get("PrivacyGlobalConfig", (Criteria) null);
                ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache("PRIVACYGLOBALCONFIG_Banner", dObject, tableNames);
            }

            return dObject;

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns false when the banner for this preference key is snoozed or the user is not
     * eligible.
     */
    private boolean isShowBanner(String key) throws Exception {
        boolean isShowBanner = Boolean.TRUE;
        String userType = Wield.getInstance().getUserType();
        // Eligibility needs a user type other than "T", organization admin, no demo build and no
        // automation setup; the contact-collection key skips all of these and only checks the
        // snooze.
        if ((!"T".equals(userType) && MDHSettings.getInstance().isOrganizationAdmin() && !(SDDataManager.getInstance().isDemoBuild()) && !"true".equals(System.getProperty("automation_setup"))) || "CONTACTCOLLECTION_PREFERENCE".equals(key)) {
            JSONObject reorderJSON = PersonalizationUtil.getInstance().getPersonalization(key);
            // No personalization or no endtime leaves the banner shown.
            if (reorderJSON != null && (!reorderJSON.isEmpty()) && (!reorderJSON.isNull("endtime"))) {
                Long endTime = reorderJSON.getLong("endtime");
                // An end time still in the future means "remind me later" is active, e.g. an end
                // time two days ahead hides the banner for two days.
                if (endTime > System.currentTimeMillis()) {
                    isShowBanner = Boolean.FALSE;
                }
            }
        } else {
            isShowBanner = Boolean.FALSE;
        }
        return isShowBanner;
    }

    /**
     * Builds the proxy-connectivity notice and the first unread security advisory that affects the
     * running build, for admins only.
     */
    public JSONArray getSecurityAdvisory(HttpServletRequest request) throws Exception {

        JSONArray securityAdvisory = new JSONArray();
        JSONObject securityAdvisoryInfo = new JSONObject();
        // Other users get an empty array; admins always get one object, even when a step below
        // fails.
        if ((MDHSettings.getInstance().isOrganizationAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
            try {
                if (isShowBanner("PROXYMESSAGE_PREFERENCE")) {
                    // The notice appears only when the stored value is exactly "true".
                    if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("PROXY_CONNECTIVITY", "SECURITY_BANNER"))) {
                        securityAdvisoryInfo.put("proxy_notconnected", true);
                        String expiryDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("EXPIRY_DAYS", "SECURITY_BANNER", "30");
                        securityAdvisoryInfo.put("remindeme_tooltip", bnd.getString("securitybanner.remind.me.later.tooltip", new String[]{expiryDays}));
                        securityAdvisoryInfo.put("message", bnd.getString("security.internet.connectivity.msg"));
                        securityAdvisoryInfo.put("expiry_days", expiryDays);
                        // The link switches to the ESM settings page on MDH setups.
                        String link = "/SetUpWizard.do?forwardTo=ProxySettings";
                        if (MDHSettings.getInstance().isMDHSetup()) {
                            link = "/ESM.do?type=proxysettings";
                        }
                        securityAdvisoryInfo.put("proxy_link", link);
                    }
                }

                Long technicianID = ServiceDeskUtil.getInstance().getUserId();
                JSONObject customizedJSON = EventNotificationUtil.getInstance().eventOverall(technicianID,request);
                // Each product update entry holds a recentUpdate array that is scanned below.
                JSONArray eventRecords = customizedJSON.getJSONArray("productUpdate");
                String current_buildno = SDAutoUpgradeUtil.getInstance().getCurrentBuildNumber();
                boolean isGetRecentUpdate = false;

                for (int i = 0; i < eventRecords.length(); i++) {
                    JSONObject productUpdateObj = eventRecords.getJSONObject(i);
                    JSONArray recentUpdateArray = productUpdateObj.getJSONArray("recentUpdate");
                    for (int j = 0; j < recentUpdateArray.length(); j++) {
                        JSONObject recentUpdateObj = recentUpdateArray.getJSONObject(j);
                        if ("Security Advisory".equals(recentUpdateObj.getString("itemCategory"))) {
                            // Only unread advisories are considered, and only until one has
                            // matched.
                            if ((!recentUpdateObj.getBoolean("isread")) && (!isGetRecentUpdate)) {                                
                                String impacted_buildnumbers = recentUpdateObj.getString("impacted_build");
                                // impacted_build lists entries separated by commas, each a single
                                // build or a "from-to" range.
                                String[] impact_buildnumber = impacted_buildnumbers.split(",");                    
                                
                                for (String build_no : impact_buildnumber) {
                                    String[] build_number = build_no.split("-");
                                    // Ranges are inclusive, e.g. "1000-1010" matches current
                                    // builds 1000 through 1010; parts beyond the second are
                                    // ignored.
                                    if (build_number.length >= 2) {
                                        int from_buildno = Integer.parseInt(build_number[0]);
                                        int to_buildno = Integer.parseInt(build_number[1]);
                                        if ((from_buildno <= Integer.parseInt(current_buildno)) && (Integer.parseInt(current_buildno) <= to_buildno)) {
                                            isGetRecentUpdate = setSecurityAdvisoryInfo(securityAdvisoryInfo, recentUpdateObj);
                                        }
                                    } else {
                                        // A single entry must equal the current build exactly.
                                        int buildNo = Integer.parseInt(build_number[0]);
                                        if (buildNo == Integer.parseInt(current_buildno)) {
                                            isGetRecentUpdate = setSecurityAdvisoryInfo(securityAdvisoryInfo, recentUpdateObj);
                                        }
                                    }
                                }
                                // This break leaves only the inner loop; the outer loop keeps
                                // going, but the isGetRecentUpdate test above stops any further
                                // matches.
                                if(isGetRecentUpdate) {
                                    break;
                                }
                            }
                        }
                    }

                }
            } catch (Exception ex) {
                // A bad build number or missing JSON key ends the scan; the object filled so far
                // is still returned through finally.
                ex.printStackTrace();
            } finally {
                securityAdvisory.put(securityAdvisoryInfo);
            }

        }
        return securityAdvisory;
    }

    /**
     * Copies the advisory's description, title, link and ID into the banner and returns true so
     * the caller can stop scanning; getString throws if any field is missing.
     */
    public boolean setSecurityAdvisoryInfo(JSONObject securityAdvisoryInfo, JSONObject recentUpdateObj) {
        securityAdvisoryInfo.put("description", recentUpdateObj.getString("Description"));
        securityAdvisoryInfo.put("title", recentUpdateObj.getString("Title"));
        securityAdvisoryInfo.put("link", recentUpdateObj.getString("link"));
        securityAdvisoryInfo.put("id", recentUpdateObj.getString("ID"));
        return true;
    }

    /**
     * Decides whether to show the contact-collection banner and its reminder option from a
     * properties file plus snooze state; returns an empty object when the file is missing or no
     * update is needed.
     */
    public JSONObject isShowContactBanner() throws Exception {
        FileInputStream fis = null;
        JSONObject cntCtlObj = new JSONObject();
        // Default reminder interval in days when the file does not set one.
        long daysInterval = 60;
        try {
            // The file sits in the conf directory next to the parent of the user directory from
            // ResourcesUtil.
            String secaltFile = ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "conf" + File.separator + "secalt.properties";
            Properties prop = new Properties();
            File file = new File(secaltFile);
            if (file.exists()) {
                fis = new FileInputStream(secaltFile);
                prop.load(fis);
                String updateRequired = prop.getProperty("update_required");
                String addedTime = prop.getProperty("added_time");
                String modifiedTime = prop.getProperty("modified_time");
                String dateCollectionInterval = prop.getProperty("data_collection_interval_days");
                prop.getProperty("threshold_exceeded");
                String emailStatus = prop.getProperty("email_verification");
                HashMap contactMap = null;
                // Needs an expired email verification or an update request, and either a missing
                // time or a modification time already in the past.
                if (("Expired".equals(emailStatus) || "true".equals(updateRequired)) && (addedTime == null || modifiedTime == null || (System.currentTimeMillis() > Long.valueOf(modifiedTime)))) {
                    cntCtlObj.put("id", "contact_collection");
                    cntCtlObj.put("name", "Contact Collection");
                    // A missing added_time selects the first-time description; otherwise the
                    // update description is used and the saved contact details are loaded.
                    if (addedTime == null) {
                        cntCtlObj.put("description", bnd.getString("contact.collection.banner.description"));
                    } else {
                        cntCtlObj.put("description", bnd.getString("contact.collection.banner.update.description"));
                        contactMap = ServiceDeskUtil.getInstance().getContactCollectionDetailsDO();
                    }

                    if (MDHSettings.getInstance().isMDHSetup()) {
                        cntCtlObj.put("url", "/ESM.do?type=securitysettings#contactCollectionTab");
                    } else {
                        cntCtlObj.put("url", "/SetUpWizard.do?forwardTo=securitysettings#contactCollectionTab");
                    }

                    // The contact-collection key bypasses the admin check in isShowBanner, so only
                    // an active snooze hides the banner here.
                    if (isShowBanner("CONTACTCOLLECTION_PREFERENCE")) {
                        if (!(dateCollectionInterval == null) && !dateCollectionInterval.isEmpty()) {
                            daysInterval = Long.parseLong(dateCollectionInterval);
                        }
                        // With the default 60 days this is 119 days, 10,281,600,000 ms; the
                        // arithmetic is done in long, so it does not overflow.
                        long thresholdTime = ((daysInterval + daysInterval) - 1) * 24 * 60 * 60 * 1000; // remind me later is offered until twice the interval minus one day
                        // With 60 days this is 5,184,000,000 ms after the reference time.
                        long thresholdForBanner = daysInterval * 24 * 60 * 60 * 1000; // complete banner is shown once the interval has passed
                        // The modification time is preferred as the reference; the added time is
                        // used only when it is absent.
                        if (modifiedTime != null && !modifiedTime.isEmpty()) {
                            long modifiedTimeMills = Long.parseLong(modifiedTime);
                            if ((thresholdTime + modifiedTimeMills) > System.currentTimeMillis()) {
                                cntCtlObj.put("isShowContactRmdLtr", true);
                                // The reminder snoozes for one day.
                                cntCtlObj.put("expiry_days", 1);
                            } else {
                                cntCtlObj.put("isShowContactRmdLtr", false);
                            }
                            // The full banner also shows when the saved contact details are empty
                            // or email verification has expired, even inside the interval.
                            if (System.currentTimeMillis() > (thresholdForBanner + modifiedTimeMills) || contactMap.isEmpty() || "Expired".equals(emailStatus)) { // After the interval show complete banner
                                cntCtlObj.put("isShowContactBanner", true);
                            }
                        } else if (addedTime != null && !addedTime.isEmpty()) {
                            long addedTimeMills = Long.parseLong(addedTime);
                            if ((thresholdTime + addedTimeMills) > System.currentTimeMillis()) {
                                cntCtlObj.put("isShowContactRmdLtr", true);
                                cntCtlObj.put("expiry_days", 1);
                            } else {
                                cntCtlObj.put("isShowContactRmdLtr", false);
                            }
                            if (System.currentTimeMillis() > (thresholdForBanner + addedTimeMills) || contactMap.isEmpty() || "Expired".equals(emailStatus)) { // After the interval show complete banner
                                cntCtlObj.put("isShowContactBanner", true);
                            }
                        } else if (addedTime == null) {
                            cntCtlObj.put("isShowContactBanner", true);
                            String thresholdStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("ThresholdTime", "SecurityAlerts");
                            if (thresholdStr != null) {
                                Long threshold_time = Long.valueOf(thresholdStr);
                                long current_time = System.currentTimeMillis();
                                // 86400000 ms is one day, so with less than a day before the
                                // threshold the reminder option is withdrawn.
                                if ((threshold_time - current_time) < 86400000) {
                                    cntCtlObj.put("isShowContactRmdLtr", (Boolean) false);
                                } else {
                                    cntCtlObj.put("isShowContactRmdLtr", (Boolean) true);
                                    cntCtlObj.put("expiry_days", 1);
                                }
                            }
                        }
                    } else {
                        // Snoozed: the banner is explicitly hidden.
                        cntCtlObj.put("isShowContactBanner", false);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing here also covers the exception path; an error while closing propagates to
            // the caller.
            if (fis != null) {
                fis.close();
            }
        }
        return cntCtlObj;
    }

    /**
     * Reads the directory-permission flag straight from GlobalConfig, without the cache, and adds
     * the page's help link.
     */
    private void addInstallationDirectoryAccessPermissionInfo(JSONObject securityBannerInfo) throws Exception {

        SelectQuery selectQueryObj = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        selectQueryObj.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        Criteria criteriaObj = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_DIRECTORY_ACCESS_PERMISSION_RESTRICTED", QueryConstants.EQUAL);
        criteriaObj = criteriaObj.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SECURITY", QueryConstants.EQUAL));
        selectQueryObj.setCriteria(criteriaObj);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQueryObj);
        // With no matching row the key stays absent, and getTotalSecurityConfiguration then drops
        // this check's slot.
        if (dataObject.containsTable("GlobalConfig")) {
            String isDiretoryPermissionRestricted = dataObject.getFirstRow("GlobalConfig").getString("PARAMVALUE");

            // Case-insensitive "true" means access is already restricted, so the banner is not
            // needed.
            if ("true".equalsIgnoreCase(isDiretoryPermissionRestricted)) {
                securityBannerInfo.put("canShowDirectoryAccessPermissionBanner", Boolean.FALSE);
            } else {
                securityBannerInfo.put("canShowDirectoryAccessPermissionBanner", Boolean.TRUE);
            }
        }
        // The help link depends only on whether this is an asset build.
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            securityBannerInfo.put("DirectoryAccessPermissionURL", "https://www.calvodex.com/products/asset-explorer/asset-explorer-security-specifications.html#app-installation-directories");
        } else {
            securityBannerInfo.put("DirectoryAccessPermissionURL", "https://www.calvodex.com/products/service-desk/servicedesk-plus-security-specifications.html#directories");
        }

    }

    /**
     * Returns null once post-migration is both configured and its schedule completed; otherwise
     * reports the state, status and reminder option.
     */
    public JSONObject getCMDBPostMigrationBanner() throws Exception {
        JSONObject cmdbPostMigrationBanner = new JSONObject();
        // Boolean.valueOf reads missing rows as false, so an unconfigured installation gets the
        // banner.
        Boolean isScheduleCompleted = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED", "CMDB"));
        Boolean isPostMigrationConfigured = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB_POST_MIGRATION_CONFIGURED", "CMDB"));
        String postMigrationStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_STATUS", "CMDB");
        if (isPostMigrationConfigured && isScheduleCompleted) {
            return null;
        }
        Boolean isShowRmdLtr = true;
        // An end time still in the future withdraws the reminder option but leaves the banner
        // itself in place.
        JSONObject personalization = PersonalizationUtil.getInstance().getPersonalization("CMDB_POST_MIGRATION_REMINDER_LATER");
        if (personalization != null && (!personalization.isEmpty()) && (!personalization.isNull("endtime"))) {
            Long endTime = personalization.getLong("endtime");
            if (endTime > System.currentTimeMillis()) {
                isShowRmdLtr = false;
            }
        }
        cmdbPostMigrationBanner.put("isScheduleCompleted", isScheduleCompleted);
        cmdbPostMigrationBanner.put("isConfigured", isPostMigrationConfigured);
        cmdbPostMigrationBanner.put("isShowRmdLtr", isShowRmdLtr);
        cmdbPostMigrationBanner.put("postMigrationStatus", postMigrationStatus);
        return cmdbPostMigrationBanner;
    }
    
    /**
     * Returns false while snoozed; otherwise returns the stored usage flag, with a missing row
     * read as false.
     */
    public Boolean getCMDBV1APIUsageBanner() throws Exception {
        JSONObject personalization = PersonalizationUtil.getInstance().getPersonalization("CMDB_V1_API_USAGE");
        if (personalization != null && (!personalization.isEmpty()) && (!personalization.isNull("endtime"))) {
            Long endTime = personalization.getLong("endtime");
            if (endTime > System.currentTimeMillis()) {
                return false;
            }
        }
        Boolean isCMDBV1APIUsage = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB_V1_API_USAGE", "CMDB"));
        return isCMDBV1APIUsage;
    }
}
