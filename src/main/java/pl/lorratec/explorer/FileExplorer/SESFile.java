/*
 * Wraps a file whose names on disk are encoded, decoding them for display while the superclass
 * still gives the on-disk path. When the encrypted flag is set, a name is decoded by reading it as
 * Base64 with '@' in place of '/' and XOR-ing the bytes with the key. The decoded name and path
 * are computed once and cached. Reading and writing data throw an ExplorerException, and listing
 * wraps each child of the on-disk folder as an encrypted SESFile with the same key.
 */
package pl.lorratec.explorer.FileExplorer;

import android.util.Base64;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.util.Utils;

public class SESFile extends CBFile {

	private static final long serialVersionUID = -2482360263582419829L;

	private byte[] keyBytes;
	private Cipher cipher;
	private SecretKeySpec sKey;
	private String decryptedPath;
	private String decryptedName;
	private boolean encrypted;
	
	public SESFile(String path, byte[] key, boolean encrypted) throws Exception {
		super(path);
		init(key);
		this.encrypted = encrypted;
	}
	
	public SESFile(String path, String name, byte[] key, boolean encrypted) throws Exception {
		super(path, name);
		init(key);
		this.encrypted = encrypted;
	}
	
	public SESFile(File dir, String name, byte[] key, boolean encrypted) throws Exception {
		super(dir, name);
		init(key);
		this.encrypted = encrypted;
	}
	
	public SESFile(CBItem directory, String name, byte[] key, boolean encrypted) throws Exception {
		super(directory, name);
		init(key);
		this.encrypted = encrypted;
	}
	
	/**
	 * This constructor skips init, so no key is set and encrypted stays false. Names and paths
	 * pass through the superclass unchanged.
	 */
	public SESFile(URI uri) {
		super(uri);
	}
	
	private void init(byte[] keyBytes) throws Exception {
		this.keyBytes = keyBytes;
		sKey = new SecretKeySpec(keyBytes, "AES");
		cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
	}
	
	private String decryptName(String name) {	
		byte[] data = Base64.decode(name.replace("@", "/"), Base64.NO_WRAP);
		return new String(Utils.xor(data, keyBytes));
	}
	
	public String getName() {
		if (encrypted) {
			if (decryptedName == null)
				decryptedName = decryptName(super.getName());
			return decryptedName;
		} else
			return super.getName();
	}
	
	public String getAbsolutePath() {
		if (encrypted) {
			// Segments before the one ending in .ses are kept as they are, the .ses segment itself
			// is not added, and the segments after it are decoded except the last, which
			// decodedName supplies. Example: /a/x.ses/E1/E2 gives /a/, then decoded E1, then
			// decoded E2 as the name.
			if (decryptedPath == null) {
				String[] path = super.getAbsolutePath().split("/");
				decryptedPath = "/";
				for (int i = 1; i < path.length; i++) {
					if (path[i].endsWith(".ses")) {
						for (int j = i + 1; j < path.length - 1; j++) {
							path[j] = decryptName(path[j]);
							decryptedPath += path[j] + "/";
						}
						break;
					} else {
						decryptedPath += path[i] + "/";
					}
				}
				
			}
			
			if (decryptedName == null)
				decryptedName = decryptName(super.getName());
			return decryptedPath + decryptedName;
		} else
			return super.getAbsolutePath();
	}
	
	public InputStream getData() throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException();
	}
	
	public OutputStream getOutputStream() throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException();
	}

	@Override
	public SESFile[] listFiles() {
		return listFiles((FileFilter)null);
	}

	@Override
	public SESFile[] listFiles(FileFilter filter) {
		SESFile[] newArray = null;		
		// An unreadable folder gives null rather than an empty array.
		if (canRead()) {
			File[] res;
			// The folder is listed at its path on disk, not at the decrypted path getAbsolutePath() gives.
			File f = new File(super.getAbsolutePath());
			if (filter != null)
				res = f.listFiles(filter);
			else
				res = f.listFiles();
			
			SESFile[] files = new SESFile[res.length];
			try {
				for (int i = 0; i < res.length; i++)
					files[i] = new SESFile(res[i].getAbsolutePath(), keyBytes, true);
				newArray = files;
			} catch (Exception e) {
				// any entry that cannot be wrapped makes the whole listing null
			}
		}

		return newArray;
	}
}
