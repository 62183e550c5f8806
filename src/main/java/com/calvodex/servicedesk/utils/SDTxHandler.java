/*
 * Wraps caller work in a user transaction from ResourcesUtil, committing on success and rolling
 * back on an exception.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a piece of data work in one user transaction: commits when it ends normally, rolls back and rethrows
 * when it fails.
 */
public class SDTxHandler
{
	private static final Logger logger = Logger.getLogger(SDTxHandler.class.getName());

	public interface Transaction
	{
		void execute() throws Exception;
	}

	public static void runInTransaction(Transaction transaction) throws Exception
	{
		var txn = ResourcesUtil.getInstance().getUserTransaction();
		txn.begin();
		try {
			transaction.execute();
			// Commit sits inside the try, so a failing commit is also logged, rolled back and
			// rethrown to the caller unchanged.
			txn.commit();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Transaction failed, rolling back", e);
			txn.rollback();
			throw e;
		}
	}
}
