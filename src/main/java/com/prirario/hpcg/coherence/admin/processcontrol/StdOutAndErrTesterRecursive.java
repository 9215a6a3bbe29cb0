/*
 * Child program that prints two start lines around a 1.5 second pause, then writes a million lines
 * each to standard output and standard error, far more than an undrained pipe can hold.
 */
package com.prirario.hpcg.coherence.admin.processcontrol;

public class StdOutAndErrTesterRecursive {
	public static void main(String args[]) throws InterruptedException {
		{
			System.out.println("Kicking off 1");
			Thread.sleep(1500);
			System.out.println("Kicking off 2");
			int i = 1000000;
			while (i-- > 0) {
				System.out.println("this is std out");
				System.err.println("this is std err");
			}
		}
	}
}
