package com.calvodex.servicedesk.project.action;

public class ProjectTransformer
{
}
