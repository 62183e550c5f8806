package com.calvodex.servicedesk.mvc;

/**
 * Base of the form beans that the dispatcher fills from the request parameters and hands to an action.
 */
public class ActionForm
{
}
