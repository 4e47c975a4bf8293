/*
 * Turns a color index given as a decimal string into a hex color string, and builds a marker type
 * field offering indices 0 to 255 with those colors attached. translateColorIndexValue parses the
 * text as a short and picks the color from a fixed switch, falling back to #000000 for null,
 * unparseable or unlisted input. createMarkerTypeField calls it once for each index, so both
 * methods share one table and any change to a case shows up in the field's choices. Both methods
 * are static and script-callable, and apart from the ACI_MEANING string the class holds no fields.
 */
package net.dorroria.ccps.geopackage.style;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerFieldChoice;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeField;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Implements CCPSLoadable, but all of its behavior lives in the two static methods, so no instance
 * state takes part.
 */
public class AutoCadColorIndex implements CCPSLoadable {

    public static String ACI_MEANING = "autocad_color_index";

    /**
     * Returns a color for every input and never throws, because each failure path ends in #000000.
     * Every returned string is a hash followed by six uppercase hex digits. For example, "12"
     * parses to 12 and returns #BD0000, while "300" parses but has no case and falls to the
     * default.
     */
    @ScriptCallable
    public static String translateColorIndexValue(String indexValue) {


        // A null argument skips parsing and goes straight to the black fallback in the else
        // branch.
        if (indexValue != null) {
            try {
                // Short.parseShort accepts only an optional sign and decimal digits, so text such
                // as "5.0", " 5" or "ff" throws and gets black. Text outside the short range, such
                // as "40000", throws the same way.
                short index = Short.parseShort(indexValue);
                // Negative numbers such as "-3", and values from 256 up to 32767, parse but match
                // no case, so the default branch returns black for them.
                switch (index) {
                    // Index 0 gives the same string as index 7, index 255, the default and both
                    // error paths, so a black result cannot be traced back to one input.
                    case 0:
                        return "#000000";
                    // Indices 1 to 6 each return a string that recurs later in the table: 1
                    // matches 10, 2 matches 50, 3 matches 90, 4 matches 130, 5 matches 170 and 6
                    // matches 210, so a color does not map back to a unique index.
                    case 1:
                        return "#FF0000";
                    case 2:
                        return "#FFFF00";
                    case 3:
                        return "#00FF00";
                    case 4:
                        return "#00FFFF";
                    case 5:
                        return "#0000FF";
                    case 6:
                        return "#FF00FF";
                    case 7:
                        return "#000000";
                    case 8:
                        return "#414141";
                    case 9:
                        return "#808080";
                    case 10:
                        return "#FF0000";
                    case 11:
                        return "#FFAAAA";
                    case 12:
                        return "#BD0000";
                    case 13:
                        return "#BD7E7E";
                    case 14:
                        return "#810000";
                    case 15:
                        return "#815656";
                    case 16:
                        return "#680000";
                    case 17:
                        return "#684545";
                    case 18:
                        return "#4F0000";
                    case 19:
                        return "#4F3535";
                    case 20:
                        return "#FF3F00";
                    case 21:
                        return "#FFBFAA";
                    case 22:
                        return "#BD2E00";
                    case 23:
                        return "#BD8D7E";
                    case 24:
                        return "#811F00";
                    case 25:
                        return "#816056";
                    case 26:
                        return "#681900";
                    case 27:
                        return "#684E45";
                    case 28:
                        return "#4F1300";
                    case 29:
                        return "#4F3B35";
                    case 30:
                        return "#FF7F00";
                    case 31:
                        return "#FFD4AA";
                    case 32:
                        return "#BD5E00";
                    case 33:
                        return "#BD9D7E";
                    case 34:
                        return "#814000";
                    case 35:
                        return "#816B56";
                    case 36:
                        return "#683400";
                    case 37:
                        return "#685645";
                    case 38:
                        return "#4F2700";
                    case 39:
                        return "#4F4235";
                    case 40:
                        return "#FFBF00";
                    case 41:
                        return "#FFEAAA";
                    case 42:
                        return "#BD8D00";
                    case 43:
                        return "#BDAD7E";
                    case 44:
                        return "#816000";
                    case 45:
                        return "#817656";
                    case 46:
                        return "#684E00";
                    case 47:
                        return "#685F45";
                    case 48:
                        return "#4F3B00";
                    case 49:
                        return "#4F4935";
                    case 50:
                        return "#FFFF00";
                    case 51:
                        return "#FFFFAA";
                    case 52:
                        return "#BDBD00";
                    case 53:
                        return "#BDBD7E";
                    case 54:
                        return "#818100";
                    case 55:
                        return "#818156";
                    case 56:
                        return "#686800";
                    case 57:
                        return "#686845";
                    case 58:
                        return "#4F4F00";
                    case 59:
                        return "#4F4F35";
                    case 60:
                        return "#BFFF00";
                    case 61:
                        return "#EAFFAA";
                    case 62:
                        return "#8DBD00";
                    case 63:
                        return "#ADBD7E";
                    case 64:
                        return "#608100";
                    case 65:
                        return "#768156";
                    case 66:
                        return "#4E6800";
                    case 67:
                        return "#5F6845";
                    case 68:
                        return "#3B4F00";
                    case 69:
                        return "#494F35";
                    case 70:
                        return "#7FFF00";
                    case 71:
                        return "#D4FFAA";
                    case 72:
                        return "#5EBD00";
                    case 73:
                        return "#9DBD7E";
                    case 74:
                        return "#408100";
                    case 75:
                        return "#6B8156";
                    case 76:
                        return "#346800";
                    case 77:
                        return "#566845";
                    case 78:
                        return "#274F00";
                    case 79:
                        return "#424F35";
                    case 80:
                        return "#3FFF00";
                    case 81:
                        return "#BFFFAA";
                    case 82:
                        return "#2EBD00";
                    case 83:
                        return "#8DBD7E";
                    case 84:
                        return "#1F8100";
                    case 85:
                        return "#608156";
                    case 86:
                        return "#196800";
                    case 87:
                        return "#4E6845";
                    case 88:
                        return "#134F00";
                    case 89:
                        return "#3B4F35";
                    case 90:
                        return "#00FF00";
                    case 91:
                        return "#AAFFAA";
                    case 92:
                        return "#00BD00";
                    case 93:
                        return "#7EBD7E";
                    case 94:
                        return "#008100";
                    case 95:
                        return "#568156";
                    case 96:
                        return "#006800";
                    case 97:
                        return "#456845";
                    case 98:
                        return "#004F00";
                    case 99:
                        return "#354F35";
                    case 100:
                        return "#00FF3F";
                    case 101:
                        return "#AAFFBF";
                    case 102:
                        return "#00BD2E";
                    case 103:
                        return "#7EBD8D";
                    case 104:
                        return "#00811F";
                    case 105:
                        return "#568160";
                    case 106:
                        return "#006819";
                    case 107:
                        return "#45684E";
                    case 108:
                        return "#004F13";
                    case 109:
                        return "#354F3B";
                    case 110:
                        return "#00FF7F";
                    case 111:
                        return "#AAFFD4";
                    case 112:
                        return "#00BD5E";
                    case 113:
                        return "#7EBD9D";
                    case 114:
                        return "#008140";
                    case 115:
                        return "#56816B";
                    case 116:
                        return "#006834";
                    case 117:
                        return "#456856";
                    case 118:
                        return "#004F27";
                    case 119:
                        return "#354F42";
                    case 120:
                        return "#00FFBF";
                    case 121:
                        return "#AAFFEA";
                    case 122:
                        return "#00BD8D";
                    case 123:
                        return "#7EBDAD";
                    case 124:
                        return "#008160";
                    case 125:
                        return "#568176";
                    case 126:
                        return "#00684E";
                    case 127:
                        return "#45685F";
                    case 128:
                        return "#004F3B";
                    case 129:
                        return "#354F49";
                    case 130:
                        return "#00FFFF";
                    case 131:
                        return "#AAFFFF";
                    case 132:
                        return "#00BDBD";
                    case 133:
                        return "#7EBDBD";
                    case 134:
                        return "#008181";
                    case 135:
                        return "#568181";
                    case 136:
                        return "#006868";
                    case 137:
                        return "#456868";
                    case 138:
                        return "#004F4F";
                    case 139:
                        return "#354F4F";
                    case 140:
                        return "#00BFFF";
                    case 141:
                        return "#AAEAFF";
                    case 142:
                        return "#008DBD";
                    case 143:
                        return "#7EADBD";
                    case 144:
                        return "#006081";
                    case 145:
                        return "#567681";
                    case 146:
                        return "#004E68";
                    case 147:
                        return "#455F68";
                    case 148:
                        return "#003B4F";
                    case 149:
                        return "#35494F";
                    case 150:
                        return "#007FFF";
                    case 151:
                        return "#AAD4FF";
                    case 152:
                        return "#005EBD";
                    case 153:
                        return "#7E9DBD";
                    case 154:
                        return "#004081";
                    case 155:
                        return "#566B81";
                    case 156:
                        return "#003468";
                    case 157:
                        return "#455668";
                    case 158:
                        return "#00274F";
                    case 159:
                        return "#35424F";
                    case 160:
                        return "#003FFF";
                    case 161:
                        return "#AABFFF";
                    case 162:
                        return "#002EBD";
                    case 163:
                        return "#7E8DBD";
                    case 164:
                        return "#001F81";
                    case 165:
                        return "#566081";
                    case 166:
                        return "#001968";
                    case 167:
                        return "#454E68";
                    case 168:
                        return "#00134F";
                    case 169:
                        return "#353B4F";
                    case 170:
                        return "#0000FF";
                    case 171:
                        return "#AAAAFF";
                    case 172:
                        return "#0000BD";
                    case 173:
                        return "#7E7EBD";
                    case 174:
                        return "#000081";
                    case 175:
                        return "#565681";
                    case 176:
                        return "#000068";
                    case 177:
                        return "#454568";
                    case 178:
                        return "#00004F";
                    case 179:
                        return "#35354F";
                    case 180:
                        return "#3F00FF";
                    case 181:
                        return "#BFAAFF";
                    case 182:
                        return "#2E00BD";
                    case 183:
                        return "#8D7EBD";
                    case 184:
                        return "#1F0081";
                    case 185:
                        return "#605681";
                    case 186:
                        return "#190068";
                    case 187:
                        return "#4E4568";
                    case 188:
                        return "#13004F";
                    case 189:
                        return "#3B354F";
                    case 190:
                        return "#7F00FF";
                    case 191:
                        return "#D4AAFF";
                    case 192:
                        return "#5E00BD";
                    case 193:
                        return "#9D7EBD";
                    case 194:
                        return "#400081";
                    case 195:
                        return "#6B5681";
                    case 196:
                        return "#340068";
                    case 197:
                        return "#564568";
                    case 198:
                        return "#27004F";
                    case 199:
                        return "#42354F";
                    case 200:
                        return "#BF00FF";
                    case 201:
                        return "#EAAAFF";
                    case 202:
                        return "#8D00BD";
                    case 203:
                        return "#AD7EBD";
                    case 204:
                        return "#600081";
                    case 205:
                        return "#765681";
                    case 206:
                        return "#4E0068";
                    case 207:
                        return "#5F4568";
                    case 208:
                        return "#3B004F";
                    case 209:
                        return "#49354F";
                    case 210:
                        return "#FF00FF";
                    case 211:
                        return "#FFAAFF";
                    case 212:
                        return "#BD00BD";
                    case 213:
                        return "#BD7EBD";
                    case 214:
                        return "#810081";
                    case 215:
                        return "#815681";
                    case 216:
                        return "#680068";
                    case 217:
                        return "#684568";
                    case 218:
                        return "#4F004F";
                    case 219:
                        return "#4F354F";
                    case 220:
                        return "#FF00BF";
                    case 221:
                        return "#FFAAEA";
                    case 222:
                        return "#BD008D";
                    case 223:
                        return "#BD7EAD";
                    case 224:
                        return "#810060";
                    case 225:
                        return "#815676";
                    case 226:
                        return "#68004E";
                    case 227:
                        return "#68455F";
                    case 228:
                        return "#4F003B";
                    case 229:
                        return "#4F3549";
                    case 230:
                        return "#FF007F";
                    case 231:
                        return "#FFAAD4";
                    case 232:
                        return "#BD005E";
                    case 233:
                        return "#BD7E9D";
                    case 234:
                        return "#810040";
                    case 235:
                        return "#81566B";
                    case 236:
                        return "#680034";
                    case 237:
                        return "#684556";
                    case 238:
                        return "#4F0027";
                    case 239:
                        return "#4F3542";
                    case 240:
                        return "#FF003F";
                    case 241:
                        return "#FFAABF";
                    case 242:
                        return "#BD002E";
                    case 243:
                        return "#BD7E8D";
                    case 244:
                        return "#81001F";
                    case 245:
                        return "#815660";
                    case 246:
                        return "#680019";
                    case 247:
                        return "#68454E";
                    case 248:
                        return "#4F0013";
                    case 249:
                        return "#4F353B";
                    case 250:
                        return "#333333";
                    case 251:
                        return "#505050";
                    case 252:
                        return "#696969";
                    case 253:
                        return "#828282";
                    case 254:
                        return "#BEBEBE";
                    // Each case returns directly, so the only fall-through is 255 into default.
                    // Any case added above 255 would still never appear in createMarkerTypeField,
                    // whose loop stops at 255.
                    case 255:
                    default:
                        return "#000000";
                }
            } catch (Throwable t) {
                return "#000000";
            }
        } else {
            //no color
            return "#000000";
        }
    }

    /**
     * Builds a fresh field on every call, with fieldName as both its key and its display name. It
     * gets 256 choices, one for each of the decimal strings "0" to "255". Each choice carries a
     * color attribute from translateColorIndexValue, so choice "12" gets #BD0000 and choice "255"
     * gets #000000 through the default branch.
     */
    @ScriptCallable
    public static MarkerTypeField createMarkerTypeField(String fieldName) {
        MarkerTypeField field = new MarkerTypeField();
        field.setKey(fieldName);
        field.setName(fieldName);
        field.setKeepSorting(true);

        // The bound is inclusive, so the loop runs 256 times; every string it produces parses and
        // lies inside the switch's range, so the error fallbacks are never reached from here.
        for (int i = 0; i <= 255; i ++) {
            // The same decimal string serves as both the choice key and its label, so the choice
            // value is the index itself rather than the color.
            MarkerFieldChoice choice = field.addChoice("" + i, "" + i);
            // The attribute name is the fixed key color, and its value is recomputed by parsing
            // the index string just built.
            choice.setAttribute("color", translateColorIndexValue("" + i));
        }


        // The new field is not kept by this class, so each caller gets its own instance.
        return field;
    }
}
