// Stand-in for the host server: gives the uploaded-file access of the web client, reading a multipart part into a local temporary file.
package com.me.devicemanagement.framework.webclient.factory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class WebclientAPIFactoryProvider {

    private static final Logger LOGGER = Logger.getLogger(WebclientAPIFactoryProvider.class.getName());

    public interface FormFileAPI {
        /** The file sent in the named multipart part, or null when the request holds no such file. */
        File getUploadedFile(HttpServletRequest request, String partName);
    }

    private static final FormFileAPI FORM_FILE_API = (request, partName) -> {
        try {
            Part part = request.getPart(partName);
            if (part == null) {
                return null;
            }
            String submitted = part.getSubmittedFileName();
            String fileName = submitted == null || submitted.isEmpty() ? partName : new File(submitted.replace('\\', '/')).getName();
            Path folder = Files.createTempDirectory("upload");
            Path file = folder.resolve(fileName);
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return file.toFile();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No uploaded file in part " + partName, e);
            return null;
        }
    };

    private WebclientAPIFactoryProvider() {
    }

    public static FormFileAPI getFormFileAPI() {
        return FORM_FILE_API;
    }
}
