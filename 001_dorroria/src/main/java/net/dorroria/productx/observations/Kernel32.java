package net.dorroria.productx.observations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The Windows kernel32 power status call (JNA); only loaded when used, which callers do on
 * Windows only.
 */
public interface Kernel32 extends StdCallLibrary {

    Kernel32 INSTANCE = Native.load("Kernel32", Kernel32.class);

    /**
     * Win32 SYSTEM_POWER_STATUS.
     */
    class SYSTEM_POWER_STATUS extends Structure {
        public byte ACLineStatus;
        public byte BatteryFlag;
        public byte BatteryLifePercent;
        public byte SystemStatusFlag;
        public int BatteryLifeTime;
        public int BatteryFullLifeTime;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("ACLineStatus", "BatteryFlag", "BatteryLifePercent", "SystemStatusFlag",
                    "BatteryLifeTime", "BatteryFullLifeTime");
        }

        /**
         * @return the charge in percent, or null when Windows does not know it (255)
         */
        public Double getBatteryLifePercent() {
            int percent = BatteryLifePercent & 0xFF;
            return percent == 255 ? null : Double.valueOf(percent);
        }

        /**
         * @return the battery flags as words, e.g. "High, Charging"
         */
        public String getBatteryFlagString() {
            int flag = BatteryFlag & 0xFF;
            if (flag == 255) {
                return "Unknown";
            }
            List<String> states = new ArrayList<>();
            if ((flag & 1) != 0) states.add("High");
            if ((flag & 2) != 0) states.add("Low");
            if ((flag & 4) != 0) states.add("Critical");
            if ((flag & 8) != 0) states.add("Charging");
            if ((flag & 128) != 0) states.add("No system battery");
            return states.isEmpty() ? "Normal" : String.join(", ", states);
        }
    }

    /**
     * Fills the structure with the current power status; returns false on failure.
     */
    boolean GetSystemPowerStatus(SYSTEM_POWER_STATUS result);
}
