/*
 * Opens a remote file through Commons VFS with domain credentials and reads it as a byte stream,
 * retrying access that fails or is slow. The constructor resolves the file and opens fileStream in
 * one step, so read, skip, mark, reset and close work on that stream at once. getNewInputStream
 * swaps in a new stream on the same fileObject. Connection, size and stream-opening retries wait
 * longer on each attempt. Read retries share the readRetry counter, which any successful read sets
 * back to zero.
 */
package com.me.osd.server.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;

public class OSDShareHandler {

  /**
   * Retry cap shared by every retry loop in the class; each loop makes at most 11 attempts, the
   * first plus 10 retries.
   */
  private static final int MAX_RETRY_COUNT = 10;
  private final String remotePath;
  private long readRetry = 0;
  /**
   * Counts only FileNotFoundException retries in getFileObject and is never reset, so it bounds
   * the whole construction.
   */
  private long connectionRetry = 0;
  private final Logger osdLogger = Logger.getLogger("OSDLogger");
  final FileObject fileObject;
  private InputStream fileStream;

  public OSDShareHandler(String remoteFilePath, String domain, String userName, String password) throws InterruptedException {

    this.remotePath = remoteFilePath;
    this.fileObject = getFileObject(remoteFilePath, domain, userName, password);

  }

  /**
   * Resolves the path with the credentials attached to the options, and opens fileStream as a side
   * effect. Only a missing file is retried, by recursion: with connectionRetry at 0, 1 and 2 the
   * waits are 0 ms, 3000 ms and 6000 ms, up to 27000 ms before the tenth retry. The eleventh miss,
   * and any FileSystemException on its first occurrence, leaves as a RuntimeException.
   */
  private FileObject getFileObject(String remoteFilePath, String domain, String userName, String password) throws InterruptedException {
    try {
      // Create a UserAuthenticator with credentials
      UserAuthenticator authenticator = new StaticUserAuthenticator(domain, userName, password);

      FileSystemOptions opts = new FileSystemOptions();
      DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, authenticator);
      final FileObject fileObject = VFS.getManager().resolveFile(remoteFilePath, opts);
      if (!fileObject.exists()) {
        throw new FileNotFoundException("File not found");
      }
      fileStream = fileObject.getContent().getInputStream();
      return fileObject;
    } catch (FileSystemException | FileNotFoundException e) {
      if (e instanceof FileNotFoundException && connectionRetry < MAX_RETRY_COUNT) {
        osdLogger.log(Level.INFO, "FileNotFoundException thrown, initiating retry with count of: {0}", connectionRetry);
        Thread.sleep(connectionRetry * 3000);
        connectionRetry++;
        return getFileObject(remoteFilePath, domain, userName, password);
      } else {
        throw new RuntimeException(e);
      }
    }
  }

  public boolean isFileExists() throws FileSystemException {
    return fileObject.exists();
  }

  /**
   * Retries a FileSystemException up to 10 times. The counter grows before the sleep, so the waits
   * are 3 s, 6 s and so on up to 30 s, 165 s in all, before the eleventh failure is wrapped in a
   * RuntimeException.
   */
  public long getFileSize() throws InterruptedException {
    int currentRetry = 0;
    while (true) {
      try {
        return fileObject.getContent().getSize();
      } catch (final FileSystemException e) {
        if (currentRetry < MAX_RETRY_COUNT) {
          osdLogger.log(Level.INFO, "Exception thrown during accessing of share file size, initiating retry with count of: {0}", currentRetry);
          currentRetry++;
          Thread.sleep(currentRetry * 3000);
        } else {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Points fileStream at a new stream on fileObject, so later reads use that stream. Retry timing
   * is the same as in getFileSize but nothing is logged. Returns this so the call can be chained.
   */
  public OSDShareHandler getNewInputStream() throws InterruptedException {
    int currentRetry = 0;
    while (true) {
      try {
        fileStream = fileObject.getContent().getInputStream();
        break;
      } catch (FileSystemException e) {
        if (currentRetry < MAX_RETRY_COUNT) {
          currentRetry++;
          Thread.sleep(currentRetry * 3000);
        } else {
          throw new RuntimeException(e);
        }
      }
    }
    return this;
  }

  /**
   * On an IOException it waits through checkForRetry and then calls itself on the same stream, so
   * the recursion is at most 10 deep. A success resets the count, which makes the cap a limit on
   * consecutive failures; the two overloads below follow the same pattern.
   */
  public int read() throws IOException {
    try {
      final int bytesRead = fileStream.read();
      resetReadRetry();
      return bytesRead;
    } catch (IOException e) {
      try {
        checkForRetry(e.getMessage());
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
      return read();
    }
  }

  public int read(byte[] bytes) throws IOException {
    try {
      final int bytesRead = fileStream.read(bytes);
      resetReadRetry();
      return bytesRead;
    } 
    catch (IOException e) {
      try {
        checkForRetry(e.getMessage());
      } catch  (Exception ex) {
        throw new RuntimeException(ex);
      }
      return read(bytes);
    } 
  }

  public int read(byte[] bytes, int offset, int length) throws IOException {
    try {
      final int bytesRead = fileStream.read(bytes, offset, length);
      resetReadRetry();
      return bytesRead;
    } 
    catch (IOException e) {
      try {
        checkForRetry(e.getMessage());
      } catch  (Exception ex) {
        throw new RuntimeException(ex);
      }
      return read(bytes, offset, length);
    } 
  }
  
  /**
   * skip, close, mark and reset pass straight to the current fileStream with no retry.
   */
  public long skip(long n) throws IOException {
    return fileStream.skip(n);
  }

  public void close() throws IOException {
	  fileStream.close();
  }

  public synchronized void mark(int readlimit) {
	  fileStream.mark(readlimit);
  }

  public synchronized void reset() throws IOException {
	  fileStream.reset();
  }


  /**
   * Waits readRetry × 50 ms (0 to 500 ms), then throws once readRetry has reached 10, with
   * remotePath prefixed to the message. The read methods wrap that exception in a
   * RuntimeException.
   */
  private void checkForRetry(String errorMessage) throws Exception {
    osdLogger.log(Level.INFO, "Exception thrown during reading of share file, initiating retry with count of: {0}", readRetry);
    Thread.sleep(readRetry * 50);
    if (readRetry >= MAX_RETRY_COUNT) {
      throw new Exception(remotePath + ": " + errorMessage);
    }
    readRetry++;
  }

  private void resetReadRetry() {
    readRetry = 0;
  }

}
