package com.calvodex.sdpod.v3api.rulevalidator;

public class RuleValidator
{
}
