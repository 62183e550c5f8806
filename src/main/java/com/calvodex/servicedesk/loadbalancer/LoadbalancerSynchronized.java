/*
 * Serializes a block across threads and, when the load balancer is enabled, across servers. The
 * constructor takes the in-process lock, then opens a non-autocommit connection and row-locks
 * LoadbalancerLock id 1 with SELECT FOR UPDATE. close() rolls that transaction back, which frees
 * the row, and then releases the in-process lock.
 */
package com.calvodex.servicedesk.loadbalancer;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A block that runs on one thread of the whole cluster at a time: used in try-with-resources. In this
 * server a lock is held; with the load balancer on, the row of LoadbalancerLock is also locked in the
 * database until the block ends, so other servers wait too.
 */
public class LoadbalancerSynchronized implements AutoCloseable
{
	private static final ReentrantLock LOCK = new ReentrantLock();
	private Connection connection;

	public LoadbalancerSynchronized() throws Exception
	{
		LOCK.lock();
		try {
			if (AELoadbalancerUtil.getInstance().isEnabled()) {
				connection = RelationalAPI.getInstance().getConnection();
				connection.setAutoCommit(false);
				try (PreparedStatement ps = connection.prepareStatement("SELECT LOCK_ID FROM LoadbalancerLock WHERE LOCK_ID = ? FOR UPDATE")) {
					ps.setInt(1, 1);
					ps.executeQuery().close();
				}
			}
		}
		catch (Exception e) {
			// try-with-resources never closes a resource whose constructor threw, so the lock and
			// connection are released here before rethrowing.
			close();
			throw e;
		}
	}

	@Override
	public void close() throws Exception
	{
		try {
			if (connection != null) {
				connection.rollback();
				connection.close();
				connection = null;
			}
		}
		finally {
			if (LOCK.isHeldByCurrentThread()) {
				LOCK.unlock();
			}
		}
	}
}
