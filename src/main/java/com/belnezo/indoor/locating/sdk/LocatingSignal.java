/*
 * Common contract for a signal source: start, stop and step.
 */
package com.belnezo.indoor.locating.sdk;

interface LocatingSignal
{
	boolean start();
	boolean stop();
	
	boolean step(int n);
}
