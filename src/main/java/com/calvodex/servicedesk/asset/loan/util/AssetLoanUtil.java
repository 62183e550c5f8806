package com.calvodex.servicedesk.asset.loan.util;

public class AssetLoanUtil
{
}
