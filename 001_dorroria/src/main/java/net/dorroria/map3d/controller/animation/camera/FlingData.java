/*
 * Mutable x and y pan offset carried by FlingAnimation steps.
 */
package net.dorroria.map3d.controller.animation.camera;

class FlingData {
	
	double deltaX;
	
	double deltaY;
	
	FlingData(double deltaX, double deltaY) {
		this.deltaX = deltaX;
		this.deltaY = deltaY;
	}
	
}
