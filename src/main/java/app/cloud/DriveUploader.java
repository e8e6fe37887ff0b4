package app.cloud;

import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Talks to the Drive REST API. Folder lookup and creation go through the Drive client. Resumable
 * uploads use raw HttpURLConnection with the bearer token given to setAccessToken.
 */
public class DriveUploader {
    /**
     * Single-thread {@link Executor} owned by this uploader.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * The Drive service object.
     */
    private final Drive drive;

    private final int retryLimit = 2;

    private String accessToken;

    public DriveUploader(Drive drive) {
        this.drive = drive;
    }

    /**
     * Reads the entire inputStream and returns the output as a ByteArrayOutputStream for further processing.
     * @param inputStream - The InputStream to read.
     * @return - The read data.
     * @throws IOException - For any IO error.
     */
    private ByteArrayOutputStream readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int r;
        while((r = inputStream.read(b)) != -1) {
            bout.write(b, 0, r);
        }
        return bout;
    }

    static public String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Creates a folder on the user's Google Drive account with provided name
     * @param folderName - The name of the folder to be created.
     */
    public String createFolder( String folderName)
            throws IOException {

        // Create metadata
        File fileMetadata = new File()
                .setMimeType(FOLDER_MIME_TYPE)
                .setFolderColorRgb("#eb4034")
                .setName(folderName)
                .setDescription("Created using the Voice Recorder application.");

        // Create a  file metadata in order to make the folder
        File folder = drive.files().create(fileMetadata).execute();

        if (folder == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        return folder.getId();
    }


    /**
     * Starts the resumable upload and returns the Uri to the file
     * @param file The file to upload.
     * @return The Uri of the file to upload to, or null on a bad response.
     */
    public String startResumableUpload(java.io.File file, String parentID) throws IOException {
        // A resumable upload has two phases. This POST sends only the JSON metadata and the
        // declared media size. The bytes follow in uploadChunk PUTs to the session URI this
        // returns.
        URL url = new URL(drive.getRootUrl() + "upload/drive/v3/files?uploadType=resumable");
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setRequestMethod("POST");
        httpConnection.setDoInput(true);
        httpConnection.setDoOutput(true);
        httpConnection.setRequestProperty("Authorization", "Bearer " + accessToken);

        httpConnection.setRequestProperty("X-Upload-Content-Type", "audio/*");
        // Both this header and the Content-Range totals in uploadChunk take their size from
        // file.length(), so the file must not change between the two calls.
        httpConnection.setRequestProperty("X-Upload-Content-Length", String.format(Locale.ENGLISH, "%d", file.length()));

        httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");


        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled again: a"b becomes a\"b. parentID is inserted as it stands.
        String metadata = "{\"name\": " + "\"" + file.getName().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" +
                ", \"parents\": [\"" + parentID + "\"]" +
                "}";

        // This counts the bytes from the same getBytes() that is written below. metadata.length()
        // would undercount non-ASCII names.
        httpConnection.setRequestProperty("Content-Length", String.format(Locale.ENGLISH, "%d", metadata.getBytes().length));

        OutputStream outputStream = httpConnection.getOutputStream();
        outputStream.write(metadata.getBytes());
        outputStream.close();

        httpConnection.connect();

        // The session URI arrives in the Location header. Any other status returns null, so
        // callers must check before calling uploadChunk.
        if(httpConnection.getResponseCode() == 200) {
            return httpConnection.getHeaderField("location");
        }
        else {
            IOException exception = new IOException("Http bad response: " + httpConnection.getResponseCode() + "\n" + httpConnection.getResponseMessage());
            return null;
        }


    }


    /**
     * Returns the id of the most recently modified non-trashed folder with exactly this name, or
     * null when there is none.
     */
    public String findFolder(String name) throws IOException
    {
        FileList result = drive.files().list()
                .setSpaces("drive")
                .setOrderBy("modifiedTime desc")
                .setQ("name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and mimeType ='" + FOLDER_MIME_TYPE + "' and trashed = false")
                .execute();

        if(result.getFiles().size() == 0)
            return null;

        return result.getFiles().get(0).getId();
    }

    public String readString(InputStream stream, String UTF8) throws IOException {
        return readStream(stream).toString(UTF8);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Uploads a file of the specified uri
     * @param lastOffset - The offset to start uploading
     * @param uri - The uri to upload to
     * @param file - The local file to read from and upload.
     * @throws IOException
     */
    public long uploadChunk(long lastOffset, String uri, java.io.File file) throws IOException {
        // Sends one chunk that starts at lastOffset and returns the offset for the next call. A
        // return equal to file.length() means the upload is complete.
        URL url = new URL(uri);

        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setRequestMethod("PUT");
        httpConnection.setDoOutput(true);
        httpConnection.setConnectTimeout(35000); // 35 seconds
        httpConnection.setRequestProperty("Content-Type", "audio/*");

        // 2 MiB is a multiple of 256 KiB, as Drive requires for every chunk except the last.
        long chunkSize = 2097152;

        // Example: a 5,000,000-byte file at offset 4,194,304 gives chunkSize 805,696 and
        // Content-Range bytes 4194304-4999999/5000000.
        if (lastOffset + 2097152 > file.length())
            chunkSize = (int) file.length() - lastOffset;

        httpConnection.setRequestProperty("Content-Length", String.format(Locale.ENGLISH,"%d", chunkSize));
        httpConnection.setRequestProperty("Content-Range", "bytes " + lastOffset + "-" +
                (lastOffset + chunkSize - 1) + "/" + file.length());

        byte[] dataToWrite = new byte[(int) chunkSize];

        FileInputStream fileInputStream = new FileInputStream(file);
        // Positioning the channel makes the read start at lastOffset without reading the earlier
        // bytes.
        fileInputStream.getChannel().position(lastOffset);
        fileInputStream.read(dataToWrite, 0, (int) chunkSize);
        fileInputStream.close();

        OutputStream outputStream = httpConnection.getOutputStream();
        outputStream.write(dataToWrite);
        outputStream.close();

        httpConnection.connect();
        // A 308 reports the stored prefix as "bytes=0-N", so the next offset is N+1. This can be
        // lower than the offset just sent, and the missing bytes are then resent.
        if(httpConnection.getResponseCode() == 308)
        {
            String range = httpConnection.getHeaderField("range");
            if (range == null)
                return 0;

            String offset = range.substring(range.lastIndexOf("-") + 1, range.length());
            long responseOffset = Long.parseLong(offset);

           return responseOffset + 1;
        }
        else if(httpConnection.getResponseCode() == 200)
        {
            // A 200 means the upload is finished, and returning the full length ends the caller's
            // loop.
            return file.length();
        }
        else {
            Log.e("DriveSync","Invalid Response code:" + httpConnection.getResponseCode() + "  " + readString(httpConnection.getErrorStream(),"UTF-8"));
            throw new IOException("Service/Network Error");
        }

    }

}
