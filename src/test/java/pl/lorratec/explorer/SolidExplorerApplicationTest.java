package pl.lorratec.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolidExplorerApplicationTest {

	@Test
	public void manifestApplicationStartsWithAcraAndPreferences() throws Exception {
		// The preferences are kept in a static field: an earlier test of the run leaves its own application's there.
		Field cached = SolidExplorerApplication.class.getDeclaredField("preferences");
		cached.setAccessible(true);
		cached.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof SolidExplorerApplication);
		assertNotNull(ACRA.getErrorReporter());
		assertSame(app, SolidExplorerApplication.getAppContext());
		SolidExplorerApplication.getPreferences().edit().putString("probe", "yes").commit();
		assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(app).getString("probe", null));
	}
}
