/*
 * Holds a loaded sheet's header names and row maps, along with a SpreadsheetMapper that records
 * which column feeds each marker field key. Scripts read the columns and the mapper, clear the
 * mappings, or auto-map fields whose keys equal a column name ignoring case.
 */
package net.dorroria.ccps.spreadsheet;

import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeField;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Script-accessible wrapper for spreadsheet files
 */
public class Spreadsheet implements CCPSLoadable {
    private List<String> columns;
    private List<Map<String, String>> rows;
    private SpreadsheetMapper mapper = new SpreadsheetMapper();

    @ScriptCallable
    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public List<Map<String, String>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, String>> rows) {
        this.rows = rows;
    }

    @ScriptCallable
    public SpreadsheetMapper getMapper() {
        return mapper;
    }

    @ScriptCallable
    public void clearMappings() {
        // This clears the mapper's current map in place, so references to that map see it emptied.
        this.mapper.getMappings().clear();
    }

    @ScriptCallable
    public void autoMapFields(List<MarkerTypeField> fields) {
        for (MarkerTypeField field : fields) {
            // Columns must be set before this is called. When two columns match one key, the later
            // one wins because put overwrites. Columns "Name" and "NAME" with key "name" map
            // "name" to "NAME".
            for (String column : columns) {
                if (column.toLowerCase().equals(field.getKey().toLowerCase())) {
                    mapper.getMappings().put(field.getKey(), column);
                }
            }
        }
    }
}
