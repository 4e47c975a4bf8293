/*
 * Declares what a draw canvas host offers: keeping a collection of drawn features, letting them be
 * edited or removed, finding features under a coordinate, and deciding whether a draw mode may be
 * used. That last answer comes as a small result pairing a yes/no flag with an optional reason.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.List;

import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel.DrawMode;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;

public interface DrawCanvasHost {
    public void clearAllDrawCanvasFeatures();
    public void addDrawCanvasFeature(DrawCanvasFeature drawCanvasFeature);
    public void editDrawCanvasFeature(DrawCanvasFeature drawCanvasFeature);
    public void cancelEditDrawCanvasFeature(DrawCanvasFeature drawCanvasFeature);
    public List<DrawCanvasFeature> getDrawCanvasFeatures();
    public DrawCanvasFeature removeDrawCanvasFeature(DisplayableFeature feature);
    public List<DisplayableFeature> getDrawCanvasFeatureAt(float x, float y);
    public PermittedToDrawResponse isPermittedToDraw(DrawMode drawMode);

    /**
     * Built only through the two factories, since the constructor is private. A permitted response
     * always has a null reason, and a refused one carries the reason text it was given.
     */
    public static class PermittedToDrawResponse {
      boolean isPermittedToDraw;
      String reason;

      private PermittedToDrawResponse(boolean isPermittedToDraw, String reason) {
          this.isPermittedToDraw = isPermittedToDraw;
          this.reason = reason;
      }

      public static PermittedToDrawResponse getPermittedResponse() {
          return new PermittedToDrawResponse(true, null);
      }

      public static PermittedToDrawResponse getNotPermittedResponse(String reason) {
          return new PermittedToDrawResponse(false, reason);
      }

      public boolean isPermittedToDraw() {
          return isPermittedToDraw;
      }

      public String getReason() {
        return reason;
      }
    }
}
