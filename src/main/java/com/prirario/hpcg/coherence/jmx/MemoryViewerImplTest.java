/*
 * Integration tests that start real Coherence member processes through the JMXTestCase helpers and
 * check MemoryViewerImpl's readings over JMX against expected values. Most memory tests follow the
 * same order: start members, check the node count where needed, call gcCluster, take a baseline
 * reading, add data through an extend connection, call gcCluster again, and compare the new total
 * to the baseline minus an expected drop. Unit-count tests compare getUnitCount with a fixed
 * figure or with an earlier reading. Every tolerance check goes through assertAboutTheSame, which
 * passes only when the difference is strictly below the given delta.
 */
package com.prirario.hpcg.coherence.jmx;

import com.tangosol.util.extractor.ReflectionExtractor;

import java.io.IOException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

/**
 * Integration test for coherence memory viewer. It will launch cluster nodes and do some actual actions with it 
 * therefore it requires valid coherence environment to validate its operation.
 *
 */
public class MemoryViewerImplTest extends JMXTestCase {

    /**
     * A single node with a 64 MB heap should report about 53 available once garbage is collected,
     * so with a tolerance of 2 only readings from 52 to 54 pass.
     */
    public void testShouldMeasureMemoryConsumptionOfASingleNode() throws JMXRequestException, IOException, InterruptedException, MalformedObjectNameException, ReflectionException, InstanceNotFoundException, MBeanException {
        startCoherenceProcess("cluster.xml");
        gcCluster();
        assertAboutTheSame(53, new MemoryViewerImpl("localhost", getCurrentJMXPort()).
                getTotalAvailableMemoryStats().getTotalMemoryAvailable(), 2);
    }
    
    /**
     * One viewer is built while only one member runs and is queried again after the second joins,
     * so it must see members that start after it was created.
     */
    public void testShouldMeasureMemoryConsumptionOfTwoNodes() throws JMXRequestException, IOException, InterruptedException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException, MalformedObjectNameException {
        startCoherenceProcess("cluster.xml");
        MemoryViewer viewer = new MemoryViewerImpl("localhost", getCurrentJMXPort());
        gcCluster();
        // The baseline comes from the single member and is taken before the second process starts.
        int totalMemoryAvailable = viewer.getTotalAvailableMemoryStats().getTotalMemoryAvailable();
        startCoherenceProcess("cluster.xml");
        // The second reading only counts if both members are in the cluster. For example, a
        // baseline of 53 gives an expected 103, and only readings from 101 to 105 pass.
        assertNumberOfNodes(2, getCurrentJMXPort());
        gcCluster();
        // Each member uses about 1.5 MB more heap once the second one joins, so the total reads
        // about 3 under twice the single-node baseline.
        assertAboutTheSame(2 * totalMemoryAvailable - 3,viewer.getTotalAvailableMemoryStats().getTotalMemoryAvailable(), 3);
    }

    /**
     * Only a single member runs, and it uses the extend configuration so the test can add data
     * through an extend connection.
     */
    public void testMemoryConsumptionShouldGoDownWhenObjectsAreAdded() throws JMXRequestException, ReflectionException, InstanceNotFoundException, IOException, MBeanException, MalformedObjectNameException, AttributeNotFoundException, InterruptedException {
        startCoherenceProcess("cluster-with-extend-32001.xml");
        MemoryViewer viewer = new MemoryViewerImpl("localhost", getCurrentJMXPort());
        gcCluster();
        int totalMemoryAvailable = viewer.getTotalAvailableMemoryStats().getTotalMemoryAvailable();
        // The expected drop of 10 fits the 10,000,000 units that the unit-count test expects after
        // the same call.
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml");
        // The count must still be 1 after data is added, so the extend connection is not counted
        // as a node. Example: a baseline of 53 must read between 41 and 45 afterwards.
        assertNumberOfNodes(1, getCurrentJMXPort());
        gcCluster();
        assertAboutTheSame(totalMemoryAvailable - 10, viewer.getTotalAvailableMemoryStats().getTotalMemoryAvailable(), 3);
    }

    /**
     * Only the first member has the extend configuration. The second joins as a plain member and
     * receives its share of the data.
     */
    public void testMemoryConsumptionShouldGoDownWhenObjectsAreAddedToTwoNodes() throws IOException, InterruptedException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException, MalformedObjectNameException, JMXRequestException {
        startCoherenceProcess("cluster-with-extend-32001.xml");
        startCoherenceProcess("cluster.xml");
        // The node count is checked before the viewer is built and the baseline is taken, so the
        // baseline covers both members.
        assertNumberOfNodes(2, getCurrentJMXPort());
        MemoryViewer viewer = new MemoryViewerImpl("localhost", getCurrentJMXPort());
        gcCluster();
        int totalMemoryAvailable = viewer.getTotalAvailableMemoryStats().getTotalMemoryAvailable();
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml");
        gcCluster();
        // With two nodes the batch is held twice (primary and backup copy), so the total is
        // expected to drop by 20 rather than 10, within 5.
        assertAboutTheSame(totalMemoryAvailable - 20, viewer.getTotalAvailableMemoryStats().getTotalMemoryAvailable(), 5);
    }
    
    public void testMemoryConsunptionShouldGoDownWhenObjectsAreAddedToThreeNodes() throws IOException, InterruptedException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException, MalformedObjectNameException, JMXRequestException {
        startCoherenceProcess("cluster-with-extend-32001.xml");
        startCoherenceProcess("cluster.xml");
        startCoherenceProcess("cluster.xml");
        // The extend member and two plain members must all have joined before the baseline.
        assertNumberOfNodes(3, getCurrentJMXPort());
        MemoryViewer viewer = new MemoryViewerImpl("localhost", getCurrentJMXPort());
        gcCluster();
        int totalMemoryAvailable = viewer.getTotalAvailableMemoryStats().getTotalMemoryAvailable();
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml");
        gcCluster();
        // Three nodes still expect a drop of 20, with the tolerance widened to 7.
        assertAboutTheSame(totalMemoryAvailable - 20, viewer.getTotalAvailableMemoryStats().getTotalMemoryAvailable(), 7);
    }
    
    /**
     * Five members receive five equal batches. The expected drop of 100 is five times the drop of
     * 20 used in the two-node test.
     */
    public void testMemoryConsunptionShouldGoDownWhenObjectsAreAddedToFiveNodesAddingMoreData() throws IOException, InterruptedException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException, MalformedObjectNameException, JMXRequestException {
        startCoherenceProcess("cluster-with-extend-32001.xml");
        startCoherenceProcess("cluster.xml");
        startCoherenceProcess("cluster.xml");
        startCoherenceProcess("cluster.xml");
        startCoherenceProcess("cluster.xml");
        assertNumberOfNodes(5, getCurrentJMXPort());
        MemoryViewer viewer = new MemoryViewerImpl("localhost", getCurrentJMXPort());
        gcCluster();
        int totalMemoryAvailable = viewer.getTotalAvailableMemoryStats().getTotalMemoryAvailable();
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml");
        // Each diagnostic print also calls gcCluster, so the printed value after each batch is
        // read after collection.
        printClusterDiagnostic(viewer);
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml");
        printClusterDiagnostic(viewer);
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml");
        printClusterDiagnostic(viewer);
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml");
        printClusterDiagnostic(viewer);
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml");
        printClusterDiagnostic(viewer);

        gcCluster();
        // Five batches together are expected to lower the total by 100, within 10.
        assertAboutTheSame(totalMemoryAvailable - 100, viewer.getTotalAvailableMemoryStats().getTotalMemoryAvailable(), 10);
    }
    
    /**
     * One batch is expected to count as 10,000,000 units even with two members, so only readings
     * strictly between 9,500,000 and 10,500,000 pass.
     */
    public void testShouldMeasureTheNumberOfUnitsInTheClusterToBeTheAmountOfDataInPrimaryCache() throws IOException, InterruptedException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException, MalformedObjectNameException, JMXRequestException {
        startCoherenceProcess("cluster-with-extend-32001.xml");
        startCoherenceProcess("cluster.xml");
        assertNumberOfNodes(2, getCurrentJMXPort());
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml");
        assertAboutTheSame(10000000, new MemoryViewerImpl("localhost", getCurrentJMXPort()).getUnitCount(), 500000);
    }

    /**
     * Units from both caches are expected to add up: two batches of the same size give 20,000,000,
     * with the same tolerance of 500,000.
     */
    public void testShouldMeasureTheNumberOfUnitsInMultipleCachesInCluster() throws IOException, InterruptedException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException, MalformedObjectNameException, JMXRequestException {
        startCoherenceProcess("cluster-with-extend-32001.xml");
        startCoherenceProcess("cluster.xml");
        assertNumberOfNodes(2, getCurrentJMXPort());
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml", "cacheFoo");
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml", "cacheBar");
        assertAboutTheSame(20000000, new MemoryViewerImpl("localhost", getCurrentJMXPort()).getUnitCount(), 500000);
    }

    /**
     * The unit count taken before gcCluster must match the count taken after it exactly, with no
     * tolerance.
     */
    public void testUnitSizeShouldNotBeAffectedByGC() throws IOException, InterruptedException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException, MalformedObjectNameException, JMXRequestException {
        startCoherenceProcess("cluster-with-extend-32001.xml");
        startCoherenceProcess("cluster.xml");
        assertNumberOfNodes(2, getCurrentJMXPort());
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml", "cacheFoo");
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml", "cacheBar");
        MemoryViewer viewer = new MemoryViewerImpl("localhost", getCurrentJMXPort());
        long unitCount = viewer.getUnitCount();
        gcCluster();
        assertEquals(viewer.getUnitCount(), unitCount);
    }

    @SuppressWarnings("unchecked")
    public void testUnitSizeShouldNotBeAffectedByThePresenceOfIndexes() throws ReflectionException, InstanceNotFoundException, IOException, MBeanException, AttributeNotFoundException, MalformedObjectNameException, InterruptedException, JMXRequestException {
        startCoherenceProcess("cluster-with-extend-32001.xml");
        startCoherenceProcess("cluster.xml");
        assertNumberOfNodes(2, getCurrentJMXPort());
        addObjectToCoherenceOfSizeInIKB(100, 100, "extend-connection-32001.xml", "cacheFoo");
        MemoryViewer viewer = new MemoryViewerImpl("localhost", getCurrentJMXPort());
        long unitCount = viewer.getUnitCount();   
        // Adds an unordered index with no comparator on the getSelf extractor. The unit count read
        // afterwards must match the count read before the index existed.
        getCache("extend-connection-32001.xml", "cacheFoo").addIndex(new ReflectionExtractor("getSelf"), false, null);
        assertEquals(viewer.getUnitCount(), unitCount);
    }
    

    /**
     * No node is started, so nothing listens on the port and the request fails to connect.
     */
    public void testShouldThrowJMXRequestExceptionWhenNoNodeListens() {
        try {
            // No member is started in this test, so the port from getCurrentJMXPort has no JMX
            // server behind it.
            new MemoryViewerImpl("localhost", getCurrentJMXPort()).getUnitCount();
            fail("Expected a JMXRequestException");
        } catch (JMXRequestException e) {
            // expected
        }
    }

    /**
     * gcCluster runs before each printed reading, so the printed values match how the asserted
     * readings are taken.
     */
    private void printClusterDiagnostic(MemoryViewer viewer) throws IOException, MalformedObjectNameException, ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException, JMXRequestException {
        gcCluster();
        System.out.println("Current Avalialble Memory In Cluster: " + viewer.getTotalAvailableMemoryStats().getTotalMemoryAvailable());
    }

    /**
     * The comparison is strict. An expected 53 with a delta of 3 accepts 51 to 55, and a delta of
     * 0 can never pass. The failure message shows both values.
     */
    private void assertAboutTheSame(long expectedMemory, long totalMemoryAvailable, long toleratedDelta) {
        assertTrue("Memory1=" + expectedMemory + " Memory2=" + totalMemoryAvailable, Math.abs(expectedMemory - totalMemoryAvailable) < toleratedDelta);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }
}
