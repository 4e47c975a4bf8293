package net.dorroria.ccps.obj.panel.map.geometry.utils;

/**
 * When constructing the Well-Known Text representation of a geoemetric primitive, there are two ways to list the latitude and longitdue coordinates:
 * Longitude-Latitude and Latitude-Longitude. This enum is a simple way to specify which way should be used when serializing the geometry.
 */
enum OrdinateOrder
{

    /**
     * LAT_LON writes Y before X. LON_LAT, the encoder default, writes X first.
     */
    LAT_LON,

    LON_LAT;

}
