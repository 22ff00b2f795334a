package com.braroria.base.utils;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.Charset;

public class PathUtils {

  /**
   * Reads the first line of the file and trims the result of excess whitespace.
   *
   * @param filename name of the file we're reading
   * @return first line
   * @throws IOException
   */
  public static final String readFirstLine(String filename)
       throws IOException {
      // Decoded as UTF-8. Surrounding whitespace, including a trailing carriage return, is
      // removed.
      String line = Files.readFirstLine(new File(filename), Charset.forName("UTF-8"));
      return line == null ? null : line.trim();
  }

  /**
   * Pushes data to a file atomically by doing the following:
   * - create a temporary file in the same directory and set its permissions
   * - write bytes to the temporary file
   * - rename the temporary file to the final file name
   *
   * @param bytes data to write to the file
   * @param fileName the full path of the file to update
   * @param permissionString chmod mode applied to the temporary file before data is written to it
   * @throws IOException if an exception occurs while performing any of the operations
   */
  public static void writeBytesAtomicallyToFile(byte[] bytes, String fileName, String permissionString) 
          throws IOException {
      String temporaryFileName = null;
      try {
          File fileToUpdate = new File(fileName);
          File parentDirectory = fileToUpdate.getAbsoluteFile().getParentFile();

          // Missing parent directories are created first. If that fails, the method aborts before
          // any temporary file exists.
          if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
              throw new IOException("Failed to create parent directory " + parentDirectory.getAbsolutePath());
          }

          // create a temporary file in the given directory
          File tempFile = new File(parentDirectory,
                  String.format("%s.%d.tmp", fileToUpdate.getName(), System.nanoTime()));
          // Recorded before createNewFile so the finally block can remove the file after any later
          // failure. Example name: "app.conf.123456789.tmp". Keeping it in the same directory
          // keeps the rename on one filesystem.
          temporaryFileName = tempFile.getAbsolutePath();
          // createNewFile fails if the name already exists, so an existing file is never written
          // into.
          if (!tempFile.createNewFile()) {
              throw new IOException(String.format("Temporary file %s already exists.", temporaryFileName));
          }

          // get the process that will set the temporary file permissions 
          Process cmdProcess = Runtime.getRuntime().exec(new String[] {"chmod", permissionString, temporaryFileName});

          // wait to finish setting the file permissions on the temporary file
          try {
              // Permissions are applied before any bytes are written, so the data never sits in a
              // file with the default mode. A nonzero chmod exit aborts the write.
              int returnCode = cmdProcess.waitFor();
              if (returnCode != 0) {
                  throw new IOException("chmod of temporary file exited with error code " + returnCode);
              }
          } catch (InterruptedException e) {
              // the thread was interrupted while waiting
              throw new InterruptedIOException("Interrupted while waiting for chmod command");
          }

          // write bytes
          FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
          try {
              fileOutputStream.write(bytes);
          } finally {
              fileOutputStream.close();
          }

          // rename
          if (!tempFile.renameTo(fileToUpdate)) {
              throw new IOException("Failed to rename temporary file to " + fileName);
          }

      // clean up
      } finally {
          // After a successful rename the temporary path no longer exists, so this only deletes
          // leftovers from a failed step.
          if (temporaryFileName != null) {
              File filePrivate = new File(temporaryFileName);
              if (filePrivate.exists()) {
                  filePrivate.delete();
              }
          }
      }
  }

  /**
   * Returns the roots of the current process. If the process is from a jar the jar name is
   * returned, otherwise the class name is derived from current stack.
   *
   * @return executable name based on the exec or class name
   */
  public static String getExecutionRoot() {
    String s;
    // Resource path of this class, e.g. "com/braroria/base/utils/PathUtils.class".
    String theClass = PathUtils.class.getName().replace(".", "/") + ".class";
    URL dirURL = PathUtils.class.getClassLoader().getResource(theClass);
    String path = dirURL.getPath();
    int indx = path.indexOf("!");
    if (dirURL.getProtocol().equals("jar") && indx > 0) {
      // A jar URL path looks like "file:/opt/app/x.jar!/com/...". Removing the first five
      // characters ("file:") and everything from "!" leaves the jar path.
      path = path.substring(5, indx);
      String justTheExec = path.substring(path.lastIndexOf(File.separatorChar) + 1);
      // Example: "mytool-1.0-jar-with-deps.jar" gives dash = 9. The prefix "mytool-1." is then cut
      // at its last "-", leaving "mytool".
      int dash = justTheExec.indexOf("-jar-") - 1;
      int dot = justTheExec.indexOf(".jar");
      if (dash > 0) {
        s = justTheExec.substring(0, dash);
        int version = s.lastIndexOf("-");
        if (version > 0) {
          s = s.substring(0, version);
        }
      } else if (dot > 0) {
        s = justTheExec.substring(0, dot);
      } else {
        s = justTheExec;
      }
    } else {
      // Outside a jar, the simple name of the outermost frame's class on the current thread is
      // used. On the main thread this is the class whose main method started it.
      StackTraceElement[] ste = Thread.currentThread().getStackTrace();
      String className = ste[ste.length - 1].getClassName();
      className = className.substring(className.lastIndexOf('.') + 1);
      s = className;
    }

    return s;
  }
}
