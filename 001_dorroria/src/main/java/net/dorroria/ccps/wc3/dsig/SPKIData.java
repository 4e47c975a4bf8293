package net.dorroria.ccps.wc3.dsig;

/**
 * SPKIData
 */
public class SPKIData {

}
