/*
 * Drives one SFTP connection for the file explorer: connect() starts a worker thread that may
 * decrypt the stored password, opens a JSch session and an "sftp" channel, and records the
 * starting directory. Later browsing runs on BrowseThread, which lists currentDir and hands
 * SFTPFile entries to the BrowseListener; copy, move and delete jobs are passed to currentWork.
 * The client channel, session and currentDir are shared by the worker threads and the UI-side
 * calls, so every file operation needs connect() to have succeeded first. MyUserInfo answers
 * JSch's prompts by blocking its thread until the listener's input callback wakes it.
 */
package pl.lorratec.explorer.SFTPExplorer;

import android.content.res.Resources;
import android.util.Log;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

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
import pl.lorratec.explorer.util.Utils;

public class SFTPExplorer extends Explorer {
	private ChannelSftp client;
	private Session session;
	private String host;
	private int port;
	private String usr;
	private String pass;
	
	private String currentDir;
	private Thread browseThread;
	private String short_name;
	private String path;
	
	
	public SFTPExplorer(int startPanel, int listItemResId, BrowseListener l, OnCloseListener cl) {
		super(startPanel, listItemResId, l, cl);
		iconResId = R.drawable.sftp;
	}
	
	/**
	 * Returns at once; success or failure reaches l from the worker thread. short_name is set on
	 * the caller's thread after that thread starts, so "u" on "box.lan" gives "u@box".
	 */
	public void connect(String server,int port,final String user,final String pass,String path,final ConnectionListener l) {
		this.host = server;
		this.port = port;
		this.usr = user;
		this.pass = pass;
		this.path = path;
		// Raised here, before the worker starts, so the UI shows progress while the connection is
		// made.
		browseListener.browseStarted(SFTPExplorer.this);
		
		new Thread() {
			public void run() {
				Resources r = SolidExplorerApplication.getAppContext().getResources();
				try {	
					
					// Inside the thread, pass here and below means the method parameter, the
					// stored form, while SFTPExplorer.this.pass gets the decrypted result.
					if (pass != null && pass.length() > 0) {
						GlobalSecurity gs = GlobalSecurity.getInstance();
						SFTPExplorer.this.pass = gs.decrypt(pass,new GlobalSecurity.GlobalSecurityInterface() {
							// Written by the input callback and read by the waiting worker, both
							// under lock.
							String passwd;
							Object lock = new Object();
							@Override
							public String getPassword() {
								synchronized (lock) {
									browseListener.requestInput("Enter the global password",new BrowseListener.ResultReceiver() {
										public void result(boolean result, String input) {
											synchronized (lock) {
												passwd = input;
												lock.notify();
											}
										}
									});
									
									// The wait releases lock, so the callback can enter its own
									// synchronized block and notify.
									try { lock.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
								}
								return passwd;
							}

							@Override
							public String createPassword() {
								synchronized (lock) {
									browseListener.requestInput("Enter the new global password",new BrowseListener.ResultReceiver() {
										public void result(boolean result, String input) {
											synchronized (lock) {
												passwd = input;
												lock.notify();
											}
										}
									});
									
									try { lock.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
								}
								return passwd;
							}
							
						});
					}
					
					JSch jsch = new JSch();
					session = jsch.getSession(usr, host,port);
					
					// A null parameter means no stored password, so only keyboard-interactive
					// login is offered and MyUserInfo asks the user for each prompt.
					if(pass == null){
						session.setConfig("PreferredAuthentications","keyboard-interactive");
						session.setUserInfo(new MyUserInfo());
			        } else {
			        	
				        session.setUserInfo(new MyUserInfo());
						// Uses the decrypted field, not the stored parameter.
						session.setPassword(SFTPExplorer.this.pass);
			        }
					
			        session.connect();
			        // The channel can be opened only once the session is connected; every later
			        // browse and file call uses client.
			        client = (ChannelSftp) session.openChannel("sftp");
			        client.connect();
	
			        
			        // The bookmark's remote path, when given, is the starting directory; otherwise the
			        // server's starting working directory becomes currentDir.
			        if (path != null && path.length() > 0) client.cd(path);
			        currentDir = client.pwd();
			        l.connectionSuccess(SFTPExplorer.this);
				} catch(IOException e) {
					e.printStackTrace();
					l.connectionFailed(SFTPExplorer.this,r.getString(R.string.Unable_to_connect_to).replace("%", host));
				} catch (JSchException e) {
					l.connectionFailed(SFTPExplorer.this,r.getString(R.string.Unable_to_connect_to).replace("%", host));
					e.printStackTrace();
				} catch (SftpException e) {
					l.connectionFailed(SFTPExplorer.this,r.getString(R.string.Unable_to_connect_to).replace("%", host));
					e.printStackTrace();
				} catch (GlobalSecurity.InvalidPasswordException e){
					l.connectionFailed(SFTPExplorer.this,r.getString(R.string.Invalid_global_password));
				}
			};
		}.start();

		
		int dot = server.indexOf('.');
		short_name = user + "@" + (dot == -1 ? server : server.substring(0,dot));
	}

	public String getServer() {
		return host;
	}
	
	public String getUser() {
		return usr;
	}
	
	public int getPort(){
		return port;
	}
	
	/**
	 * Strips the short_name prefix from a displayed path. "u@box/var/log" gives "/var/log", and
	 * short_name alone (or the path bar's head crumb "/u@box") means the root.
	 */
	public void browseTo(String directory) {
		browse(
				directory.equals(short_name) || directory.equals("/"+short_name) ? "/"
				: directory.substring(directory.indexOf(short_name)+short_name.length())
				);
	}
	
	/**
	 * CURRENT_DIR reloads currentDir; any other position opens the adapter item at that position
	 * by its remote path.
	 */
	public void browseTo(int position) {
		if (position == CURRENT_DIR) { 
			browse(currentDir);
		} else {
			CBItem f = adapter.getItem(position);
			browse(f.getAbsolutePath());
		}
	}
	
	
	/**
	 * Runs the listing on a new BrowseThread when no listing is running; while one is alive it is
	 * interrupted instead, and that run then reports browseInterrupted. Always returns false.
	 */
	private boolean browse(final String name) {
		if (browseThread != null && browseThread.isAlive()) {
			browseThread.interrupt();
		} else {
			browseThread = new BrowseThread(name);
			
			browseThread.start();
		}
		return false;
	}

	
	/**
	 * Returns false at the root; otherwise the parent listing is started asynchronously, so
	 * currentDir changes only when it finishes.
	 */
	public boolean upOneLevel() {
		boolean moved = false;
		if (!currentDir.equals("/")) {
			// Get directory before the last one
			int slashIndex = currentDir.lastIndexOf("/");
			// /dir is a special case
			if (slashIndex == 0) slashIndex = 1;
			// "/var/log" has its last slash at 4 and gives "/var"; "/var" has it at 0, raised to
			// 1, giving "/".
			String newDir = currentDir.substring(0, slashIndex);
			
			browse(newDir);
			moved = true;
		}
		return moved;
	}
	
	public void delete(int position) {
		currentWork.start(new DeleteThread(new CBItem[] { adapter.getItem(position) }));
	}
	
	public void delete(int[] positions) {
		CBItem[] files = new SFTPFile[positions.length];
		
		for (int i = 0; i < positions.length; i++) {
			files[i] = adapter.getItem(positions[i]);
		}
		
		currentWork.start(new DeleteThread(files));
	}
	
	public void paste(int position) {
		pasteDelayed(position, 0);
	}
	
	/**
	 * Target is currentDir for CURRENT_DIR, or else the child of currentDir named by the item at
	 * id; milis is passed through to the copy or move job. The clipboard is emptied once a job has
	 * been started.
	 */
	public void pasteDelayed(int id, int milis) {
		if (cb.hasData()) {
			SFTPFile dst = new SFTPFile(client,id == CURRENT_DIR ? currentDir : currentDir + "/" + adapter.getItem(id).getName());

			if (cb.getAction() == ClipBoard.COPY) {
				currentWork.start(new CopyThread(cb.getData(),dst,milis));
			} else if (cb.getAction() == ClipBoard.CUT) {
				currentWork.start(new MoveThread(cb.getData(),dst,milis));
			}
			
			cb.setData(null);
		}
	}
	
	public boolean rename(int position, String newName) throws ExplorerException {
		// The new path is always built from currentDir, so the item is renamed within the
		// directory being shown.
		return adapter.getItem(position).renameTo(currentDir+"/"+newName);
	}
	
	public boolean isDirectory(int position) {
		return adapter.getItem(position).isDirectory();
	}
	
	public void rebrowse() {
	}
	
	public String getDirName() {
		// "/var/log" gives "log"; the root "/" gives an empty string.
		return currentDir.substring(currentDir.lastIndexOf("/")+1);
	}
	
	public String getAbsolutePath() {
		// Gives the displayed form, e.g. "u@box/var/log", which browseTo(String) turns back into a
		// remote path.
		return short_name+currentDir;
	}
	
	public String getCurrentDir() {
		return currentDir;
	}
	
	public String getAbsolutePath(int position) {
		return getAbsolutePath()+"/"+adapter.getItem(position).getName();
	}
	
	/**
	 * Ends the SFTP channel and the SSH session.
	 */
	protected void onClose() {
		client.exit();
		session.disconnect();
	}

	/**
	 * Matches on host, user and port only, so bookmarks of the same server with different paths
	 * count as equal.
	 */
	public boolean bookmarkEquals(Bookmark b) {
		boolean same = false;
		if (b instanceof SFTPBookmark) {
			SFTPBookmark book = (SFTPBookmark) b;
			if (book.getServer().equals(host) && book.getUsr().equals(usr) && book.getPort() == port) same = true;
		}
		return same;
	}
	
	public void openFile(int position, final FileOpener fo) {
		fo.openFile(adapter.getItem(position));
	}


	public void prepareContextMenu(ContextMenu menu, int pos) {
		menu.hideRow(R.id.context_menu_extract_row);
		menu.hideRow(R.id.context_menu_encryption_row);
		menu.hideRow(R.id.context_menu_open_bg_bookmark_row);
		menu.toggleItem(R.id.context_menu_send, false);
		menu.toggleItem(R.id.context_menu_archive, false);

				
		// A negative pos stands for a multi-item selection, which gets a generic title and no
		// open/send row.
		if (pos < 0) {
			menu.setTitle("Multiple items");
			menu.hideRow(R.id.context_menu_open_send_row);
		} else {
			SFTPFile f = (SFTPFile) adapter.getItem(pos); 
			menu.setTitle(f.getName());
			if (f.isDirectory()) {
				menu.hideRow(R.id.context_menu_open_send_row);
			}
		}
		
	}
	
	public String getFileName(int position) {
		return adapter.getItem(position).getName();
	}

	
	public CBItem getFileInstance(String absPath, CBItem param) {
		return new SFTPFile(client, absPath);
	}

	
	public boolean isFast() {
		return false;
	}
	
	public CBItem getCurrentDirObj() {
		return null;
	}

	
	public ExplorerFileInfo getFileInfo(int position) {
		ExplorerFileInfo i = new ExplorerFileInfo();
		CBItem f = adapter.getItem(position);
		i.primaryInfo.put("Location",f.getParent());
		i.primaryInfo.put("Type",Utils.getExtension(f));
		i.primaryInfo.put("Last modified",Utils.getFormattedDate(f.lastModified()));
		
		if (f.isFile()){
			i.size = f.length();
			i.primaryInfo.put("Size",Utils.getSize(f.length()));
		}
		else
			i.primaryInfo.put("Size",null);
	
			
		i.canRead = f.canRead();
		i.canWrite = f.canWrite();
		i.isHidden = f.isHidden();
		
		return i;
	}
	
	/**
	 * Only the location of the first selected item is filled in.
	 */
	public ExplorerFileInfo getFilesInfo(int[] positions) {
		ExplorerFileInfo i = new ExplorerFileInfo();
		CBItem f = adapter.getItem(positions[0]);
		i.primaryInfo.put("Location",f.getParent());
		return i;
	}
	
	public boolean instanceEquals(Explorer e) {
		return e instanceof SFTPExplorer;
	}

	
	/**
	 * Lists one directory on the shared channel: cd to dir, ls ".", then either delivers the
	 * entries or reports an interruption.
	 */
	public class BrowseThread extends Thread {
		private String dir;
		
		public BrowseThread(String dir) {
			this.dir = dir;
		}
		
		public void run() {
			browseListener.browseStarted(SFTPExplorer.this);
	
			Log.d("Explorer","Browse started");
			try {
				Log.d("Explorer","cd");
				client.cd(this.dir);
				Log.d("Explorer","ls");
				Vector v = client.ls(".");
				Log.d("Explorer","filling");
				// Thread.interrupted() also clears the flag; a listing cut short leaves currentDir
				// unchanged.
				if (!Thread.interrupted()) {
					currentDir = dir;
					ArrayList<CBItem> l = new ArrayList<CBItem>();
					for (int i = 0; i < v.size(); i++) {
						ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) v.elementAt(i);
						
						// The "." and ".." entries are dropped, so the adapter shows only real
						// children.
						if(!e.getFilename().equals(".") && !e.getFilename().equals(".."))
							l.add(new SFTPFile(client,e,currentDir));
					}
					
					browseListener.browseComplete(SFTPExplorer.this,l);
				}
				else {
					Log.d("Explorer","Interrupted");
					browseListener.browseInterrupted(SFTPExplorer.this);
				}
			} catch (SftpException e) {
				browseListener.browseInterrupted(SFTPExplorer.this);
				browseListener.showMessage(dir);
				e.printStackTrace();
			} 
			
		
		}
	}
		
	/**
	 * Lets JSch ask the user for credentials and confirmations; each prompt method runs on the
	 * connecting thread and waits on lock until the listener's callback notifies it.
	 */
	private class MyUserInfo implements UserInfo, UIKeyboardInteractive{
	    private String passPhrase; 
	    private boolean userReply;
	    private Object lock = new Object();
	   
	    public String getPassphrase(){ return passPhrase; }
	    /**
	     * Returns the outer field, the decrypted or typed password.
	     */
	    public String getPassword(){ return pass; }
	    /**
	     * Asks only when no password is known; returns false if the wait is interrupted or the
	     * user supplied none.
	     */
	    public boolean promptPassword(String message) {
	      boolean ok = true;
	      
	      if (pass == null) {
	    	  browseListener.requestInput(message, new BrowseListener.ResultReceiver() {
					public void result(boolean result, String input) {
						SFTPExplorer.this.pass = input;
						synchronized (lock) {
							lock.notify();
						}
					}
				});
	    	 
	    	  synchronized (lock) {
	    		  try { lock.wait(); } catch (InterruptedException e) { 
	    			  return false;
	    		  }
	    	  }
	    	  
	    	  if(pass == null) ok=false;
	      }
	      
	      return ok;
	    }
	    
	    
		/**
		 * Returns true only when a passphrase came back from the listener; an interrupted wait
		 * gives false.
		 */
		public boolean promptPassphrase(String message){
	      boolean ok = false;
	      
	      browseListener.requestInput(message, new BrowseListener.ResultReceiver() {
				public void result(boolean result, String input) {
					MyUserInfo.this.passPhrase = input;
					synchronized (lock) {
						lock.notify();
					}
				}
			});
	      
	      synchronized (lock) {
	    	  try { lock.wait(); } catch (InterruptedException e) { 
	    		  return ok;
	    	  }
	      }
	      
	      if(passPhrase != null){
		  	  ok = true;
	      }
	      return ok;
	    }
		
	    /**
	     * Returns the boolean the user picked; an interrupted wait counts as no.
	     */
	    public boolean promptYesNo(String message){
	      boolean ok = false;
	      
	      browseListener.askUser(message, new BrowseListener.ResultReceiver() {
				public void result(boolean result, String input) {
					MyUserInfo.this.userReply = result;
					synchronized (lock) {
						lock.notify();
					}
				}
			});
	      
	      synchronized (lock) {
	    	  try { lock.wait(); } catch (InterruptedException e) { 
	    		  return ok;
	    	  }
	      }
	      ok = userReply;
	      
	      return ok;
	    }
	    
	    public void showMessage(String message){
	      SFTPExplorer.this.browseListener.showMessage(message);
	    }
	    
	    /**
	     * Asks each prompt in order and collects replies by index; a declined prompt or an
	     * interrupted wait returns null, which ends the exchange without answers.
	     */
	    public String[] promptKeyboardInteractive(String destination,
		                                      String name,
		                                      String instruction,
		                                      final String[] prompt,
		                                      boolean[] echo){
			
		  final String[] replies = new String[prompt.length];
		  for(int i=0; i<prompt.length; i++){			
		    final int pos = i;
			browseListener.requestInput(prompt[i], new BrowseListener.ResultReceiver() {		
				public void result(boolean result, String input) {
					replies[pos] = input;
					MyUserInfo.this.userReply = result;
					synchronized (lock) {
						lock.notify();
					}
				}
			});
		
			synchronized (lock) {
				try { lock.wait(); } catch (InterruptedException e) { 
		    		  return null;
		    	}
			}
			if (!userReply) { 
				return null;
			}
		  }
		   return replies;
	}
}

}
