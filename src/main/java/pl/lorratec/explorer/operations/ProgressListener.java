package pl.lorratec.explorer.operations;

import pl.lorratec.explorer.CBItem;

/**
 * Callbacks an operation sends to its observers. OperationsActivity posts every view update from
 * these to the UI thread.
 */
public abstract class ProgressListener {

	/**
	 * Carries the answer to a fileExists conflict. applyToAll is set from the dialog's "remember"
	 * choice.
	 */
	public static interface ResultReceiver {
		public void postResult(int result, boolean applyToAll);
	}
	
	/**
	 *  Called when operation is started
	 */
	public abstract void operationStarted();
	
	/**
	 * Called before an item is being processed
	 * 
	 * @param object item that is being processed
	 */
	public abstract void currentObject(CBItem object);
	
	/**
	 * 
	 * @param source source item
	 * @param target target item that already exists
	 * @param message message describing the conflict
	 * @param r receiver to notify when answer has been given
	 */
	public abstract void fileExists(CBItem source, CBItem target, String message, ResultReceiver r);
	
	/**
	 * Called when an item is removed
	 * 
	 * @param item item that was removed
	 */
	public abstract void adapterRemove(CBItem item);

	/**
	 * Called when an item is added
	 * 
	 * @param item item that was added
	 */
	public abstract void adapterAdd(CBItem item);
	
	/**
	 * Called before actual operation
	 */
	public abstract void operationPrepare();

	/**
	 * Called while operation is being executed
	 * 
	 * @param total The total size
	 * @param soFar The size processed so far
	 */
	public abstract void operationProgress(long total, long soFar);
	
	/**
	 * Called when the operation has been aborted due to an error
	 *
	 */
	public abstract void operationError(Summary summary);
	
	/**
	 * Called when the operation is completed
	 * 
	 */
	public abstract void operationComplete(Summary summary);

	/**
	 * Reports transfer rate. OperationsActivity shows speed as a size per second and passes eta to
	 * Utils.getFormattedTime.
	 */
	protected abstract void operationProgress(long speed, int eta, int percentage);

}
