// Stand-in for the outside library class com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler.
package com.calvodex.ads.fw.authentication.mfa;

public class MFAMigrationHandler
{
}
