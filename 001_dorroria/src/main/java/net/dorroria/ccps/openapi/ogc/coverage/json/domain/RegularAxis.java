/*
 * Holds an evenly spaced axis read from start, stop and num; a missing start or stop becomes NaN,
 * and a missing num becomes 0.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.domain;

import org.json.JSONObject;

public class RegularAxis implements Axis {
    private double start;
    private double stop;
    private int num;

    public RegularAxis(JSONObject json) {
        parse(json);
    }

    private void parse(JSONObject json) {
        start = json.optDouble("start");
        stop = json.optDouble("stop");
        num = json.optInt("num");
    }

    public double getStart() {
        return start;
    }

    public void setStart(double start) {
        this.start = start;
    }

    public double getStop() {
        return stop;
    }

    public void setStop(double stop) {
        this.stop = stop;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public double getLength() {
        // Returns the absolute span whatever the direction: start 10, stop 2 gives 8, as does
        // start 2, stop 10.
        if (stop > start) {
            return stop - start;
        } else {
            return start - stop;
        }
    }

}
