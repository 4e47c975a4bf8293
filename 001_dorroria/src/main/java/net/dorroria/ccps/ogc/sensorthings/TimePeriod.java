package net.dorroria.ccps.ogc.sensorthings;

//TODO: implement time entities
public class TimePeriod {
}
