/*
 * Loads a workbook with POI's XSSFWorkbook and copies each sheet, row by row, into Cell arrays. It
 * also turns the defined names that resolve to cell areas into Ranges. toCell chooses the Cell
 * subclass from the cell's type, or from the cached result type for a formula. Display text comes
 * from DataFormatter so it matches how the cell is formatted. The whole workbook is held in
 * memory, and the POI workbook is closed when read returns or throws.
 */
package com.alvator.data2.xlsx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads a whole .xlsx workbook (with Apache POI) into Workbook/Sheet/Cell values. A formula cell
 * gives its cached result.
 */
public class XLSXReader
{
	public static Workbook read(InputStream is) throws IOException
	{
		try (XSSFWorkbook wb = new XSSFWorkbook(is))
		{
			DataFormatter formatter = new DataFormatter();
			List<Sheet> sheets = new ArrayList<Sheet>();
			for (int s = 0; s < wb.getNumberOfSheets(); s++)
			{
				org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheetAt(s);
				List<Cell[]> rows = new ArrayList<Cell[]>();
				// Checking the physical row count first makes an empty sheet give last = -1 and so
				// no rows, instead of depending on getLastRowNum for that case.
				int last = sheet.getPhysicalNumberOfRows() == 0 ? -1 : sheet.getLastRowNum();
				for (int r = 0; r <= last; r++)
				{
					// A missing row becomes an empty array, so list positions stay equal to sheet
					// row numbers.
					Row row = sheet.getRow(r);
					// getLastCellNum is one past the last cell index, or -1 for a row with no
					// cells, hence the max with 0. For example, cells in A and C give width 3,
					// with a null at index 1.
					int width = row == null ? 0 : Math.max(row.getLastCellNum(), 0);
					Cell[] cells = new Cell[width];
					for (int c = 0; c < width; c++)
					{
						org.apache.poi.ss.usermodel.Cell cell = row.getCell(c);
						cells[c] = cell == null ? null : toCell(cell, formatter);
					}
					rows.add(cells);
				}
				sheets.add(new Sheet(wb.getSheetName(s), rows));
			}

			Map<String, Range> ranges = new HashMap<String, Range>();
			for (Name name : wb.getAllNames())
			{
				Range range = toRange(wb, name);
				// Names that are not cell areas are skipped. A name defined twice, for example at
				// different scopes, keeps only the last one put into the map.
				if (range != null) ranges.put(name.getNameName(), range);
			}
			return new Workbook(sheets, ranges);
		}
	}

	private static Cell toCell(org.apache.poi.ss.usermodel.Cell cell, DataFormatter formatter)
	{
		CellType type = cell.getCellType();
		String text;
		if (type == CellType.FORMULA)
		{
			// The formula is not evaluated; its cached result type decides which kind of cell is
			// built.
			type = cell.getCachedFormulaResultType();
			text = cachedText(cell, type, formatter);
		}
		else text = formatter.formatCellValue(cell);
		switch (type)
		{
			case NUMERIC:
				double value = cell.getNumericCellValue();
				if (DateUtil.isCellDateFormatted(cell))
				{
					Date date = cell.getDateCellValue();
					// Date-formatted numbers are day counts. A value below 1.0 has no day part and
					// becomes a TimeCell, a whole number such as 2.0 becomes a DateCell, and a
					// value such as 2.25 becomes a TimestampCell.
					if (value < 1.0) return new Cell.TimeCell(text, date);
					if (value == Math.floor(value)) return new Cell.DateCell(text, date);
					return new Cell.TimestampCell(text, date);
				}
				return new Cell.NumberCell(text, value);
			case BOOLEAN:
				return new Cell.BooleanCell(text, cell.getBooleanCellValue());
			case STRING:
				// String cells keep their raw string rather than the formatted text.
				return new Cell.StringCell(cell.getStringCellValue());
			case BLANK:
				// Blank cells become null, the same as cells that are absent.
				return null;
			default:
				// Any other type, such as an error, becomes a StringCell holding the formatted
				// text.
				return new Cell.StringCell(text);
		}
	}

	/**
	 * The text of a formula cell's cached result, formatted as the cell is.
	 */
	private static String cachedText(org.apache.poi.ss.usermodel.Cell cell, CellType type, DataFormatter formatter)
	{
		// For a formula cell, DataFormatter without an evaluator would show the formula itself, so
		// the cached value is formatted with the cell style's format instead.
		switch (type)
		{
			case NUMERIC:
				return formatter.formatRawCellContents(cell.getNumericCellValue(),
						cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString());
			case BOOLEAN:
				return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
			case STRING:
				return cell.getStringCellValue();
			default:
				return "";
		}
	}

	private static Range toRange(XSSFWorkbook wb, Name name)
	{
		try
		{
			// Function names and names with no reference formula are not ranges.
			if (name.isFunctionName() || name.getRefersToFormula() == null) return null;
			// Parsing throws for anything that is not a plain area, and the catch below turns that
			// into null.
			AreaReference area = new AreaReference(name.getRefersToFormula(), wb.getSpreadsheetVersion());
			CellReference first = area.getFirstCell();
			CellReference last = area.getLastCell();
			Range range = new Range();
			range.left = first.getCol();
			range.top = first.getRow();
			range.right = last.getCol();
			range.bottom = last.getRow();
			range.firstSheet = wb.getSheetIndex(first.getSheetName());
			// A reference whose last cell has no sheet name spans only the first sheet.
			range.lastSheet = last.getSheetName() == null ? range.firstSheet : wb.getSheetIndex(last.getSheetName());
			return range;
		}
		catch (RuntimeException ex)
		{
			// a name that is not a plain cell area is not a range
			return null;
		}
	}
}
