/*
 * Extracts a ZIP archive into a directory and reports the outcome as one of the STATUS_ constants
 * instead of throwing. unpack first calls checkSpace, which reads the archive once to total the
 * declared entry sizes and compares that total with the free space on external storage. Only then
 * is the output directory created and the archive read a second time to write the entries. An
 * IOException during extraction deletes the output directory through FileHelper.delete.
 */
package tv.ip.platform.file;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Zip {
    private static final String TAG = "Zip";
    public static final int STATUS_OK = 0;
    public static final int STATUS_IO_ERROR = 1;
    public static final int STATUS_NOT_FOUND = 2;
    public static final int STATUS_INSUFFICIENT_SPACE = 3;
    public static final int STATUS_INVALID_OUTPUT = 4;

    /**
     * A single copy buffer is reused for every entry within one unpack call.
     */
    private static final int BUFFER_SIZE = 0x4000; // 16K


    /**
     * Sums the uncompressed sizes declared by the entries; entries reporting -1 (unknown) are
     * skipped. The space figure is block size times the blocks still available. With 4096-byte
     * blocks and 1000 free blocks that is 4,096,000 bytes, and an archive declaring exactly that
     * much is rejected.
     */
    private static int checkSpace(@NonNull File zipFile) {
        long size = 0;

        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null) {
                long entrySize = ze.getSize();
                if (entrySize >= 0) {
                    size += entrySize;
                }
                zis.closeEntry();
            }
        }
        catch (FileNotFoundException ex) {
            return STATUS_NOT_FOUND;

        }
        catch (IOException ex) {
            return STATUS_IO_ERROR;
        }

        // A total of zero covers both an empty archive and one whose entries all report unknown
        // sizes; the space check is skipped in both cases.
        if (size == 0) {
            Log.w(TAG, "ZIP doesn't have size information. Proceeding blindly.");
            return STATUS_OK;
        }

        File storageDir = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(storageDir.getPath());
        // Below API 18 only the int getters exist, so block size is widened to long before
        // multiplying to keep the product from overflowing.
        long space = Build.VERSION.SDK_INT < 18 ? (long) stat.getBlockSize() * stat.getAvailableBlocks() : stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

        if (space <= size) {
            return STATUS_INSUFFICIENT_SPACE;
        }

        return STATUS_OK;
    }







    /**
     * Returns STATUS_OK or the first failure: a status from checkSpace, STATUS_INVALID_OUTPUT when
     * the directory can't be created, or STATUS_IO_ERROR when extraction fails.
     */
    public static int unpack(File zip, File output) {
        int status = checkSpace(zip);

        if (status != STATUS_OK) {
            return status;
        }

        if( !output.exists() && ! output.mkdirs()) {
            return STATUS_INVALID_OUTPUT;
        }




        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry zipEntry = null;
            // The canonical form resolves links and dot segments, so entry paths can be compared
            // with it by prefix.
            String outputPath = output.getCanonicalPath();

            byte[] buffer = new byte[BUFFER_SIZE];

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                 File zippedFile = new File(output, zipEntry.getName());
                    // entries must stay inside the output directory
                    String zippedPath = zippedFile.getCanonicalPath();
                    // An entry named ../x resolves above the output directory and aborts the whole
                    // extraction. Appending the separator stops a sibling such as out2 from
                    // passing as inside out.
                    if (!zippedPath.equals(outputPath) && !zippedPath.startsWith(outputPath + File.separator)) {
                        throw new IOException("Entry outside of output directory: " + zipEntry.getName());
                    }

                    // Directory entries create themselves and file entries create their parent,
                    // since an archive need not list a directory before its files.
                    File parent = zipEntry.isDirectory() ? zippedFile : zippedFile.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " + parent.getAbsolutePath());
                    }

                    if (zipEntry.isDirectory()) {
                        continue;
                    }

                    try (FileOutputStream fileOutputStream = new FileOutputStream(zippedFile)) {
                        int count = 0;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each file gets only its own bytes.
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                    }

            }
            return  STATUS_OK;
        }
        catch(IOException ex) {
            Log.e(TAG, "Error unzipping file: " + zip.getAbsolutePath(), ex);

            // remove directory if partial unzip
            if(! FileHelper.delete(output)) Log.e(TAG, "Could not remove failed unzip dir");
            return STATUS_IO_ERROR;
        }


    }



}
