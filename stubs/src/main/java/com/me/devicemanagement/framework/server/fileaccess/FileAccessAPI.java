// Stand-in for the host server: file access on the local disk, with the paths as given.
package com.me.devicemanagement.framework.server.fileaccess;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAccessAPI {

    private static final Logger LOGGER = Logger.getLogger(FileAccessAPI.class.getName());

    public boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    public boolean isDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    public boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    /** Creates the folder and its parents; true when the folder exists afterwards. */
    public boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    public boolean createNewFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return file.createNewFile();
    }

    /** Deletes a folder with its content (or a single file); true when nothing is left at the path. */
    public boolean deleteDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        return FileUtils.deleteQuietly(file) || !file.exists();
    }

    public boolean forceDeleteDirectory(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
        return !file.exists();
    }

    public boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    public boolean copyDirectory(String source, String destination) throws IOException {
        FileUtils.copyDirectory(new File(source), new File(destination));
        return true;
    }

    public boolean copyFile(String source, String destination) throws IOException {
        FileUtils.copyFile(new File(source), new File(destination));
        return true;
    }

    /** Copies the file; false (logged) when the copy fails. */
    public boolean copyFileWithResponse(String source, String destination) {
        try {
            FileUtils.copyFile(new File(source), new File(destination));
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not copy " + source + " to " + destination, e);
            return false;
        }
    }

    public boolean moveFile(String source, String destination, CopyOption[] options) throws IOException {
        File target = new File(destination);
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.move(new File(source).toPath(), target.toPath(), options == null ? new CopyOption[0] : options);
        return target.exists();
    }

    /** Renames (moves) a file or folder; false when the source is missing or the move fails. */
    public boolean renameFolder(String source, String destination) {
        File from = new File(source);
        if (!from.exists()) {
            return false;
        }
        try {
            Files.move(from.toPath(), new File(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not rename " + source + " to " + destination, e);
            return false;
        }
    }

    /**
     * Paths of all files under the folder, walking sub-folders; when given, only files whose name
     * contains nameFilter and ends with "." + extension are listed. Empty for a missing folder.
     */
    public ArrayList<String> getAllFilesList(String directory, String nameFilter, String extension) {
        ArrayList<String> files = new ArrayList<>();
        FileFilter filter = file -> (nameFilter == null || file.getName().contains(nameFilter))
                && (extension == null || file.getName().toLowerCase().endsWith("." + extension.toLowerCase()));
        collectFiles(new File(directory), filter, files);
        return files;
    }

    private void collectFiles(File dir, FileFilter filter, ArrayList<String> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, filter, files);
            } else if (filter.accept(child)) {
                files.add(child.getPath());
            }
        }
    }

    public String getCanonicalPath(String path) throws IOException {
        return new File(path).getCanonicalPath();
    }

    public String getFileName(String path) {
        return new File(path).getName();
    }

    public long getFileSize(String path) {
        File file = new File(path);
        return file.isDirectory() ? FileUtils.sizeOfDirectory(file) : file.length();
    }

    public InputStream readFile(String path) throws IOException {
        return new FileInputStream(path);
    }

    public String readFileIntoString(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Writes the bytes to the file, creating its folder; an existing file is replaced. */
    public void writeFile(String path, byte[] content) throws IOException {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.write(file.toPath(), content);
    }

    /** An output stream on the file (folder created), handed back under the key "outputstream". */
    public HashMap getOutputStream(String path) throws IOException {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        HashMap streamMap = new HashMap();
        streamMap.put("outputstream", out);
        return streamMap;
    }
}
