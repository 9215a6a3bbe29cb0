/*
 * Base JUnit case that starts Coherence nodes as separate processes, each with its own JMX port,
 * and checks or controls them over JMX. startCoherenceProcess adds every process it launches to a
 * list so that tearDown can destroy them. Only the overload without a port draws a port from the
 * counter and records it for gcCluster. Helpers load objects into caches through an in-process
 * cache factory, count nodes, force a garbage collection through the java.lang Memory MBean, and
 * print every MBean name.
 */
package com.prirario.hpcg.coherence.jmx;

import com.tangosol.net.DefaultConfigurableCacheFactory;
import com.tangosol.net.NamedCache;

import functional.fixtures.CoherenceFixture;
import functional.fixtures.SizableObjectFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import junit.framework.Assert;
import junit.framework.TestCase;

public abstract class JMXTestCase extends TestCase
{

    /**
     * The counter is incremented before use, so the first automatically assigned port is 10000,
     * then 10001, and so on.
     */
    private static final int JMX_PORT_BASE_PORT = 9999;
    /**
     * The memory figures of MemoryViewerImplTest were measured on nodes with a 64 MB heap.
     */
    private static final String NODE_HEAP = "-Xmx64m ";
    private int currentJMXPort = JMX_PORT_BASE_PORT;
    private Collection<Process> processes = new ArrayList<Process>();
    /**
     * Holds only the automatically assigned ports; nodes started with an explicit port are not in
     * this list and gcCluster skips them.
     */
    private ArrayList<Integer> ports = new ArrayList<Integer>();

    private int getNewJMXPort()
    {
        ++currentJMXPort;
        ports.add(currentJMXPort);
        return currentJMXPort;
    }

    /**
     * Returns the most recently assigned port, or 9999 before any node has been started with an
     * automatic port.
     */
    public int getCurrentJMXPort()
    {
        return currentJMXPort;
    }

    /**
     * Static so that code outside a test case can build the same JVM flags for a given port.
     */
    public static String getJMXProperties(int lclCurrentJMXPort)
    {
        System.out.println("Starting jmx on port "+lclCurrentJMXPort);
        // SSL and authentication are off so tests connect without credentials. Coherence
        // management is exposed remotely over JMX, on this machine only.
        return "-Dcom.sun.management.jmxremote.ssl=false " +
                "-Dcom.sun.management.jmxremote " +
                "-Dcom.sun.management.jmxremote.host=127.0.0.1 " +
                "-Djava.rmi.server.hostname=127.0.0.1 " +
                "-Dcom.sun.management.jmxremote.authenticate=false " +
                "-Dcom.sun.management.jmxremote.port=" + lclCurrentJMXPort + " " +
                "-Dtangosol.coherence.management=all " +
                "-Dtangosol.coherence.management.remote=true";
    }

    protected void startCoherenceProcess(String configFile) throws IOException, InterruptedException
    {
        // The config file is looked up under config/, and the heap flag comes first in the JVM
        // arguments.
        final Process process = new CoherenceFixture().startCoherenceOuOfProcess("config/"+configFile,"",NODE_HEAP + getJMXProperties(getNewJMXPort()));
        processes.add(process);
    }

    protected Process startCoherenceProcess(String configFile, int jmxPort) throws IOException, InterruptedException
    {
        // The caller picks the port, so it is neither counted nor added to ports.
        final Process process = new CoherenceFixture().startCoherenceOuOfProcess("config/"+configFile,"",NODE_HEAP + getJMXProperties(jmxPort));
        processes.add(process);
        return process;
    }


    protected void addObjectToCoherenceOfSizeInIKB(int numObjects, int objectSizeInKB,String configName)
    {
        addObjectToCoherenceOfSizeInIKB(numObjects, objectSizeInKB, configName, "foo");
    }

    protected void addObjectToCoherenceOfSizeInIKB(int numObjects, int objectSizeInKB,String configName, String cacheName)
    {
        // numObjects and objectSizeInKB are passed straight to SizableObjectFactory, which builds
        // the map.
        final Map objects = new SizableObjectFactory().buildMapOfObjectsObject(numObjects, objectSizeInKB);
        final NamedCache cache = getCache(configName, cacheName);
        // All entries go to the cache in one bulk putAll call.
        cache.putAll(objects);
    }

    protected NamedCache getCache(String configName, String cacheName)
    {
        // A new factory is made on every call from config/ plus the name; ensureCache returns the
        // named cache, creating it if needed.
        return new DefaultConfigurableCacheFactory("config/"+configName).ensureCache(cacheName, getClass().getClassLoader());
    }

    protected void tearDown() throws Exception
    {
        super.tearDown();
        for (Iterator iterator = processes.iterator(); iterator.hasNext();)
        {
            // Each process is destroyed in the order it was started.
            Process process = (Process) iterator.next();
            process.destroy();
            // Wait until it has ended, so the next test's nodes can take its ports.
            process.waitFor();
        }

    }

    protected void assertNumberOfNodes(int expectedNumberOfNodes, int jmxPort) throws IOException, MalformedObjectNameException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException
    {
        // The node count is read through NodeCounter from the node listening on that JMX port.
        final NodeCounter nodeCounter = new NodeCounter("localhost", jmxPort);
        Assert.assertEquals(expectedNumberOfNodes, nodeCounter.getNodeCount());
    }

	protected void gcCluster() throws IOException, MalformedObjectNameException, ReflectionException, InstanceNotFoundException, MBeanException {
		// Ports are visited in the order they were assigned, and the first failure stops the loop.
		for (Integer port : ports) {
			gcProcess(port);
		}
	}

    public static void gcProcess(int port) throws IOException, MalformedObjectNameException, InstanceNotFoundException, MBeanException, ReflectionException {
		JMXConnector connector = null;
		MBeanServerConnection connection = null;
		try {
			connector= getJMXConnection(port);
			connection= connector.getMBeanServerConnection();

		}
		catch (IOException e)
		{
			// The port is printed before rethrowing so the test log shows which node could not be
			// reached.
			System.out.println("JMX Connection failed to localhost:"+port);
			throw e;
		}
		final ObjectName memoryObjectName = new ObjectName("java.lang:type=Memory");
		// An exact object name matches at most one MBean, so the first result is taken; an empty
		// result makes next() throw NoSuchElementException.
		final Set objectInstances = connection.queryMBeans(memoryObjectName, null);
		final ObjectInstance objectInstance = (ObjectInstance) objectInstances.iterator().next();
		// Invokes the Memory MBean's gc operation, which takes no parameters, so both the argument
		// and signature arrays are null.
		connection.invoke(objectInstance.getObjectName(), "gc", null, null);
		System.out.println("gc performed on localhost:"+port);
		connector.close();
	}

    private static JMXConnector getJMXConnection(int port) throws IOException {
		// Unlike JMXService, the host here is always localhost.
		final JMXServiceURL jmxServiceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
		return JMXConnectorFactory.connect(jmxServiceURL, null);
	}


	protected void printAllMBeans() throws IOException {
        // Connects to the most recently auto-assigned port, that is, the last node started without
        // an explicit port.
        final JMXConnector connector = getJMXConnection(currentJMXPort);
        final MBeanServerConnection connection = connector.getMBeanServerConnection();
        // Null for both the name pattern and the query returns every registered MBean name.
        final Set<ObjectName> objectInstances = connection.queryNames(null, null);
        for (Iterator<ObjectName> iterator = objectInstances.iterator(); iterator.hasNext();)
        {
            ObjectName objectName = iterator.next();
            System.out.println("\t-ObjectName : "+objectName);
        }
        connector.close();
    }

}
