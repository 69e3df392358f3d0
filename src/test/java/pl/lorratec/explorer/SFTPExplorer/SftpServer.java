/*
 * Runs one Apache MINA SSHD server for the whole test run, started lazily by the first root()
 * call. It accepts any user whose password equals PASS. A virtual file system maps remote "/" onto
 * the temp folder, so tests can set up and inspect remote files directly.
 */
package pl.lorratec.explorer.SFTPExplorer;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

import pl.lorratec.explorer.Screens;

/** One SFTP server on 127.0.0.1 for the run: any user with password Secret1, ECDSA host key, its root an emptied temp folder. */
class SftpServer {

	static final String USER = "u", PASS = "Secret1";
	private static SshServer server;
	private static File root;

	/** Starts the server on first use; empties its root folder and returns it. */
	static synchronized File root() throws Exception {
		// Build only on the first call. synchronized stops two first calls from starting two
		// servers.
		if (server == null) {
			System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
			root = Files.createTempDirectory("sftp").toFile();
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			g.initialize(new ECGenParameterSpec("secp256r1"));
			server = SshServer.setUpDefaultServer();
			server.setHost("127.0.0.1");
			// Port 0 lets the system choose a free port. port() reports it, so port() works only
			// after root() has run.
			server.setPort(0);
			server.setKeyPairProvider(KeyPairProvider.wrap(g.generateKeyPair()));
			server.setPasswordAuthenticator((user, pass, session) -> PASS.equals(pass));
			server.setKeyboardInteractiveAuthenticator(new DefaultKeyboardInteractiveAuthenticator());
			server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
			server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
			server.start();
		}
		// Removes every entry with rm -rf through Screens.run but keeps the folder itself.
		for (File f : root.listFiles())
			Screens.run("rm", "-rf", f.getPath());
		return root;
	}

	static int port() {
		return server.getPort();
	}

	/** The sessions the server has open now. */
	static int sessions() {
		return server.getActiveSessions().size();
	}
}
