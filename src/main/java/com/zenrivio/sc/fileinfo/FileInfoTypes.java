/*
 * Declares the event and category types the file-info services publish. Events carry a numeric
 * type: 1 and 2 when a clean session is added or removed, 3 for scan progress, and 0 for category
 * updates. A category pairs a CategoryId (name, cleanable flag, cached total, use counter) with
 * its file entries and any per-path app details.
 */
package com.zenrivio.sc.fileinfo;

import android.text.TextUtils;

import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.cleaner.storage.StorageStats.ScanState;
import com.zenrivio.storageclean.StorageCleanManager.CleanSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public interface FileInfoTypes {
    class FileInfoEvent{
        public int type = 0;
    }
    
    class StorageEvent extends FileInfoEvent {
        public ScanState storageInfo;

        StorageEvent(ScanState storageInfo) {
            this.type = 3;
            this.storageInfo = storageInfo;
        }
    }
    
    class CategoriesEvent extends FileInfoEvent {
        public List<String> categoryNames;

    }
    
    class TaskEvent extends FileInfoEvent{
        
        public TaskEvent(int type, CleanSession task){
            this.type = type;
            this.task = task;
        }
        
        public CleanSession task;
    }
    
    /**
     * The use counter counts running clean sessions that cover the category; isInUse reports
     * whether it is above zero.
     */
    class CategoryId{
        public String categoryName;
        public boolean cleanable;
        public long totalSize;
        public AtomicInteger useCount = new AtomicInteger(); 
        
        public CategoryId(String categoryName){
            this.categoryName = categoryName;
        }
        
        /**
         * Copies share the same AtomicInteger, so acquire or release on any copy changes them all.
         * A null source leaves every field at its default, including a fresh zero counter.
         */
        public CategoryId(CategoryId copy){
            if(copy != null){
                this.categoryName = copy.categoryName;
                this.cleanable = copy.cleanable;
                this.totalSize = copy.totalSize;
                this.useCount = copy.useCount;
            }
        }
        
        void acquire(){
            useCount.incrementAndGet();
        }
        
        void release(){
            useCount.decrementAndGet();
        }
        
        public boolean isInUse(){
            return useCount.get()> 0;
        }
    }
    
    class CategoryInfo {
        
        public CategoryId id;
        
        public List<FileEntry> files = new ArrayList<FileEntry>();
        
        public Map<String, AppInfo> appInfos = new HashMap<String, AppInfo>();
        
        public CategoryInfo(String category){
            this.id = new CategoryId(category);
        }
        
        /**
         * Copies the entries and app details into new containers but keeps the same FileEntry
         * objects; a null source leaves id null, which the null-checking helpers below tolerate.
         */
        public CategoryInfo(CategoryInfo copy){
            if(copy != null){
                files.addAll(copy.files);
                this.id = new CategoryId(copy.id);
                appInfos.putAll(copy.appInfos);
            }
        }
        
        /**
         * Removes entries whose file is gone; entries with a null path are kept.
         */
        public void removeMissingFiles(){
            Iterator<FileEntry> iter = files.iterator();
            while(iter.hasNext()){
                FileEntry file = iter.next();
                if(file != null && file.path != null){
                    File f = new File(file.path);
                    if(!f.exists()){
                        iter.remove();
                    }
                }
            }
        }
        
        void acquireCategory(){
            if(id != null){
                id.acquire();
            }
        }
        
        void releaseCategory(){
            if(id != null){
                id.release();
            }
        }
        
        /**
         * Overwrites the shared counter, so every copy sharing it sees the new value.
         */
        void setUseCount(int useCount){
            if(id != null){
                id.useCount.set(useCount);
            }
        }
        
        public boolean isCleanable(){
            if(id != null){
                return id.cleanable;
            }else{
                return false;
            }
        }
        
        public boolean isCategoryInUse(){
            if(id != null){
                return id.isInUse();
            }else{
                return false;
            }
        }
        
        public boolean matchesName(String name){
            return id != null && TextUtils.equals(name, id.categoryName);
        }
        
        /**
         * Sums entry sizes; an empty or null list gives 0.
         */
        public long totalSize(){
            long totalSize = 0;
            if (files != null) {
                for (FileEntry item : files) {
                    totalSize += item.size;
                }
            }
            return totalSize;
        }
        
        /**
         * Leaves id null; mergeResult sets id right after using this constructor.
         */
        public CategoryInfo(){
            
        }
    }
    
    class AppInfo{
        public String packageName;
        public String label;
    }
}
