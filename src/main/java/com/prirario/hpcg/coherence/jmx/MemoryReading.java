/*
 * Serializable holder for one memory sample: a map from node to available megabytes plus a total,
 * both filled by MemoryViewerImpl. NULL is a shared instance with a total of 0 and an empty map.
 */
package com.prirario.hpcg.coherence.jmx;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MemoryReading implements Serializable{

	public static final MemoryReading NULL = new MemoryReading();
    private int totalMemoryAvailable;
	private Map nodeToAvailableMemoryMap = new HashMap();

	public void addNodeMemoryAvailableMB(Object node, Integer memoryAvailable)
	{
		nodeToAvailableMemoryMap.put(node, memoryAvailable);
	}

	public void setTotalMemoryAvailableMB(int totalMemoryAvailable) {
		this.totalMemoryAvailable = totalMemoryAvailable;
	}

	public int getTotalMemoryAvailable() {
		return totalMemoryAvailable;
	}

	/**
	 * Returns the backing map itself, so changes made by callers show up in this reading.
	 */
	public Map<Object, Integer> getNodeToAvailableMemoryMap() {
		return nodeToAvailableMemoryMap;
	}

}
