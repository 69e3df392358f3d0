/*
 * Contract for creating a cloud bookmark, either inside the app with a callback or through an
 * outside flow. The outside flow's result is fetched later, either directly or through a callback.
 */
package pl.lorratec.explorer.cloud;

public interface CloudManager{
	public boolean isCreatedOutside();
	public boolean deliversResultAsync();
	
	public void createBookmark();
	public void createBookmark(ResultReceiver rb);
	public CloudBookmark getResult();
	public void getResult(ResultReceiver rb);
	
	public interface ResultReceiver {
		public void bookmarkCreated(CloudBookmark b);
		public void operationFailed(int errorId);
	}
}
