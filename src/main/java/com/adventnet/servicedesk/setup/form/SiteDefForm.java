/*
 * Holds the values for defining a site: name, description, region, time zone, an address,
 * organization contact details, coordinates and several related-settings values. Each is a private
 * field with a plain getter and setter. Everything is text except two Long references, all fields
 * start null, and no setter validates, trims or converts, so callers parse and check what they
 * read back. Fields are independent and may be set in any order.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Declares no constructor, so a new instance has every field null.
 */
public class SiteDefForm extends ActionForm
{
	private String siteName = null;
	private String description = null;
	private String region = null;
	private String timeZone = null;
	/**
	 * The address is split into separate strings with no required part; any of them may stay null
	 * while others are set.
	 */
	private String country = null;
	private String doorNumber = null;
	private String street = null;
	private String city = null;
	private String landmark = null;
	private String postalCode = null;
	private String state = null;
	/**
	 * Email, phone, fax and URL are stored verbatim; none of them gets a format check here.
	 */
	private String organizationEmail = null;
	private String organizationPhone = null;
	private String organizationFax = null;
	private String organizationUrl = null;
	/**
	 * Coordinates are text, so no range such as -90 to 90 for latitude is checked; "12.5" and
	 * "north" are both stored as given, and parsing is left to readers.
	 */
	private String latitude = null;
	private String longitude = null;
	/**
	 * itemID is a string even though siteRefer and siteReferHoli are Long, so comparing it with
	 * them needs a conversion.
	 */
	private String itemID = null;
	private String siteisDeleted = null;
	/**
	 * These two strings are only stored; the class does not act on them, so a non-null value is
	 * all it records.
	 */
	private String updateButton = null;
	private String updateAndAddNew = null;
	/**
	 * Long rather than long, so this stays null until set; unboxing it into a long while unset
	 * throws NullPointerException.
	 */
	private Long siteRefer = null;
	private String assocTechSetting = null;
	/**
	 * A second Long kept apart from siteRefer; setting one never changes the other.
	 */
	private Long siteReferHoli = null;
	/**
	 * The related-settings strings are independent of each other and of the site fields above;
	 * none is interpreted here.
	 */
	private String holidaysSetting = null;
	private String relatedSettings = null;
	private String groupsSetting = null;
	private String slaSetting = null;
	private String departmentsSetting = null;

	public String getSiteName()
	{
		return siteName;
	}

	public void setSiteName(String siteName)
	{
		this.siteName = siteName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getTimeZone()
	{
		return timeZone;
	}

	public void setTimeZone(String timeZone)
	{
		this.timeZone = timeZone;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getDoorNumber()
	{
		return doorNumber;
	}

	public void setDoorNumber(String doorNumber)
	{
		this.doorNumber = doorNumber;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getLandmark()
	{
		return landmark;
	}

	public void setLandmark(String landmark)
	{
		this.landmark = landmark;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getOrganizationEmail()
	{
		return organizationEmail;
	}

	public void setOrganizationEmail(String organizationEmail)
	{
		this.organizationEmail = organizationEmail;
	}

	public String getOrganizationPhone()
	{
		return organizationPhone;
	}

	public void setOrganizationPhone(String organizationPhone)
	{
		this.organizationPhone = organizationPhone;
	}

	public String getOrganizationFax()
	{
		return organizationFax;
	}

	public void setOrganizationFax(String organizationFax)
	{
		this.organizationFax = organizationFax;
	}

	public String getOrganizationUrl()
	{
		return organizationUrl;
	}

	public void setOrganizationUrl(String organizationUrl)
	{
		this.organizationUrl = organizationUrl;
	}

	public String getLatitude()
	{
		return latitude;
	}

	public void setLatitude(String latitude)
	{
		this.latitude = latitude;
	}

	public String getLongitude()
	{
		return longitude;
	}

	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}

	public String getItemID()
	{
		return itemID;
	}

	public void setItemID(String itemID)
	{
		this.itemID = itemID;
	}

	public String getSiteisDeleted()
	{
		return siteisDeleted;
	}

	public void setSiteisDeleted(String siteisDeleted)
	{
		this.siteisDeleted = siteisDeleted;
	}

	public String getUpdateButton()
	{
		return updateButton;
	}

	public void setUpdateButton(String updateButton)
	{
		this.updateButton = updateButton;
	}

	public String getUpdateAndAddNew()
	{
		return updateAndAddNew;
	}

	public void setUpdateAndAddNew(String updateAndAddNew)
	{
		this.updateAndAddNew = updateAndAddNew;
	}

	public Long getSiteRefer()
	{
		return siteRefer;
	}

	/**
	 * Accepts null, which returns the reference to unset.
	 */
	public void setSiteRefer(Long siteRefer)
	{
		this.siteRefer = siteRefer;
	}

	public String getAssocTechSetting()
	{
		return assocTechSetting;
	}

	public void setAssocTechSetting(String assocTechSetting)
	{
		this.assocTechSetting = assocTechSetting;
	}

	/**
	 * May return null; check before using it as a number.
	 */
	public Long getSiteReferHoli()
	{
		return siteReferHoli;
	}

	public void setSiteReferHoli(Long siteReferHoli)
	{
		this.siteReferHoli = siteReferHoli;
	}

	public String getHolidaysSetting()
	{
		return holidaysSetting;
	}

	public void setHolidaysSetting(String holidaysSetting)
	{
		this.holidaysSetting = holidaysSetting;
	}

	public String getRelatedSettings()
	{
		return relatedSettings;
	}

	public void setRelatedSettings(String relatedSettings)
	{
		this.relatedSettings = relatedSettings;
	}

	public String getGroupsSetting()
	{
		return groupsSetting;
	}

	public void setGroupsSetting(String groupsSetting)
	{
		this.groupsSetting = groupsSetting;
	}

	public String getSlaSetting()
	{
		return slaSetting;
	}

	public void setSlaSetting(String slaSetting)
	{
		this.slaSetting = slaSetting;
	}

	public String getDepartmentsSetting()
	{
		return departmentsSetting;
	}

	public void setDepartmentsSetting(String departmentsSetting)
	{
		this.departmentsSetting = departmentsSetting;
	}
}
