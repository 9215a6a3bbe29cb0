/*
 * Child program that prints two start lines around a 1.5 second pause, then writes a million
 * numbered lines to each standard stream and also records each count in logs/foobar.txt.
 */
package com.prirario.hpcg.coherence.admin.processcontrol;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class StdOutAndErrTesterRecursive2 {
	public static void main(String args[]) throws InterruptedException, IOException {
		// The path is relative to the working directory, and FileWriter throws before any output
		// if the logs directory is missing.
		final BufferedWriter out = new BufferedWriter(new FileWriter("logs/foobar.txt"));
		{
			System.out.println("Kicking off 1");
			Thread.sleep(1500);
			System.out.println("Kicking off 2");
			for (int i = 1000000; i > 0; i--) {
				System.out.println("this is std out "+i);
				System.err.println("this is std err "+i);
				out.write("working: "+i+"\n");
				// Flushing each line lets the file show progress on disk while the child is still
				// running.
				out.flush();
			}
		}
		out.close();
	}
}
