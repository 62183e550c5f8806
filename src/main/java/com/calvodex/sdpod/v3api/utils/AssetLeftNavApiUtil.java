/*
 * Builds the asset module navigation tree and the flattened module search list that the v3 API
 * returns, as nested maps and JSON arrays. Both builders first call loadModuleIndex, which
 * replaces two instance maps (module by ID, child IDs by parent ID) with the modules the current
 * user may navigate and returns the ID of the module named "asset_asset". The builders then walk
 * down from that root's children, skipping inactive modules. Static top and bottom categories come
 * from AssetConstants and are filtered by isKeyExcluded against build, license, remote and role
 * flags; the "groups" category is extended with live asset groups. The two public API methods turn
 * any exception into a 4004 failure message.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SortByName;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLeftNavApiUtil{
	protected static final Logger LOGGER=Logger.getLogger(AssetLeftNavApiUtil.class.getName());
	private static AssetLeftNavApiUtil leftNavApiUtil=null;

	/**
	 * Creates the shared instance once, by asking ServiceDeskUtil for a class registered under
	 * "AssetLeftNavApiUtil" so a subclass can be supplied. If that lookup throws or returns null,
	 * a plain instance is created instead, so this method does not return null.
	 */
	public static AssetLeftNavApiUtil newInstance()
	{
		if(leftNavApiUtil==null)
		{
			try
			{
				ServiceDeskUtil.getInstance();
				leftNavApiUtil=(AssetLeftNavApiUtil)ServiceDeskUtil.getUtilClassInstance("AssetLeftNavApiUtil",null);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"Unable to instantiate class for AssetLeftNavApiUtil:",e);
			}
			if(leftNavApiUtil==null)
			{
				leftNavApiUtil=new AssetLeftNavApiUtil();
			}
		}
		return leftNavApiUtil;
	}

	/**
	 * Module beans keyed by module ID, and child module IDs keyed by parent ID. Both are empty
	 * until loadModuleIndex replaces them, and every tree walk below reads them after that call.
	 */
	private Map<Long,AssetModuleBean> modulesByID=Collections.emptyMap();
	private Map<Long,List<Long>> childIDsByParentID=Collections.emptyMap();
	/**
	 * Copies the user's navigable modules into local maps, then publishes them to the fields.
	 * Beans that fail the validity check or have an invalid ID are skipped. For example, beans A
	 * (id 1, name asset_asset), B (id 2, parent 1) and C (id 3, parent 2) give modulesByID
	 * {1,2,3}, childIDsByParentID {1:[2], 2:[3]}, and a return of 1. If several beans are named
	 * asset_asset, the last one read is the root.
	 */
	private Long loadModuleIndex(Long userID) throws Exception{
		Collection<AssetModuleBean> beanObjects=AssetModuleAPIUtil.getInstance().getAssetModulesForNavigation(userID);
		Map<Long,AssetModuleBean> localModulesByID=new HashMap<Long,AssetModuleBean>();
		Map<Long,List<Long>> localChildIDsByParentID=new HashMap<Long,List<Long>>();
		Long rootModuleID=null;
		if(CommonUtil.isValidCollection(beanObjects))
		{
			for(AssetModuleBean beanObject:beanObjects)
			{
				if(!CommonUtil.isValidEntityBeanObject(beanObject))
				{
					continue;
				}
				Long moduleID=beanObject.optID(null);
				if(!CommonUtil.isValidLong(moduleID))
				{
					continue;
				}
				localModulesByID.put(moduleID,beanObject);
				if("asset_asset".equals(beanObject.fetchName(null)))
				{
					rootModuleID=moduleID;
				}
				Long parentID=beanObject.fetchParentID(null);
				if(CommonUtil.isValidLong(parentID))
				{
					List<Long> childIDs=localChildIDsByParentID.get(parentID);
					if(childIDs==null)
					{
						childIDs=new ArrayList<Long>();
						localChildIDsByParentID.put(parentID,childIDs);
					}
					childIDs.add(moduleID);
				}
			}
		}
		// Throwing before the two assignments leaves the previously loaded index in place when no
		// root module exists.
		if(!CommonUtil.isValidLong(rootModuleID))
		{
			throw new SDPAPIException(4004);
		}
		modulesByID=localModulesByID;
		childIDsByParentID=localChildIDsByParentID;
		return rootModuleID;
	}

	/**
	 * Decides whether a navigation tab (obj null) or one of its subtabs (obj carrying a
	 * display_key) is hidden. The branches are tested in order and the first match wins. Branches
	 * that compare display_key need a non-null obj, so they only ever hide subtabs, never whole
	 * top-level tabs.
	 */
	protected boolean isKeyExcluded(String key,JSONObject obj) throws Exception{
	    // In remote mode these five tabs are hidden outright, before any role is checked.
	    if(com.adventnet.servicedesk.asset.util.AssetUtil.isRemote && (key.equals("groups") || key.equals("asset_loan") || key.equals("barcode") || key.equals("asset_replenishment") || key.equals("summary"))){
	        return true;
	    }
	    else if(key.equals("barcode") && !(ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS") || ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS"))){
	        return true;
	    }
	    else if(key.equals("groups") && ServiceDeskUtil.isMSPLicense() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") || ((obj != null && obj.optString("display_key").equals("sdp.inventory.breadcrumb.managegroups")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) || (obj != null && obj.optString("display_key").equals("sdp.inventory.breadcrumb.newgroups") && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")))){
	        return true;
	    }
		else if(key.equals("software") && ServiceDeskUtil.getInstance().isAssetBuild() && obj != null && obj.optString("display_key").equals("sdp.inventory.breadcrumb.software") || (key.equals("software") && !MDHSettings.getInstance().isITHelpdesk() && !ServiceDeskUtil.getInstance().isAssetBuild())){
			return true;
		}
		else if(!(!ServiceDeskUtil.getInstance().isAssetBuild() && (ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician"))) && key.equals("booking_loan")){
	        return true;
	    }
	    else if(!ServiceDeskUtil.getInstance().isAssetBuild() && (ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician")) && key.equals("asset_loan")){
	        return true;
	    }
	    else if(key.equals("booking_loan") && (obj != null && obj.optString("display_key").equals("booking.settings")) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
	        return true;
	    }
	    else if(com.adventnet.servicedesk.asset.util.AssetUtil.isRemote && key.equals("software") && obj != null && (obj.optString("display_key").equals("sdp.inventory.lhsViews.sl") || obj.optString("display_key").equals("sdp.inventory.lhsViews.sl") || obj.optString("display_key").equals("sdp.software.license.agreement.linkname") || obj.optString("display_key").equals("ae.admin.o365"))){
	        return true;
	    }
		else if(key.equals("summary") && !MDHSettings.getInstance().isITHelpdesk()){
			return true;
		}
		else{
	        return false;
	    }
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	private Map getMapForTreeView(Long id,AssetModuleBean beanObject) throws Exception{
		Map assetModuleMap=null;
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			assetModuleMap=new HashMap();
			assetModuleMap.put("id",beanObject.fetchAPIPluralName(null));
			assetModuleMap.put("api_name",beanObject.fetchName(null));
			assetModuleMap.put("text",beanObject.fetchDisplayPluralName(null));
			assetModuleMap.put("href","/ui/asset?module="+beanObject.fetchAPIPluralName(null)+"&mode=get");
			assetModuleMap.put("icon",beanObject.fetchIconURL(null));
			List<Long> childIDs=childIDsByParentID.get(id);
			if(CommonUtil.isValidCollection(childIDs))
			{
				Set<Map> children=new TreeSet<Map>(new SortByName());
				for(Long childID:childIDs)
				{
					AssetModuleBean childBeanObject=modulesByID.get(childID);
					// A child is kept only when fetchInactive, which defaults to false, does not
					// pass isValidBoolean.
					if(CommonUtil.isValidEntityBeanObject(childBeanObject) && !CommonUtil.isValidBoolean(childBeanObject.fetchInactive(Boolean.FALSE)))
					{
						children.add(getMapForTreeView(childID,childBeanObject));
					}
				}
				assetModuleMap.put("children",children);
			}
		}
		return assetModuleMap;
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	public synchronized Map getAssetModuleHierarchyTree() throws Exception{
		Map assetModuleMap=null;
		SDResourceBundle sdResourceBundle=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Long rootModuleID=loadModuleIndex(ServiceDeskUtil.getInstance().getUserId());
		// Asset builds and IT helpdesks split children by category and type into four sets. For
		// example, two IT asset modules and one non-IT component module give children
		// [Resources{IT assets: 2 nodes}, Components{Non-IT components: 1 node}].
		if(ServiceDeskUtil.getInstance().isAssetBuild() || MDHSettings.getInstance().isITHelpdesk()){
			Set<Map> iTAssetSet=new TreeSet<Map>(new SortByName()),nonITAssetSet = new TreeSet<Map>(new SortByName()), iTComponentSet = new TreeSet<Map>(new SortByName()), nonITComponentSet = new TreeSet<Map>(new SortByName());
		    List<Long> childIDs=childIDsByParentID.get(rootModuleID);
			if (CommonUtil.isValidCollection(childIDs)) {
				for(Long childID:childIDs){
					AssetModuleBean childBeanObject=modulesByID.get(childID);
					if(CommonUtil.isValidEntityBeanObject(childBeanObject) && !CommonUtil.isValidBoolean(childBeanObject.fetchInactive(Boolean.FALSE))){
						Long assetCategoryID = childBeanObject.fetchAssetCategoryID(null); Long assetTypeID = childBeanObject.fetchAssetTypeID(null);
						if(AssetCategoryEntityUtil.getInstance().isIT(assetCategoryID) ){
							if(AssetTypeEntityUtil.getInstance().isAsset(assetTypeID)){
								iTAssetSet.add(getMapForTreeView(childID,childBeanObject));
							}else if(AssetTypeEntityUtil.getInstance().isComponent(assetTypeID)){
								iTComponentSet.add(getMapForTreeView(childID,childBeanObject));
							}
						}
						else if(AssetCategoryEntityUtil.getInstance().isNONIT(assetCategoryID)){
							if(AssetTypeEntityUtil.getInstance().isAsset(assetTypeID)){
								nonITAssetSet.add(getMapForTreeView(childID,childBeanObject));
							}else if(AssetTypeEntityUtil.getInstance().isComponent(assetTypeID)){
								nonITComponentSet.add(getMapForTreeView(childID,childBeanObject));
							}
						}
					}
				}
			}
			List allAssetsList = new ArrayList();
			List assetsList = new ArrayList();
			// Each grouping header is added only when its set or list is non-empty, so empty
			// groups never reach the client.
			if(CommonUtil.isValidCollection(iTAssetSet)){
				Map iTAssetsMap = new HashMap(); 
				iTAssetsMap.put("text",sdResourceBundle.getString("sdp.inventory.breadcrumb.itassets")); 
				iTAssetsMap.put("children",iTAssetSet); 
				assetsList.add(iTAssetsMap);
			}
			if(CommonUtil.isValidCollection(nonITAssetSet)){
				Map nonITAssetsMap = new HashMap(); 
				nonITAssetsMap.put("text",sdResourceBundle.getString("sdp.inventory.breadcrumb.nonitassets")); 
				nonITAssetsMap.put("children",nonITAssetSet);
				assetsList.add(nonITAssetsMap);
			}
			if(CommonUtil.isValidCollection(assetsList)){
				Map assetsMap = new HashMap(); 
				assetsMap.put("text",sdResourceBundle.getString("sdp.header.resources")); 
				assetsMap.put("children",assetsList); 
				allAssetsList.add(assetsMap);
			} 
			List componentsList = new ArrayList();
			if(CommonUtil.isValidCollection(iTComponentSet)){
				Map iTComponentsMap = new HashMap(); 
				iTComponentsMap.put("text",sdResourceBundle.getString("asset.left.panel.it.components")); 
				iTComponentsMap.put("children",iTComponentSet); 
				componentsList.add(iTComponentsMap);
			}
			if(CommonUtil.isValidCollection(nonITComponentSet)){
				Map nonITComponentsMap = new HashMap(); 
				nonITComponentsMap.put("text",sdResourceBundle.getString("asset.left.panel.nonit.components")); 
				nonITComponentsMap.put("children",nonITComponentSet);
				componentsList.add(nonITComponentsMap);
			}
			if(CommonUtil.isValidCollection(componentsList)){
				Map componentsMap = new HashMap(); 
				componentsMap.put("text",sdResourceBundle.getString("sdp.inventory.listviewWS.components")); 
				componentsMap.put("children",componentsList); 
				allAssetsList.add(componentsMap);
			} 

			// The root node's id, href and api_name are fixed strings, not read from the root
			// bean. "children" is omitted when no group was filled.
			Map allAssetsMap = new HashMap(); 
			allAssetsMap.put("text",sdResourceBundle.getString("sdp.inventory.assets.all")); 
			allAssetsMap.put("icon","/images/asset-it-assets.svg"); 
			allAssetsMap.put("href","/ui/asset?module=asset_assets&mode=get"); 
			allAssetsMap.put("id","asset_assets"); 
			allAssetsMap.put("api_name", "asset_asset");
			if(allAssetsList.size()>0){
				allAssetsMap.put("children",allAssetsList);
			}
			assetModuleMap=allAssetsMap;
		}else{
		    Set<Map> assetsSet=new TreeSet<Map>(new SortByName());
		    Set<Map> componentsSet = new TreeSet<Map>(new SortByName());
		    List<Long> childIDs=childIDsByParentID.get(rootModuleID);
		    if(CommonUtil.isValidCollection(childIDs))
			{
				for(Long childID:childIDs)
				{
					AssetModuleBean childBeanObject=modulesByID.get(childID);
					if(CommonUtil.isValidEntityBeanObject(childBeanObject) && !CommonUtil.isValidBoolean(childBeanObject.fetchInactive(Boolean.FALSE)))
					{
					    Long assetTypeID = childBeanObject.fetchAssetTypeID(null);
					    if(AssetTypeEntityUtil.getInstance().isAsset(assetTypeID)){
					        assetsSet.add(getMapForTreeView(childID,childBeanObject));
					    }else if(AssetTypeEntityUtil.getInstance().isComponent(assetTypeID)){
					        componentsSet.add(getMapForTreeView(childID,childBeanObject));
					    }
					}
				}
			}
		    List allAssetsList = new ArrayList();
            if(CommonUtil.isValidCollection(assetsSet)){
                Map assetsMap = new HashMap(); 
                assetsMap.put("text",sdResourceBundle.getString("sdp.header.resources")); 
                assetsMap.put("children",assetsSet); 
                allAssetsList.add(assetsMap);
            } 

            if(CommonUtil.isValidCollection(componentsSet)){
                Map componentsMap = new HashMap(); 
                componentsMap.put("text",sdResourceBundle.getString("sdp.inventory.listviewWS.components")); 
                componentsMap.put("children",componentsSet); 
                allAssetsList.add(componentsMap);
            } 

            Map allAssetsMap = new HashMap(); 
            allAssetsMap.put("text",sdResourceBundle.getString("sdp.inventory.assets.all")); 
            allAssetsMap.put("icon","/images/asset-it-assets.svg"); 
            allAssetsMap.put("href","/ui/asset?module=asset_assets&mode=get"); 
            allAssetsMap.put("id","asset_assets"); 
            allAssetsMap.put("api_name", "asset_asset");
            if(allAssetsList.size()>0){
                allAssetsMap.put("children",allAssetsList);
            }
            assetModuleMap = allAssetsMap;
		}
		return assetModuleMap;
	}
	
	/**
	 * Pages through the asset_group list API 100 rows at a time and appends an id, text and href
	 * entry for each group to the array it is given. That array is changed in place and returned.
	 * For example, 250 groups are fetched with start indexes 1, 101 and 201, and the loop stops
	 * when list info reports has_more_rows as false.
	 */
	private JSONArray leftNavGroups(JSONArray groups) throws Exception{
        APIRequest apiRequest = null;
        long startIndex = 1, rowCount = 100;
        do{
            apiRequest =  SDPAPIUtil.invokeListAPICall("asset_group",new JSONObject().put("row_count",rowCount).put("start_index",startIndex), null, null,false,false);
            JSONArray groupList = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("asset_groups");
            for(int i=0; i < groupList.length(); i++){
                JSONObject obj = groupList.getJSONObject(i);
                JSONObject gObj = new JSONObject();
                gObj.put("id", obj.get("id"));
                gObj.put("text", obj.get("name"));
                gObj.put("href", "/GroupListView.do?mode=get&Group=" + obj.get("id"));
                groups.put(gObj);
            }
            startIndex += rowCount;
        }while((Boolean)apiRequest.inputData.listInfoObj.getListInfo().get("has_more_rows"));
        return groups;
    }
	
	/**
	 * Assembles the navigation array in display order. It adds the top categories that
	 * isKeyExcluded keeps, each with localized text, then the module tree if it is a valid map,
	 * then the bottom categories. Top categories are checked with a null obj, so only whole-tab
	 * rules apply to them.
	 */
	private JSONObject getAssetLeftNavObject() throws Exception{
		SDResourceBundle sdResourceBundle=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		JSONArray data = new JSONArray();
        ArrayList<HashMap<String,Object>> topCategories = AssetConstants.LEFT_NAV_TOP_CATEGORIES;
        for(HashMap<String,Object> category : topCategories){
            if(isKeyExcluded(category.get("tabName").toString(),null)){
                continue;
            }
            JSONObject topCategory = new JSONObject(category);
            topCategory.put("text",sdResourceBundle.getString(topCategory.optString("display_key")));
            data.put(topCategory);
        }
        Map assetModuleHierarchyTreeMap=getAssetModuleHierarchyTree();
        if(CommonUtil.isValidMap(assetModuleHierarchyTreeMap)){
            data.put(assetModuleHierarchyTreeMap);
        }
        data = processBottomCategories(data,false);
        JSONObject res = new JSONObject().put("data",data);
		return res;
	}

	/**
	 * Data is set only when building succeeds. Any exception is logged and recorded as a 4004
	 * failure, and the finally block attaches the messages on both paths, so the result always
	 * carries them.
	 */
	public APIResult getAssetLeftNav() throws Exception
	{
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("asset_left_nav",false);
		try
		{
			JSONObject data=getAssetLeftNavObject();
			er.setData(data);
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE,"Unable to build Asset Left Navigation.",exception);
			em.addFailure(new SDPAPIException(4004));
		}
		finally
		{
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	private Map getMapForSearchView(Long id,AssetModuleBean beanObject){
		Map assetModuleMap=null;
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			assetModuleMap=new HashMap();
			assetModuleMap.put("id",beanObject.fetchAPIPluralName(null));
			assetModuleMap.put("api_name",beanObject.fetchName(null));
			assetModuleMap.put("text",beanObject.fetchDisplayPluralName(null));
			assetModuleMap.put("href","/ui/asset?module="+beanObject.fetchAPIPluralName(null)+"&mode=get");
			assetModuleMap.put("icon",beanObject.fetchIconURL(null));
		}
		return assetModuleMap;
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	private void populateAssetModuleForSearchObject(Long id,AssetModuleBean beanObject,List<String> parentPath,Set result) throws Exception{
		Map assetModuleMap=getMapForSearchView(id,beanObject);
		List<Long> childIDs=childIDsByParentID.get(id);
		if(CommonUtil.isValidCollection(childIDs))
		{
			for(Long childID:childIDs)
			{
				AssetModuleBean childBeanObject=modulesByID.get(childID);
				if(CommonUtil.isValidEntityBeanObject(childBeanObject) && !CommonUtil.isValidBoolean(childBeanObject.fetchInactive(Boolean.FALSE)))
				{
					// Pushing before the recursive call and popping after it keeps parentPath
					// equal to the current ancestry. The path is copied when stored, so later pops
					// do not change stored entries.
					parentPath.add(beanObject.fetchDisplayName(null));
					populateAssetModuleForSearchObject(childID,childBeanObject,parentPath,result);
					parentPath.remove(parentPath.size()-1);
				}
			}
		}
		assetModuleMap.put("path",CommonUtil.isValidCollection(parentPath)?new ArrayList<String>(parentPath):null);
		result.add(assetModuleMap);
	}

	/**
	 * Reloads the index and flattens the descendants of all the root's active children into one
	 * sorted set. Modules the comparator ranks equal therefore collapse into one entry even when
	 * they sit in different branches. It returns null when no module qualified, and the caller
	 * then leaves the node out.
	 */
	public synchronized JSONObject getAssetModuleSearchObject() throws Exception
	{
		JSONObject assetModuleObject = null;
		@SuppressWarnings({"unchecked","rawtypes"})
		Set<Map> resultSet=new TreeSet<Map>(new SortByName());
		Long rootModuleID=loadModuleIndex(ServiceDeskUtil.getInstance().getUserId());
		List<Long> childIDs=childIDsByParentID.get(rootModuleID);
		if(CommonUtil.isValidCollection(childIDs)){
			for(Long childID:childIDs){
				AssetModuleBean beanObject=modulesByID.get(childID);
				if(CommonUtil.isValidEntityBeanObject(beanObject) && !CommonUtil.isValidBoolean(beanObject.fetchInactive(Boolean.FALSE))){
					populateAssetModuleForSearchObject(childID,beanObject,new ArrayList<String>(),resultSet);
				}
			}
		}
		if(CommonUtil.isValidSet(resultSet)){
			JSONArray allAssetsArray = new JSONArray(resultSet);
			JSONObject allAssetsObject = new JSONObject();
			SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			allAssetsObject.put("id","asset_assets");
			allAssetsObject.put("text", sdResourceBundle.getString("sdp.inventory.assets.all"));
			allAssetsObject.put("icon","/images/asset-it-assets.svg");
			allAssetsObject.put("children", allAssetsArray);
			assetModuleObject = allAssetsObject;
		}
		return assetModuleObject;
	}
	
	/**
	 * Search data is the flattened module node, when present, followed by the same filtered bottom
	 * categories that the navigation uses.
	 */
	public JSONObject getAssetLeftNavSearchObject() throws Exception{
	    JSONArray data = new JSONArray();
	    JSONObject assetModuleSearchObject = getAssetModuleSearchObject();
	    if(assetModuleSearchObject != null){
	       data.put(assetModuleSearchObject);
	    }
	    data = processBottomCategories(data,true);
	    JSONObject res = new JSONObject().put("data",data);
	    return res;
	}

	/**
	 * Mirrors getAssetLeftNav for the search response: a failure becomes a logged 4004 message,
	 * and the messages are always attached.
	 */
	public APIResult getAssetLeftNavSearch() throws Exception
	{
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("asset_left_nav_search",false);
		try
		{
			JSONObject data=getAssetLeftNavSearchObject();
			er.setData(data);
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE,"Unable to build Asset Left Navigation Search.",exception);
			em.addFailure(new SDPAPIException(4004));
		}
		finally
		{
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	
	/**
	 * Appends each bottom category that passes the tab-level isKeyExcluded check to data, which is
	 * changed in place and returned. Each appended category gets localized text, with its subtabs
	 * filtered and localized by processSubTabs.
	 */
	public JSONArray processBottomCategories(JSONArray data,Boolean forSearch) throws Exception{
		SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	    ArrayList<HashMap<String,Object>> bottomCategories = AssetConstants.LEFT_NAV_BOTTOM_CATEGORIES;
	    for(HashMap<String,Object> tab : bottomCategories){
	        String tabName = tab.get("tabName").toString();
	        if(isKeyExcluded(tabName,null)){
	            continue;
	        }
	        JSONObject bottomCategory = new JSONObject(tab);
	        bottomCategory.put("text",sdResourceBundle.getString(bottomCategory.optString("display_key")));
	        JSONArray subTabs = bottomCategory.optJSONArray("children");
	        // A category with no children array gets an empty one, so the groups tab can still
	        // receive live groups.
	        subTabs = subTabs != null ? subTabs : new JSONArray();
	        subTabs = processSubTabs(subTabs,tabName);
	        if(tabName.equalsIgnoreCase("groups")){
	            // Live asset groups are appended after the static subtabs that survive filtering.
	            subTabs = leftNavGroups(subTabs);
	        }
	        // "children" is written only when something remains after filtering and group loading.
	        if(!subTabs.isEmpty()){
	            bottomCategory.put("children",subTabs);
	        }
	        data.put(bottomCategory);
	    }
	    return data;
	}
	
	/**
	 * Filters and localizes the array in place and returns the same array. The top category's
	 * tabName is passed down to every nesting level, so nested subtabs are judged by the same
	 * tab's rules. For example, under groups with [manage, new] and a user without the view role,
	 * manage is removed and new is then checked at index 0.
	 */
	public JSONArray processSubTabs(JSONArray subTabs, String tabName) throws Exception {
	    SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	    if (!subTabs.isEmpty()) {
	    	for (int i = 0; i < subTabs.length(); i++) {
	    		JSONObject subTab = (JSONObject) subTabs.opt(i);
	    		if (isKeyExcluded(tabName, subTab)) {
	    			// step back so the element shifted into this index is visited next
	    			subTabs.remove(i);
	    			i--;
	    		}
	    		else if (subTab.has("display_key")) {
	    			subTab.put("text", sdResourceBundle.getString(subTab.optString("display_key")));
	    		}
	    		if (subTab.has("children")) {
	    			// The recursive result is not stored, because the nested array is changed in
	    			// place.
	    			processSubTabs(subTab.optJSONArray("children"), tabName);
	    		}	
	    	}
	    }
	    return subTabs;
	}

}
