/*
 * Mutable pair of an exported file and a message; scripts read both through the script-callable
 * getters, while the setters carry no ScriptCallable mark.
 */
package net.dorroria.productx.portfolios.export;

import java.io.File;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class ExportResponse implements CCPSLoadable {

	private File file;
	private String message;

	public ExportResponse(File file, String message) {
		this.file = file;
		this.message = message;
	}

	@ScriptCallable
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	@ScriptCallable
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
