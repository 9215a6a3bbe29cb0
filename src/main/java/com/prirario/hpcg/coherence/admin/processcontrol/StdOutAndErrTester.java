/*
 * Child program for the gobbler tests: after a 1.5 second pause it writes one line to standard
 * output and one to standard error, then exits.
 */
package com.prirario.hpcg.coherence.admin.processcontrol;

public class StdOutAndErrTester 
{
	public static void main(String args[]) throws InterruptedException
	{
        Thread.sleep(1500);
		System.out.println("this is std out");
		System.err.println("this is std err");
	}
}
