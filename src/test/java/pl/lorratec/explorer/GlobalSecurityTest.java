/*
 * Checks GlobalSecurity's global password. A key created from a password encrypts a value, then
 * Screens.newProcess drops the in-memory state as a restart would, so decrypting needs the
 * password again through the callback from Screens.answer. A fresh process runs before each test
 * so no key carries over, and verifyPassword is checked on its own against the length and
 * character rules.
 */
package pl.lorratec.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalSecurityTest {

	@Before
	public void newProcess() throws Exception {
		Screens.newProcess();
	}

	@Test
	public void aPasswordWhoseDigestStartsWithAZeroByteKeepsItsKey() throws Exception {
		// MD5("Secret1184") = 0001f4d0...
		GlobalSecurity.getInstance().createKey("Secret1184");
		String cipher = GlobalSecurity.getInstance().encrypt("pass", null);
		Screens.newProcess();
		assertEquals("pass", GlobalSecurity.getInstance().decrypt(cipher, Screens.answer("Secret1184")));
	}

	@Test
	public void aWrongGlobalPasswordIsRefused() throws Exception {
		GlobalSecurity.getInstance().createKey("Right1pass");
		String cipher = GlobalSecurity.getInstance().encrypt("pass", null);
		Screens.newProcess();
		try {
			GlobalSecurity.getInstance().decrypt(cipher, Screens.answer("Wrong1pass"));
			fail();
		} catch (GlobalSecurity.InvalidPasswordException e) {
			assertEquals("Invalid password", e.getMessage());
		}
	}

	@Test
	public void passwordsNeedSixToSixteenCharactersWithADigitALowerAndAnUpperCaseLetter() throws Exception {
		// Six and sixteen characters are the accepted bounds.
		GlobalSecurity.verifyPassword("Abcde1");
		GlobalSecurity.verifyPassword("Abcdefghijklmno1");
		// Five and seventeen characters fail on length, and the other three each lack an uppercase
		// letter, a lowercase letter or a digit.
		for (String weak : new String[] { "Abcd1", "Abcdefghijklmnop1", "abcdef1", "ABCDEF1", "Abcdefg" })
			try {
				GlobalSecurity.verifyPassword(weak);
				fail(weak);
			} catch (GlobalSecurity.TooWeakPasswordException e) {
			}
	}
}
