/*
 * Records what the framework traversal visits, but only if the local data collection table had no
 * rows when this object was built. At scan end it writes the recorded entries to that table on a
 * background thread. Each row holds the path and size, a kind derived from the path and a MIME
 * type. recordFile skips missing paths and empty files.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;

import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.datacollection.filedata.DataCollectionTable;
import com.zenrivio.datacollection.filedata.FileInfo;
import com.zenrivio.datacollection.util.FileUtils;
import com.zenrivio.residualfiles.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DataCollectScanner extends BaseScanner {

    private Context context;
    private int dataCount;

    public DataCollectScanner(Context context) {
        this.context = context;
        DataCollectionTable dataCollectionTable = new DataCollectionTable(
                context);
        // The count is read once here; a non-zero value makes matches() false for the whole life
        // of this object.
        dataCount = dataCollectionTable.countFiles();
        Logger.info("DataCollectScanner", "Data count : " + dataCount);
    }

    @Override
    public void checkSpecifiedDirList(FileScanCallbacks.FileVisitor callbacks) {
        Logger.info("DataCollectScanner", "checkSpecifiedDirList");
    }

    @Override
    public int getPriority() {
        Logger.info("DataCollectScanner", "getPriority");

        return 130;
    }

    @Override
    public String getName() {
        return "ext.data.collection";
    }

    /**
     * check if the file should be recorded.
     */
    @Override
    public boolean matches(File file, boolean isFile, long size, String path) {

        // Ignores its arguments; the result depends only on whether the table was empty at
        // construction.
        return dataCount == 0;
    }

    /**
     * hint the scanner, make the framework traverse the file tree.
     */
    @Override
    public boolean isTraverse() {
        Logger.info("DataCollectScanner", "isTraverseChecker");

        return true;
    }

    @Override
    public void onScanEnd() {
        Logger.info("DataCollectScanner", "end");
        ArrayList<FileEntry> result = getItems();

        // Nothing is written when no entries were recorded.
        if (result != null && result.size() > 0) {
            // The write runs on its own thread, so onScanEnd() returns without waiting for it.
            new DataUploadThread(result).start();
        }
    }

    /**
     * An inner, non-static class, so run() can use the enclosing scanner's context.
     */
    public class DataUploadThread extends Thread {
        ArrayList<FileEntry> items;

        public DataUploadThread(ArrayList<FileEntry> items) {
            this.items = items;
        }
        @Override
        public void run() {
            List<FileInfo> dataRecords = new ArrayList<>();
            for (FileEntry item : items) {
                dataRecords.add(toDataRecord(item));
            }
            DataCollectionTable dataCollectionTable = new DataCollectionTable(
                    context);
            // All rows are inserted in one call, after every entry has been converted.
            dataCollectionTable.insertFiles(dataRecords);
        }
        private FileInfo toDataRecord(final FileEntry item) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setPath(item.path);
            fileInfo.setSize(item.size);
            // The kind is computed from the path string, while the MIME lookup gets a File built
            // from the same path.
            fileInfo.setType(FileUtils.getFileKind(fileInfo.getPath()));
            fileInfo.setMime(FileUtils
                    .getMimeType(new File(fileInfo.getPath())));
            return fileInfo;
        }
    }
}
