// Stand-in for the outside library class com.zoho.framework.utils.crypto.CryptoUtil.
package com.zoho.framework.utils.crypto;

public class CryptoUtil
{
}
