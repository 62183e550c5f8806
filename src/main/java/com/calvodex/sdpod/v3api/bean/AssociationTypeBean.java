package com.calvodex.sdpod.v3api.bean;

/** A relationship (association) type such as "Depends On"; its rows are read as beans. */
public class AssociationTypeBean extends EntityBeanObject
{
}
