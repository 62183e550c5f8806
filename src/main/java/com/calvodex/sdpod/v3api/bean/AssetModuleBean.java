/*
 * Reads product type rows through one generic accessor, v, which returns the caller's default when
 * a key is missing or JSON null. Ids go through refId, flags through optBoolean, and everything
 * else is read as text.
 */
package com.calvodex.sdpod.v3api.bean;

/** A product type / asset module row; each fetch returns the value or the given default. */
public class AssetModuleBean extends EntityBeanObject
{
	private <T> T v(String key, T def, Class<T> type) {
		Object o = opt(key);
		// A missing key and an explicit JSON null both give the default.
		if (o == null || o == NULL) {
			return def;
		}
		if (type == Long.class) {
			// Accepts either {"id": 5} or a bare 5, and uses the default when refId finds no id.
			Long id = refId(key);
			return id == null ? def : type.cast(id);
		}
		if (type == Boolean.class) {
			// Values that are not booleans read as false here, not as the default. For example,
			// "yes" gives false.
			return type.cast(optBoolean(key));
		}
		// Any other value is returned as its text. For example, 7 becomes "7" and an object
		// becomes its JSON string.
		return type.cast(o.toString());
	}

	public Long optID(Long def) {
		return v("id", def, Long.class);
	}

	public String fetchName(String def) {
		return v("name", def, String.class);
	}

	public String fetchDisplayName(String def) {
		return v("display_name", def, String.class);
	}

	public String fetchAPIPluralName(String def) {
		return v("api_plural_name", def, String.class);
	}

	public String fetchDisplayPluralName(String def) {
		return v("display_plural_name", def, String.class);
	}

	public String fetchIconURL(String def) {
		return v("icon_url", def, String.class);
	}

	public Long fetchParentID(Long def) {
		return v("parent", def, Long.class);
	}

	public Long fetchAssetCategoryID(Long def) {
		return v("asset_category", def, Long.class);
	}

	public Long fetchAssetTypeID(Long def) {
		return v("asset_type", def, Long.class);
	}

	public Boolean fetchInactive(Boolean def) {
		return v("inactive", def, Boolean.class);
	}
}
