/*
 * Downloads the file at a URL on a background thread and saves it as download.apk in a given
 * directory, reporting everything through a listener. The constructor stores the source URL and
 * target directory, and setCustomObjectListener must be called before the task runs, because each
 * outcome calls the listener without a null check. While writing, it reports a running byte count,
 * then ends with either the saved file's absolute path or an error message.
 */
package com.solririo.bigdogupdater;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class to download the app package
 *
 */
public class FileDownload extends AsyncTask {
    private FileDownloadListener listener;
    String path;
    String downloadDir;

    public FileDownload(String path, String dir){
        this.path = path;
        this.downloadDir = dir;
    }

    @Override
    protected java.lang.Object doInBackground(java.lang.Object[] objects) {

        // Running total of bytes written, passed to onDownloadProgress, whose parameter is a
        // Double.
        double total_downloaded = 0.0;
        // Bytes since the last progress report; with 5120-byte reads, nearly every full read
        // pushes this past 1024 and triggers a report.
        double refresh_downloaded = 0.0; // refresh data showing after many ops


        try {
            URL url = new URL(path);
            URLConnection connection = url.openConnection();
            // A read that blocks longer than 5000 ms throws and ends up in the outer catch as a
            // generic download error.
            connection.setReadTimeout(5000);

            // The connection is opened before the storage check, so an unreachable URL fails even
            // when storage is not mounted.
            try (InputStream is = connection.getInputStream();
                 BufferedInputStream inStream = new BufferedInputStream(is, 1024*5)) {

                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File SDCardRoot = new File(downloadDir);
                    listener.showMessage("Download file path " + SDCardRoot.getAbsolutePath());

                    File outputFile = new File(SDCardRoot, "download.apk");
                    String filePath = outputFile.getAbsolutePath();

                    // An earlier download.apk is removed so the new data replaces it rather than
                    // mixing with it.
                    if (outputFile.exists()) {
                        listener.showMessage("File already exist, delete");
                        outputFile.delete();
                    }

                    FileOutputStream outStream = new FileOutputStream(outputFile);
                    try {
                        byte[] buff = new byte[1024 * 5];
                        int len;

                        // read returns -1 only at the end of the stream, and len may be smaller
                        // than the buffer, so only len bytes are written.
                        while ((len = inStream.read(buff)) != -1) {
                            outStream.write(buff, 0, len);

                            total_downloaded += len;
                            refresh_downloaded += len;

                            // refresh progress value
                            if ( refresh_downloaded > 1024 ){
                                refresh_downloaded = 0;
                                listener.onDownloadProgress(total_downloaded);
                            }
                        }
                        outStream.flush();
                    } finally {
                        outStream.close();
                    }
                    inStream.close();

                    // Called only after the output stream has been flushed and closed.
                    listener.onFinishedDownloading(filePath);
                } else {
                    listener.onErrorDownloading("External storage is not mounted");
                }

            } catch (FileNotFoundException e) {
                // Reached when getInputStream finds no remote file, for example on an HTTP 404, or
                // when the output file cannot be created because the directory is missing.
                listener.showMessage("ERROR 01: FILE NOT FOUND " + e.toString());
                Log.d("remoteapkinstaller" , "File not found, check url");
                listener.onErrorDownloading("File not found, check url");
            }

        } catch (Exception e) {
            // Any other failure, such as a malformed URL or a read timeout, gets a generic error
            // plus the exception text.
            listener.onErrorDownloading("Error downloading, please try again");
            listener.showMessage("ERROR 02:" + e.toString());
            e.printStackTrace();
        }

        return null;
    }

    public interface FileDownloadListener {
        public void onDownloadProgress(Double progress);

        public void onFinishedDownloading(String filePath);

        public void showMessage(String message);

        public void onErrorDownloading(String errorMessage);

    }

    public void setCustomObjectListener(FileDownloadListener listener) {
        this.listener = listener;
    }
}
