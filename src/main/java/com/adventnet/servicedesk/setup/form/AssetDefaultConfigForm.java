/*
 * Holds the values of the asset default settings form as plain properties. Each field starts null
 * and changes only through its setter, and its getter returns it unchanged. Nothing here checks,
 * converts or combines values, so a caller reading the form must handle null and, for String
 * fields, compare the text as it was set.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Property names come from the get/set pairs by JavaBeans rules; e.g. getDefModule and
 * setDefModule make the property defModule.
 */
public class AssetDefaultConfigForm extends ActionForm
{
	/**
	 * submit is kept as given; no method here reads it to decide anything.
	 */
	private String submit = null;
	private String defModule = null;
	/**
	 * The switches from here to notifyToPickupAssets are Boolean objects, so each has three
	 * states: null when never set, true or false. Unboxing a null one, as in if
	 * (form.getNotifyNewLoan()), throws NullPointerException.
	 */
	private Boolean notifyProhibitedSWToUsers = null;
	private Boolean notifyContractExpiryToTechnician = null;
	private Boolean notifyPOCanceled = null;
	private Boolean notifyPOApproved = null;
	private Boolean notifyPORejected = null;
	private Boolean notifyPOPendingApproval = null;
	private Boolean notifyPORejectedForSrt = null;
	private Boolean notifyPOReceivedForSrt = null;
	private Boolean notifyPartiallyReceivedSrt = null;
	private Boolean notifyPOCanceledForSrt = null;
	private Boolean notifyNewLoan = null;
	private Boolean notifyReturnLoan = null;
	private Boolean notifyExtendLoan = null;
	private Boolean notifyAssignOwner = null;
	private Boolean notifyDeAssignOwner = null;
	private Boolean notifyNewBooking = null;
	private Boolean notifyRescheduleBooking = null;
	private Boolean notifyCancelBooking = null;
	private Boolean notifyToPickupAssets = null;
	/**
	 * Stored and returned as given, with no meaning fixed here.
	 */
	private String property6 = null;
	private String property7 = null;
	private String property8 = null;
	private String property9 = null;
	/**
	 * From here on the flags are String, including notifyPOOverdue, unlike the Boolean PO flags
	 * above. Their values stay as text, and a caller decides what text counts as on.
	 */
	private String notifyPOOverdue = null;
	private String terms = null;
	private String signingAuthority = null;
	private String notifyAuditChanges = null;
	private String notifySWUnderCompliance = null;
	private String notifyProhibitedSoftware = null;
	private String notifyLeaseExpiry = null;
	/**
	 * canOwnerApprove and isMultiApproval are text too. "false" and "" are both non-null, so a
	 * null test alone does not tell whether they are off.
	 */
	private String canOwnerApprove = null;
	private String isMultiApproval = null;
	private String notifyAssetWarrantyExpiry = null;
	private String notifyAssetExpiry = null;
	private String pendingPRApproval = null;
	private String approvedPR = null;
	private String rejectedPR = null;
	private String closedPR = null;
	private String overduePR = null;
	private String cancelPR = null;
	private String itemReceivedPR = null;
	private String itemPartiallyReceivedPR = null;

	/**
	 * Returns the value last set, or null.
	 */
	public String getSubmit()
	{
		return submit;
	}

	public void setSubmit(String submit)
	{
		this.submit = submit;
	}

	public String getDefModule()
	{
		return defModule;
	}

	public void setDefModule(String defModule)
	{
		this.defModule = defModule;
	}

	/**
	 * Boolean getters need the get prefix, because JavaBeans accepts is only for primitive
	 * boolean. Renaming one to isX would hide that property from introspection.
	 */
	public Boolean getNotifyProhibitedSWToUsers()
	{
		return notifyProhibitedSWToUsers;
	}

	/**
	 * Setters store the reference as given, null included, so passing null clears an earlier
	 * value.
	 */
	public void setNotifyProhibitedSWToUsers(Boolean notifyProhibitedSWToUsers)
	{
		this.notifyProhibitedSWToUsers = notifyProhibitedSWToUsers;
	}

	public Boolean getNotifyContractExpiryToTechnician()
	{
		return notifyContractExpiryToTechnician;
	}

	public void setNotifyContractExpiryToTechnician(Boolean notifyContractExpiryToTechnician)
	{
		this.notifyContractExpiryToTechnician = notifyContractExpiryToTechnician;
	}

	/**
	 * Null until set; Boolean.TRUE.equals(getNotifyPOCanceled()) is the null-safe test.
	 */
	public Boolean getNotifyPOCanceled()
	{
		return notifyPOCanceled;
	}

	public void setNotifyPOCanceled(Boolean notifyPOCanceled)
	{
		this.notifyPOCanceled = notifyPOCanceled;
	}

	public Boolean getNotifyPOApproved()
	{
		return notifyPOApproved;
	}

	public void setNotifyPOApproved(Boolean notifyPOApproved)
	{
		this.notifyPOApproved = notifyPOApproved;
	}

	public Boolean getNotifyPORejected()
	{
		return notifyPORejected;
	}

	public void setNotifyPORejected(Boolean notifyPORejected)
	{
		this.notifyPORejected = notifyPORejected;
	}

	public Boolean getNotifyPOPendingApproval()
	{
		return notifyPOPendingApproval;
	}

	public void setNotifyPOPendingApproval(Boolean notifyPOPendingApproval)
	{
		this.notifyPOPendingApproval = notifyPOPendingApproval;
	}

	public Boolean getNotifyPORejectedForSrt()
	{
		return notifyPORejectedForSrt;
	}

	public void setNotifyPORejectedForSrt(Boolean notifyPORejectedForSrt)
	{
		this.notifyPORejectedForSrt = notifyPORejectedForSrt;
	}

	public Boolean getNotifyPOReceivedForSrt()
	{
		return notifyPOReceivedForSrt;
	}

	public void setNotifyPOReceivedForSrt(Boolean notifyPOReceivedForSrt)
	{
		this.notifyPOReceivedForSrt = notifyPOReceivedForSrt;
	}

	public Boolean getNotifyPartiallyReceivedSrt()
	{
		return notifyPartiallyReceivedSrt;
	}

	public void setNotifyPartiallyReceivedSrt(Boolean notifyPartiallyReceivedSrt)
	{
		this.notifyPartiallyReceivedSrt = notifyPartiallyReceivedSrt;
	}

	public Boolean getNotifyPOCanceledForSrt()
	{
		return notifyPOCanceledForSrt;
	}

	public void setNotifyPOCanceledForSrt(Boolean notifyPOCanceledForSrt)
	{
		this.notifyPOCanceledForSrt = notifyPOCanceledForSrt;
	}

	/**
	 * The three loan switches are separate fields; setting one leaves the others unchanged.
	 */
	public Boolean getNotifyNewLoan()
	{
		return notifyNewLoan;
	}

	public void setNotifyNewLoan(Boolean notifyNewLoan)
	{
		this.notifyNewLoan = notifyNewLoan;
	}

	public Boolean getNotifyReturnLoan()
	{
		return notifyReturnLoan;
	}

	public void setNotifyReturnLoan(Boolean notifyReturnLoan)
	{
		this.notifyReturnLoan = notifyReturnLoan;
	}

	public Boolean getNotifyExtendLoan()
	{
		return notifyExtendLoan;
	}

	public void setNotifyExtendLoan(Boolean notifyExtendLoan)
	{
		this.notifyExtendLoan = notifyExtendLoan;
	}

	public Boolean getNotifyAssignOwner()
	{
		return notifyAssignOwner;
	}

	public void setNotifyAssignOwner(Boolean notifyAssignOwner)
	{
		this.notifyAssignOwner = notifyAssignOwner;
	}

	public Boolean getNotifyDeAssignOwner()
	{
		return notifyDeAssignOwner;
	}

	public void setNotifyDeAssignOwner(Boolean notifyDeAssignOwner)
	{
		this.notifyDeAssignOwner = notifyDeAssignOwner;
	}

	/**
	 * The three booking switches are separate fields; setting one leaves the others unchanged.
	 */
	public Boolean getNotifyNewBooking()
	{
		return notifyNewBooking;
	}

	public void setNotifyNewBooking(Boolean notifyNewBooking)
	{
		this.notifyNewBooking = notifyNewBooking;
	}

	public Boolean getNotifyRescheduleBooking()
	{
		return notifyRescheduleBooking;
	}

	public void setNotifyRescheduleBooking(Boolean notifyRescheduleBooking)
	{
		this.notifyRescheduleBooking = notifyRescheduleBooking;
	}

	public Boolean getNotifyCancelBooking()
	{
		return notifyCancelBooking;
	}

	public void setNotifyCancelBooking(Boolean notifyCancelBooking)
	{
		this.notifyCancelBooking = notifyCancelBooking;
	}

	public Boolean getNotifyToPickupAssets()
	{
		return notifyToPickupAssets;
	}

	public void setNotifyToPickupAssets(Boolean notifyToPickupAssets)
	{
		this.notifyToPickupAssets = notifyToPickupAssets;
	}

	/**
	 * Returns the text last set, or null.
	 */
	public String getProperty6()
	{
		return property6;
	}

	public void setProperty6(String property6)
	{
		this.property6 = property6;
	}

	public String getProperty7()
	{
		return property7;
	}

	public void setProperty7(String property7)
	{
		this.property7 = property7;
	}

	public String getProperty8()
	{
		return property8;
	}

	public void setProperty8(String property8)
	{
		this.property8 = property8;
	}

	public String getProperty9()
	{
		return property9;
	}

	public void setProperty9(String property9)
	{
		this.property9 = property9;
	}

	/**
	 * Returns String, not Boolean like getNotifyPOCanceled, so
	 * Boolean.TRUE.equals(getNotifyPOOverdue()) is always false.
	 */
	public String getNotifyPOOverdue()
	{
		return notifyPOOverdue;
	}

	public void setNotifyPOOverdue(String notifyPOOverdue)
	{
		this.notifyPOOverdue = notifyPOOverdue;
	}

	public String getTerms()
	{
		return terms;
	}

	public void setTerms(String terms)
	{
		this.terms = terms;
	}

	public String getSigningAuthority()
	{
		return signingAuthority;
	}

	public void setSigningAuthority(String signingAuthority)
	{
		this.signingAuthority = signingAuthority;
	}

	/**
	 * Holds whatever text was set; no parsing happens here, so "true", "on" and "1" are all kept
	 * as they stand.
	 */
	public String getNotifyAuditChanges()
	{
		return notifyAuditChanges;
	}

	public void setNotifyAuditChanges(String notifyAuditChanges)
	{
		this.notifyAuditChanges = notifyAuditChanges;
	}

	public String getNotifySWUnderCompliance()
	{
		return notifySWUnderCompliance;
	}

	public void setNotifySWUnderCompliance(String notifySWUnderCompliance)
	{
		this.notifySWUnderCompliance = notifySWUnderCompliance;
	}

	public String getNotifyProhibitedSoftware()
	{
		return notifyProhibitedSoftware;
	}

	public void setNotifyProhibitedSoftware(String notifyProhibitedSoftware)
	{
		this.notifyProhibitedSoftware = notifyProhibitedSoftware;
	}

	public String getNotifyLeaseExpiry()
	{
		return notifyLeaseExpiry;
	}

	public void setNotifyLeaseExpiry(String notifyLeaseExpiry)
	{
		this.notifyLeaseExpiry = notifyLeaseExpiry;
	}

	public String getCanOwnerApprove()
	{
		return canOwnerApprove;
	}

	public void setCanOwnerApprove(String canOwnerApprove)
	{
		this.canOwnerApprove = canOwnerApprove;
	}

	/**
	 * Because the getter is getIsMultiApproval, the bean property is named isMultiApproval, not
	 * multiApproval, and a form field must use that name.
	 */
	public String getIsMultiApproval()
	{
		return isMultiApproval;
	}

	/**
	 * Pairs with getIsMultiApproval; renaming only one of them splits the property into two
	 * read-only or write-only halves.
	 */
	public void setIsMultiApproval(String isMultiApproval)
	{
		this.isMultiApproval = isMultiApproval;
	}

	public String getNotifyAssetWarrantyExpiry()
	{
		return notifyAssetWarrantyExpiry;
	}

	public void setNotifyAssetWarrantyExpiry(String notifyAssetWarrantyExpiry)
	{
		this.notifyAssetWarrantyExpiry = notifyAssetWarrantyExpiry;
	}

	public String getNotifyAssetExpiry()
	{
		return notifyAssetExpiry;
	}

	public void setNotifyAssetExpiry(String notifyAssetExpiry)
	{
		this.notifyAssetExpiry = notifyAssetExpiry;
	}

	/**
	 * pendingPRApproval and the PR fields below are String and hold text as set; none of them
	 * depends on another.
	 */
	public String getPendingPRApproval()
	{
		return pendingPRApproval;
	}

	public void setPendingPRApproval(String pendingPRApproval)
	{
		this.pendingPRApproval = pendingPRApproval;
	}

	public String getApprovedPR()
	{
		return approvedPR;
	}

	public void setApprovedPR(String approvedPR)
	{
		this.approvedPR = approvedPR;
	}

	public String getRejectedPR()
	{
		return rejectedPR;
	}

	public void setRejectedPR(String rejectedPR)
	{
		this.rejectedPR = rejectedPR;
	}

	public String getClosedPR()
	{
		return closedPR;
	}

	public void setClosedPR(String closedPR)
	{
		this.closedPR = closedPR;
	}

	public String getOverduePR()
	{
		return overduePR;
	}

	public void setOverduePR(String overduePR)
	{
		this.overduePR = overduePR;
	}

	public String getCancelPR()
	{
		return cancelPR;
	}

	public void setCancelPR(String cancelPR)
	{
		this.cancelPR = cancelPR;
	}

	public String getItemReceivedPR()
	{
		return itemReceivedPR;
	}

	public void setItemReceivedPR(String itemReceivedPR)
	{
		this.itemReceivedPR = itemReceivedPR;
	}

	public String getItemPartiallyReceivedPR()
	{
		return itemPartiallyReceivedPR;
	}

	public void setItemPartiallyReceivedPR(String itemPartiallyReceivedPR)
	{
		// Adding a setting takes a field, a getter and a setter whose names match, or the property
		// will not be found by its name.
		this.itemPartiallyReceivedPR = itemPartiallyReceivedPR;
	}
}
