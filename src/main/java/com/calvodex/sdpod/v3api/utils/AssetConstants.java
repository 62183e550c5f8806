/*
 * Builds the fixed top and bottom tab lists of the asset left navigation when the class loads. The
 * two list fields call the private tab and subTab helpers to turn each tab's values into a
 * HashMap. A sub tab carries only its text key and its link. The lists are public and mutable, so
 * every reader sees any change made to them.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Fixed tabs of the asset left navigation. Each tab has tabName (the key AssetLeftNavApiUtil
 * filters on), display_key (i18n key of its text), id, href, icon and, for some, sub tabs in
 * children. The asset module tree goes between the top and the bottom tabs.
 */
public class AssetConstants {

	/**
	 * Arrays.asList is copied into a new ArrayList, so the list can have entries added or removed.
	 * The HashMaps inside it are shared, not copied.
	 */
	public static final ArrayList<HashMap<String, Object>> LEFT_NAV_TOP_CATEGORIES = new ArrayList<HashMap<String, Object>>(Arrays.asList(
			tab("summary", "sdp.inventory.breadcrumb.summary", "asset_summary", "/ui/asset?module=summary", "/images/asset-summary.svg")));

	/**
	 * Loans appear twice: as the asset_loan tab and as a sub tab of booking_loan, both with the
	 * same href. Which one shows depends on filtering by tabName.
	 */
	public static final ArrayList<HashMap<String, Object>> LEFT_NAV_BOTTOM_CATEGORIES = new ArrayList<HashMap<String, Object>>(Arrays.asList(
			tab("software", "sdp.inventory.breadcrumb.software", "software", null, "/images/asset-software.svg",
					subTab("sdp.inventory.breadcrumb.software", "/ui/asset?module=software&mode=get"),
					subTab("sdp.inventory.lhsViews.sl", "/ui/asset?module=software_licenses&mode=get"),
					subTab("sdp.software.license.agreement.linkname", "/ui/asset?module=license_agreements&mode=get"),
					subTab("ae.admin.o365", "/ui/asset?module=o365&mode=get")),
			tab("groups", "sdp.inventory.breadcrumb.groups", "groups", null, "/images/asset-groups.svg",
					subTab("sdp.inventory.breadcrumb.managegroups", "/GroupListView.do?mode=manage"),
					subTab("sdp.inventory.breadcrumb.newgroups", "/GroupListView.do?mode=new")),
			tab("asset_loan", "sdp.asset.loan.title", "asset_loan", "/ui/asset?module=asset_loans&mode=get", "/images/asset-loan.svg"),
			tab("booking_loan", "booking.title", "booking_loan", null, "/images/asset-booking.svg",
					subTab("booking.bookings", "/ui/asset?module=asset_bookings&mode=get"),
					subTab("sdp.asset.loan.title", "/ui/asset?module=asset_loans&mode=get"),
					subTab("booking.settings", "/ui/asset?module=booking_settings&mode=get")),
			tab("asset_replenishment", "sdp.asset.replenishment.title", "asset_replenishment", "/ui/asset?module=asset_replenishments&mode=get", "/images/asset-replenishment.svg"),
			tab("barcode", "sdp.asset.barcode.title", "barcode", "/ui/asset?module=barcodes&mode=get", "/images/asset-barcode.svg")));

	/**
	 * A null href leaves out the href key. Parent tabs such as software pass null, so their maps
	 * have no href and rely on their children. The children key is added only when at least one
	 * sub tab is given.
	 */
	private static HashMap<String, Object> tab(String tabName, String displayKey, String id, String href, String icon, HashMap<String, Object>... children) {
		HashMap<String, Object> tab = new HashMap<String, Object>();
		tab.put("tabName", tabName);
		tab.put("display_key", displayKey);
		tab.put("id", id);
		tab.put("icon", icon);
		if (href != null) {
			tab.put("href", href);
		}
		if (children.length > 0) {
			tab.put("children", new ArrayList<HashMap<String, Object>>(Arrays.asList(children)));
		}
		return tab;
	}

	/**
	 * A sub tab has no tabName, id or icon, so it cannot be filtered or styled on its own.
	 */
	private static HashMap<String, Object> subTab(String displayKey, String href) {
		HashMap<String, Object> subTab = new HashMap<String, Object>();
		subTab.put("display_key", displayKey);
		subTab.put("href", href);
		return subTab;
	}
}
