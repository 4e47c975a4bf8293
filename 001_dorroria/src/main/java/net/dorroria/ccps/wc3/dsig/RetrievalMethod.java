package net.dorroria.ccps.wc3.dsig;

/**
 * RetrievalMethod
 */
public class RetrievalMethod {

}
