/*
 * Counts cluster members by asking a member's JMX server for Coherence MBean names of type Node,
 * using the host and port that JMXService holds.
 */
package com.prirario.hpcg.coherence.jmx;

import java.io.IOException;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

public class NodeCounter extends JMXService {

    public NodeCounter(String host, int port) {
        super(host, port);
    }

    /**
     * Each call opens a new JMX connection, queries again and closes it, so the result is never
     * cached.
     */
    public int getNodeCount() throws IOException, MalformedObjectNameException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException {
        JMXConnector connector = JMXConnectorFactory.connect(getServerUrl(), null);
        try {
            // The second ObjectName acts as the query filter. Only names that match both the
            // Coherence domain pattern and type=Node are returned, and the size of that set is the
            // count.
            Set<ObjectName> instances = connector
                    .getMBeanServerConnection()
                    .queryNames(new ObjectName("Coherence:*"), new ObjectName("*:type=Node,*"));
            return instances.size();
        } finally {
            // The connector is closed in finally, so it is released even when the query throws.
            connector.close();
        }
    }

}
