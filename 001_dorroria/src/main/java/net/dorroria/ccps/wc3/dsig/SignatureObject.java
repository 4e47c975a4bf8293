package net.dorroria.ccps.wc3.dsig;

/**
 * Signature Object
 */
public class SignatureObject {

}
