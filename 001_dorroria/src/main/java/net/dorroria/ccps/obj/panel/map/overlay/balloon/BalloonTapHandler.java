/*
 * Callbacks run when a balloon is clicked or closed.
 */
package net.dorroria.ccps.obj.panel.map.overlay.balloon;

public interface BalloonTapHandler {

    public void onBalloonTap(Object data);
    
    public void onBalloonClose();
}
