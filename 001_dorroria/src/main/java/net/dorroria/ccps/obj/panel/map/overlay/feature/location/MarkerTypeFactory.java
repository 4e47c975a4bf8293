/*
 * Gives static access to one MarkerTypeFactory through Factory.IMPL; both static helpers return
 * null until an implementation is assigned there.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

import net.dorroria.ccps.ScriptCallable;

public interface MarkerTypeFactory {

    public static class Factory {

        /**
         * Must be assigned before the helpers can return anything but null.
         */
        public static MarkerTypeFactory IMPL = null;

        public static MarkerType getMarkerTypeByName(String name) {
            return IMPL == null ? null : IMPL.getMarkerTypeByName(name);
        }

        @ScriptCallable
        public static MarkerType getMarkerTypeWithTemplatesById(MarkerType markerType) {
            return IMPL == null ? null : IMPL.getMarkerTypeWithTemplatesById(markerType);
        }
    }

    public MarkerType getMarkerTypeByName(String name);

    public MarkerType getMarkerTypeWithTemplatesById(MarkerType markerType);
}
