package com.evberel.helper.listeners;

/**
 * Receives the position of the clicked thumbnail.
 */
public interface ThumbnailClickListener {

	/**
	 * this event is called if the user clicked on a thumbnail of the
	 * thumbnail list
	 * 
	 * @param position
	 *            of the clicked thumbnail
	 */
	void onItemClick(int position);
}
