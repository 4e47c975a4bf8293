package net.dorroria.ccps.obj.panel.map.geodesy.coordinate;

import java.util.Locale;

import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UTM;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionManager;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Stores a coordinate in the Military Grid Reference System (MGRS).
 * Extends <code>UTMCoordinate</code> as this system is built on UTM.
 * To simplify matters, MGRS is stored as a string and still use UTM
 * to store the eastings and northings (see <code>setPoint</code> for
 * more information).
 *
 * @see UTMCoordinate
 */
public class MGRSZone extends UTMCoordinate {

    private static final long serialVersionUID = 26181440844874078L;
    /**
     * The MGRS column alphabet (used for the individual square labels).
     * Note I and O are omitted.
     */
    private static final String[] MGRS_COL_ALPHABET = {"A", "B", "C",
        "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R",
        "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * The MGRS column alphabet (used for the individual square labels).
     * Note D, E, I, M, N, O, V, W are omitted.
     */
    private static final String[] MGRS_POLAR_COL_ALPHABET = {"A",
        "B", "C", "F", "G", "H", "J", "K", "L", "P", "Q", "R",
        "S", "T", "U", "X", "Y", "Z"};
    /**
     * A row in an MGRS square.  (Note that I, O are omitted.)
     */
    private static final String[] MGRS_ROW_ALPHABET = {"A", "B", "C",
        "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R",
        "S", "T", "U", "V",};
    /**
     * Those letters allowed as the MGRS latitude band.  Note
     * that O and I are omitted.  Note there
     * is no "A", "B", "Y", or "Z" as that is reserved for use by
     * the north and south poles.
     */
    private static final String[] MGRS_LAT_BANDS = {"C", "D", "E", "F",
        "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U",
        "V", "W", "X"};
    /**
     * The MGRS string stored in this object.
     */
    private String mgrs;

    /**
     * Creates a new empty <code>MGRSZone</code> object.
     * The MGRS string should be set with either the
     * <code>setMgrsString</code> method or the <code>setPoint</code> method.
     */
    public MGRSZone() {
        super(5);
    }

    /**
     * Creates a new <code>MGRSZone</code> object with the
     * supplied MGRS string.
     * @param mgrs the MGRS coordinate
     * @throws IllegalArgumentException if the MGRS string is illegal
     */
    public MGRSZone(String mgrs) throws IllegalArgumentException {
        this();
        validateMgrsString(mgrs);
        this.mgrs = padMGRS(mgrs);
    }

    /**
     * Returns the MGRS string, rounded to the current level of
     * precision.
     * @return The MGRS string, rounded to the current level of
     * precision.
     */
    public String getMgrs() {
        // Extract the meters portion of the MGRS string.
        int lastLetterIndex = 0;
        int easting = 0, northing = 0, metersLength = 0;

        // The first character that parses as a digit starts the split. Everything from there is
        // halved into an easting part and a northing part, and the characters before it are kept
        // as the prefix.
        for (int i = 0; i < mgrs.length(); i++) {
            try {
                Integer.parseInt(mgrs.substring(i, i + 1));
                metersLength = (this.mgrs.length() - i) / 2;
                easting = Integer.parseInt(mgrs.substring(i,
                        i + (this.mgrs.length() - i) / 2));
                northing = Integer.parseInt(mgrs.substring(
                        i + (this.mgrs.length() - i) / 2, mgrs.length()));
                break;
            } catch (NumberFormatException nfe) {
                lastLetterIndex = i;
            }
        }

        // Scales a shorter reading back to five digits: "123" becomes 12,300 m, which formatMeters
        // then rounds to the current precision.
        int mult = 5 - metersLength;
        // zeroes added to the right
        for (int i = 0; i < mult; i++) {
            easting *= 10;
            northing *= 10;
        }
        return mgrs.substring(0, lastLetterIndex + 1) + formatMeters(easting, false) + formatMeters(northing, false);
    }

    /**
     * Sets the MGRS string for this object.
     * @param mgrs the MGRS string to set
     * @throws IllegalArgumentException if the MGRS string is illegal
     */
    public void setMgrsString(String mgrs) {
        // Validation runs before the field is assigned, so an illegal string leaves the current
        // value in place.
        validateMgrsString(mgrs);
        this.mgrs = padMGRS(mgrs);
    }

    /**
     * Appends ten zeros when no digit follows the letters, so "18TWL" becomes "18TWL0000000000", a
     * five-digit easting and northing of zero. Strings that already carry digits are returned
     * unchanged. The padded length of 15 stays within the limit that validateMgrsString enforces.
     */
    private String padMGRS(String mgrs) {
        boolean hitChar = false;
        int index = mgrs.length() - 1;
        for (int i = 0; i < mgrs.length(); i++) {
            if (!hitChar && !Character.isDigit(mgrs.charAt(i))) {
                hitChar = true;
            }
            if (hitChar
                    && Character.isDigit(mgrs.charAt(i))) {
                index = i - 1;
                break;
            }
        }
        if (mgrs.length() - 1 == index) {
            return mgrs + "0000000000";
        } else {
            return mgrs;
        }
    }

    /**
     * Checks whether the supplied MGRS string is valid.
     * @param mgrsString the mgrs string to check for validity
     * @return <code>true</code> if the supplied MGRS string is valid
     */
    public static boolean validateMgrsStringTrueOrFalse(String mgrsString) {
        try {
            validateMgrsString(mgrsString);
            return true;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }

    /**
     * Checks whether the supplied MGRS string is valid.
     *
     * @param mgrsString the MGRS string that is to be
     *        validated.
     *
     * @throws IllegalArgumentException is the supplied MGRS string is not valid.
     */
    public static final void validateMgrsString(String mgrsString) throws IllegalArgumentException {

        if (mgrsString == null) {
            throw new IllegalArgumentException("MGRS string is invalid because it is null.");
        }

        // The upper-cased copy is used only for these checks.
        mgrsString = mgrsString.toUpperCase(Locale.getDefault());
        final int mgrsLength = mgrsString.length();
        if (mgrsLength < 3) {
            throw new IllegalArgumentException("MGRS string too short, unable to validate: " + mgrsString);
        }
        if (mgrsString.startsWith("A") || mgrsString.startsWith("B") || mgrsString.startsWith("Y") || mgrsString.startsWith("Z")) {
            // Polar strings have no zone number: three letters plus at most ten digits, 13
            // characters in all.
            if (mgrsLength - 3 > 10) {
                throw new IllegalArgumentException("Polar MGRS string too long, unable to validate: " + mgrsString);
            }
            // run a quick check for the letter of the square starting west to east
            boolean illegalCol = true;
            for (int i = 0; i < MGRS_POLAR_COL_ALPHABET.length; i++) {
                if (mgrsString.substring(1, 2).equals(MGRS_POLAR_COL_ALPHABET[i])) {
                    illegalCol = false;
                    break;
                }
            }
            if (illegalCol) {
                throw new IllegalArgumentException("MGRS string column character is illegal: " + mgrsString);
            }
            // run a quick check for the letter of the square starting north to south
            boolean illegalRow = true;
            // The polar row letter is checked against the 24-letter column alphabet, since
            // setPoint draws polar row letters from that alphabet.
            for (int i = 0; i < MGRS_COL_ALPHABET.length; i++) {
                if (mgrsString.substring(2, 3).equals(MGRS_COL_ALPHABET[i])) {
                    illegalRow = false;
                    break;
                }
            }
            if (illegalRow) {
                throw new IllegalArgumentException("MGRS string row character is illegal: " + mgrsString);
            }
            // check that there is an equal number of eastings and northings
            if ((mgrsLength - 3) % 2 != 0) {
                throw new IllegalArgumentException("Unable to parse MGRS string as eastings/northings are of different lengths: " + mgrsString);
            }
            // check that eastings and northings are numerical
            for (int i = 3; i < mgrsLength; i++) {
                try {
                    Integer.parseInt(mgrsString.substring(i, i + 1));
                } catch (NumberFormatException nfe) {
                    throw (new IllegalArgumentException("Unable to parse MGRS string as an easting/northing is non-numerical: " + mgrsString));
                }
            }
        } else {
            // deal with the normal range
            // require at least four characters
            if (mgrsLength < 4) {
                throw new IllegalArgumentException("MGRS string too short, unable to validate: " + mgrsString);
            }
            if (mgrsLength - 5 > 10) {
                throw new IllegalArgumentException("MGRS string too long, unable to validate: " + mgrsString);
            }
            // calculate the grid zone number width
            int numerals = -1;
            int zone = -1;
            try {
                // A two-character zone is tried first; "1T" fails to parse and falls back to a
                // one-digit zone.
                zone = Integer.parseInt(mgrsString.substring(0, 2));
                numerals = 2;
            } catch (NumberFormatException nfe) {
            }
            if (numerals == -1) {
                try {
                    zone = Integer.parseInt(mgrsString.substring(0, 1));
                    numerals = 1;
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("MGRS string does not have a legal zone: " + mgrsString);
                }
            }
            // check that the zone is in range
            if (zone < 1 || zone > 60) {
                throw new IllegalArgumentException("MGRS string does not have a legal zone: " + mgrsString);
            }
            // check the latitude band
            boolean illegalBand = true;
            String latBand = mgrsString.substring(numerals, numerals + 1);
            for (int i = 0; i < MGRS_LAT_BANDS.length; i++) {
                if (latBand.equals(MGRS_LAT_BANDS[i])) {
                    illegalBand = false;
                    break;
                }
            }
            if (illegalBand) {
                throw new IllegalArgumentException("Unable to parse MGRS string as the latitude band is illegal: " + mgrsString);
            }
            // run a quick check for the letter of the square starting west to east
            boolean illegalCol = true;
            String colChar = mgrsString.substring(numerals + 1, numerals + 2);
            for (int i = 0; i < MGRS_COL_ALPHABET.length; i++) {
                if (colChar.equals(MGRS_COL_ALPHABET[i])) {
                    illegalCol = false;
                    break;
                }
            }
            if (illegalCol) {
                throw new IllegalArgumentException("MGRS string column character is illegal: " + mgrsString);
            }
            // run a quick check for the letter of the square starting north to south
            boolean illegalRow = true;
            String rowChar = mgrsString.substring(numerals + 2, numerals + 3);
            for (int i = 0; i < MGRS_ROW_ALPHABET.length; i++) {
                if (rowChar.equals(MGRS_ROW_ALPHABET[i])) {
                    illegalRow = false;
                    break;
                }
            }
            if (illegalRow) {
                throw new IllegalArgumentException("MGRS string row character is illegal: " + mgrsString);
            }
            // check that there is an equal number of eastings and northings
            int toSubtract = numerals == 2 ? 5 : 4;
            // Digits start after the zone and three letters, at index 5 or 4. With a one-digit
            // zone the length limit of 15 leaves 11 digits, which this parity check rejects, so at
            // most ten digits pass in either case.
            if ((mgrsLength - toSubtract) % 2 != 0) {
                throw new IllegalArgumentException("Unable to parse MGRS string as eastings/northings are of different lengths: " + mgrsString);
            }
            // check that eastings and northings are numerical
            for (int i = toSubtract; i < mgrsLength; i++) {
                try {
                    Integer.parseInt(mgrsString.substring(i, i + 1));
                } catch (NumberFormatException nfe) {
                    throw (new IllegalArgumentException("Unable to parse MGRS string an easting/northing is non-numerical: " + mgrsString));
                }

            }
        }
    }

    /**
     * Returns the row alphabet that should be associated with this
     * row in the grid.
     * @param row the row number for which an MGRS row letter is
     *        desired, where 0 represents equator.
     * @param even <code>true</code> if the 100km grid in which the
     *        square row lies has an even number
     * @return the alphabet associated with the supplied row
     *         number.
     */
    private static String getMGRSRow(int row, boolean even) {
        // Even zones shift rows by five letters, wrapping within the first 20 letters: row 17 in
        // an even zone gives index 2, "C".
        if (even) {
            row = row + 5;
        }
        row %= 20;
        return MGRS_COL_ALPHABET[row];
    }

    /**
     * Converts an MGRS row or column symbol into its index value.
     * @param alpha an MGRS row or column symbol.
     * @return the index value for the supplied MGRS row or column
     *         symbol.
     */
    private static int getMGRSIndex(String alpha) {
        // Returns the position in the 24-letter column alphabet for row and column letters alike,
        // and -1 when the letter is not in it.
        for (int i = 0; i < MGRS_COL_ALPHABET.length; i++) {
            if (MGRS_COL_ALPHABET[i].equals(alpha)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the column alphabet that should be associated with
     * this column in the grid.
     * @param col the column number for which an MGRS column letter is
     *        desired, where 0 represents the column whose eastings range from 100k to 200k.
     * @param bank which set of letters to use, either 0, 1, 2.
     * @return the alphabet associated with the supplied column
     *         number.
     */
    private static String getMGRSCol(int col, int bank) {
        // Each bank holds eight letters, so the bank picks a block of eight in the column
        // alphabet: column 2 of bank 1 is index 10, "L".
        if (col < 0 || col > 7) {
            return "?";
        }
        col = (bank << 3) + col;
        return MGRS_COL_ALPHABET[col];
    }

    /**
     * Sets both the MGRS and UTM values for the <code>MGRSZone</code>
     * object based on the supplied geodetic coordinate.
     *
     * @param utmPoint the UTM-standardized coordinates
     * @param geodetic the latitude/longitude
     */
    @Override
    public void setPoint(Point utmPoint, Point geodetic) {
        double northing = utmPoint.getY();
        double easting = utmPoint.getX();
        // Rounds to the nearest metre before splitting, so the square letters and the remaining
        // metres agree with the rounded value.
        northing = Math.floor(northing + 0.5);
        easting = Math.floor(easting + 0.5);
        // 100km square indices and the meters remaining within the square
        int row = (int) northing / 100000;
        int col = (int) easting / 100000;
        double northRemaining = northing - row * 100000;
        double eastRemaining = easting - col * 100000;
        double lat = geodetic.getY();
        StringBuilder newMgrs = new StringBuilder();
        if (lat > 84.0) {
            // North polar region: the letters are measured from the 2000km false easting/northing lines.
            if (easting < 2000000.0) {
                newMgrs.append("Y");
                double from2mLineGoingLeft = 2000000.0 - easting;
                int howMany = (int) from2mLineGoingLeft / 100000;
                // West of the 2,000 km line, columns count back from the end of the polar
                // alphabet. Easting 1,850,000 is 150,000 m west, so howMany is 1 and the letter is
                // at index 16, "Y".
                newMgrs.append(MGRS_POLAR_COL_ALPHABET[MGRS_POLAR_COL_ALPHABET.length - (howMany + 1)]);
            } else {
                newMgrs.append("Z");
                double from2mLineGoingRight = easting - 2000000.0;
                int howMany = (int) from2mLineGoingRight / 100000;
                newMgrs.append(MGRS_POLAR_COL_ALPHABET[howMany]);
            }
            if (northing > 2000000.0) {
                double from2mLineGoingUp = northing - 2000000.0;
                int howMany = (int) from2mLineGoingUp / 100000;
                // Rows north of the 2,000 km line start at "H" (index 7) and go up; rows south of
                // it start at "G" (index 6) and go down.
                newMgrs.append(MGRS_COL_ALPHABET[7 + howMany]);
            } else {
                double from2mLineGoingDown = 2000000.0 - northing;
                int howMany = (int) from2mLineGoingDown / 100000;
                newMgrs.append(MGRS_COL_ALPHABET[6 - howMany]);
            }
            // Easting is UTM modulo 100km
            newMgrs.append(formatMeters(easting % 100000.0, true) + "" + formatMeters(northing % 100000.0, true));
            mgrs = newMgrs.toString();
        } else if (lat < -80.0) {
            if (easting < 2000000.0) {
                newMgrs.append("A");
                double from2mLineGoingLeft = 2000000.0 - easting;
                int howMany = (int) from2mLineGoingLeft / 100000;
                newMgrs.append(MGRS_POLAR_COL_ALPHABET[MGRS_POLAR_COL_ALPHABET.length - (howMany + 1)]);
            } else {
                newMgrs.append("B");
                double from2mLineGoingRight = easting - 2000000.0;
                int howMany = (int) from2mLineGoingRight / 100000;
                newMgrs.append(MGRS_POLAR_COL_ALPHABET[howMany]);
            }
            if (northing > 2000000.0) {
                double from2mLineGoingUp = northing - 2000000.0;
                int howMany = (int) from2mLineGoingUp / 100000;
                // In the south polar region the split is at "N" (index 12) going up and "M" (index
                // 11) going down.
                newMgrs.append(MGRS_COL_ALPHABET[12 + howMany]);
            } else {
                double from2mLineGoingDown = 2000000.0 - northing;
                int howMany = (int) from2mLineGoingDown / 100000;
                newMgrs.append(MGRS_COL_ALPHABET[11 - howMany]);
            }
            // Easting is UTM modulo 100km
            newMgrs.append(formatMeters((int) Math.floor(easting % 100000.0 + 0.5), true) + "" + formatMeters((int) Math.floor(northing % 100000.0 + 0.5), true));
            mgrs = newMgrs.toString();
        } else {
            // get the UTM zone
            int utm = UTM.getUTMZone(geodetic.getY(), geodetic.getX());
            // Retrieve the correct UTM grid column label for this "row" of the grid,
            String mgrsCol = getMGRSCol(col - 1, (utm - 1) % 3);
            // The latitude band letter for this point.
            String latZone = UTMCoordinate.getLatZone(geodetic.getY(), geodetic.getX());
            // A "?" from either lookup means the point lies outside the grid this branch can
            // label, so no string is stored.
            if (mgrsCol.equals("?") || latZone.equals("?")) {
                throw new IllegalArgumentException("MGRS out of bounds");
            }
            mgrs = utm + "" + latZone + mgrsCol + getMGRSRow(row, (utm % 2 == 0)) + formatMeters(eastRemaining, true) + formatMeters(northRemaining, true);
        }
    }

    /**
     * Gets the UTM (or, in polar regions, UPS) point corresponding to the MGRS string.
     */
    @Override
    public Point getPoint() {
        if (mgrs == null) {
            throw new IllegalStateException("The MGRS string must be set before converting it into a point.");
        }
        final int mgrsLength = mgrs.length();
        // if not polar
        if (!mgrs.startsWith("A") && !mgrs.startsWith("B") && !mgrs.startsWith("Y") && !mgrs.startsWith("Z")) {
            // Retrieve the UTM zone from the MGRS string, handling the case where it's
            // one or two digits long.
            int offset = 1;
            // A digit in the second position means a two-digit zone, which shifts the letters one
            // place to the right.
            char secondDigit = mgrs.charAt(1);
            if (secondDigit >= '0' && secondDigit <= '9') {
                offset++;
            }
            int utmZone = Integer.parseInt(mgrs.substring(0, offset));
            String latZone = mgrs.substring(offset, offset + 1);
            String mgrsCol = mgrs.substring(offset + 1, offset + 2);
            String mgrsRow = mgrs.substring(offset + 2, offset + 3);
            offset += 3;
            int utmIndex = UTMCoordinate.getLatZoneIndex(latZone);
            int colIndex = getMGRSIndex(mgrsCol);
            int rowIndex = getMGRSIndex(mgrsRow);
            if (colIndex == -1) {
                throw new IllegalArgumentException("The MGRS column " + mgrsCol + " is unknown.");
            }
            if (rowIndex == -1) {
                throw new IllegalArgumentException("The MGRS row " + mgrsRow + " is unknown.");
            }

            // Retrieve base latitude and longitude from this grid's UTM zone.
            // Each latitude band spans 8 degrees, starting at 80 south.
            double baseLat = (utmIndex << 3) - 80.0d;
            double offsetLon = UTM.getUTMZoneCenterLon(utmZone);

            if (utmZone % 2 == 0) {
                // Even zones have their row letters offset by five.
                rowIndex = (rowIndex + 15) % 20;
            }

            // Northing of the 100km row within a 2000km cycle of row letters.
            int grid100k = rowIndex * 100000;
            // Now search for the 2000km cycle that contains the row, starting just south of the latitude band.
            Point offsetGeo = new Point(SRS.EPSG4326);
            offsetGeo.setX(Double.valueOf(offsetLon));
            offsetGeo.setY(Double.valueOf(baseLat));
            // Reprojects the band's southern edge at the zone's central meridian to UTM to obtain
            // its northing.
            Point utm = (Point) ProjectionManager.doReproject(offsetGeo, "AUTO:42001");
            double northingAtBaseLat = utm.getY();
            // The margin below the band's southern edge is 100 km in the north and 150 km in the
            // south, so rows that begin just below the band's start still land in this cycle
            // rather than the next.
            if (baseLat > 0) {
                northingAtBaseLat -= 100000.0d;
            } else {
                northingAtBaseLat -= 150000.0d;
            }
            // Row letters repeat every 2,000 km, so the row's northing is raised in 2,000,000 m
            // steps until it reaches the band's start less the margin. For example, a row at
            // 300,000 with a threshold of 4,200,000 becomes 4,300,000.
            while (grid100k < northingAtBaseLat) {
                grid100k += 2000000;
            }
            // Remove the column letter set offset for this zone.
            colIndex -= ((utmZone + 2) % 3) << 3;
            if (colIndex < 0 || colIndex > 7) {
                throw new IllegalArgumentException("MGRS column appears to be invalid for grid " + utmZone + latZone);
            }

            // Assemble the resulting UTM point.
            int meterDigits = mgrs.length() - offset;
            meterDigits = meterDigits >> 1;

            int multiplier = 1;
            // Scales truncated digits back to metres: with 3 digits per coordinate the multiplier
            // is 100, so "123456" gives offsets of 12,300 and 45,600 m.
            for (int i = 0; i < 5 - meterDigits; i++) {
                multiplier *= 10;
            }

            int easting = 0;
            int northing = 0;
            if (meterDigits == 0) {
                easting = 0;
                northing = 0;
            } else {
                // Column index 0 is the square from 100 km to 200 km easting, hence the plus one.
                easting = (colIndex + 1) * 100000 + Integer.parseInt(mgrs.substring(offset, offset + meterDigits)) * multiplier;
                offset += meterDigits;
                northing = grid100k + Integer.parseInt(mgrs.substring(offset, offset + meterDigits)) * multiplier;
            }
            // The hemisphere follows the band: bands starting at or north of the equator use the
            // northern SRS.
            Point utmPoint = new Point(SRS.valueOf(UTM.getSRSFromZone(utmZone, baseLat >= 0)));
            utmPoint.setX(Double.valueOf(easting));
            utmPoint.setY(Double.valueOf(northing));
            return utmPoint;
        } else {
            // Calculate easting and northing coordinates
            String col = new String(new char[]{mgrs.charAt(1)});
            String row = new String(new char[]{mgrs.charAt(2)});
            double easting = 2000000.0;
            double northing = 2000000.0;
            int eastingWithinBlock;
            int northingWithinBlock;
            int eastingNorthingLength = (mgrsLength - 3) / 2;
            if (eastingNorthingLength != 0) {
                eastingWithinBlock = Integer.parseInt(mgrs.substring(3, 3 + eastingNorthingLength));
                northingWithinBlock = Integer.parseInt(mgrs.substring(3 + eastingNorthingLength, 3 + eastingNorthingLength * 2));
                // Pads the digits back to metres: with two digits each, "1234" gives 12 × 1,000 =
                // 12,000 and 34,000.
                eastingWithinBlock *= Math.pow(10, 5 - eastingNorthingLength);
                northingWithinBlock *= Math.pow(10, 5 - eastingNorthingLength);
            } else {
                eastingWithinBlock = 0;
                northingWithinBlock = 0;
            }
            int howManyCol = 0;
            for (String s : MGRS_POLAR_COL_ALPHABET) {
                if (col.equals(s)) {
                    break;
                }
                howManyCol++;
            }
            if (mgrs.startsWith("B") || mgrs.startsWith("Z")) {
                easting = 2000000.0 + howManyCol * 100000 + eastingWithinBlock;
            } else {
                // West-side columns are measured back from the 2,000 km line: "Z", the last polar
                // letter, gives 1,900,000 plus the easting within the block.
                easting = 2000000.0 - (MGRS_POLAR_COL_ALPHABET.length - 1 - howManyCol) * 100000.0 - (100000.0 - eastingWithinBlock);
            }

            if (mgrs.startsWith("Y") || mgrs.startsWith("Z")) {
                int i = 0;
                for (String s : MGRS_COL_ALPHABET) {
                    if (s.equals(row)) {
                        break;
                    }
                    i++;
                }
                if (i >= 7) {
                    northing = 2000000.0 + (i - 7) * 100000.0 + northingWithinBlock;
                } else {
                    // Mirrors setPoint: row "G" (index 6) gives 1,900,000 plus the northing within
                    // the block.
                    northing = 1400000.0 + i * 100000.0 - (100000.0 - northingWithinBlock);
                }
            } else {
                int i = 0;
                for (String s : MGRS_COL_ALPHABET) {
                    if (s.equals(row)) {
                        break;
                    }
                    i++;
                }
                if (i >= 12) {
                    northing = 2000000.0 + (i - 12) * 100000.0 + northingWithinBlock;
                } else {
                    // Mirrors setPoint: row "M" (index 11) gives 1,900,000 plus the northing
                    // within the block.
                    northing = 900000.0 + i * 100000.0 - (100000.0 - northingWithinBlock);
                }
            }

            // Create UPS point
            Point upsPoint = new Point(SRS.valueOf(mgrs.startsWith("A") || mgrs.startsWith("B") ? "EPSG:32761" : "EPSG:32661"));
            upsPoint.setX(Double.valueOf(easting));
            upsPoint.setY(Double.valueOf(northing));
            return upsPoint;
        }
    }

    /**
     * Takes the supplied original meters reading and formats it according to the
     * precision set for this coordinate.
     * @param orig The original meters value.
     * @param overridePrecision Whether to just assume the full
     *                          five digits, regardless of precision.
     * @return The supplied original meters value, rounded off
     *         according to the full level of resolution or the
     *         coordinate's precision.
     */
    private String formatMeters(double orig, boolean overridePrecision) {
        int digits;
        if (overridePrecision) {
            digits = 5;
        } else {
            // Precision 0 drops the digits entirely; values outside 0..5 fall back to the full
            // five digits.
            if (precision == 0) {
                return "";
            } else if (precision < 0 || precision > 5) {
                digits = 5;
            } else {
                digits = precision;
            }
        }
        int divider = 1;
        for (int i = 0; i < 5 - digits; i++) {
            divider *= 10;
        }
        // For example, 12,345 m at three digits is divided by 100 and rounded to "123". Results
        // shorter than the digit count gain leading zeros, so 45 at five digits is "00045".
        orig = orig / divider;
        String s = String.valueOf((int) Math.round(orig));
        for (int i = s.length(); i < digits; i++) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Returns a string version of this object, using the MGRS
     * string.
     * @return a string version of this object, using the MGRS
     *         string.
     */
    @Override
    public String toString() {
        return getMgrs();
    }

    /**
     * Returns an HTML string version of this object, using
     * the MGRS string.
     * @return an HTML string version of this object, using
     *         the MGRS string.
     */
    @Override
    public String toHtml() {
        return toString();
    }

    /**
     * Clones this <code>Coordinate</code>.
     *
     * @return a clone of this <code>Coordinate</code>.
     */
    @Override
    public Object clone() {
        MGRSZone zone = new MGRSZone();
        zone.mgrs = this.mgrs;
        zone.precision = this.precision;
        // A bias pointing at this object is not cloned.
        if (bias != this) {
            zone.bias = (Coordinate) this.bias.clone();
        }
        return zone;
    }

    /**
     * Compares this <code>Coordinate</code> to the supplied <code>Coordinate</code>.
     * Two <code>Coordinates</code> are considered equal if their hashcodes match.
     *
     * @param obj another <code>Coordinate</code>.
     *
     * @return <code>true</code> iff the two <code>Coordinates</code> have the same hashcode.
     *         i.e. if <code>obj.hashCode() == this.hashCode()</code>.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof MGRSZone)) {
            return false;
        } else {
            return obj.hashCode() == this.hashCode();
        }
    }

    /**
     * Returns the hashcode for this <code>Coordinate</code>, combining the precision,
     * the MGRS string and, if set, the hashcode of the bias.
     *
     * @return the hashcode for this <code>Coordinate</code>.
     */
    @Override
    public int hashCode() {
        int result = 77;
        result = 89 * result + this.precision;
        // getMgrs reads the stored string, so hashCode, and through it equals, needs the MGRS
        // string to be set.
        result = 89 * result + getMgrs().hashCode();
        // A bias that is this object itself is left out of the hash.
        result = (bias == this) ? result : 89 * result + bias.hashCode();
        return result;
    }
}
