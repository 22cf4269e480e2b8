package com.meldelix.sdk.patch;

/**
 * Callbacks raised by the patching process; copy, purge and error callbacks report failure per
 * file or per run rather than throwing.
 */
public interface PatcherListener
{
	/**
	 * Called when copying to the given path has failed.
	 */
	public void onPatchingCopyFailed(String path);

	/**
	 * Called when a file at the given local path is ready for use.
	 */
	public void onPatcherFileReady(String localPath);

	/**
	 * Called when the Patcher is cancelled mid-flight.
	 */
	public void onPatcherCancelled();

	/**
	 * Called when an error has occured during the patching process
	 */
	public void onPatchingError(PatcherError patchingError);

	/**
	 * Called when the patching process is complete.
	 */
	public void onPatchingComplete(int patchSize);

	/**
	 * The progress of the currently patching file
	 */
	public void onPatchingProgressUpdate(String localPath, int current, int total, boolean newFile);

	/**
	 * Signals that patch work previously stored for later application has now been applied.
	 */
	public void onDeferredPatchApplied();

	public void onPurgeFailed(String localPath);
}
