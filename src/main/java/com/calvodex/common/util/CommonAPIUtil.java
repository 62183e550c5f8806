package com.calvodex.common.util;

/**
 * Base of the API utilities of the product's API generations (the v2 SDPAPIUtil and the v3
 * SDPAPIUtil extend it); callers use only what the subclasses declare.
 */
public class CommonAPIUtil
{
}
