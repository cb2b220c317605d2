/*
 * Serializable, so clips can travel inside an Intent extra as part of TrafficResponse.Alert.
 */
package com.ixbenix.ta.android.json;

import java.io.Serializable;

/**
 * An audio clip, by file name.
 */
public class Mp3 implements Serializable {
	private String fileName;

	public String getFileName() {
		return fileName;
	}

	public Mp3(String fileName) {
		this.fileName = fileName;
	}
}
