/*
 * Functional tests for StreamGobbler that start small Java programs as child processes and point a
 * gobbler at one of their output streams. Each child is launched with "classes" as its classpath,
 * so the tests need the compiled testers there, relative to the working directory. Most tests wait
 * a fixed time and then compare the gobbler's log file with what the child printed. The gobbler
 * fields are what tearDown stops, so a test that keeps its gobblers in locals must end its child
 * itself.
 */
package com.prirario.hpcg.coherence.admin.processcontrol;

import com.prirario.hpcg.util.StreamGobbler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

public class StreamGobblerFunctionalTest extends TestCase {

	private StreamGobbler gobbler;
	private StreamGobbler gobbler2;

	public void testShouldGobbleStdErr() throws IOException, InterruptedException {
		// The child sleeps 1.5 seconds before printing, which is why the test waits 2 seconds
		// below.
		Process process = Runtime.getRuntime().exec("java -cp classes com.prirario.hpcg.coherence.admin.processcontrol.StdOutAndErrTester");
		gobbler = new StreamGobbler(process, process.getErrorStream(), new File("logs"), "TestLogFile");
		gobbler.gobble();
		Thread.sleep(2000);
		// trim drops the line terminator that println adds, so only the text is compared.
		Assert.assertEquals("this is std err", FileUtils.readFileToString(gobbler.getLogFile()).trim());
	}

	public void testShouldGobbleStdOut() throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec("java -cp classes com.prirario.hpcg.coherence.admin.processcontrol.StdOutAndErrTester");
		// getInputStream is the child's standard output, despite its name.
		gobbler = new StreamGobbler(process, process.getInputStream(), new File("logs"), "TestLogFile");
		gobbler.gobble();
		Thread.sleep(2000);
		Assert.assertEquals("this is std out", FileUtils.readFileToString(gobbler.getLogFile()).trim());
	}

	/**
	 * A plain file stands where the log directory should be, so no log file is made, yet both
	 * streams must still be drained or the child blocks on a full pipe and never ends.
	 */
	public void testShouldDrainBothStreamsWhenNoLogFileCanBeMade() throws IOException, InterruptedException {
		// A temp file is a plain file, so using it as the log directory means no log file can be
		// created under it.
		File notADirectory = File.createTempFile("gobbler", ".log");
		notADirectory.deleteOnExit();
		Process process = Runtime.getRuntime().exec("java -cp classes com.prirario.hpcg.coherence.admin.processcontrol.StdOutAndErrTesterRecursive");
		try {
			StreamGobbler out = new StreamGobbler(process, process.getInputStream(), notADirectory, "TestLogFile");
			StreamGobbler err = new StreamGobbler(process, process.getErrorStream(), notADirectory, "TestLogFile2");
			out.gobble();
			err.gobble();
			Assert.assertNull(out.getLogFile());
			// waitFor with a timeout returns false if the child is still running after 60 seconds,
			// which fails the assertion.
			Assert.assertTrue("the child process did not end", process.waitFor(60, TimeUnit.SECONDS));
		} finally {
			// Destroying the child in finally stops it from outliving a failed test.
			process.destroy();
		}
	}
	
	/**
	 * JUnit 3 runs only public methods whose names start with "test", so this method is not run.
	 */
	public void XXXXtestStreamGobblerShouldTakeAllDataFromStreamsSoTheyDoNotFillUpOsBuffers() throws InterruptedException, IOException {
		Process process = Runtime.getRuntime().exec("java -cp classes com.prirario.hpcg.coherence.admin.processcontrol.StdOutAndErrTesterRecursive2");
		gobbler = new StreamGobbler(process, process.getInputStream(), new File("logs"), "TestLogFile");
		gobbler2 = new StreamGobbler(process, process.getErrorStream(), new File("logs"), "TestLogFile2");
		gobbler.gobble();
		gobbler2.gobble();
		Thread.sleep(4000);
		final LineNumberReader reader = new LineNumberReader(new FileReader(gobbler.getLogFile()));
		// Polls once a second until a million lines have been counted.
		while(reader.getLineNumber() < 1000000)
		{
			// Skipping the file's current length makes LineNumberReader count the line breaks in
			// the characters it passes over.
			reader.skip(gobbler.getLogFile().length());
			System.out.println("Output file contains "+reader.getLineNumber() + " rows");
			Thread.sleep(1000);
		}
		// 1000002 is the two start lines plus one million numbered lines.
		assertEquals(1000002, reader.getLineNumber());
		
	}

	/**
	 * Stops each gobbler the tests stored in the fields and allows a second for it to finish;
	 * gobbler2 is set only by the test that does not run.
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
		if (gobbler != null) {
			gobbler.stop();
			Thread.sleep(1000);
			if (gobbler.getLogFile().exists()) {
			}
		}
		if (gobbler2 != null) {
			gobbler2.stop();
			Thread.sleep(1000);
			if (gobbler2.getLogFile().exists()) {
			}
		}
	}

}
