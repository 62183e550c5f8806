/*
 * Names the sub entities a module can carry; only CM_NOTIFICATION exists.
 */
package com.calvodex.servicedesk.utils;

/**
 * Sub entities a module can carry (workflow action types name the one they create).
 */
public enum SDSubEntityEnum
{
	CM_NOTIFICATION
}
