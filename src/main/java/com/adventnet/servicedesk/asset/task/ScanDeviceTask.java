/*
 * Scans one host with values from the task's user object, which must be a HashMap. It binds a
 * helpdesk (the current one, or the default when none is set), an optional user id and an optional
 * credential to the thread, builds a DiscoveryObject for the host and calls
 * NodeDiscovery.scanDevice with the network id, site id, audit token and scan type. Errors inside
 * the scan are logged at INFO, and the helpdesk read at the start is always restored.
 */
package com.adventnet.servicedesk.asset.task;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Task of the ScanDevice template: scans one host of a network scan (IPDISCOVERY) or group scan
 * (GROUPDISCOVERY) with the values its discovery thread handed on; the scan records its own result.
 */
public class ScanDeviceTask implements Task
{
	private static final Logger logger = Logger.getLogger(ScanDeviceTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		// Outside the try: a user object that is not a HashMap, or that is null, throws from
		// executeTask instead of being logged.
		HashMap props = (HashMap) taskContext.getUserObject();
		String host = (String) props.get("WORKSTATIONNAME");
		// Saved so that the finally block can put back exactly this value, null included.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			// Threads with no helpdesk bound fall back to the default helpdesk for the length of
			// the scan.
			if (currHelpdeskId == null) {
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			// The user id and the credential are set only when the map holds them; when a key is
			// absent the thread keeps what it already had.
			if (props.get("userID") != null) {
				MDHThreadLocal.setUserId((Long) props.get("userID"));
			}
			if (props.get("cred") != null) {
				AuthUtil.setUserCredential((Credential) props.get("cred"));
			}
			DiscoveryObject disObj = new DiscoveryObject(host);
			if (props.get("ISAGENTSCAN") != null) {
				disObj.setIsScanUsingAgentInNetworkScan((Boolean) props.get("ISAGENTSCAN"));
			}
			String networkId = (String) props.get("NETWORKID");
			String site = (String) props.get("SITE");
			// A missing SITE or the text "-1" means no site; any other value is parsed, so "12"
			// becomes 12L, and text that is not a number throws NumberFormatException, which the
			// catch below logs.
			Long siteId = (site == null || "-1".equals(site)) ? null : Long.valueOf(site);
			// Only the exact string "true" selects a network scan; a Boolean TRUE, a null or any
			// other text gives a group scan.
			String scanType = "true".equals(props.get("IPDISCOVERY")) ? NodeDiscovery.NETWORK_SCAN : NodeDiscovery.GROUP_SCAN;
			// NETWORKID is parsed in the same way as SITE: null stays null, and text that is not a
			// number fails into the catch.
			NodeDiscovery.getInstance().scanDevice(disObj, null, null, networkId == null ? null : Long.valueOf(networkId), siteId, false, (String) props.get("AUDIT_TOKEN"), scanType);
		}
		catch (Exception ex) {
			// Only the exception message is logged, not the stack trace, and the failure does not
			// leave the task.
			logger.log(Level.INFO, "Scan of the host {0} failed : {1}", new Object[]{host, ex.getMessage()});
		}
		finally {
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
