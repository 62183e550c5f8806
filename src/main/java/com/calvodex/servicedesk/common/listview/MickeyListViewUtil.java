/*
 * Exports list views for download. getExportInfo orders a view's ACTableColumns rows by column
 * index into column descriptions. export takes the columns and rows the client sends in stateData,
 * falling back to those descriptions when no columns are given. It keeps the visible columns and
 * writes one header line plus one line per row, either as an xls sheet or as CSV through csvLine.
 */
package com.calvodex.servicedesk.common.listview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Export of the list views: the columns of a view (ACTableColumns) and the download of the rows the view
 * shows as CSV or Excel (xls).
 */
public class MickeyListViewUtil
{
	private static final Logger logger = Logger.getLogger(MickeyListViewUtil.class.getName());
	private static final MickeyListViewUtil INSTANCE = new MickeyListViewUtil();

	public static MickeyListViewUtil getInstance()
	{
		return INSTANCE;
	}

	/** The view's columns in their order (alias, display name, shown or not) and the file types offered. */
	public JSONObject getExportInfo(HttpServletRequest request, String viewName) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("ACTableColumns", new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewName, QueryConstants.EQUAL));
		TreeMap<Integer, JSONObject> ordered = new TreeMap<Integer, JSONObject>();
		for (Iterator it = dobj.getRows("ACTableColumns"); it.hasNext();) {
			Row row = (Row) it.next();
			Object index = row.get("COLUMNINDEX");
			// Any VISIBLE value other than Boolean.FALSE, null included, counts as shown.
			JSONObject column = new JSONObject().put("alias", row.get("COLUMNALIAS")).put("display_name", row.get("DISPLAYNAME")).put("visible", !Boolean.FALSE.equals(row.get("VISIBLE")));
			// The TreeMap sorts by COLUMNINDEX. A row without one is keyed by the current map
			// size, and a later row replaces an earlier one with the same key.
			ordered.put(index == null ? ordered.size() : Integer.valueOf(index.toString()), column);
		}
		return new JSONObject().put("view_name", viewName).put("columns", new JSONArray(ordered.values())).put("file_types", new JSONArray().put("csv").put("xls"));
	}

	/**
	 * Sends the rows of the view's state (stateData: viewName, columns = [{alias, display_name}], rows =
	 * [{alias: value}]) as a file of the type asked (xls, else csv).
	 */
	public void export(HttpServletRequest request, HttpServletResponse response, String fileType, JSONObject stateData) throws Exception
	{
		// The name becomes the file and sheet name, so every character other than a letter, digit,
		// underscore or hyphen turns into an underscore: Open Requests becomes Open_Requests. A
		// missing viewName gives export.
		String viewName = stateData.optString("viewName", "export").replaceAll("[^A-Za-z0-9_-]", "_");
		JSONArray columns = stateData.optJSONArray("columns");
		if (columns == null) {
			// Looks the columns up by the raw viewName, not the cleaned one.
			columns = getExportInfo(request, stateData.optString("viewName")).getJSONArray("columns");
		}
		JSONArray rows = stateData.optJSONArray("rows") == null ? new JSONArray() : stateData.getJSONArray("rows");
		List<String> headers = new ArrayList<String>();
		List<String> aliases = new ArrayList<String>();
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			// A column with no flag counts as visible; headers and aliases stay index-aligned, and
			// a header falls back to the alias.
			if (column.optBoolean("visible", true)) {
				aliases.add(column.getString("alias"));
				headers.add(column.optString("display_name", column.getString("alias")));
			}
		}
		if ("xls".equalsIgnoreCase(fileType)) {
			response.setContentType("application/vnd.ms-excel");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + viewName + ".xls\"");
			// Both the workbook and the response stream are closed when the try ends.
			try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = response.getOutputStream()) {
				Sheet sheet = workbook.createSheet(viewName);
				// Row 0 holds the headers, so data row r goes to sheet row r + 1; a value missing
				// from a row object becomes an empty cell.
				org.apache.poi.ss.usermodel.Row header = sheet.createRow(0);
				for (int c = 0; c < headers.size(); c++) {
					header.createCell(c).setCellValue(headers.get(c));
				}
				for (int r = 0; r < rows.length(); r++) {
					org.apache.poi.ss.usermodel.Row row = sheet.createRow(r + 1);
					for (int c = 0; c < aliases.size(); c++) {
						row.createCell(c).setCellValue(rows.getJSONObject(r).optString(aliases.get(c), ""));
					}
				}
				workbook.write(out);
			}
		}
		else {
			response.setContentType("text/csv");
			response.setCharacterEncoding(StandardCharsets.UTF_8.name());
			response.setHeader("Content-Disposition", "attachment; filename=\"" + viewName + ".csv\"");
			PrintWriter out = response.getWriter();
			out.println(csvLine(headers));
			for (int r = 0; r < rows.length(); r++) {
				List<String> values = new ArrayList<String>();
				for (String alias : aliases) {
					values.add(rows.getJSONObject(r).optString(alias, ""));
				}
				out.println(csvLine(values));
			}
			out.flush();
		}
		logger.log(Level.INFO, "Exported {0} rows of view {1} as {2}", new Object[]{rows.length(), viewName, fileType});
	}

	private static String csvLine(List<String> values)
	{
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			String v = value;
			// A value starting with =, +, - or @ gets a leading apostrophe so spreadsheet programs
			// show it as text instead of evaluating it: =SUM(A1) is written as '=SUM(A1).
			if (!v.isEmpty() && "=+-@".indexOf(v.charAt(0)) >= 0) {
				v = "'" + v;
			}
			// Every field is quoted and inner quotes are doubled, so the value a"b is written as
			// "a""b".
			sb.append('"').append(v.replace("\"", "\"\"")).append('"');
		}
		return sb.toString();
	}
}
