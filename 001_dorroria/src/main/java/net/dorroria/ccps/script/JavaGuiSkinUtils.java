/*
 * Leaves setSystemSettings empty, so calling it does nothing here.
 */
package net.dorroria.ccps.script;

public class JavaGuiSkinUtils extends SkinUtils {

	@Override
	public void setSystemSettings() {
		
	}
}
