/*
 * Callback reporting the list position of a file item the user clicked.
 */
package com.evberel.helper.listeners;

public interface FileSelectItemClickListener {
	void onFileItemClick(int filePos);
}
