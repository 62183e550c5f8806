/*
 * Looks up and creates SNMP inventory type rows, each tying a product type id to a manufacturer
 * id. getSnmpInventoryTypeId returns null when no row matches, and addSnmpInvType inserts a row
 * and returns the id the stored row carries, so callers can look up first and add on a miss.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * SNMP inventory types: one per (product type, manufacturer) pair, to which OID types map.
 */
public class SnmpConfigurationUtil
{
	private static final Logger logger = Logger.getLogger(SnmpConfigurationUtil.class.getName());
	private static SnmpConfigurationUtil instance = null;

	public static synchronized SnmpConfigurationUtil getInstance()
	{
		if (instance == null) {
			instance = new SnmpConfigurationUtil();
		}
		return instance;
	}

	public Long getSnmpInventoryTypeId(Long productTypeId, Long manufacturerId) throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("SNMPInventoryType", "COMPONENTTYPEID"), productTypeId, QueryConstants.EQUAL);
		// Both ids must match, since the two criteria are joined with AND.
		cri = cri.and(new Criteria(Column.getColumn("SNMPInventoryType", "VENDORID"), manufacturerId, QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get("SNMPInventoryType", cri);
		if (dObj.containsTable("SNMPInventoryType")) {
			// Only the first matching row is used if several exist.
			return (Long) dObj.getFirstRow("SNMPInventoryType").get("SNMPINVENTORYTYPEID");
		}
		return null;
	}

	public Long addSnmpInvType(Long productTypeId, Long manufacturerId) throws Exception
	{
		Row row = new Row("SNMPInventoryType");
		row.set("COMPONENTTYPEID", productTypeId);
		row.set("VENDORID", manufacturerId);
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		dObj.addRow(row);
		// The id is read from the DataObject that add returns, not from the row built here,
		// because the new row was given no id.
		dObj = DataAccessUtil.getInstance().add(dObj);
		Long id = (Long) dObj.getFirstRow("SNMPInventoryType").get("SNMPINVENTORYTYPEID");
		logger.log(Level.INFO, "SNMP inventory type {0} added for product type {1}, manufacturer {2}", new Object[]{id, productTypeId, manufacturerId});
		return id;
	}
}
