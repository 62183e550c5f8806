package com.calvodex.mdh;

import java.util.ArrayList;

/**
 * A list of ids read for a helpdesk (e.g. its owners).
 */
public class CustomList<T> extends ArrayList<T>
{
}
