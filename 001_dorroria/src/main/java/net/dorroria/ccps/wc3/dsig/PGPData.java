package net.dorroria.ccps.wc3.dsig;

/**
 * PGPData
 */
public class PGPData {

}
