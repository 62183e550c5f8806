/*
 * Exercises custom modules end to end through the /api/v3/custom_modules calls, checking each HTTP
 * answer and the database rows and tables a call leaves behind. Class setup starts the server once
 * and signs the administrator in, and every test relies on that shared session. The one test that
 * switches login signs the administrator back in before it returns. The helper module builds the
 * create request, and tables counts schema tables by name prefix, so a test can compare the tables
 * a module owns before and after a call.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.api;
import static com.calvodex.servicedesk.ServiceDeskServer.first;
import static com.calvodex.servicedesk.ServiceDeskServer.id;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.BeforeClass;
import org.junit.Test;

/** Custom modules through /api/v3/custom_modules (CustomModuleHandler, CustomModuleListener). */
public class CustomModuleTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The server must run before a session exists, and the session must exist before the
		// sign-in.
		ServiceDeskServer.start();
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
	}

	/**
	 * The api_plural_name is the name with an s appended, so cm_batch is served at
	 * /api/v3/cm_batchs. Values go into the JSON unescaped, so callers pass plain names. The
	 * result is the raw answer, starting with its status code.
	 */
	private static String module(String name, String displayName, String type) throws Exception
	{
		return api("POST", "/api/v3/custom_modules", "{\"custom_module\":{\"name\":\"" + name + "\",\"display_name\":\"" + displayName + "\",\"api_plural_name\":\"" + name + "s\",\"entity_type\":\"" + type + "\"}}");
	}

	private static long tables(String prefix) throws Exception
	{
		// A LIKE prefix match over the schema's table names. For cm_laptop the tests expect its
		// tables under CMLAPTOP.
		return first("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE ?", prefix + "%");
	}

	@Test
	public void moduleIsAddedReadAndDeleted() throws Exception
	{
		String res = module("cm_laptop", "Laptops", "web_tab");
		assertTrue(res, res.startsWith("201 ") && res.contains("\"status\":{\"name\":\"draft\""));
		long id = id(res, "custom_module");
		// A new module is expected to own four tables and ten EntityOperation rows. Both counts
		// must drop to zero once it is deleted.
		assertEquals(4, tables("CMLAPTOP"));
		assertEquals(10, first("SELECT COUNT(*) FROM EntityOperation WHERE ENTITY_ID = ?", id));
		res = api("GET", "/api/v3/custom_modules/" + id, null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"display_name\":\"Laptops\"") && !res.contains("history_table"));
		res = api("GET", "/api/v3/custom_modules", null);
		assertTrue(res, res.contains("\"name\":\"cm_laptop\""));
		assertTrue(api("DELETE", "/api/v3/custom_modules/" + id, null).startsWith("200 "));
		// Reading a deleted id answers 400.
		assertTrue(api("GET", "/api/v3/custom_modules/" + id, null).startsWith("400 "));
		assertEquals(0, tables("CMLAPTOP"));
		assertEquals(0, first("SELECT COUNT(*) FROM EntityOperation WHERE ENTITY_ID = ?", id));
	}

	@Test
	public void moduleLeavesDraftOnlyWithLayoutAndPermissionAndRetiredIsFinal() throws Exception
	{
		long id = id(module("cm_visit", "Visits", "web_tab"), "custom_module");
		// Publishing straight from draft fails with 4001 naming the default layout. Setting the
		// published status through a plain update also fails, reporting the status field.
		String res = api("PUT", "/api/v3/custom_modules/" + id + "/publish", null);
		assertTrue(res, res.contains("\"status_code\":4001") && res.contains("default layout"));
		res = api("PUT", "/api/v3/custom_modules/" + id, "{\"custom_module\":{\"status\":{\"id\":" + first("SELECT STATUS_ID FROM EntityStatusDefinition WHERE INTERNAL_NAME = ?", "published") + "}}}");
		assertTrue(res, res.contains("\"status_code\":4001") && res.contains("\"field\":\"status\""));
		// A default layout row alone is not enough. The publish keeps failing until a module
		// permission is also set.
		update("INSERT INTO ModuleLayout (MODULE_ID, NAME, IS_DEFAULT, LAYOUT_JSON) VALUES (?, 'Default', TRUE, '{\"sections\":[]}')", id);
		res = api("PUT", "/api/v3/custom_modules/" + id + "/publish", null);
		assertTrue(res, res.contains("\"status_code\":4001") && res.contains("default layout"));
		assertTrue(api("PUT", "/api/v3/custom_modules/" + id, "{\"custom_module\":{\"module_permission\":\"SDAdmin\"}}").startsWith("200 "));
		assertTrue(api("PUT", "/api/v3/custom_modules/" + id + "/publish", null).startsWith("200 "));
		assertTrue(api("GET", "/api/v3/custom_modules/" + id, null).contains("\"name\":\"published\""));
		assertTrue(api("PUT", "/api/v3/custom_modules/" + id + "/retire", null).startsWith("200 "));
		// Retired is final: going back to draft fails with 4001 and a message naming retired.
		res = api("PUT", "/api/v3/custom_modules/" + id + "/draft", null);
		assertTrue(res, res.contains("\"status_code\":4001") && res.contains("retired"));
	}

	@Test
	public void newModuleNeedsItsMandatoryFieldsAUniqueNameAndTheDraftStatus() throws Exception
	{
		String res = api("POST", "/api/v3/custom_modules", "{\"custom_module\":{\"name\":\"cm_nodisplay\",\"entity_type\":\"web_tab\"}}");
		// A missing display_name gives 4012 on that field, a repeated name gives 4008 on name, and
		// asking for the published status at creation gives 4001 on status.
		assertTrue(res, res.contains("\"status_code\":4012") && res.contains("\"field\":\"display_name\""));
		module("cm_unique", "Unique", "web_tab");
		res = module("cm_unique", "Again", "web_tab");
		assertTrue(res, res.contains("\"status_code\":4008") && res.contains("\"field\":\"name\""));
		res = api("POST", "/api/v3/custom_modules", "{\"custom_module\":{\"name\":\"cm_published\",\"display_name\":\"P\",\"entity_type\":\"web_tab\",\"status\":{\"id\":" + first("SELECT STATUS_ID FROM EntityStatusDefinition WHERE INTERNAL_NAME = ?", "published") + "}}}");
		assertTrue(res, res.contains("\"status_code\":4001") && res.contains("\"field\":\"status\""));
		// The bound parameter is cm_nodisplay. Neither rejected create may leave an
		// EntityDefinition row.
		assertEquals(0, first("SELECT COUNT(*) FROM EntityDefinition WHERE API_NAME IN (?, 'cm_published')", "cm_nodisplay"));
	}

	@Test
	public void failedAddDropsOnlyTheTablesItCreated() throws Exception
	{
		// A 300-character display name is expected to make the create fail, leaving neither
		// CMTOOLONG tables nor a definition.
		String res = module("cm_toolong", "x".repeat(300), "web_tab");
		assertTrue(res, res.contains("\"status\":\"failed\""));
		assertEquals(0, tables("CMTOOLONG"));
		assertEquals(0, first("SELECT COUNT(*) FROM EntityDefinition WHERE API_NAME = ?", "cm_toolong"));
		assertTrue(module("cm_twin", "Twin", "web_tab").startsWith("201 "));
		// cmTwin is expected to collide with cm_twin's CMTWIN tables and fail. The first module's
		// four tables must survive, so a failed create drops only what it made.
		res = module("cmTwin", "Same tables", "web_tab");
		assertTrue(res, res.contains("\"status\":\"failed\""));
		assertEquals(4, tables("CMTWIN"));
	}

	@Test
	public void userWithoutRoleCannotListOrAddModules() throws Exception
	{
		ServiceDeskServer.addLoginWithoutRole("cm_norole", "cm_norole_pw");
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("cm_norole", "cm_norole_pw");
		// The finally restores the administrator session even when an assertion fails, because the
		// other tests depend on it.
		try
		{
			assertTrue(api("GET", "/api/v3/custom_modules", null).startsWith("403 "));
			assertTrue(module("cm_norole_mod", "No", "web_tab").startsWith("403 "));
		}
		finally
		{
			ServiceDeskServer.newSession();
			ServiceDeskServer.signIn("administrator", "administrator");
		}
		assertEquals(0, first("SELECT COUNT(*) FROM EntityDefinition WHERE API_NAME = ?", "cm_norole_mod"));
	}

	@Test
	public void recordsAddedTogetherGetDifferentIds() throws Exception
	{
		module("cm_batch", "Batches", "web_tab");
		// The barrier opens only when ten parties wait, so the pool needs ten threads; with fewer,
		// every task would block forever.
		CyclicBarrier together = new CyclicBarrier(10);
		ExecutorService pool = Executors.newFixedThreadPool(10);
		List<Future<String>> adds = new ArrayList<>();
		for(int i = 0; i < 10; i++)
		{
			adds.add(pool.submit(() -> { together.await(); return api("POST", "/api/v3/cm_batchs", "{\"cm_batch\":{}}"); }));
		}
		for(Future<String> add : adds)
		{
			// get blocks until that post has finished.
			assertTrue(add.get(), add.get().startsWith("201 "));
		}
		pool.shutdown();
		// Ten concurrent creates must yield ten distinct INSTANCE_ID values.
		assertEquals(10, first("SELECT COUNT(DISTINCT INSTANCE_ID) FROM CmBatch"));
	}
}
