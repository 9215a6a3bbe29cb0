/*
 * Checked exception that wraps any cause raised while talking to a JMX server.
 */
package com.prirario.hpcg.coherence.jmx;

public class JMXRequestException extends Exception{
	
	public JMXRequestException(Throwable t)
	{
		super(t);
	}

}
