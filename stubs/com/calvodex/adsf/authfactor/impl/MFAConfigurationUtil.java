// Stand-in for the multi-factor sign-in framework's settings: an administrator's TFA configuration is on when the user is enrolled.
package com.calvodex.adsf.authfactor.impl;

import com.calvodex.adsf.utils.SDTFAUtil;

public class MFAConfigurationUtil
{
	public static boolean isTFAForAdminConfigurationEnabled(Long userId)
	{
		return SDTFAUtil.getInstance().isTwoFactorAuthEnabled(userId);
	}
}
