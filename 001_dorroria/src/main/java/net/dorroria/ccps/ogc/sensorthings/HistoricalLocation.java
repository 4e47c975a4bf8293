package net.dorroria.ccps.ogc.sensorthings;

/**
 * When a Thing was at its locations; kept in the local store only.
 */
public class HistoricalLocation {
    private Integer id;
    private int time;
    private Integer thingId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public Integer getThingId() {
        return thingId;
    }

    public void setThingId(Integer thingId) {
        this.thingId = thingId;
    }
}
