/*
 * Opens the workbook read-only through WorkbookFactory and walks every sheet, row and cell,
 * turning each cell into its displayed text with DataFormatter. The result is an array of {name,
 * rows} objects in sheet order.
 */
package com.calvodex.servicedesk.util;

import java.io.File;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads an Excel workbook (Apache POI) into JSON: one object per sheet with its name and its rows, each row
 * an array of the cells' text as Excel shows it.
 */
public class XLSParser
{
	public static JSONArray parseXLSToJSON(File file) throws Exception
	{
		JSONArray sheets = new JSONArray();
		DataFormatter formatter = new DataFormatter();
		// The null argument means no password and true opens the file read-only;
		// try-with-resources closes the workbook even when reading fails.
		try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
			for (Sheet sheet : workbook) {
				JSONArray rows = new JSONArray();
				// The row iterator visits only rows that exist in the file, so blank rows are left
				// out and the rows after them move up.
				for (Row row : sheet) {
					JSONArray cells = new JSONArray();
					// getLastCellNum is one past the last cell, or -1 for a row without cells,
					// which gives an empty array. Missing cells in between become "", so the
					// column positions stay aligned.
					for (int c = 0; c < row.getLastCellNum(); c++) {
						Cell cell = row.getCell(c);
						cells.put(cell == null ? "" : formatter.formatCellValue(cell));
					}
					rows.put(cells);
				}
				sheets.put(new JSONObject().put("name", sheet.getSheetName()).put("rows", rows));
			}
		}
		return sheets;
	}
}
