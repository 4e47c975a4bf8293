package net.dorroria.ccps.wc3.dsig;

/**
 * HMACOutputLength
 */
public class HMACOutputLength {

}
