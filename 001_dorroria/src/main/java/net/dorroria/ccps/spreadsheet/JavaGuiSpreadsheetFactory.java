/*
 * Loads a spreadsheet file into a Spreadsheet made of header names plus one map per data row,
 * keyed by header. The file name's ending, ignoring case, picks the reader: XLSX uses the XSSF
 * workbook, XLS uses HSSF, and anything else is read as comma-separated text. Headers are read
 * first because the row readers look up each value's key by index in that header list. The file is
 * opened once for the headers and again for the data.
 */
package net.dorroria.ccps.spreadsheet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.Media;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class JavaGuiSpreadsheetFactory extends SpreadsheetFactory {
    private static final Logger LOG = LoggerFactory.getLogger();

    @Override
    protected Spreadsheet _getSpreadsheet(Media spreadsheetMedia) {
        File spreadsheetFile = spreadsheetMedia.getFile();

        Spreadsheet spreadsheet = new Spreadsheet();
        // Columns must be set before the rows are read, because getRows keys every value by index
        // into this list.
        spreadsheet.setColumns(getTemplateColumns(spreadsheetFile));
        spreadsheet.setRows(getRows(spreadsheetFile, spreadsheet.getColumns()));

        return spreadsheet;
    }

    private List<String> getTemplateColumns(File spreadsheetFile) {
        // The match is on the uppercased name's ending with no dot required, so "a.xlsx" and
        // "a.XLSX" both take the XSSF path. Every other name, such as .csv or .txt, is parsed as
        // comma-separated text.
        if (spreadsheetFile.getName().toUpperCase().endsWith("XLSX")) {
            return getXLSXColumns(spreadsheetFile);
        } else if (spreadsheetFile.getName().toUpperCase().endsWith("XLS")) {
            return getXLSColumns(spreadsheetFile);
        } else {
            return getCSVColumns(spreadsheetFile);
        }
    }

    private List<String> getCSVColumns(File spreadsheetFile) {
        try (BufferedReader br = Files.newBufferedReader(spreadsheetFile.toPath())) {
            String line = br.readLine();
            if (line != null) {
                // Headers split on every comma, while data lines keep commas inside quotes. So the
                // header line a,"b,c" yields three columns: a, "b and c".
                String[] columns = line.split(",");
                return Arrays.asList(columns);
            }
            else {
                // An empty file gives no columns.
                return new ArrayList<>();
            }
        } catch (IOException e) {
            LOG.error(JavaGuiSpreadsheetFactory.class, "Unable to load spreadsheet", e);
        }

        return new ArrayList<>();
    }

    private List<String> getXLSXColumns(File source) {
        List<String> columns = new ArrayList<>();

        try (InputStream in = new FileInputStream(source)) {
            // Workbook read failures are ignored; only open/close failures are logged
            try {
                final XSSFWorkbook hssfWorkbook = new XSSFWorkbook(in);

                // The first visible tab is used, so hidden sheets before it are skipped. Row 0
                // holds the headers.
                final XSSFSheet sheet = hssfWorkbook.getSheetAt(hssfWorkbook.getFirstVisibleTab());
                XSSFRow row = sheet.getRow(0);

                Iterator<Cell> iterator = row.cellIterator();
                while (iterator.hasNext())  {
                    Cell cell = iterator.next();

                    // Blank header cells are skipped. The list can then be shorter than the row,
                    // and later headers sit at lower indexes than their cells.
                    if (cell.getStringCellValue() != null && !cell.getStringCellValue().isEmpty()) {
                        columns.add(cell.getStringCellValue());
                    }
                }
            } catch (IOException ignored) {
            }
        } catch (IOException ex) {
            LOG.error(JavaGuiSpreadsheetFactory.class, ex.getMessage(), ex);
        }

        return columns;
    }

    /**
     * Same steps as the XLSX reader, using the HSSF binary format.
     */
    private List<String> getXLSColumns(File source) {
        List<String> columns = new ArrayList<>();

        try (InputStream in = new FileInputStream(source)) {
            // Workbook read failures are ignored; only open/close failures are logged
            try {
                final HSSFWorkbook hssfWorkbook = new HSSFWorkbook(in);

                final HSSFSheet sheet = hssfWorkbook.getSheetAt(hssfWorkbook.getFirstVisibleTab());
                HSSFRow row = sheet.getRow(0);

                Iterator<Cell> iterator = row.cellIterator();
                while (iterator.hasNext())  {
                    Cell cell = iterator.next();

                    if (cell.getStringCellValue() != null && !cell.getStringCellValue().isEmpty()) {
                        columns.add(cell.getStringCellValue());
                    }
                }
            } catch (IOException ignored) {
            }
        } catch (IOException ex) {
            LOG.error(JavaGuiSpreadsheetFactory.class, ex.getMessage(), ex);
        }

        return columns;
    }

    private List<Map<String, String>> getRows(File spreadsheetFile, List<String> columns) {
        if (spreadsheetFile.getName().toUpperCase().endsWith("XLSX")) {
            return getXLSXData(spreadsheetFile, columns);
        } else if (spreadsheetFile.getName().toUpperCase().endsWith("XLS")) {
            return getXLSData(spreadsheetFile, columns);
        }
        else {
            return getCSVData(spreadsheetFile, columns);
        }
    }

    private List<Map<String, String>> getCSVData(File spreadsheetFile, List<String> columns) {
        try (BufferedReader br = Files.newBufferedReader(spreadsheetFile.toPath())) {
            String line = br.readLine();
            // True only for the first line, so the header line is skipped and every later line
            // becomes a row.
            boolean columnRow = true;

            List<Map<String, String>> data = new ArrayList<>();

            while (line != null) {
                if (line != null) {
                    if (!columnRow) {
                        Map<String, String> rowData = new HashMap<>();
                        // Split on commas that are not inside double quotes
                        String[] rowArray = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

                        for(int i = 0; i < rowArray.length; i++) {
                            rowData.put(columns.get(i), rowArray[i]);
                        }

                        data.add(rowData);
                    } else {
                        columnRow = false;
                    }
                }

                line = br.readLine();
            }

            return data;
        } catch (IOException e) {
            LOG.error(JavaGuiSpreadsheetFactory.class, "Unable to load spreadsheet", e);
        }

        return new ArrayList<>();
    }

    private List<Map<String, String>> getXLSData(File source, List<String> columns) {
        List<Map<String, String>> data = new ArrayList<>();

        try (InputStream in = new FileInputStream(source)) {
            try {
                final HSSFWorkbook hssfWorkbook = new HSSFWorkbook(in);

                final HSSFSheet sheet = hssfWorkbook.getSheetAt(hssfWorkbook.getFirstVisibleTab());

                // Rows 1 through getLastRowNum are read inclusive, skipping the header row 0.
                for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                    HSSFRow row = sheet.getRow(i);
                    Map<String, String> rowData = new HashMap<>();

                    // The loop runs up to the count of defined cells and uses j both as the cell
                    // index and the header index. With cells only at 0 and 2, j runs 0 and 1: cell
                    // 1 is null and skipped, and cell 2 is never read.
                    for (int j = 0; j < row.getPhysicalNumberOfCells(); j++) {
                        try {
                            // A string is tried first. Reading a numeric cell as a string throws,
                            // so the fallback stores Double.toString, which turns 42 into "42.0".
                            // A cell that is neither, such as a boolean or a null cell, leaves the
                            // key absent.
                            rowData.put(columns.get(j), row.getCell(j).getStringCellValue());
                        }
                        catch (Exception ex) {
                            try {
                                rowData.put(columns.get(j), Double.valueOf(row.getCell(j).getNumericCellValue()).toString());
                            }
                            catch (Exception ignored) {
                            }
                        }
                    }

                    // Every sheet row is added, even when its map stays empty.
                    data.add(rowData);
                }
            } catch (IOException ignored) {
            }
        } catch (IOException ex) {
            LOG.error(JavaGuiSpreadsheetFactory.class, ex.getMessage(), ex);
        }

        return data;
    }

    /**
     * Same steps as the XLS reader, using the XSSF format.
     */
    private List<Map<String, String>> getXLSXData(File source, List<String> columns) {
        List<Map<String, String>> data = new ArrayList<>();

        try (InputStream in = new FileInputStream(source)) {
            try {
                final XSSFWorkbook hssfWorkbook = new XSSFWorkbook(in);

                final XSSFSheet sheet = hssfWorkbook.getSheetAt(hssfWorkbook.getFirstVisibleTab());

                for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                    XSSFRow row = sheet.getRow(i);
                    Map<String, String> rowData = new HashMap<>();

                    for (int j = 0; j < row.getPhysicalNumberOfCells(); j++) {
                        try {
                            rowData.put(columns.get(j), row.getCell(j).getStringCellValue());
                        }
                        catch (Exception ex) {
                            try {
                                rowData.put(columns.get(j), Double.valueOf(row.getCell(j).getNumericCellValue()).toString());
                            }
                            catch (Exception ignored) {
                            }
                        }
                    }

                    data.add(rowData);
                }
            } catch (IOException ignored) {
            }
        } catch (IOException ex) {
            LOG.error(JavaGuiSpreadsheetFactory.class, ex.getMessage(), ex);
        }

        return data;
    }
}
