/*
 * Reads Coherence MBeans through JMXService. Each query method passes an anonymous MBeanProcessor
 * to getDataFromServer, which runs it over a fresh connection. The method then returns what the
 * processor left behind, either a local MemoryReading or the totalUnits field. Memory stats sum
 * MemoryAvailableMB over Node MBeans, and the unit count sums Units over Cache MBeans.
 */
package com.prirario.hpcg.coherence.jmx;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MemoryViewerImpl extends JMXService implements MemoryViewer
{
    private static final String MEMORY_AVAILABLE_MB = "MemoryAvailableMB";
    private static final String UNITS = "Units";
    /**
     * The field lets the anonymous processor hand its sum back, and calls running at once on one
     * instance would share it.
     */
    private Long totalUnits;

    public MemoryViewerImpl(String server, int port)
    {
        super(server, port);
    }

    public MemoryReading getTotalAvailableMemoryStats() throws JMXRequestException
	{
		final MemoryReading memoryReading = new MemoryReading();
		getDataFromServer(new MBeanProcessor()
        {
            public void process(MBeanServerConnection connection) throws IOException, MalformedObjectNameException, MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException
            {
                // An ObjectName also works as a query, so a name must be in the Coherence domain
                // and carry type=Node; for example, Coherence:type=Node,nodeId=1 matches.
                final Set set = connection.queryNames(new ObjectName("Coherence:*"), new ObjectName("*:type=Node,*"));
                int total=0;

                for (Iterator iterator = set.iterator(); iterator.hasNext();)
                {
                    ObjectName objectName = (ObjectName) iterator.next();

                    // The attribute is cast to Integer; nodes reporting 40 and 35 give a total of
                    // 75.
                    final Integer attribute = (Integer) connection.getAttribute(objectName, MEMORY_AVAILABLE_MB);
                    total+=attribute.intValue();
                    memoryReading.addNodeMemoryAvailableMB(objectName, attribute);
                    // The total is set on every pass, so with no Node MBeans it stays at its
                    // default of 0.
                    memoryReading.setTotalMemoryAvailableMB(total);
                }
            }
        });
        // This line is reached only if the query succeeded; any failure has already left the
        // method as JMXRequestException.
        return memoryReading;
    }


    /**
     * Opens its own connection and discards the per-node map.
     */
    public int getTotalMemoryAvailableInMB() throws JMXRequestException {
        return getTotalAvailableMemoryStats().getTotalMemoryAvailable();
	}

	public long getUnitCount() throws JMXRequestException
	{

        // Reset here and in process; a failed query throws JMXRequestException.
        totalUnits = 0L;
		getDataFromServer(new MBeanProcessor()
        {
            public void process(MBeanServerConnection connection) throws IOException, MalformedObjectNameException, MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException
            {
                final Set set = connection.queryNames(new ObjectName("Coherence:*"), new ObjectName("*:type=Cache,*"));
                // The sum is reset again inside the processor before any MBean is read.
                totalUnits=0L;
                for (Iterator iterator = set.iterator(); iterator.hasNext();)
                {
                    ObjectName objectName = (ObjectName) iterator.next();

                    final Integer attribute = (Integer) connection.getAttribute(objectName, UNITS);
                    // Integer values are added into the Long; caches reporting 100 and 250 units
                    // give 350.
                    totalUnits=totalUnits+attribute.intValue();
                }
            }
        });
		// The Long is unboxed into the long return value.
		return totalUnits;
	}

}
