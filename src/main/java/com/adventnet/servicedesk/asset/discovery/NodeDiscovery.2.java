/*
 * Scans one device and turns the result into servlet request attributes and user messages for the
 * page that asked for the scan. The public scanDevice wraps the device id in a DiscoveryObject and
 * passes it to the eight-argument scanDevice overload. When a request is present and the scan
 * completed, addAuditResult reads the newest asset history entry through the API and sorts its
 * diff into hardware maps and software lists. Scan errors become failure messages. Two error
 * codes, data-access errors and unexpected errors are rethrown, and the finally block always
 * records the device id and asset module on the request. The Vector-based addAuditResult builds
 * the same attributes from ActionInfo rows instead.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.AuditUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NodeDiscovery
{

    private static Logger logger = Logger.getLogger(NodeDiscovery.class.getName());
	/**
	 * Captures the text inside the first pair of parentheses: "(Memory) Size" gives "Memory".
	 */
	private static final Pattern ENT_NAME_PATTERN = Pattern.compile("\\(([^)]+)\\)");
    /**
     * Group 2 is whatever follows the parenthesised part after optional spaces: "(Memory) Size"
     * gives "Size".
     */
    private static final Pattern FLD_NAME_PATTERN = Pattern.compile("\\(([^)]+)\\)\\s*(.*)");
   
    /**
     * Finds the operation identifier of the history group for disObj's audit id, fetches the
     * newest history record carrying that identifier, and classifies each diff entry by its
     * display name. Any exception outside the per-entry loop is only logged, so the page may then
     * get neither attributes nor a success message.
     */
    private void addAuditResult(HttpServletRequest request, DiscoveryObject disObj)
	{
		try
		{
			Boolean diffSet= false;
			Long wsId = disObj.getDeviceId();
			Long assetHistoryId =  disObj.getAuditId();
			String tokenId=null;
			// Inner join from AssetHistory to AssetHistoryGroup, filtered on the audit id, to read
			// OPERATION_IDENTIFIER. If no group row comes back, tokenId stays null and the search
			// below runs with it.
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
			// join type 2: inner join
			selQuery.addJoin(new Join("AssetHistory", "AssetHistoryGroup", new String[]{"GROUP_ID"}, new String[]{"HISTORYID"}, 2));
			selQuery.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
			selQuery.addSelectColumn(Column.getColumn("AssetHistory", "RESOURCEID"));
	        selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "HISTORYID"));
	        selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "OPERATION_IDENTIFIER"));
			// comparator 0: equal
			Criteria c1 = new Criteria(Column.getColumn("AssetHistory", "HISTORYID"), assetHistoryId, 0);
			selQuery.setCriteria(c1);
			DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(selQuery);
			if (dObj != null && dObj.containsTable("AssetHistoryGroup")) 
			{
				Row row = dObj.getFirstRow("AssetHistoryGroup");
				tokenId = row.getString("OPERATION_IDENTIFIER");
			}
			JSONObject inputData = new JSONObject();
			JSONObject listInfo = new JSONObject();
			// Descending id with a row count of 1 and start index 1 asks for only the single
			// newest matching history entry.
			listInfo.put("sort_order","desc");
			listInfo.put("sort_field","id");
			listInfo.put("start_index",1);
			listInfo.put("row_count",1);
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put( "field", "operation_identifier");
			searchCriteria.put( "condition", "is"); 
			searchCriteria.put("value",tokenId);
			listInfo.put("search_criteria", searchCriteria);
			inputData.put("list_info", listInfo);
			String apiName = ScanDataAPIHandler.getInstance().getAssetModuleApiName(wsId);
			String apiPluralName = ScanDataAPIHandler.getInstance().getAssetModuleApiPluralName(wsId);
			HashMap addedHWHashMap = new HashMap();
			HashMap removedHWHashMap = new HashMap();
			HashMap modifiedHWHashMap = new HashMap();	
			ArrayList addList = new ArrayList();
			ArrayList deleteList = new ArrayList();
			// GET on "<plural name>/<device id>/_history", with both module names resolved from
			// the device id. The trailing flags are passed through positionally.
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(apiName, null , apiPluralName + "/" + wsId + "/_history", EntityOperation.GET, inputData, SDPAPIUtil.getLoggedInUser(), "_history", null, true, true, false, false,null,false);
			JSONObject response = apiRequest.result.er.getResultJSON(EntityOperation.GET);
			// The diff is read only when both keys are present and the device is a workstation.
			// Otherwise nothing is collected and the method falls through to the "no changes"
			// message path.
			if(response!=null && !response.isEmpty() && response.has("response_status") && response.has("history") && AssetUtil.getInstance().isWorkstation(wsId))
			{
                // Only the status of the first response_status element is checked, and it must be
                // exactly "success".
                String getStatus = response.optJSONArray("response_status").getJSONObject(0).optString("status");
				if(getStatus!= null && "success".equals(getStatus))
				{
					logger.log(Level.SEVERE, "asset history fetched successfully");
					JSONArray historyArr = response.optJSONArray("history");
					// Only the diff of the first (newest) history entry is processed.
					JSONArray diffArr = historyArr.optJSONObject(0).optJSONArray("diff");
					for(int i=0;i<diffArr.length();i++)
					{
						// Each diff entry has its own try, so one malformed entry is logged and
						// skipped while the rest are still processed.
						try
						{
							JSONObject diffObject = diffArr.optJSONObject(i);
							JSONObject fieldObject = diffObject.optJSONObject("field");
							String disName = (String) fieldObject.optString("display_name");
							// The "softwares" test ignores case, but the "Added" and "Deleted"
							// tests below are case-sensitive.
							if(disName.toLowerCase().contains("softwares"))
							{
								if(disName.contains("Added"))
								{
									String secPk = (String) diffObject.optString("current_value");
									if(secPk!=null)addList.add(secPk);
								}
								else if(disName.contains("Deleted"))
								{
									String secPk = (String) diffObject.optString("current_value");
									if(secPk!=null)deleteList.add(secPk);
								
								}
							}
							else
							{
								if(disName.contains("Added"))
								{
									String secPk = (String) diffObject.optString("current_value");
									ArrayList ll = new ArrayList();
									// The key is the display name with "Added" removed and
									// trimmed, so "Memory Added" becomes "Memory". Several entries
									// for one key share one list.
									String entityName = StringUtils.replace(disName, "Added", "");
									entityName=entityName.trim();
									if(addedHWHashMap.containsKey(entityName)) 
									{
										ll = (ArrayList) addedHWHashMap.get(entityName);
                                        ll.add(secPk);
									}
									else{
										if(secPk!=null)ll.add(secPk);
									}
									// Putting an existing key back stores the same list object, so
									// this is harmless. A new key gets a list even if no value was
									// added.
									addedHWHashMap.put(entityName,ll);
								}
								else if(disName.contains("Deleted"))
								{
									String secPk = (String) diffObject.optString("current_value");
                                    ArrayList ll = new ArrayList();
                                    String entityName = StringUtils.replace(disName, "Deleted", "");
                                    entityName=entityName.trim();
                                    if(removedHWHashMap.containsKey(entityName)) 
									{
									   ll = (ArrayList) removedHWHashMap.get(entityName);
                                        ll.add(secPk);
									}
									else{
										if(secPk!=null)ll.add(secPk);
									}
									removedHWHashMap.put(entityName,ll);
								} 
								else 
								{
									// Each side is read according to its runtime class: a
									// JSONObject yields display_value, a class name containing
									// "Bean" yields name, and anything else is taken as a string.
									// If a value key is absent, opt returns null, getClass throws,
									// and the inner catch skips the entry.
									String prevValueDataType = diffObject.opt("previous_value").getClass().getSimpleName();
                                    String currValueDataType = diffObject.opt("current_value").getClass().getSimpleName();
                                    String secPkOld=null;
                                    String secPkNew=null;
                                    if(prevValueDataType.equals("JSONObject"))
                                    {
                                        secPkOld = (String) diffObject.optJSONObject("previous_value").optString("display_value");
                                    }
                                    else if(prevValueDataType.contains("Bean"))
                                    {
                                        secPkOld = (String) diffObject.optJSONObject("previous_value").optString("name");
                                    }
                                    else
                                    {
                                        secPkOld = (String) diffObject.optString("previous_value");  
                                    }
                                    if(currValueDataType.equals("JSONObject")){
                                        secPkNew = (String) diffObject.optJSONObject("current_value").optString("display_value");
                                    }
                                    else if(currValueDataType.contains("Bean"))
                                    {
                                        secPkNew = (String) diffObject.optJSONObject("current_value").optString("name");
                                    }
                                    else{
                                        secPkNew = (String) diffObject.optString("current_value");
                                    }
                                    ArrayList ll = new ArrayList();
                                    // For "(Memory) Size" going from 4 to 8, the entity is
                                    // "Memory", the field is "Size", and "Size changed from 4 to
                                    // 8" is appended under "Memory".
                                    Matcher matcherForEntity = ENT_NAME_PATTERN.matcher(disName);
                                    String entityName =null;
                                    if (matcherForEntity.find()) {
                                        entityName = matcherForEntity.group(1);
                                    }
                                    Matcher matcherForFieldName =FLD_NAME_PATTERN.matcher(disName);
                                    String fieldName=null;
                                    if(matcherForFieldName.find()){
                                        fieldName = matcherForFieldName.group(2);
                                    }
                                    if(secPkOld!=null && secPkNew!=null)
                                    {
                                        // Empty values are shown as "-", so "" to "8" reads
                                        // "changed from - to 8".
                                        if(secPkOld.equals(""))secPkOld="-";
                                        if(secPkNew.equals(""))secPkNew="-";
                                        if( entityName!=null && fieldName!=null && modifiedHWHashMap.containsKey(entityName))
                                        {
                                            ll = (ArrayList) modifiedHWHashMap.get(entityName);
                                            ll.add(fieldName +" changed from "+ secPkOld +" to " +secPkNew);
                                        }
                                        else if(entityName!=null && fieldName!=null)
                                        {
                                            ll.add(fieldName +" changed from "+ secPkOld +" to " +secPkNew);
                                        }
                                        else{
                                            // Without a parenthesised entity, the whole display
                                            // name serves as both the map key and the text prefix.
                                            entityName = disName;
                                            ll.add(entityName +" changed from "+ secPkOld +" to " +secPkNew);
                                        }
                                    }
                                    // Stored even when nothing was appended, so a key may map to
                                    // an empty list.
                                    modifiedHWHashMap.put(entityName,ll);

								}
							}
						}
						catch(Exception ex){
							logger.log(Level.SEVERE, "Exception in one asset history row");
						}
                     }
				}
				else{
				   logger.log(Level.SEVERE, "Exception while asset history fetch");
				}
			}
			else{
				logger.log(Level.SEVERE, "Exception while asset history fetch");
			}
			// Each non-empty collection becomes an attribute and marks diffSet, which picks the
			// message below.
			if(!addedHWHashMap.isEmpty())
			{
				request.setAttribute("HW_Added",addedHWHashMap);
				diffSet = true;
			}
			if(!removedHWHashMap.isEmpty())
			{
				request.setAttribute("HW_Removed",removedHWHashMap);
                diffSet = true;
			}
			if(!modifiedHWHashMap.isEmpty())
			{
				request.setAttribute("HW_Modified",modifiedHWHashMap);
                diffSet = true;
			}
			if(!addList.isEmpty())
			{
				// Software names are converted by getSoftwareType before they are stored.
				request.setAttribute("Sw_Added",getSoftwareType(addList));
				diffSet = true;
			}
			if(!deleteList.isEmpty())
			{
				request.setAttribute("Sw_Deleted",getSoftwareType(deleteList));
				diffSet = true;
			}
			// With no differences, the page gets the device message and a deviceScanned flag.
			// Otherwise it gets the changes message.
			if(!diffSet)
			{
				ServiceDeskUtil.addSuccessMessage
						(request,
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.deviceMsg"));
				request.setAttribute("deviceScanned", "true");
			}
			else
			{
				ServiceDeskUtil.addSuccessMessage
						(request,
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.changesMsg"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in asset history set");
		}
	}

	/**
	 * Builds the same request attributes from a Vector of ActionInfo entries. Operation 1 counts
	 * as added, 3 as deleted, and any other as modified. Unlike the other overload, it adds no
	 * success message. A null or empty vector leaves the request untouched.
	 */
	private void addAuditResult(HttpServletRequest request, Vector diff)
	{
		if ((diff == null) || (diff.size() == 0)) 
		{
			return;
		}

		ArrayList addList = new ArrayList();
		ArrayList deleteList = new ArrayList();
		ArrayList modifiedHWList = new ArrayList();
		ArrayList addedHWList = new ArrayList();
		ArrayList removedHWList = new ArrayList();

		for (int i = 0; i < diff.size(); i++)
		{
			try
			{
				ActionInfo ai = (ActionInfo)diff.elementAt(i);
				Row row = ai.getValue();
				int operation =  ai.getOperation();
				String tableName = row.getTableName();
				// operation 1: added, 3: deleted, otherwise modified
				if(tableName.equals("SoftwareInfo"))
				{
					Long swId = (Long) row.get("SOFTWAREID");
					// The row variable is reused as the lookup key for SoftwareList, so the
					// original SoftwareInfo row is no longer reachable after this.
					row = new Row("SoftwareList");
					row.set("SOFTWAREID",swId);
					DataObject dObject = DataAccessUtil.getInstance().get("SoftwareList",row);
					if(!dObject.isEmpty())
					{
						row =(Row) dObject.getFirstRow("SoftwareList");
						String swName=(String) row.get("SOFTWARENAME");
						// Software entries with operations other than 1 or 3 are dropped.
						if(operation==1)
						{
							addList.add(swName);
						}
						else if(operation==3)
						{
							deleteList.add(swName);
						}
					}
					else{
						// A software id with no SoftwareList row is logged and left out of both
						// lists.
						logger.log(Level.SEVERE, "No sw details available for the softwareid : {0}", swId);
					}
				}
				else{
					// Added and removed hardware keep only the Row. Modifications keep the whole
					// ActionInfo, which is what processHWModification receives.
					if(operation==1)
						addedHWList.add(row);
					else if(operation==3)
                        removedHWList.add(row);
					else
						modifiedHWList.add(ai);
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while fetching sw details after audit.",e);
			}
		}

		// One try covers all attributes, so an exception in a hardware step stops the attributes
		// that come after it.
		try
		{
			if(addList.size()>0)
			{
				request.setAttribute("Sw_Added",getSoftwareType(addList));
			}
			if(deleteList.size()>0)
			{
				request.setAttribute("Sw_Deleted",getSoftwareType(deleteList));
			}
            if(addedHWList.size()>0)
			{
				logger.log(Level.SEVERE, "!!!!! addedHWList Size - {0}", addedHWList.size());
				// The same AuditUtil routine serves both additions and removals. Empty result maps
				// are not stored.
				HashMap addedHWHashMap = AuditUtil.getInstance().processHWAdditionRemoval(addedHWList);
				if(!addedHWHashMap.isEmpty())
				{
					request.setAttribute("HW_Added",addedHWHashMap);
				}
			}
			if(removedHWList.size()>0)
			{
				logger.log(Level.SEVERE, "!!!!! removedHWList ize - {0}", removedHWList.size());
				HashMap removedHWHashMap = AuditUtil.getInstance().processHWAdditionRemoval(removedHWList);
				if(!removedHWHashMap.isEmpty())
				{
					request.setAttribute("HW_Removed",removedHWHashMap);
				}
			}
			if(modifiedHWList.size()>0)
			{
				logger.log(Level.SEVERE, "!!!!! Size - {0}", modifiedHWList.size());
				HashMap modifiedHWHashMap = AuditUtil.getInstance().processHWModification(modifiedHWList);
				if(!modifiedHWHashMap.isEmpty())
				{
					request.setAttribute("HW_Modified",modifiedHWHashMap);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error occurred while processing Hardware changess",e);
		}
	}

	/**
	 * The null check lets scans started without a request skip messages entirely.
	 */
	private void addFailureMessage(HttpServletRequest request, String message, 
			boolean showErrorCode)
	{
		if(request != null)
		{
			ServiceDeskUtil.addFailureMessage(request, message, showErrorCode);
		} 
	}


    /**
     * Runs the scan for deviceId and, for a request, reports the outcome. Results are audited only
     * when the device id is still set and the DiscoveryObject reports the scan as completed.
     */
    public void scanDevice(Long deviceId, String auditToken, HttpServletRequest request, String scanType) throws Exception
	{
		DiscoveryObject disObj = null;	
		try  
		{
			disObj = new DiscoveryObject(deviceId, null);
			scanDevice(disObj, null, null, null, null, false, auditToken, scanType);
                      
			if(request != null) 
			{
				Long scannedWsId = disObj.getDeviceId();
			   if(scannedWsId != null && disObj.isScanCompleted()) 
				{
					addAuditResult(request, disObj);
			}
		    }
	    }
		 catch(ServiceDeskException ae) 
        {
				// The error code is mapped to an error string. ER_WS_EXCLUDED and
				// ER_STATE_SCAN_DISABLED are rethrown untouched, with no message, although the
				// finally block still runs.
				String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
				if("ER_WS_EXCLUDED".equals(errorStr) || "ER_STATE_SCAN_DISABLED".equals(errorStr))
				{
					throw ae;
				}

			// Other ServiceDeskExceptions end with a failure message and are not rethrown, so the
			// caller sees a normal return.
			try
           {
         	if(request != null)
            {
            	if(errorStr != null) 
            	{
                	String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(new Integer(ae.getErrorCode()).intValue());			
                    // Errors listed in DiscoveryObject.errorList are logged, shown without an
                    // error code, and exposed as ErrorStr. Any other known error is shown with its
                    // code.
                    if(DiscoveryObject.errorList.indexOf(errorStr) != -1) 
                    {
                    	logger.log(Level.SEVERE, errorMsg);
                        addFailureMessage(request, errorMsg, false);
                        request.setAttribute("ErrorStr", errorStr);
                    }
                	else
                	{
                    	addFailureMessage(request, errorMsg, true);
                	}
            	}
            	else
            	{
                    // With no mapped error string, the exception's own message is used. If that is
                    // null too, the generic scan-problem message is shown with the code.
                    String aeerrorMSG = ae.getMessage();
                    if (aeerrorMSG != null) 
                    {
                    	addFailureMessage(request, aeerrorMSG, false);
                    } 
                    else 
                    {
                         String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.scanProblemMsg");
						 addFailureMessage(request, msg, true);
					}
               }
           }
         }
         catch(Exception e1)
         {
				// If building the message fails, a generic message is added and that failure is
				// rethrown instead of the original one.
				String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.scanProblemMsg");
				if(request != null)
				{
					addFailureMessage(request, msg, true);
				}
				throw e1;
         }
    }
	catch(DataAccessException dae)
	{
        if(request != null)
		{
            logger.log(Level.SEVERE, "Exception occurred.",dae);
            // Maps database error names to the messages AssetUtil.handleException shows, with
            // Default_Message used for any other code. The exception is always rethrown, whether
            // or not a request exists.
            Hashtable ht = new Hashtable();
            ht.put("ER_NO_REFERENCED_ROW", "One of the value with which the Workstation is added " +
                    "depends on another Object which does not exist.  Hence cannot add this Workstation.");
            ht.put("ER_BAD_NULL_ERROR", "One of the Workstation attribute which is mandatory is " +
                    "set as NULL.  Hence cannot add this workstation.");
            String msg = "Database exception while updating Workstation.";
            ht.put("Default_Message", msg);
            AssetUtil.handleException(dae.getErrorCode(), request, ht);
        } 
        throw dae;
      }
      catch(Exception e)
      {
        // Any other exception gets the generic scan-problem message and is rethrown.
        logger.log(Level.SEVERE, "Problem while analysing exception caused during workstation scan.", e);
		String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.scanProblemMsg");
		if(request != null)
			{
				addFailureMessage(request, msg, true);
			}
            throw e;
        }
        finally
         {
            // Runs on success and on failure alike, so the page can still link to the device and
            // its module whenever a device id is known.
            if(request != null && disObj != null && disObj.getDeviceId() != null) 
			{
				request.setAttribute("wsId",disObj.getDeviceId());
				request.setAttribute("assetModule",ScanDataAPIHandler.getInstance().getAssetModuleApiPluralName(disObj.getDeviceId()));
			}
         }
	}
}
