/*
 * Drives the administrator's domain, role and site screens on a started server, checking both the
 * page each request returns and the rows it leaves in the database. One administrator session,
 * opened once for the class, serves every test. Most tests post a form, read the new row's id back
 * by name with first, then fetch the edit page or query related tables. The site test skips HTTP
 * and calls SiteUtil directly with a SiteDefForm. Each test uses names that no other test in the
 * class uses.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.first;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static com.calvodex.servicedesk.ServiceDeskServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;

/** What the administrator saves through the domain, role and site screens. */
public class AdminScreensTest
{
	/**
	 * Runs once before all the tests here: it starts the server, opens a fresh session and signs
	 * in as administrator.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
	}

	@Test
	public void domainIsSavedAndShownForEditing() throws Exception
	{
		// An add is a POST to mode=save that carries addButton and no id; the reply must be a 200
		// showing the domain page.
		String res = ServiceDeskServer.call("POST", "/EditDomain.do?mode=save", "name=corp.example.test&domainController=127.0.0.1&loginName=scanner&password=pw&description=d&isPublicDomain=true&addButton=Save");
		assertTrue(res, res.startsWith("200 ") && res.contains("<h1>domainPage</h1>"));
		// Reads the new domain's id back by its name, for use in the edit request.
		long id = first("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "corp.example.test");
		res = ServiceDeskServer.call("GET", "/EditDomain.do?mode=edit&id=" + id, null);
		// The edit page lists values read from the stored row, so these cells show that the
		// controller and the login name were written.
		assertTrue(res, res.contains("<td>domainControllerFromDB</td><td>127.0.0.1</td>") && res.contains("<td>loginNameFromDB</td><td>scanner</td>"));
	}

	@Test
	public void domainEditIsStoredAndAudited() throws Exception
	{
		ServiceDeskServer.call("POST", "/EditDomain.do?mode=save", "name=edit.example.test&domainController=127.0.0.1&loginName=scanner&password=pw&description=old&isPublicDomain=true&addButton=Save");
		long id = first("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "edit.example.test");
		// An edit differs from an add in three ways: it sends the id both in the query and in the
		// body, it presses updateButton, and here only the description changes, from old to new.
		String res = ServiceDeskServer.call("POST", "/EditDomain.do?mode=save&id=" + id, "id=" + id + "&name=edit.example.test&domainController=127.0.0.1&loginName=scanner&description=new&isPublicDomain=true&updateButton=Save");
		assertTrue(res, !res.contains("operation_failed"));
		// The edit must leave an audit entry for this domain whose diff records the new
		// description; a positive id from first means such a row exists.
		assertTrue(first("SELECT d.HISTORYDIFFID FROM AdminAuditHistoryDiff d JOIN AdminAuditHistory h ON h.HISTORYID = d.HISTORYID WHERE h.ENTITY = 'domain' AND h.ENTITYID = ? AND h.OPERATION = 'edit' AND d.CURRENT_VALUE = 'new'", id) > 0);
	}

	@Test
	public void domainEditGivesTheTypedPasswordToTheSelectedDomains() throws Exception
	{
		ServiceDeskServer.call("POST", "/EditDomain.do?mode=save", "name=pwa.example.test&domainController=127.0.0.1&loginName=scanner&password=pw&isPublicDomain=true&addButton=Save");
		// The second domain is saved with no login name or password of its own.
		ServiceDeskServer.call("POST", "/EditDomain.do?mode=save", "name=pwb.example.test&domainController=127.0.0.1&isPublicDomain=true&addButton=Save");
		long id = first("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "pwa.example.test");
		long other = first("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "pwb.example.test");
		// changePwd=true with selectedList naming the other domain asks for the typed password to
		// be given to that domain as well.
		String res = ServiceDeskServer.call("POST", "/EditDomain.do?mode=save&id=" + id, "id=" + id + "&name=pwa.example.test&domainController=127.0.0.1&loginName=scanner&password=newpw&changePwd=true&selectedList=" + other + "&isPublicDomain=true&updateButton=Save");
		assertTrue(res, !res.contains("operation_failed"));
		// The password is reached through the other domain's login row, so that domain must end up
		// with a login row pointing at newpw.
		assertEquals(res, "newpw", value("SELECT p.DOMAINPASSWORD FROM DomainLoginInfo l JOIN PasswordInfo p ON p.PASSWORDID = l.PASSWORDID WHERE l.DOMAINID = ?", other));
	}

	@Test
	public void domainSaveNeedsAPost() throws Exception
	{
		// A GET to the save action must be refused with the AuthError page.
		String res = ServiceDeskServer.call("GET", "/EditDomain.do?mode=save&name=other.example.test", null);
		assertTrue(res, res.contains("<h1>AuthError</h1>"));
		// The test expects -1 from first here, meaning no domain of that name was stored.
		assertEquals(-1, first("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "other.example.test"));
	}

	@Test
	public void roleIsAdded() throws Exception
	{
		String res = ServiceDeskServer.call("POST", "/RoleDef.do?mode=add", "name=Auditors&description=read+only&addButton=Save&wsControl=Scan+Now&showAssignedRequests=All");
		assertTrue(res, res.startsWith("200 ") && res.contains("<h1>rolePage</h1>"));
		assertTrue(first("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", "Auditors") > 0);
	}

	@Test
	public void roleNameAlreadyUsedIsRefused() throws Exception
	{
		ResourceBundle rb = ResourceBundle.getBundle("ApplicationResources");
		// Builds the expected refusal text from the same resource bundle: the duplicate-failure
		// pattern, with the bundle's word for role filled in as its argument.
		String duplicate = MessageFormat.format(rb.getString("sdp.admin.common.failure.duplicate"), rb.getString("sdp.admin.role"));
		ServiceDeskServer.call("POST", "/RoleDef.do?mode=add", "name=Reviewers&description=d&addButton=Save&showAssignedRequests=All");
		// The same name added again, even with a different scope, must be refused and must leave a
		// single row.
		String res = ServiceDeskServer.call("POST", "/RoleDef.do?mode=add", "name=Reviewers&description=d&addButton=Save&showAssignedRequests=Owned");
		assertTrue(res, res.contains("<td>operation_failed</td><td>" + duplicate));
		assertEquals(1, first("SELECT COUNT(*) FROM AaaRole WHERE NAME = ?", "Reviewers"));
		ServiceDeskServer.call("POST", "/RoleDef.do?mode=add", "name=Reviewers2&description=d&addButton=Save&showAssignedRequests=Queue");
		long id = first("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", "Reviewers2");
		// Renaming another role to the taken name through mode=update is refused in the same way,
		// and the count stays 1.
		res = ServiceDeskServer.call("POST", "/RoleDef.do?mode=update", "itemID=" + id + "&name=Reviewers&description=d&updateButton=Save&showAssignedRequests=Queue");
		assertTrue(res, res.contains("<td>operation_failed</td><td>" + duplicate));
		assertEquals(1, first("SELECT COUNT(*) FROM AaaRole WHERE NAME = ?", "Reviewers"));
	}

	@Test
	public void roleScopesAndSiteAdminGetTheirPermissions() throws Exception
	{
		// Each scope value is saved on its own role and must come back unchanged on that role's
		// edit page.
		for(String scope : new String[]{"Owned", "Queue", "Site"})
		{
			ServiceDeskServer.call("POST", "/RoleDef.do?mode=add", "name=Scope" + scope + "&description=d&addButton=Save&showAssignedRequests=" + scope);
			long id = first("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", "Scope" + scope);
			String res = ServiceDeskServer.call("GET", "/RoleDef.do?mode=edit&id=" + id, null);
			assertTrue(res, res.contains("<td>showAssignedRequests</td><td>" + scope + "</td>"));
		}
		// A role named SDSiteAdmin is added with no scope and then updated to the Site scope.
		ServiceDeskServer.call("POST", "/RoleDef.do?mode=add", "name=SDSiteAdmin&description=d&addButton=Save");
		long id = first("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", "SDSiteAdmin");
		String res = ServiceDeskServer.call("POST", "/RoleDef.do?mode=update", "itemID=" + id + "&name=SDSiteAdmin&description=d&updateButton=Save&showAssignedRequests=Site");
		assertTrue(res, res.contains("successfully"));
		// After that update the role must imply the role named ViewDept, found through
		// AaaImpliedRole.
		assertTrue(first("SELECT i.ROLE_ID FROM AaaImpliedRole i JOIN AaaRole r ON r.ROLE_ID = i.IMPLIEDROLE_ID WHERE i.ROLE_ID = ? AND r.NAME = 'ViewDept'", id) > 0);
	}

	@Test
	public void siteCopyingTheDefaultGroupsGetsAGroupCIForEach() throws Exception
	{
		// A queue with no site.
		update("INSERT INTO QueueDefinition (QUEUENAME, SITEID) VALUES (?, NULL)", "Site Copy Team");
		SiteDefForm form = new SiteDefForm();
		form.setGroupsSetting("copy");
		// With groups set to copy, adding group CI types for site 4101 must give the site-less
		// queue a CI of the same name at that site.
		SiteUtil.getInstance().addCITypeForGrp(form, 4101L, "add");
		assertTrue(first("SELECT b.CIID FROM CI c JOIN BaseElement b ON b.CIID = c.CIID WHERE c.CINAME = ? AND c.SITEID = ?", "Site Copy Team", 4101L) > 0);
	}
}
