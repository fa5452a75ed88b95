/*
 * Interface through which the program obtains a cache directory and the paths of its configuration
 * and state files.
 */
package io.obnetro.gomobile.android;

public interface PlatformFiles {
  String cacheDir();
  String configurationFilePath();
  String stateFilePath();
}
