/*
 * A contract for a canvas that is handed the host it draws into.
 */
package net.dorroria.ccps.obj.panel.draw;

public interface DrawCanvas {

	public void setDrawCanvasHost(DrawCanvasHost drawCanvasHost);
	
}
