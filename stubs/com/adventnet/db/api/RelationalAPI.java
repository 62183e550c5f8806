// Stand-in for the outside library class com.adventnet.db.api.RelationalAPI.
package com.adventnet.db.api;

public class RelationalAPI
{
}
