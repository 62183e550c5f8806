/*
 * Runs one compliance pass over the given software by calling the CalculateCompliance steps in a
 * fixed order.
 */
package com.adventnet.servicedesk.software.servlet;

import com.adventnet.servicedesk.software.util.CalculateCompliance;

/**
 * A full compliance run for the given software: allocations, suite rule, overall and per-site
 * counts.
 */
public class SWCompliance
{
	public void calculateCompliance(Long[] softwareIds) throws Exception
	{
		CalculateCompliance compliance = new CalculateCompliance();
		// Stale allocations are released and suite licences shared first, so the counts written
		// afterwards see the corrected LICENSEID values.
		compliance.updateAllocatedDetails(softwareIds);
		compliance.applySuiteScanRule(softwareIds);
		compliance.updateOverallSoftwareCompliance(softwareIds);
		// The zero is only used in the log message of the site step.
		compliance.updateSoftwareComplianceForSite(softwareIds, 0);
	}
}
