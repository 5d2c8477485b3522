/*
 * Extracts a zip archive into a target directory on a background thread, streaming entries one at
 * a time and reporting progress, completion or failure as text through the registered listener.
 * Every path through doInBackground calls the listener, so setCustomObjectListener must be called
 * before the task starts.
 */
package com.solririo.bigdogupdater;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipFile extends AsyncTask {
    private File zip;
    private File targetDir;
    private UnzipListener listener;
    private double finishedSize;
    private double fileSize;


    /**
     * The long size of the archive becomes the divisor for the progress percentage, and a null
     * value fails when it is unboxed.
     */
    public UnzipFile(File _zip, File _target_dir, Long  _fileSize) {
        super();
        zip = _zip;
        targetDir = _target_dir;
        fileSize = _fileSize;
    }

    @Override
    protected java.lang.Object doInBackground(java.lang.Object[] params) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));

        } catch (FileNotFoundException e) {
            listener.onErrorUnzipping("UNZIP ERROR 01 " + e.toString());
            return null;
        }
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                // Progress counts compressed bytes against the archive size, so it climbs per
                // entry, not per byte written, and cannot account for headers; an entry whose
                // size comes after its data (-1 here) counts as zero.
                finishedSize = finishedSize + Math.max(0, ze.getCompressedSize());
                // With fileSize 2000 and finishedSize 500, the result is 0.05 times 500, which is
                // 25, and the message reads "Unzipping 25.0 %" because the value stays a double.
                double progress_bar = (100/fileSize);
                progress_bar = progress_bar * finishedSize;
                progress_bar = Math.round(progress_bar);
                listener.onUnzipProgress("Unzipping " + progress_bar + " %");
                File file = new File(targetDir, ze.getName());
                // Reject entries that would resolve outside the target directory
                if (!file.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator))
                    throw new IOException("Entry outside target directory: " + ze.getName());
                // A directory entry creates itself, while a file entry needs only its parent
                // created.
                File dir = ze.isDirectory() ? file : file.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // The read returns -1 at the end of the current entry rather than the whole
                    // archive, so each file gets exactly its own bytes.
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    // The file is closed even when a read or write fails partway through.
                    fout.close();
                }
            }
            // This is reached only after every entry has been extracted.
            listener.onFinishedUnzip("Finished");
        } catch (IOException e) {
            listener.onErrorUnzipping("UNZIP ERROR 02 " + e.toString());
        } finally {
            // The stream cannot be null here, because a failed open returned earlier.
            try {
                zis.close();
            } catch (IOException e) {
                listener.onErrorUnzipping("UNZIP ERROR 03 " + e.toString());
            }
        }
        return null;
    }

    public void setCustomObjectListener(UnzipListener listener) {
        this.listener = listener;
    }

    public interface UnzipListener{
        void showMessage(String message);
        void onFinishedUnzip(String message);
        void onErrorUnzipping(String message);
        void onUnzipProgress(String message);
    }


}
