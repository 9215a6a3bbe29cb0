/*
 * Contract for reading Coherence memory and cache figures over JMX. MBeanProcessor is the callback
 * that JMXService.getDataFromServer runs against an open connection, and it may throw checked JMX
 * exceptions for that method to wrap.
 */
package com.prirario.hpcg.coherence.jmx;

import java.io.IOException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

public interface MemoryViewer
{

    public interface MBeanProcessor
    {
        void process(MBeanServerConnection connection) throws IOException, MalformedObjectNameException, MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException;
    }

    /**
     * Total cache units summed over all Coherence caches.
     */
    long getUnitCount() throws JMXRequestException;

    /**
     * Per-node available memory and its total.
     */
    MemoryReading getTotalAvailableMemoryStats() throws JMXRequestException;
}
