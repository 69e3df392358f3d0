// Stand-in for the unserved Dropbox SDK: transfer progress callback type (the app passes null).
package com.dropbox.client2;

/**
 * Empty here, unlike the SDK class, which declares an onProgress callback.
 */
public abstract class ProgressListener {
}
