/*
 * Collects the virtual machine entries of a scan document. It walks the root element's direct
 * children, hands each VirtualMachine element to XMLUtil.getInfoList, and keeps every returned
 * Properties that ends up with a Name.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.asset.util.XMLUtil;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the virtual machines a Hyper-V host reported in its full scan document: the entries of
 * the VirtualMachine section, read the way XMLUtil reads every section.
 */
public class HyperVDiscovery
{
	private static Logger logger = Logger.getLogger(HyperVDiscovery.class.getName());

	// One set of values per VM; a VM without a Name is named by its VMName
	public ArrayList getVirtualMachines(Document doc)
	{
		ArrayList vms = new ArrayList();
		// Only direct children of the root are examined, so a VirtualMachine element nested deeper
		// is not found.
		for (Node section = doc.getDocumentElement().getFirstChild(); section != null; section = section.getNextSibling()) {
			if (section.getNodeType() == Node.ELEMENT_NODE && "VirtualMachine".equals(section.getNodeName())) {
				for (Object obj : XMLUtil.getInstance().getInfoList(section)) {
					Properties vm = (Properties) obj;
					if (vm.getProperty("Name") == null && vm.getProperty("VMName") != null) {
						vm.setProperty("Name", vm.getProperty("VMName"));
					}
					// Entries with neither Name nor VMName are dropped, so the logged count covers
					// named VMs only.
					if (vm.getProperty("Name") != null) {
						vms.add(vm);
					}
				}
			}
		}
		logger.log(Level.INFO, "Virtual machines in the scan data: {0}", vms.size());
		return vms;
	}
}
