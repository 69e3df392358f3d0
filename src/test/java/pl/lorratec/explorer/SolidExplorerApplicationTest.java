package pl.lorratec.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolidExplorerApplicationTest {

	@Test
	public void manifestApplicationStartsWithAcraAndPreferences() throws Exception {
		Screens.newProcess();
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof SolidExplorerApplication);
		assertNotNull(ACRA.getErrorReporter());
		assertSame(app, SolidExplorerApplication.getAppContext());
		SolidExplorerApplication.getPreferences().edit().putString("probe", "yes").commit();
		assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(app).getString("probe", null));
	}
}
