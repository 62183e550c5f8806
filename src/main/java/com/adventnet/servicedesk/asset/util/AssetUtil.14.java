/*
 * Asset-module helpers that read and delete persistence-layer rows through Criteria, SelectQuery
 * and DataObject objects. Most methods stand alone, with a few pairings: getRDSMethods reads the
 * DataObject cached by getRDSMethodsDO, getLicCategProps goes through the reflective
 * invokeConsoleAgentMethod, and getEditedProductType reads the DataObject from
 * getAllComponentTypes. Database failures propagate as exceptions, except in the reflective,
 * license and service-tag helpers. Those print or log the failure and return null or false.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It is the util class which has the methods required for different modules.
 */
public class AssetUtil {

	private static Logger logger = Logger.getLogger(AssetUtil.class.getName());

	/**
	 * Builds one Properties per VMInfo row for display. It makes two passes over the rows. The
	 * first sums memory and CPU shares across all VMs in the DataObject. The second formats each
	 * VM and uses those totals to express its shares as a whole-number percentage. The DataObject
	 * is expected to hold the host's SystemInfo row plus VMInfo, RESOURCES_VMS and OsInfo rows
	 * keyed by the VM's workstation id.
	 */
	public List getVMDataForView(final DataObject vmsData) throws Exception {
		Iterator vmRowItr = vmsData.getRows("VMInfo");
		int count = 0;
		double totalMemShares = 0d; // Required for the formula = vmMemShares/Total of Memory Shares for all Vms on that Host
		double totalCPUShares = 0d; // Required for the formula = vmCPUShares/Total of CPU Shares for all Vms on that Host.
		while (vmRowItr.hasNext()) {
			count++;
			final Row vmRow = (Row) vmRowItr.next();
			final Integer memoryShares = ((Integer) vmRow.get("MEMORYSHARES"));
			if (memoryShares != null) {
				totalMemShares += memoryShares;
			}
			final Integer cpuShares = ((Integer) vmRow.get("CPUSHARES"));
			if (cpuShares != null) {
				totalCPUShares += cpuShares;
			}
		}
		// Locale.US with zero fraction digits prints the floored percentage as a plain integer
		// string, so 25 becomes "25".
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(0);
		nf.setMinimumFractionDigits(0);
		final Row sysInfo = vmsData.getRow("SystemInfo");
		Boolean isHyperV = false;
		if (sysInfo != null) {
			final Long wsId = (Long) sysInfo.get("WORKSTATIONID");
			// Looks up the host's server type id. When it equals the type id compared on the next
			// line, CPU reservation and limit are later read from the percentage columns. With no
			// SystemInfo row the absolute columns are used.
			final Long vmHostServerTypeId = ScanUtil.getInstance().getVMHostsServerTypeId(wsId);
			if (vmHostServerTypeId != null && vmHostServerTypeId.longValue() == ScanUtil.getInstance().getVMServerTypeId("HyperV").longValue()) {
				isHyperV = true;
			}
		}

		final List vms = new ArrayList();
		// A fresh iterator is needed because the totals pass exhausted the first one.
		vmRowItr = vmsData.getRows("VMInfo");
		while (vmRowItr.hasNext()) { // for each vm
			final Properties vmProp = new Properties();
			final Row vmRow = (Row) vmRowItr.next();
			// Empty strings mark values that were not found; the checks further down turn them
			// into "-".
			String name = "";
			String vmName = "";
			String os = "";
			String memReservation = "";
			String memLimit = "";
			String memShares = "";
			String memSharesLevel = "";
			String memSharesPercent = "";
			String cpuReservation = "";
			String cpuLimit = "";
			String cpuShares = "";
			String cpuSharesLevel = "";
			String cpuSharesPercent = "";

			final Long vmId = (Long) vmRow.get("WORKSTATIONID");
			// Finds this VM's RESOURCES_VMS row by matching its workstation id against RESOURCEID.
			// That row supplies the display name and the resource id for the guest link, so it
			// must exist for every VM.
			final Criteria resource_VmsCriteria = new Criteria(Column.getColumn("RESOURCES_VMS", "RESOURCEID"), vmId, 0);
			final Row resourceRow = vmsData.getRow("RESOURCES_VMS", resource_VmsCriteria);
			name = (String) resourceRow.get("RESOURCENAME");
			final Long resourceId = (Long) resourceRow.get("RESOURCEID");
			final Row osRow = vmsData.getRow("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), vmId, 0));
			if (osRow != null) {
				os = (String) osRow.get("OSNAME");
			}
			vmName = (String) vmRow.get("VMNAME");
			if (vmName == null) {
				vmName = "-";
			}
			final Long memoryReservation = (Long) vmRow.get("MEMORYRESERVATION");
			if (memoryReservation != null) {
				memReservation = memoryReservation.toString();
			}
			final Long memoryLimit = (Long) vmRow.get("MEMORYLIMIT");
			if (memoryLimit != null) {
				// A stored limit of -1 is shown as "Unlimited" rather than as a number; the CPU
				// limit below follows the same rule.
				if (memoryLimit == -1) {
					memLimit = "Unlimited";
				} else {
					memLimit = memoryLimit.toString();
				}
			}
			final Integer memoryShares = ((Integer) vmRow.get("MEMORYSHARES"));
			if (memoryShares != null) {
				memShares = memoryShares.toString();
				// Percentage = this VM's shares * 100 / total shares, floored. For two VMs with
				// 1000 and 2000 memory shares, the first gets 1000*100/3000 = 33.3, shown as 33,
				// and the second gets 66. If every share is 0 the division yields NaN, which the
				// int cast turns into 0.
				final double memoryPercentage = (new Double(memoryShares) * 100) / totalMemShares;

				memSharesPercent = nf.format((int) Math.floor(memoryPercentage));
			}

			memSharesLevel = (String) vmRow.get("MEMORYSHARESLEVEL");
			Long cpulReservation = (Long) vmRow.get("CPURESERVATION");
			Long cpulLimit = (Long) vmRow.get("CPULIMIT");
			// For the matched server type, the percentage columns replace the absolute ones and
			// are widened from Integer to Long so the formatting below stays the same. A null
			// percentage leaves the value null, and it is then shown as "-".
			if (isHyperV) {
				final Integer cpuReserv = (Integer) vmRow.get("CPURESERVATIONINPERCENTAGE");
			       final Integer cpuLim = (Integer) vmRow.get("CPULIMITINPERCENTAGE");
				cpulReservation = cpuReserv != null ? Long.valueOf(cpuReserv.longValue()) : null;
				cpulLimit = cpuLim != null ? Long.valueOf(cpuLim.longValue()) : null;			
			}

			if (cpulReservation != null) {
				cpuReservation = cpulReservation.toString();
			}
			if (cpulLimit != null) {
				if (cpulLimit == -1) {
					cpuLimit = "Unlimited";
				} else {
					cpuLimit = cpulLimit.toString();
				}
			}
			final Integer cpulShares = ((Integer) vmRow.get("CPUSHARES"));
			if (cpulShares != null) {
				cpuShares = cpulShares.toString();
				final double cpuPercentage = (new Double(cpulShares) * 100) / totalCPUShares;
				cpuSharesPercent = nf.format((int) Math.floor(cpuPercentage));
			}
			cpuSharesLevel = (String) vmRow.get("CPUSHARESLEVEL");

			// Each of the following checks maps null or empty to "-", so every one of these keys
			// is present in the returned Properties.
			if (name != null && !name.equals("")) {
				vmProp.put("Name", name);
			} else {
				vmProp.put("Name", "-");
			}

			if (vmName != null && !vmName.equals("")) {
				vmProp.put("VMName", vmName);
			} else {
				vmProp.put("VMName", "-");
			}

			if (os != null && !os.equals("")) {
				vmProp.put("OS", os);
			} else {
				vmProp.put("OS", "-");
			}

			if (memReservation != null && !memReservation.equals("")) {
				vmProp.put("Memory_Reservation", memReservation);
			} else {
				vmProp.put("Memory_Reservation", "-");
			}

			if (memLimit != null && !memLimit.equals("")) {
				vmProp.put("Memory_Limit", memLimit);
			} else {
				vmProp.put("Memory_Limit", "-");
			}

			if (memShares != null && !memShares.equals("")) {
				vmProp.put("Memory_Shares", memShares);
			} else {
				vmProp.put("Memory_Shares", "-");
			}

			if (memSharesLevel != null && !memSharesLevel.equals("")) {
				vmProp.put("Memory_Shares_Level", memSharesLevel);
			} else {
				vmProp.put("Memory_Shares_Level", "-");
			}

			if (memSharesPercent != null && !memSharesPercent.equals("")) {
				vmProp.put("Memory_Shares_Percent", memSharesPercent);
			} else {
				vmProp.put("Memory_Shares_Percent", "-");
			}

			if (cpuReservation != null && !cpuReservation.equals("")) {
				vmProp.put("CPU_Reservation", cpuReservation);
			} else {
				vmProp.put("CPU_Reservation", "-");
			}

			if (cpuLimit != null && !cpuLimit.equals("")) {
				vmProp.put("CPU_Limit", cpuLimit);
			} else {
				vmProp.put("CPU_Limit", "-");
			}

			if (cpuShares != null && !cpuShares.equals("")) {
				vmProp.put("CPU_Shares", cpuShares);
			} else {
				vmProp.put("CPU_Shares", "-");
			}

			if (cpuSharesLevel != null && !cpuSharesLevel.equals("")) {
				vmProp.put("CPU_Shares_Level", cpuSharesLevel);
			} else {
				vmProp.put("CPU_Shares_Level", "-");
			}

			if (cpuSharesPercent != null && !cpuSharesPercent.equals("")) {
				vmProp.put("CPU_Shares_Percent", cpuSharesPercent);
			} else {
				vmProp.put("CPU_Shares_Percent", "-");
			}

			// Guest_link is the only key that may be absent; it is added only when the resource
			// row has an id.
			if (resourceId != null) {
				vmProp.put("Guest_link", "ViewWSDetails.do?wsId=" + resourceId.toString());
			}
			vms.add(vmProp);
		}
		return vms;
	}



     /**
      * Deletes rows whose column matches the values in objArray, issuing one delete per batch of
      * at most 10000 values. For 25000 values the batches start at 0, 10000 and 20000 and hold
      * 10000, 10000 and 5000 values. An empty array issues no delete. The comparator and
      * case-sensitivity flag go unchanged into each batch's Criteria.
      */
     public void splitDeleteQuery(final String tableName, final String columnName, final Object[] objArray, final int comparator, final boolean caseSensitive)
            throws Exception {
        final int totalCount = objArray.length;
        final int limit = 10000;
        int itr = 0;
        int countInQuery = 0;
        int beginIndex = 0;
        int totalCountForIteration = totalCount;
        while (totalCountForIteration > 0) {
            // The last batch takes only what remains, which keeps the arraycopy inside the array's
            // bounds.
            countInQuery = totalCountForIteration > limit ? limit : totalCountForIteration;
            totalCountForIteration -= countInQuery;
            Object[] objarrayDel = new Object[countInQuery];
            beginIndex = limit * (itr++);
            System.arraycopy(objArray, beginIndex, objarrayDel, 0, countInQuery);
            final Criteria cr = new Criteria(Column.getColumn(tableName, columnName), objarrayDel, comparator, caseSensitive);
            ResourcesUtil.getInstance().delete(cr);
        }
    }

    /**
   * <p>
   * Gets Edited ProductType Details.<br>
   * </p>
   * 
   * @param productTypeName productTypeName
   * @return String component type name
   * 
   */
	public String getEditedProductType(String productTypeName) throws Exception {
		// Matches INTERNALNAME against productTypeName with false as the case-sensitivity flag,
		// and returns the matching row's COMPONENTTYPENAME from the DataObject built by
		// getAllComponentTypes.
		final DataObject typeDO = getAllComponentTypes();
		final Criteria cri = new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), productTypeName, 0, false);
		   final Long componentypeId = (Long) typeDO.getValue("ComponentType", "COMPONENTTYPEID", cri);
		final String Type = (String) typeDO.getValue("ComponentType", "COMPONENTTYPENAME", cri);
		return Type;
	}

	/**
	 * Loads ConsoleAgent by name through reflection and gets its instance from getInstance. It
	 * then calls the named method with the given parameter types and arguments. Any failure,
	 * including the class being absent from the classpath, is printed and null is returned.
	 * Callers therefore cannot tell a failure from a method that returned null.
	 */
	private static Object invokeConsoleAgentMethod(String methodName, Class[] partypes, Object[] arglist) {
		Class consoleAgentClass = null;
		Method getInstanceMethod = null;
		Object o = null;
		Object toReturn = null;
		try {
			consoleAgentClass = Class.forName("com.adventnet.console.agent.ConsoleAgent");
			getInstanceMethod = consoleAgentClass.getMethod("getInstance");
			o = getInstanceMethod.invoke(consoleAgentClass);
			Method consoleAgentMethodToBeInvoked = consoleAgentClass.getMethod(methodName, partypes);
			toReturn = consoleAgentMethodToBeInvoked.invoke(o, arglist);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

   /**
    * <p>
    * Gets the Functionality Details for Category.<br>
    * </p>
    * 
    * @param category Functionality Category
    * @return Properties Functionality Details
    * 
    */
	public static Properties getLicCategProps(String category) {
		Properties toReturn = null;
		// A null, empty or whitespace-only category returns null without making the reflective
		// call.
		if (category == null || category.trim().equals("")) {
			return null;
		}
		try {
			Class[] partypes = new Class[1];
			partypes[0] = String.class;
			Object[] arglist = new Object[1];
			arglist[0] = new String(category);
			Object obj = invokeConsoleAgentMethod("getLicCategProps", partypes, arglist);
			// A null result, whether returned by the method or caused by a failure, is passed on
			// as null.
			toReturn = (obj != null) ? (Properties) obj : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * A tag counts as valid only when InvalidServiceTagList has no matching SERVICETAG entry. A
	 * null tag or a failed lookup returns false.
	 */
	public boolean isValidServiceTag(final String serviceTag) {
		boolean isValidServiceTag = false;
		if (serviceTag != null) {
		   String tmpStr = null;
		   // Runs of whitespace are collapsed to one space and the ends trimmed, so "  AB   12 "
		   // becomes "AB 12". The list is then searched for both the original tag and this form.
		   String serviceTagConsice = serviceTag.replaceAll("\\s+", " ");
		   serviceTagConsice = serviceTagConsice != null ? serviceTagConsice.trim() : null;
			try {
				Criteria c = new Criteria(Column.getColumn("InvalidServiceTagList", "SERVICETAG"), serviceTag, 0, false);
				// The second term is added only when normalising changed the tag, so an already
				// compact tag is looked up once.
				if (serviceTagConsice != null && !serviceTag.equals(serviceTagConsice)) {
					c = c.or(new Criteria(Column.getColumn("InvalidServiceTagList", "SERVICETAG"), serviceTagConsice, 0, false));
				}
				tmpStr = (String) DBUtilities.getInstance().getResultObject("InvalidServiceTagList", c, "SERVICETAG");
				if (tmpStr == null) {
					isValidServiceTag = true;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while processing ServiceTag - {0}", serviceTag);
				e.printStackTrace();
			}
		}
		return isValidServiceTag;
	}
	
/**
 * Deletes the POConflictWS rows that pair this scanned workstation with this PO-received
 * workstation; both ids must match.
 */
public void removeEntryFromPOConflictWS(Long scannedWSId, Long poReceivedWSId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("POConflictWS", "SCANNEDWSID"), scannedWSId, 0);
		criteria = criteria.and(Column.getColumn("POConflictWS", "RECEIVEDWSID"), poReceivedWSId, 0);
		ResourcesUtil.getInstance().delete(criteria);
	}
	
	

	/**
	 * Returns RdsMethods joined with RdsCommands and RdsTargetOS, sorted by ISJREPLUGINREQUIRED
	 * and then by NAME. The result comes from the cache under RDS_METHODS when present. Otherwise
	 * it is queried and stored there together with the three table names it was built from.
	 */
	public DataObject getRDSMethodsDO() throws Exception {
		DataObject rdsDO = null;
		rdsDO = (DataObject) CacheUtil.getFromCache("RDS_METHODS");
		ArrayList tableNames = null;
		if (rdsDO == null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("RdsMethods"));

			Join join1 = new Join("RdsMethods", "RdsCommands", new String[] { "RDSID" }, new String[] { "RDSID" }, 1);
			Join join2 = new Join("RdsCommands", "RdsTargetOS", new String[] { "RDSCOMMANDID" }, new String[] { "RDSCOMMANDID" }, 1);
			sq.addJoin(join1);
			sq.addJoin(join2);
			sq.addSelectColumn(Column.getColumn("RdsMethods", "*"));
			sq.addSelectColumn(Column.getColumn("RdsCommands", "*"));
			sq.addSelectColumn(Column.getColumn("RdsTargetOS", "*"));

			sq.addSortColumn(new SortColumn(Column.getColumn("RdsMethods", "ISJREPLUGINREQUIRED"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("RdsMethods", "NAME"), true));
		
			rdsDO = DataAccessUtil.getInstance().get(sq);

			tableNames = new ArrayList(3);
			tableNames.add("RdsMethods");
			tableNames.add("RdsCommands");
			tableNames.add("RdsTargetOS");
			CacheManager.getCacheRepository().addToCache("RDS_METHODS", rdsDO, tableNames);
		}
		return rdsDO;
	}

	/**
	 * Builds a list of one-entry Hashtables. Each maps an enabled RdsMethods row's RDSID to
	 * Properties holding rdsId, name and dispName. Rows come from the cached DataObject of
	 * getRDSMethodsDO, filtered to one fixed method name. A null, empty or "-" targetOSType yields
	 * an empty list.
	 */
	public ArrayList getRDSMethods(String targetOSType) throws Exception {
		DataObject rdsDO = getRDSMethodsDO();
		Iterator rdsRows = null;
		Row rdsRow = null;

		ArrayList rdsList = new ArrayList();
		if (targetOSType != null && !"".equals(targetOSType) && !"-".equals(targetOSType)) {

			Criteria rdsCri = new Criteria(Column.getColumn("RdsMethods", "NAME"), "UEM Product", 0);
			rdsCri = rdsCri.and(new Criteria(Column.getColumn("RdsMethods", "ISENABLED"), Boolean.valueOf(true), 0));
			
			String name = null;
			String dispName = null;
			Properties uemList = null;

			rdsRows = rdsDO.getRows("RdsMethods", rdsCri);
			while (rdsRows.hasNext()) {
				rdsRow = (Row) rdsRows.next();

				Long rdsId = (Long) rdsRow.get("RDSID");

				name = (String) rdsRow.get("NAME");
				dispName = (String) rdsRow.get("DISPLAYNAME");
				uemList = new Properties();
				uemList.put("rdsId", rdsId);
				uemList.put("name", name);
				// The display name comes from PRODUCT_TO_KEY_MAP, keyed by the integrated product
				// name, not from the row's DISPLAYNAME. Properties rejects null values, so a name
				// missing from the map makes the put below throw NullPointerException.
				String integProdName = DCBundlingUtil.getInstance().getIntegProdName();
				dispName = (String)DCBundlingUtil.PRODUCT_TO_KEY_MAP.get(integProdName);
				uemList.put("dispName", dispName);
				Hashtable rdsMap = new Hashtable();
				rdsMap.put(rdsId, uemList);
				rdsList.add(rdsMap);
			}
		}
		logger.log(Level.INFO, "rdsList - {0}", rdsList);
		return rdsList;
	}
	/**
	 * Maps each given resource id to its RESOURCENAME using one Resources query. Every element of
	 * aList must be a Long. Ids with no Resources row are simply absent from the map.
	 */
	public HashMap getAssetNames(ArrayList aList) throws Exception{
		Long[] idArray = new Long[aList.size()];
		for (int i = 0; i < idArray.length; i++) {
			idArray[i] = (Long) aList.get(i);
		}
		final HashMap idVsName = new HashMap();
		final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		final Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCEID"),idArray,8);
		sql.setCriteria(crit);
		final DataObject dObj = DataAccessUtil.getInstance().get(sql);
		final Iterator vals = dObj.getRows("Resources");
		while (vals.hasNext()) {
			final Row val = (Row)vals.next();
			idVsName.put(val.get("RESOURCEID"),val.get("RESOURCENAME"));
		}
		return idVsName;
	}
	/**
	 * This method Gets the Parent Resource for the given Child Resource Id
	 * It returns null if there is no parent
	 */
	public Long getParentResourceID(Long childResId) throws Exception {
		DataObject dObj = null;
		Long parentResId = null;
		if(childResId != null){
			final SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			Criteria cri = new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"),childResId, 0);
			sql.setCriteria(cri);
			sql.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
			dObj = DataAccessUtil.getInstance().get(sql);

			// If several ResourceAssociation rows exist for the child, the loop keeps the last one
			// read. With no rows, or a null child id, null is returned.
			if(dObj.containsTable("ResourceAssociation")){
				Iterator resAssRows = dObj.getRows("ResourceAssociation");
				Row resAssRow = null;
				while(resAssRows.hasNext()){
					resAssRow = (Row)resAssRows.next();
					parentResId = (Long)resAssRow.get("ASSTTORESOURCEID");
				}
			}
		}
		return  parentResId;
	}

	/**
	 * Returns component id mapped to COMPONENTNAME for the ComponentDefinition rows that pass the
	 * filters. The LinkedHashMap keeps them in the order the rows are read. In IT helpdesk mode, a
	 * condition on the Software type and its child types is also applied.
	 */
	public HashMap getAllComponentsForBarcodes() throws Exception {
		final HashMap ht = new LinkedHashMap();
		Criteria c = null;
		if (MDHSettings.getInstance().isITHelpdesk()) {
			// The Software type's own id is added to its child ids so the parent type falls under
			// the same condition.
			final Long softwareTypeId = ComponentTypeDOUtil.getInstance().getComponentTypeIDFromInternalName("Software");
			Collection<Long> softwareChildIds = ProductTypeEntityUtil.getInstance().getChildIDs(softwareTypeId);
			softwareChildIds.add(softwareTypeId);
			c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), softwareChildIds.toArray(), 9);
		}
		// exclude components whose product type belongs to the consumable resource type
		final DataObject dObj = DataAccessUtil.getInstance().get("ResourceType", new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable", 0));
		// Only the first Consumable ResourceType row is used; its id feeds the sub-query below.
		Long consumableTypeId = null;
		if (dObj != null && dObj.containsTable("ResourceType")) {
			final Row resTypeRow = dObj.getFirstRow("ResourceType");
			consumableTypeId = (Long) resTypeRow.get("RESOURCETYPEID");
		}
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ComponentType"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sq.setCriteria(new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), consumableTypeId, 0));
		// The sub-query selects the ComponentType ids of that resource type. It is embedded as a
		// DerivedColumn so the exclusion runs inside the single ComponentDefinition query.
		Column consumableProducts = new DerivedColumn("COMPONENTTYPEID", sq);

		// When the helpdesk condition is present the exclusion is ANDed onto it; otherwise the
		// exclusion is the only condition.
		if (c != null) {
			c = c.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), consumableProducts, 9));
		} else {
			c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), consumableProducts, 9);
		}

		final DataObject componentsDO = DataAccessUtil.getInstance().get("ComponentDefinition", c);
		if (componentsDO.containsTable("ComponentDefinition")) {
			final Iterator rows = componentsDO.getRows("ComponentDefinition");
			while (rows.hasNext()) {
				final Row row = (Row) rows.next();
				final Long compId = (Long) row.get("COMPONENTID");
				final String componentName = (String) row.get("COMPONENTNAME");
				ht.put(compId, componentName);
			}
		}
		return ht;
	}

}
