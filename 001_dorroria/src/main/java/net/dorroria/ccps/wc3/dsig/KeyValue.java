package net.dorroria.ccps.wc3.dsig;

/**
 * KeyValue
 */
public class KeyValue {

}
