/*
 * Copies a process's output stream into a log file named from a prefix and a timestamp, using a
 * background daemon thread. The constructor opens the file, or falls back to a sink that discards
 * every byte when the directory cannot be used, in which case getLogFile returns null. gobble
 * starts the copy thread. stop clears the shared volatile flag that the thread checks before each
 * read.
 */
package com.prirario.hpcg.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StreamGobbler {

    private final InputStream stream;

    /**
     * Written by stop from the caller's thread and read by the copy thread, so it is volatile to
     * make the change visible.
     */
    private volatile boolean gobbleStream;

    private OutputStream outputStream;

    private final Process process;
	private File logFile;
    
    public StreamGobbler(Process process, InputStream stream, File logDirectory, String logPrefix) throws FileNotFoundException {
        this.process = process;
        createOutputStream(logDirectory, logPrefix);
        this.stream = new BufferedInputStream(stream);
    }
    
    /**
     * mkdir creates only the last directory level. If the parent is missing or creation fails,
     * output is discarded and logFile stays null.
     */
    private void createOutputStream(File directory, String prefix)
			throws FileNotFoundException {
		if (!directory.exists()) {
			directory.mkdir();
		}
		if (directory.exists() && directory.isDirectory()) {
			// The timestamp is appended directly to the prefix, with no separator, and is precise
			// to the second. The file is opened with append set to false, so any existing file
			// with that name is overwritten.
			logFile = new File(directory, prefix + getDateStamp());
			outputStream = new FileOutputStream(logFile, false);
		} else {
			System.err.println("Failed to create log files. Please check that "
					+ directory.getAbsolutePath() + " exists");
			outputStream = new OutputStream() {

				@Override
				public void write(int b) throws IOException {
				}
			};
		}
	}

	private String getDateStamp() {
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
	}

	public File getLogFile() {
		return logFile;
	}

	public void gobble() {
		gobbleStream = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Output is copied in chunks of up to 4 KB and flushed after each chunk, so the
				// log stays current while the process runs.
				byte[] buffer = new byte[4 * 1024];
				try {
					// The loop ends when stop() clears the flag, when a read fails, or once the
					// process has exited and its output is read to the end.
					while (gobbleStream) {
						try {
							int read = stream.read(buffer);
							if (read>0) {
								outputStream.write(buffer,0,read);
								outputStream.flush();
							}
							// End of stream on its own does not end the loop. The loop continues
							// while the process is still running and returns once it has exited.
							if (read < 0 && !stillAlive()) {
								return;
							}
						} catch (IOException e) {
							// A failed read clears the flag, which ends the loop and leads to the
							// close in finally.
							gobbleStream = false;
						}
					}
				} finally {
					// The log stream is flushed and closed on every exit path: a return, the flag
					// being cleared, or a read failure. The input stream is not closed here.
					try {
						outputStream.flush();
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			private boolean stillAlive() {
				try {
					// exitValue throws while the process is still running, so a throw here means
					// the process is alive.
					process.exitValue();
					return false;
				} catch (Exception e) {
					return true;
				}
			}
		});
		// As a daemon, the copy thread does not keep the JVM running after the other threads
		// finish.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * This only clears the flag. A copy thread blocked in read stops only after that read returns.
	 */
	public void stop() {
		gobbleStream = false;
	}

}
