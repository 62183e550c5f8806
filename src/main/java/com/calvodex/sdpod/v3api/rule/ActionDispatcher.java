package com.calvodex.sdpod.v3api.rule;

/** Carries out one kind of workflow or rule action; the workflow configuration names the classes. */
public interface ActionDispatcher
{
}
