/*
 * Integration tests for NodeCounter against live member processes. One test checks that the count
 * follows members as they join. The other checks that no JMX client heartbeat thread is left after
 * a count, which shows the connection was closed.
 */
package com.prirario.hpcg.coherence.jmx;

import java.io.IOException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

public class NodeCounterTest extends JMXTestCase {

    /**
     * A single counter is reused across joins. Because each call reconnects and queries again, it
     * reports 1, then 2, then 5.
     */
    public void testShouldCountTheNumberOfNodesInTheCluster() throws IOException, InterruptedException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException, MalformedObjectNameException {
        startCoherenceProcess("cluster.xml");
        NodeCounter counter = new NodeCounter("localhost", getCurrentJMXPort());
        assertEquals(1, counter.getNodeCount());
        startCoherenceProcess("cluster.xml");
        assertEquals(2, counter.getNodeCount());
        startCoherenceProcess("cluster.xml");
        startCoherenceProcess("cluster.xml");
        startCoherenceProcess("cluster.xml");
        assertEquals(5, counter.getNodeCount());
    }

    /**
     * Each count must close the JMX connection it opens, so none of its client threads is left.
     */
    public void testShouldCloseItsConnectionAfterCounting() throws IOException, InterruptedException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException, MalformedObjectNameException {
        startCoherenceProcess("cluster.xml");
        assertEquals(1, new NodeCounter("localhost", getCurrentJMXPort()).getNodeCount());
        // The pause gives the client threads time to end after the connector is closed, before all
        // live threads are checked.
        Thread.sleep(1000);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Any thread whose name starts with this prefix fails the test, and the thread's name
            // is the failure message.
            assertFalse(thread.getName(), thread.getName().startsWith("JMX client heartbeat"));
        }
    }
}
