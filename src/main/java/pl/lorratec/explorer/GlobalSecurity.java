/*
 * Keeps one process-wide password and uses it to transform strings. The first getInstance call
 * binds the key file in the app's private files directory. createKey writes the digest string from
 * Utils.md5String there and keeps the password bytes in memory, while setKey and keyCorrect load
 * those bytes only after the stored digest matches. encrypt and decrypt first make sure a key
 * exists, asking the GlobalSecurityInterface callback to create or enter a password, then XOR the
 * data with the password bytes and wrap or unwrap the result with Base64.
 */
package pl.lorratec.explorer;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import pl.lorratec.explorer.util.Utils;

public class GlobalSecurity {
	public static final long TIMEOUT = -635061760L;
	private static GlobalSecurity instance;
	private byte[] key;
	private byte[] oldKey;
	private static File keyFile;
	private static Context c;

	public static class InvalidPasswordException extends Exception {
		private static final long serialVersionUID = -1797521238177911102L;
		
		public InvalidPasswordException(String msg) {
			super(msg);
		}
		public InvalidPasswordException(int msg) {
			super(SolidExplorerApplication.getAppContext().getResources().getString(msg));
		}
	}
	
	public static class TooWeakPasswordException extends Exception {
		public TooWeakPasswordException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	public interface GlobalSecurityInterface {
		public String getPassword();
		public String createPassword();
	}
	
	private GlobalSecurity(){
		
	}
	
	/**
	 * Must run before any instance method, because it also sets the static context and key file
	 * that hasKeyCreated, createKey and checkKey read.
	 */
	public static GlobalSecurity getInstance() {
		if(instance == null) {
			instance = new GlobalSecurity();
			c = SolidExplorerApplication.getAppContext();
			keyFile = new File(c.getFilesDir(), "gpassword");
		}
		return instance;
	}
	
	public boolean hasKeyCreated() {
		// A key file counts as created only when it holds exactly 32 bytes, the amount checkKey
		// reads back, so an empty or shorter file is treated as absent.
		return keyFile.exists() && keyFile.length() == 32;
	}
	
	public void createKey(String password) throws IOException {
		if(password == null)
			throw new IOException("No password provided");
		// MODE_PRIVATE replaces any earlier file, so calling createKey again changes the stored
		// password.
		FileOutputStream out = c.openFileOutput(keyFile.getName(), Context.MODE_PRIVATE);
		String md5 = Utils.md5String(password.getBytes());
		out.write(md5.getBytes());
		out.close();
		// The password that was loaded before is moved to oldKey so decryptOldKey can still read
		// values made with it; if none was loaded, oldKey keeps its earlier value.
		if(hasKeySet())
			oldKey = key;
		key = password.getBytes();
	}

	/**
	 * When no key is loaded, a matching password is loaded as a side effect; once a key is in
	 * memory, the file is not read again and only the bytes are compared.
	 */
	public boolean keyCorrect(String password) {
		if(password != null) {
			if(key == null) {
				try {
					setKey(password);
				} catch (InvalidPasswordException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					return false;
				}
			}
			return Arrays.equals(password.getBytes(), key);
		}
		return false;
	}
	
	private boolean checkKey(String password) throws IOException {
		if(password == null)
			throw new IOException("No password provided");
		FileInputStream in = c.openFileInput(keyFile.getName());
		byte[] buf = new byte[32];
		in.read(buf);
		in.close();
		String md5 = new String(buf);
		String s = Utils.md5String(password.getBytes());
		return s.equals(md5);
	}

	private void setKey(String pass) throws IOException, InvalidPasswordException {
		if(!checkKey(pass))
			throw new InvalidPasswordException("Invalid password");
		key = pass.getBytes();
	}

	public boolean hasKeySet() {
		return (key != null && key.length > 0);
	}

	/**
	 * With no key file the callback supplies a new password; with a file but no loaded key it
	 * supplies the existing one, and a wrong one throws InvalidPasswordException before any data
	 * is touched.
	 */
	public String encrypt(String data, GlobalSecurityInterface gsi) throws IOException, InvalidPasswordException {
		if(!hasKeyCreated())
			createKey(gsi.createPassword());
		else if(!hasKeySet())
			setKey(gsi.getPassword());
		return Base64.encodeToString(Utils.xor(data.getBytes(), key), Base64.NO_WRAP);
	}

	public String decrypt(String cipher, GlobalSecurityInterface gsi) throws IOException, InvalidPasswordException {
		if(!hasKeyCreated())
			createKey(gsi.createPassword());
		else if(!hasKeySet())
			setKey(gsi.getPassword());
		// XOR with the same bytes undoes itself, so decoding the Base64 and XOR-ing again returns
		// the bytes encrypt started from.
		byte[] data = Base64.decode(cipher, Base64.NO_WRAP);

		return new String(Utils.xor(data, key));
	}
	
	/**
	 * With no previous password in memory the input comes back unchanged.
	 */
	public String decryptOldKey(String s) {
		if(oldKey != null) {
			byte[] data = Base64.decode(s, Base64.NO_WRAP);
			return new String(Utils.xor(data, oldKey));
		}
		else
			return s;
	}
	
	/**
	 * The lookaheads need at least one digit, one lower-case and one upper-case letter, and the
	 * length must be 6 to 16 characters: Abc123 passes, abc123 fails for lack of an upper-case
	 * letter, and a null password throws NullPointerException.
	 */
	public static void verifyPassword(String password) throws TooWeakPasswordException {
		if(!password.matches("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{6,16}$"))
			throw new TooWeakPasswordException("Password must be at least 6 characters, no more than 16 characters, " +
					"and must include at least one upper case letter, one lower case letter, " +
					"and one numeric digit.");
	}
}
