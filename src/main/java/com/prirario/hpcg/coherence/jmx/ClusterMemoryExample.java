package com.prirario.hpcg.coherence.jmx;

import com.tangosol.net.DefaultConfigurableCacheFactory;

import functional.fixtures.CoherenceFixture;
import functional.fixtures.SizableObjectFactory;

import java.util.Map;

/**
 * Starts one cache server, loads objects of the given size into it through Extend and prints
 * what JMX reads of the cluster. Run from the project root: arguments are the number of objects
 * and their size in KB.
 */
public class ClusterMemoryExample
{
    public static void main(String[] args) throws Exception
    {
        final int objects = Integer.parseInt(args[0]);
        final int sizeInKB = Integer.parseInt(args[1]);
        final int port = 10000;
        final Process server = new CoherenceFixture().startCoherenceOuOfProcess("config/cluster-with-extend-32001.xml", "", JMXTestCase.getJMXProperties(port));
        try
        {
            new DefaultConfigurableCacheFactory("config/extend-connection-32001.xml")
                    .ensureCache("foo", ClusterMemoryExample.class.getClassLoader())
                    .putAll(new SizableObjectFactory().buildMapOfObjectsObject(objects, sizeInKB));

            System.out.println("Nodes: " + new NodeCounter("localhost", port).getNodeCount());
            final MemoryViewerImpl viewer = new MemoryViewerImpl("localhost", port);
            final MemoryReading reading = viewer.getTotalAvailableMemoryStats();
            for (Map.Entry<Object, Integer> node : reading.getNodeToAvailableMemoryMap().entrySet())
            {
                System.out.println("Available MB on " + node.getKey() + ": " + node.getValue());
            }
            System.out.println("Total available MB: " + reading.getTotalMemoryAvailable());
            System.out.println("Units: " + viewer.getUnitCount());
        }
        finally
        {
            server.destroy();
            server.waitFor();
        }
        System.exit(0);
    }
}
