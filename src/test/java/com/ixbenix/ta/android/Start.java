package com.ixbenix.ta.android;

import android.app.Application;

import com.ixnoria.context.api.AcxServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import server.AppServer;
import server.SdkServer;

/**
 * The start command (mvn test -Dtest=Start): starts the replacement servers, starts the app the
 * way Android does, with the SDK switched on in the app's settings, and prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		SdkServer sdkServer = new SdkServer(Collections.singletonMap(1, "start-key"));
		AppServer appServer = new AppServer(new File("stubs/server"));
		try {
			// Robolectric has created MyApplication from the manifest with the shipped settings.
			Application app = RuntimeEnvironment.getApplication();
			System.out.println("Started " + app.getClass().getName() + ", brand "
					+ TAConfigurations.getConfigurations().getString("BrandName", ""));

			TAConfigurations.setString("ServerURL", appServer.url());
			TAConfigurations.setString("IxnoriaServerURL", sdkServer.url());
			TAConfigurations.setString("IxnoriaAPIKey", "start-key");
			TAConfigurations.setBoolean("EnableFeatureIxnoria", true);
			app.onCreate();
			Await.until(() -> AcxServiceManager.getInstance().isSignedIn());
			System.out.println("SDK user " + AcxServiceManager.getInstance().getUserInfo() + ", signed in: "
					+ AcxServiceManager.getInstance().isSignedIn());
		} finally {
			appServer.stop();
			sdkServer.stop();
		}
	}
}
