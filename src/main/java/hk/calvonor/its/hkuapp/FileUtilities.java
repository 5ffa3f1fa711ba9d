package hk.calvonor.its.hkuapp;

import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

public class FileUtilities
{
    // tag for logging
    private static final String LOG_TAG = "FileUtilities";

    // random number generator
    private static Random sRandom = new Random(SystemClock.uptimeMillis());

    private static final String FILENAME_SEQUENCE_SEPARATOR = "-";

    // generate unique filename for a file in dir with name filename
    public static String getUniqueFilename(File dir, String filename)
        throws IOException
    {
        // only the last path component is used, so the file stays in dir
        filename = new File(filename).getName();
        // get file extension
        String extension;
        // Only the last dot splits, so "report.tar.gz" keeps "report.tar" as the name and ".gz" as
        // the extension, and ".profile" has an empty name.
        int extensionIndex = filename.lastIndexOf('.');
        boolean noExtension = extensionIndex < 0;
        if (noExtension) extension = "";
        else {
            extension = filename.substring(extensionIndex);
            filename = filename.substring(0, extensionIndex);
        }
        String path = dir.getPath() + File.separator + filename;
        return chooseUniqueFilename(path, extension);
    }

    /**
     * Prefers the Content-Disposition filename, reduced to its last path component and rejected if
     * empty, "." or "..". Any parsing error falls back to the URL.
     */
    public static String getFilename(URL u, String disposition, String contentType) {
        try {
            Header header = new BasicHeader("Content-Disposition", disposition);
            HeaderElement[] elements = header.getElements();
            if (elements.length > 0) {
                NameValuePair filenameProperty = elements[0].getParameterByName("filename");
                if (filenameProperty != null) {
                    String name = new File(filenameProperty.getValue()).getName();
                    if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) return name;
                }
            }
        } catch (Exception e) {}

        File tempFile = new File(u.getPath());
        if (!tempFile.getName().isEmpty()) {
            return tempFile.getName();
        } else {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
            return "file" + (extension == null ? "" : "." + extension);
        }

    }

    // generate a unique filename under the specified path
    //
    // algorithm:
    // try the base filename (path + extension). if available, use it
    // if not, try path + '-' + sequence number + extension, advancing the
    // sequence number by a growing random step after each taken name
    private static String chooseUniqueFilename(String path,
                                               String extension)
            throws IOException
    {
        // start with no sequence number
        String name = path + extension;

        File nextTry = new File(name);
        if (!nextTry.exists()) return name;

        // by now, sequence number = 1
        path += FILENAME_SEQUENCE_SEPARATOR;
        int sequenceNumber = 1;

        // generate successively larger random steps -- after nine tries at
        // one magnitude, the step range grows tenfold
        for (int increment = 1; increment < 1000000000; increment *= 10) {
            for (int i = 0; i < 9; i++) {
                // get next filename to try
                nextTry = new File(path + sequenceNumber + extension);

                // if available, use it
                if (!nextTry.exists()) return path + sequenceNumber + extension;

                // try the next filename
                sequenceNumber += sRandom.nextInt(increment) + 1;
            }
        }

        // A name is only checked, never created, so another writer can still take it before the
        // caller does.
        throw new IOException("Failed to generate an unused filename on "
                              + "internal download storage");
    }

}
