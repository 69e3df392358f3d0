package pl.lorratec.explorer.SMBExplorer;

import android.content.res.Resources;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import pl.lorratec.explorer.BrowseListener;
import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.ClipBoard;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.ExplorerFileInfo;
import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.gui.ContextMenu;
import pl.lorratec.explorer.stream.Streamer;
import pl.lorratec.explorer.util.Utils;

public class SMBExplorer extends Explorer {
	/**
	 * name is the server host passed to connect, and upOneLevel and bookmarkEquals compare against
	 * it.
	 */
	String name, user, share;
	CBSmbFile currentDir, rootDir;

	public SMBExplorer(int startPanel, int listItemResId, BrowseListener l, OnCloseListener cl) {
		super(startPanel, listItemResId, l, cl);
		// jcifs Config is process-wide, so this log level applies to every jcifs use in the app.
		Config.setProperty("jcifs.util.loglevel", String.valueOf(4));
		iconResId = R.drawable.smb;
		buffer_size = 8 * 1024;
	}

	public void connect(final String name, final String username, final String pass, final String share,
			final ConnectionListener listener) {
		new Thread() {
			// The worker thread blocks on lock while a dialog runs; the dialog callback stores the
			// answer and then notifies.
			String passwd;
			Object lock = new Object();

			public void run() {
				Resources res = SolidExplorerApplication.getAppContext().getResources();

				try {
					String url = "smb://" + name;
					if (share != null && !share.equals("")) {
						String path = share;
						if (!path.endsWith("/")) {
							path = path + "/";
						}
						if (!path.startsWith("/")) {
							path = "/" + path;
						}
						url += path;
					}
					// A cancelled dialog leaves passwd null, and the connection is then tried with
					// a null password.
					if (pass == null) {
						browseListener.requestInput("Enter the password", new BrowseListener.ResultReceiver() {
							public void result(boolean success, String pass) {
								if (success)
									passwd = pass;

								synchronized (lock) {
									lock.notify();
								}
							}
						});

						synchronized (lock) {
							// wait until the password dialog returns
							lock.wait();
						}
					} else if (!username.equals("GUEST") && pass.length() > 0) {
						GlobalSecurity gs = GlobalSecurity.getInstance();
						gs.hasKeySet();
						passwd = gs.decrypt(pass, new GlobalSecurity.GlobalSecurityInterface() {
							String pass;

							public String getPassword() {
								synchronized (lock) {
									SMBExplorer.this.browseListener.requestInput(
											"Enter the global password", new BrowseListener.ResultReceiver() {
												public void result(boolean success, String pass1) {
													synchronized (lock) {
														pass = pass1;
														lock.notify();
													}
												}
											});

									try {
										lock.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								return pass;
							}

							public String createPassword() {
								synchronized (lock) {
									SMBExplorer.this.browseListener.requestInput(
											"Enter the new global password", new BrowseListener.ResultReceiver() {
												public void result(boolean success, String pass1) {
													synchronized (lock) {
														pass = pass1;
														lock.notify();
													}
												}
											});
									try {
										lock.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								return pass;
							}
						});
					} else {
						// GUEST logins and empty passwords are used as they are.
						passwd = pass;
					}
					// The domain is left as an empty string.
					SmbFile smb = new SmbFile(url, new NtlmPasswordAuthentication("", username,
							passwd));
					smb.connect();
					// The fields are assigned only after the SmbFile is built and connected, so a
					// failed connect leaves the previous state untouched.
					rootDir = new CBSmbFile(smb);
					currentDir = rootDir;
					SMBExplorer.this.name = name;
					SMBExplorer.this.user = username;
					SMBExplorer.this.share = share;
					listener.connectionSuccess(SMBExplorer.this);
				} catch (IOException e) {
					listener.connectionFailed(
							SMBExplorer.this,
							res.getString(R.string.Unable_to_connect_to).replace("%",
									name));
				} catch (GlobalSecurity.InvalidPasswordException e) {
					listener.connectionFailed(SMBExplorer.this,
							res.getString(R.string.Invalid_global_password));
				} catch (InterruptedException e) {
					listener.connectionFailed(
							SMBExplorer.this,
							res.getString(R.string.Unable_to_connect_to).replace("%",
									name));
				}
			}
		}.start();
	}

	public String getServer() {
		return name;
	}

	public String getUser() {
		return user;
	}

	public String getShare() {
		return share;
	}

	/**
	 * HOME always returns to the connection root.
	 */
	public void browseTo(int position) {
		if (position == HOME)
			browse(rootDir);
		else
			browse(adapter.getItem(position));
	}

	public void browseTo(String path) {
		try {
			// Reuses the root's credentials; a rejected URL shows the path as a message.
			CBSmbFile smb = new CBSmbFile(new SmbFile("smb:/" + path + "/", (NtlmPasswordAuthentication) rootDir.getSmbFile().getPrincipal()));
			browse(smb);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			browseListener.showMessage(path);
		}
	}

	/**
	 * Only a CBSmbFile that exists and is readable is listed. A readable non-directory returns
	 * false with no message, and a listing error leaves currentDir unchanged.
	 */
	private boolean browse(CBItem item) {
		CBItem[] files;
		boolean result = false;
		if (item instanceof CBSmbFile && item.exists() && item.canRead()) {
			if (item.isDirectory()) {
				try {
					files = item.listFiles();
					if (files == null)
						return result;
				} catch (ExplorerException e) {
					e.printStackTrace();
					browseListener.showMessage("Couldn't read " + item.getAbsolutePath());
					return result;
				}
				currentDir = (CBSmbFile) item;
				fill(files);
				result = true;
			}
		} else {
			browseListener.showMessage(item.getAbsolutePath());
		}
		return result;
	}

	private void fill(CBItem[] files) {
		ArrayList<CBItem> content = new ArrayList<CBItem>();

		content.addAll(Arrays.asList(files));

		browseListener.browseComplete(this, content);
	}

	public boolean upOneLevel() {
		if (!currentDir.getName().equals(name) && currentDir.getParentFile() != null) {
			return browse(currentDir.getParentFile());
		}
		return false;
	}

	public void delete(int position) {
		// Items are read from the adapter now, before the delete thread starts.
		currentWork.start(new DeleteThread(new CBItem[] { adapter.getItem(position) }));
	}

	public void delete(int[] positions) {
		CBItem[] toDelete = new CBItem[positions.length];
		int len = positions.length;

		for (int i = 0; i < len; i++)
			toDelete[i] = adapter.getItem(positions[i]);

		currentWork.start(new DeleteThread(toDelete));
	}

	public void paste(final int dest) {
		pasteDelayed(dest, 0);
	}

	/**
	 * CURRENT_DIR selects currentDir as the target, otherwise the adapter item. The clipboard is
	 * cleared whichever action ran.
	 */
	public void pasteDelayed(int dest, int delay) {
		if (cb.hasData()) {
			// action 1 is copy, action 0 is cut
			if (cb.getAction() == ClipBoard.COPY)
				currentWork.start(new CopyThread(cb.getData(),
						dest == CURRENT_DIR ? currentDir : adapter.getItem(dest), delay));
			else if (cb.getAction() == ClipBoard.CUT)
				currentWork.start(new MoveThread(cb.getData(),
						dest == CURRENT_DIR ? currentDir : adapter.getItem(dest), delay));
			cb.setData(null);
		}
	}

	public boolean rename(int id, String newName) throws ExplorerException {
		boolean result = adapter.getItem(id).renameTo(
				adapter.getItem(id).getParent() + "/" + newName);
		if (result) {
			adapter.notifyDataSetChanged();
		}
		return result;
	}

	public boolean isDirectory(int id) {
		return adapter.getItem(id).isDirectory();
	}

	public void rebrowse() {
	}

	public String getDirName() {
		return currentDir.getName();
	}

	public String getAbsolutePath() {
		return currentDir.getAbsolutePath();
	}

	public String getCurrentDir() {
		return currentDir.getAbsolutePath();
	}

	public String getAbsolutePath(int position) {
		return adapter.getItem(position).getAbsolutePath();
	}

	public void disconnect() {
	}

	/**
	 * Only drops the references to the adapter and listeners.
	 */
	public void onClose() {
		adapter = null;
		browseListener = null;
		stateListener = null;
	}

	public void openFile(int position, FileOpener fo) {
		CBSmbFile file = (CBSmbFile) adapter.getItem(position);
		if (Streamer.isStreamMedia(file.getName())) {
			try {
				Streamer streamer = Streamer.getInstance();
				streamer.setStreamSrc(
						new SmbFileInputStream(file.getSmbFile()),
						file.length());

				// A name without "." gives lastIndexOf -1, so the whole name is used as the
				// extension.
				String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				fo.stream("http://127.0.0.1:" + Streamer.PORT + "/" + file.getAbsolutePath(), mime);
			} catch (SmbException e) {
				// On these errors the failure is only printed and fo is never called.
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		} else {
			fo.openFile(file);
		}
	}
	
	public void prepareContextMenu(ContextMenu menu, int position) {
		menu.hideRow(R.id.context_menu_extract_row);
		menu.hideRow(R.id.context_menu_encryption_row);
		menu.toggleItem(R.id.context_menu_send, false);
		menu.toggleItem(R.id.context_menu_archive, false);

		// A negative position means several items are selected.
		if (position < 0) {
			menu.hideRow(R.id.context_menu_open_send_row);
			menu.setTitle("Multiple items");
		} else {
			CBSmbFile f = (CBSmbFile) adapter.getItem(position);
			menu.setTitle(f.getName());
			if (f.isDirectory()) {
				menu.hideRow(R.id.context_menu_open_send_row);
			}
		}
	}

	public String getFileName(int position) {
		return adapter.getItem(position).getName();
	}

	public CBItem getFileInstance(String path, CBItem item) {
		CBSmbFile result = null;
		try {
			result = new CBSmbFile(new SmbFile("smb://" + path + "/", (NtlmPasswordAuthentication) rootDir.getSmbFile().getPrincipal()));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Matches on server and user only, so bookmarks for different shares of the same login count
	 * as equal.
	 */
	public boolean bookmarkEquals(Bookmark bookmark) {
		boolean result = false;
		if (bookmark instanceof SMBBookmark) {
			SMBBookmark b = (SMBBookmark) bookmark;
			if (b.getServer().equals(name) && b.getUser().equals(user)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean isFast() {
		return true;
	}

	@Override
	public ExplorerFileInfo getFileInfo(int position) {
		ExplorerFileInfo info = new ExplorerFileInfo();
		CBItem f;
		if (position == CURRENT_DIR)
			f = currentDir;
		else
			f = adapter.getItem(position);

		info.primaryInfo.put("Location", f.getParent());
		info.primaryInfo.put("Type", Utils.getExtension(f));
		info.primaryInfo.put("Last modified", Utils.getFormattedDate(f.lastModified()));

		if (f.isFile()) {
			info.size = f.length();
			info.primaryInfo.put("Size", Utils.getSize(f.length()));
		} else {
			info.primaryInfo.put("Size", null);
		}

		info.canRead = f.canRead();
		info.canWrite = f.canWrite();
		info.isHidden = f.isHidden();

		return info;
	}

	@Override
	public ExplorerFileInfo getFilesInfo(int[] positions) {
		ExplorerFileInfo info = new ExplorerFileInfo();
		CBItem f = adapter.getItem(positions[0]);

		info.primaryInfo.put("Location", f.getParent());

		return info;
	}

	@Override
	public CBItem getCurrentDirObj() {
		return currentDir;
	}

	@Override
	public boolean instanceEquals(Explorer e) {
		return e instanceof SMBExplorer;
	}
}
