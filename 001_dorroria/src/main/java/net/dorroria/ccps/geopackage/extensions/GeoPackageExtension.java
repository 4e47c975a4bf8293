/*
 * Describes one extension registration: the table and column it applies to, the extension name,
 * its definition text and its scope. It is a mutable bean that also implements CCPSLoadable, and
 * the nested enum maps each scope constant to its stored text form.
 */
package net.dorroria.ccps.geopackage.extensions;

import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GeoPackageExtension implements CCPSLoadable{

	public enum ExtensionScope {
		READ("read-only"),
		WRITE("write-only"),
		READ_WRITE("read-write");
		
		private String scope;
		
		private ExtensionScope(String scope) {
			this.scope = scope;
		}
		
		public String getScope() {
			return scope;
		}
		
		/**
		 * Searches the three constants for an exact text match, so "read-write" gives READ_WRITE.
		 * Different case, unknown text or null returns null rather than throwing.
		 */
		public static ExtensionScope fromValue(String scope) {
			for (ExtensionScope extScope : ExtensionScope.values()) {
				if (extScope.getScope().equals(scope)) {
					return extScope;
				}
			}
			return null;
		}
	};

	private String tableName;
	private String columnName;
	private String extensionName;
	private String definition;
	private ExtensionScope scope;
	
	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String getColumnName() {
		return columnName;
	}
	
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getExtensionName() {
		return extensionName;
	}
	
	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
	
	public String getDefinition() {
		return definition;
	}
	
	public void setDefinition(String definition) {
		this.definition = definition;
	}
	
	public ExtensionScope getScope() {
		return scope;
	}
	
	public void setScope(ExtensionScope scope) {
		this.scope = scope;	
	}

}
