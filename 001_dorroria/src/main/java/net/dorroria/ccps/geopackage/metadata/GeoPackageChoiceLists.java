/*
 * Reads choice-list metadata from an open GeoPackage database when constructed and later applies
 * it to marker type fields. Loading fills three lookups keyed by lowercased "table.column":
 * columns whose meaning is an AutoCAD color index, the choice list named for each column, and the
 * choices of each list. It also registers columns whose list is shared by more than one table with
 * the GeoPackageFeatureAttributeDefaults singleton. populateChoices then replaces the choices of a
 * marker type's fields and its screens' fields, with color-index columns taking precedence over
 * choice lists.
 */
package net.dorroria.ccps.geopackage.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.style.AutoCadColorIndex;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerFieldChoice;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerMetadataScreen;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeField;

public class GeoPackageChoiceLists {
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Choice list name to its choices in row order; stays null when the values query returns no
	 * rows, so readers must null-check it.
	 */
	private Map<String, List<Choice>> choiceLists;
	/**
	 * Lowercased "table.column" key to choice list name; also null when the fields query returns
	 * no rows.
	 */
	private Map<String, String> tableColumnChoices;
	/**
	 * Lowercased "table.column" keys of color-index columns; created eagerly, so never null.
	 */
	private Set<String> autoCadColorIndexColumns = new HashSet<>(); 

	GeoPackageChoiceLists(SQLiteDatabase db) {
		loadChoiceLists(db);
	}

	/**
	 * Any SQLException is logged and ends loading, keeping whatever was collected so far; the
	 * finally block closes the cursor opened last.
	 */
	private void loadChoiceLists(SQLiteDatabase db) {
		SQLiteCursor cursor = null;
		try {
			// The color-index query runs only when gpkg_data_columns has a meaning column; each
			// part is lowercased so keys match those built in populateChoices.
			if (GeoPackageManager.hasTableColumn(db, "gpkg_data_columns", "meaning")) {
				cursor = db.rawQuery("select table_name, column_name from gpkg_data_columns where meaning = 'autocad_color_index'", new String[] {});
				while (cursor.moveToNext()) {
					String tableName = cursor.getString(0);
					String columnName = cursor.getString(1);
					autoCadColorIndexColumns.add(tableName.toLowerCase() + "." + columnName.toLowerCase());
				}
				cursor.close();
			}
			
			// Without the choice list table the rest is skipped, but color-index columns found
			// above are kept.
			if (!GeoPackageManager.hasTable(db, "gpkgext_choice_lists")) {
				return;
			}
			cursor = db
                .rawQuery(
					"select cl.name choice_list_name, clv.name choice_name, clv.value choice_value from gpkgext_choice_lists cl join gpkgext_choice_list_values clv on (clv.choice_list_id = cl.id)",
					new String[] {});
			while (cursor.moveToNext()) {
				if (choiceLists == null) {
					choiceLists = new HashMap<>();
				}
				String listName = cursor.getString(0);
				String choiceName = cursor.getString(1);
				String choiceValue = cursor.getString(2);
				Choice choice = new Choice();
				choice.name = choiceName;
				choice.value = choiceValue;
				// Rows sharing a list name append to one list, e.g. rows (sizes, S, s) and (sizes,
				// M, m) give "sizes" mapped to [S, M].
				List<Choice> choices = choiceLists.get(listName);
				if (choices == null) {
					choices = new LinkedList<>();
					choiceLists.put(listName, choices);
				}
				choices.add(choice);
			}
			cursor.close();

			cursor = db
                .rawQuery(
                    "select clf.table_name, clf.column_name, cl.name choice_list_name from gpkgext_choice_list_fields clf join gpkgext_choice_lists cl on (cl.id = clf.choice_list_id)",
                    new String[] {});
			while (cursor.moveToNext()) {
				if (tableColumnChoices == null) {
					tableColumnChoices = new HashMap<>();
				}
				String tableName = cursor.getString(0);
				String columnName = cursor.getString(1);
				String listName = cursor.getString(2);
				// A later row for the same table and column replaces the earlier list name.
				String key = (tableName + "." + columnName).toLowerCase();
				tableColumnChoices.put(key, listName);
			}
			cursor.close();

			// choice lists used by more than one table share a common default value
			cursor = db.rawQuery("Select table_name, column_name, choice_list_id from gpkgext_choice_list_fields where choice_list_id in (Select choice_list_id from (select choice_list_id, Count(*) as count from (Select choice_list_id, table_name, column_name from gpkgext_choice_list_fields group by choice_list_id, table_name) group by choice_list_id) where count >1)" , new String[] {});
			
			 // The query above keeps fields whose list is used by more than one distinct table:
			 // list 7 on roads.type and rivers.type yields both rows, while list 8 on roads.a and
			 // roads.b counts one table and yields none.
			 GeoPackageFeatureAttributeDefaults defaults = GeoPackageFeatureAttributeDefaults.getInstance();
			
			while (cursor.moveToNext()) {
				String tableName = cursor.getString(0);
				String columnName = cursor.getString(1);
				Integer choiceListID = cursor.getInt(2);
				// The default is keyed by the GeoPackage that GeoPackageManager returns for this
				// database's path plus the list id.
				defaults.addAttribute(GeoPackageManager.getInstance().getGeoPackage(db.getPath()),tableName, columnName , choiceListID);
			}
			
		} catch (SQLException e) {
			LOG.error(GeoPackageChoiceLists.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * The marker type's own fields are handled first, then the fields of each metadata screen, all
	 * against the same table name.
	 */
	void populateChoices(MarkerType markerType, String tableName) {
		populateChoices(markerType.getFields(), tableName);
		List<MarkerMetadataScreen> screens = markerType.getMetadataScreens();
		if (screens != null) {
			for (MarkerMetadataScreen screen : screens) {
				populateChoices(screen.getFields(), tableName);
			}
		}
	}

	private void populateChoices(List<MarkerTypeField> fields, String tableName) {
		if (fields == null || fields.isEmpty()) {
			return;
		}
		for (MarkerTypeField field : fields) {
			String key = (tableName + "." + field.getKey()).toLowerCase();
			// Matching fields get 256 choices "0" to "255", name equal to value, each with a
			// "color" attribute; continue skips choice-list handling.
			if (autoCadColorIndexColumns.contains(key)) {
				field.clearChoices();
				field.setKeepSorting(true);
				for (int i = 0; i <= 255; i++) {
					MarkerFieldChoice choice = field.addChoice("" + i, "" + i);
					choice.setAttribute("color", AutoCadColorIndex.translateColorIndexValue("" + i));
				}
				continue;
			}
			// A field is left untouched unless its key maps to a list name and that list has
			// choices; then its choices are cleared and refilled in list order.
			if (tableColumnChoices != null) {
				String list = tableColumnChoices.get(key);
				if (list != null) {
					List<Choice> choices = choiceLists != null ? choiceLists.get(list) : null;
					if (choices != null) {
						field.clearChoices();
						field.setChoicesFromGeoPackage(true);
						for (Choice choice : choices) {
							field.addChoice(choice.name, choice.value);
						}
					}
				}
			}
		}
	}

	/**
	 * One list entry: display name from the values table's name column and stored value from its
	 * value column.
	 */
	static class Choice {
		String name;
		String value;
	}
}
