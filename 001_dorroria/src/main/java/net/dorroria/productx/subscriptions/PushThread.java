/*
 * Declares an empty Thread subclass that adds no behaviour.
 */
package net.dorroria.productx.subscriptions;

class PushThread extends Thread {

	
}
