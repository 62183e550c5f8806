package com.calvodex.servicedesk.lucene.util;

public class LuceneIndexUtil
{
}
