/*
 * Inflates the startup layout from the application context and checks that its 로딩뷰 resolves
 * through the generated R ids.
 */
package com.ralbelio.NRC;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void startupLayoutInflatesThroughGeneratedR() {
		Application app = RuntimeEnvironment.getApplication();
		// With a null parent the view is inflated without being attached anywhere.
		View root = LayoutInflater.from(app).inflate(R.layout.startup, null);
		assertNotNull(root.findViewById(R.id.로딩뷰));
	}
}
