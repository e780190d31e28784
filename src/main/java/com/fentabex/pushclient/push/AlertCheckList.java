package com.fentabex.pushclient.push;

/**
 * The alert id hashes already filed into one folder, so a resent alert is filed once.
 */
public class AlertCheckList {

	private int[] hashes;

	private int count;

	public AlertCheckList(int capacity) {
		hashes = new int[Math.max(capacity, 8)];
	}

	public boolean contains(int hash) {
		for (int i = 0; i < count; i++) {
			if (hashes[i] == hash) return true;
		}
		return false;
	}

	public void add(int hash) {
		if (count == hashes.length) hashes = java.util.Arrays.copyOf(hashes, count * 2);
		hashes[count++] = hash;
	}
}
