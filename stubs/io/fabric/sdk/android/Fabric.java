/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android), which is not served here. It only keeps
 * the kits it was started with; nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
	private static Fabric singleton;

	private final List<Kit> kits;

	private Fabric(List<Kit> kits) {
		this.kits = kits;
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		singleton = new Fabric(Arrays.asList(kits));
		return singleton;
	}

	/** A component started by Fabric. */
	public abstract static class Kit {
	}
}
