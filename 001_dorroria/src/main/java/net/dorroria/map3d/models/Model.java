package net.dorroria.map3d.models;

import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.renderer.DrawState;

/**
 * Something that can be prepared and drawn through draw states, and must be disposed.
 */
public interface Model extends Disposable {
	/**
	 * @return true if everything got prepared to render, false otherwise
	 */
	boolean prepareForRender();

	/**
	 * @return the draw states to draw
	 */
	DrawState[] getDrawStates();

}
