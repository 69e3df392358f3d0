/*
 * Base for explorers that browse a cloud service. It adds only a check of whether the explorer
 * matches a given path, and passes construction straight to Explorer.
 */
package pl.lorratec.explorer.cloud;

import pl.lorratec.explorer.BrowseListener;
import pl.lorratec.explorer.Explorer;

public abstract class CloudExplorer extends Explorer {
	public CloudExplorer(int startPanel, int listItemResId,
			BrowseListener browseListener, Explorer.OnCloseListener onCloseListener) {
		super(startPanel, listItemResId, browseListener, onCloseListener);
	}
	
	public abstract boolean explorerEquals(String path);

}
