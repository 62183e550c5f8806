// Stand-in for the outside library class com.zoho.framework.utils.crypto.EnDecryptAESImpl.
package com.zoho.framework.utils.crypto;

public class EnDecryptAESImpl
{
}
