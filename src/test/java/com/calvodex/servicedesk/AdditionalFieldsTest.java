/*
 * Checks how WorkFlowConfig loads workflow files from a conf folder, and the rule helpers of
 * AdditionalFieldUtil (type changes, option limits, API names), by calling them directly inside
 * the running server. Workflow tests build throw-away conf folders with confDir and re-initialize
 * the global WorkFlowConfig from them. Because that replaces the server's live configuration,
 * restoreWorkflows reloads the real conf folder after the class. The option-limit test inserts
 * picklist rows with the update helper and then checks that exactly the remaining room is
 * accepted.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Additional fields (AdditionalFieldUtil with the "udf" feature configuration) and the workflow configuration that
 * ContractAuditService loads at start (WorkFlowConfig.initialize). No servlet, action or v3 entity of the first commit
 * calls AdditionalFieldUtil, so its rules are called directly in the running program.
 */
public class AdditionalFieldsTest extends ServerTest
{
	/**
	 * WorkFlowConfig is global and the tests re-initialize it from temporary folders, so the
	 * server's own configuration is loaded back once the class ends.
	 */
	@AfterClass
	public static void restoreWorkflows()
	{
		WorkFlowConfig.initialize(SDDataManager.getInstance().getConfDir());
	}

	/**
	 * Makes a temporary conf folder with workflow/entity_workflows and a default file with
	 * workflows disabled. It then writes the arguments as file-name/JSON pairs under workflow/; a
	 * lone trailing name with no JSON is skipped by the i + 1 bound.
	 */
	private static File confDir(String... nameAndJson) throws Exception
	{
		File dir = Files.createTempDirectory("udfwf").toFile();
		new File(dir, "workflow/entity_workflows").mkdirs();
		Files.writeString(new File(dir, "workflow/workflow_default_conf.json").toPath(), "{\"is_workflow_enabled\": false}");
		for(int i = 0; i + 1 < nameAndJson.length; i += 2)
		{
			Files.writeString(new File(dir, "workflow/" + nameAndJson[i]).toPath(), nameAndJson[i + 1]);
		}
		return dir;
	}

	@Test
	public void workflowConfigurationLoadsEntityFilesMergedWithTheirBaseFile() throws Exception
	{
		// The base file names the util and entity-holder classes; the probe's entity file names
		// only its module and extends that base, so it is valid only after merging.
		File dir = confDir("wf_udf_base.json", "{\"workflow_util_class_name\":\"" + WorkFlowRuleUtil.class.getName() + "\",\"entity_holder_class_name\":\"com.calvodex.sdpod.v3api.workflow.EntityDOHolder\",\"workflows\":[{}]}",
				"entity_workflows/wf_udf_probe.json", "{\"module\":\"wf_udf_probe\",\"extends_base_file\":\"wf_udf_base\"}");
		WorkFlowConfig.initialize(dir.getPath());
		// The upper-case key finds the module declared as "wf_udf_probe", so the lookup is shown
		// to ignore case.
		assertTrue(WorkFlowConfig.getEntityDefaultConf("WF_UDF_PROBE").isPresent());
		assertEquals(WorkFlowRuleUtil.class, WorkFlowConfig.getWorkFlowRuleUtilClass("wf_udf_probe"));
		// The start's own configuration holds only the default file: no module is loaded from it.
		WorkFlowConfig.initialize(SDDataManager.getInstance().getConfDir());
		assertFalse(WorkFlowConfig.getEntityDefaultConf("wf_udf_probe").isPresent());
	}

	@Test
	public void workflowLoadFailuresAreLoggedNotThrown() throws Exception
	{
		// No workflow_util_class_name: validation fails, so no util class is registered for the module.
		WorkFlowConfig.initialize(confDir("entity_workflows/wf_udf_noutil.json", "{\"module\":\"wf_udf_noutil\",\"entity_holder_class_name\":\"X\",\"workflows\":[{}]}").getPath());
		// With no util class name, validation rejects the file and the module gets no util class.
		// The test also shows initialize returns instead of throwing.
		assertNull(WorkFlowConfig.getWorkFlowRuleUtilClass("wf_udf_noutil"));
		// A conf folder without workflow files: initialize still returns.
		File empty = Files.createTempDirectory("udfwf").toFile();
		// A folder without even a workflow directory: the test only needs initialize to return
		// normally.
		WorkFlowConfig.initialize(empty.getPath());
	}

	@Test
	public void fieldTypeChangesOnlyBetweenTypesOfTheSameColumnKind()
	{
		// Allowed here: Email to Single Line, Single Line to Phone, Date/Time to Date. Refused
		// below: Email to Phone, Pick List to Single Line, Numeric to Decimal.
		assertTrue(AdditionalFieldUtil.canChangeFieldType("Email", "Single Line"));
		assertTrue(AdditionalFieldUtil.canChangeFieldType("Single Line", "Phone"));
		assertTrue(AdditionalFieldUtil.canChangeFieldType("Date/Time", "Date"));
		assertFalse(AdditionalFieldUtil.canChangeFieldType("Email", "Phone"));
		assertFalse(AdditionalFieldUtil.canChangeFieldType("Pick List", "Single Line"));
		assertFalse(AdditionalFieldUtil.canChangeFieldType("Numeric", "Decimal"));
	}

	private static void options(long fieldId, int count, boolean deleted) throws Exception
	{
		// Inserts count options for the field, valued udf_opt_0 upward with VALUE_INDEX starting
		// at 1, all marked deleted or not.
		for(int i = 0; i < count; i++)
		{
			update("INSERT INTO UDF_PickListValues (FIELD_ID, VALUE, VALUE_INDEX, IS_DELETED) VALUES (?, ?, ?, ?)", fieldId, "udf_opt_" + i, i + 1, deleted);
		}
	}

	private static void assertOptionLimit(String fieldType, long fieldId, int accepted) throws Exception
	{
		// Exactly accepted new options must pass, and one more must fail with error code 17002,
		// which pins the limit to an exact number.
		AdditionalFieldUtil.checkOptionLimit("custom_module", fieldType, fieldId, "UDF_PickListValues", accepted);
		try
		{
			AdditionalFieldUtil.checkOptionLimit("custom_module", fieldType, fieldId, "UDF_PickListValues", accepted + 1);
			fail(fieldType + " took " + (accepted + 1) + " more options");
		}
		catch(SDPAPIException e)
		{
			assertEquals(17002, e.getErrorCode());
		}
	}

	@Test
	public void optionLimitIsTheLowerOfTheTypeLimitAndTheGlobalOneAndSkipsDeletedOptions() throws Exception
	{
		// Radio buttons: the configured radio_options_limit (100) is below the global Max_Option_Limit (200).
		options(9_100_001L, 40, false);
		// The 30 deleted options must not count: with 40 live options and a limit of 100, 60 more
		// fit, whereas counting all 70 would leave 30.
		options(9_100_001L, 30, true);
		assertOptionLimit("Radio Button", 9_100_001L, 60);
		// Pick lists: picklist_options_limit (500) is above the global limit, which wins.
		options(9_100_002L, 150, false);
		assertOptionLimit("Pick List", 9_100_002L, 50);
	}

	@Test
	public void fieldApiNamesKeepClearOfReservedNames() throws Exception
	{
		AdditionalFieldUtil.validateFieldAPIName("asset_tag", "custom_module");
		// Rejected names: one character, 51 characters, the "udf_sline_1" form and "created_time";
		// each must fail with error code 4001.
		for(String bad : new String[] {"a", "x".repeat(51), "udf_sline_1", "created_time"})
		{
			try
			{
				AdditionalFieldUtil.validateFieldAPIName(bad, "custom_module");
				fail(bad);
			}
			catch(SDPAPIException e)
			{
				assertEquals(4001, e.getErrorCode());
			}
		}
	}
}
