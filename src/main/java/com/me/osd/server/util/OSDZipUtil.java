/*
 * Runs a separate Java process from the installation's bundled runtime to zip drivers described by
 * a JSON string. It returns the process's standard output as text and turns any standard error
 * output into an exception.
 */
package com.me.osd.server.util;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringJoiner;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;

public class OSDZipUtil {

  private static OSDZipUtil osdZipUtil = null;
  private Logger osdLogger;

  public OSDZipUtil() {
    osdLogger = Logger.getLogger("OSDLogger");
  }

  public static synchronized OSDZipUtil getInstance() {
    if (osdZipUtil == null) {
      osdZipUtil = new OSDZipUtil();
    }
    return osdZipUtil;
  }
  
  /**
   * The JSON string is passed as one argument, and the two jars are joined with ";", the Windows
   * path separator, which matches the java.exe path. Stdin is closed at once because the child
   * gets no input.
   */
  public String createZipFileByExecJar(String jsonArrayString) throws Exception { 
    String serverHomePath = SyMUtil.getInstallationDir();
    String execJarPath = serverHomePath + File.separator + "lib" + File.separator + "OSDeployerZip.jar";
    String jsonJarPath = serverHomePath + File.separator + "lib" + File.separator + "json.jar";
    String mainClassPath = "com.me.osd.server.zipper.ZipperMain";
    String javaExePath = serverHomePath + File.separator + "jre" + File.separator + "bin" + File.separator + "java.exe";
    String[] executableCmd = new String[]{javaExePath, "-cp", execJarPath+";"+jsonJarPath, mainClassPath, jsonArrayString};
    final Process powerShellProcess = Runtime.getRuntime().exec(executableCmd);
    powerShellProcess.getOutputStream().close();
    // Stdout is drained on a separate thread while stderr is read, so neither pipe can fill and
    // block both processes.
    FutureTask<String> outputTask = new FutureTask<>(() -> getoutput(powerShellProcess));
    new Thread(outputTask).start();
    processErrorStream(powerShellProcess.getErrorStream());
    // Blocks until stdout reaches end of stream. If stderr had text, this line is never reached
    // because processErrorStream has already thrown.
    String output = outputTask.get();
    return output;
  }
  
  /**
   * Joins the lines with "\n" after readLine strips the line endings, so output "a\r\nb\n" returns
   * "a\nb".
   */
  private String getoutput(Process powerShellProcess) throws IOException {
    String line;
    StringJoiner result = new StringJoiner("\n");
    BufferedReader stdout = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));
    while ((line = stdout.readLine()) != null) {
      result.add(line);
    }
    stdout.close();
    return result.toString();
  }

  /**
   * Reads stderr to its end on the calling thread. Any text at all, even a warning, becomes an
   * Exception carrying every line.
   */
  private void processErrorStream(InputStream errorStream) throws Exception {
    String line;
    BufferedReader stderr = new BufferedReader(new InputStreamReader(errorStream));
    StringJoiner error = new StringJoiner("\n");
    while ((line = stderr.readLine()) != null) {
      error.add(line);
    }
    stderr.close();
    String errorString;
    if (error != null && !"".equals(errorString = error.toString())) {
      throw new Exception("Exception while ziping/compressing drivers " + errorString);
    }
  }
}
