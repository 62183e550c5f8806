/*
 * Holds one shared instance whose method deletes approver clarifications through DataAccessUtil,
 * matched on the approver and, optionally, the approval.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Multi-level approvals: the clarifications that approvers asked for (ApproverClarification).
 */
public class MultiLevelApprovalUtil
{
	private static final Logger logger = Logger.getLogger(MultiLevelApprovalUtil.class.getName());
	private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

	public static MultiLevelApprovalUtil getInstance()
	{
		return INSTANCE;
	}

	/** Deletes the clarifications of the approvers (user ids as text), of one approval or, with null, of all. */
	public void deleteApproverClarifications(String[] approverIds, Long approvalId) throws Exception
	{
		// A null array throws NullPointerException.
		Long[] ids = new Long[approverIds.length];
		for (int i = 0; i < approverIds.length; i++) {
			// A non-numeric id throws NumberFormatException here, before anything is deleted.
			ids[i] = Long.valueOf(approverIds[i]);
		}
		Criteria crit = new Criteria(Column.getColumn("ApproverClarification", "APPROVER_ID"), ids, QueryConstants.IN);
		if (approvalId != null) {
			// Without an approval id, every clarification of these approvers is deleted, across
			// all approvals.
			crit = crit.and(new Criteria(Column.getColumn("ApproverClarification", "APPROVAL_ID"), approvalId, QueryConstants.EQUAL));
		}
		DataAccessUtil.getInstance().delete(crit);
		// Logs how many approvers were given, not how many rows were deleted.
		logger.log(Level.INFO, "Deleted the clarifications of {0} approvers", ids.length);
	}
}
