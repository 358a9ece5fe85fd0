/*
 * Lets download tasks read an item's URL and record where its file was saved.
 */
package com.evdeto.general.network;

public interface IDownloadable {
	public String getRemotePath();
	public void setLocalPath(String localPath);
}
