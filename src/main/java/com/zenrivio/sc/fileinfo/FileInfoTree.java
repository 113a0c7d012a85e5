/*
 * Keeps a fixed two-level tree of category keys and uses it to reconcile scan results between a
 * parent category and its child categories. refreshSelection first clears the processed flag on
 * each root that matches a category's name, then walks each such root depth-first, children before
 * parent. For a parent, files whose scan entry lists a child's key are removed from the parent's
 * file list, and the parent is marked cleanable when any present child is cleanable. Keys of
 * parents that lost files or became cleanable are appended once to the caller's foundNods list.
 */
package com.zenrivio.sc.fileinfo;

import android.text.TextUtils;

import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.sc.fileinfo.FileInfoTypes.CategoryInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FileInfoTree
{
    /**
     * Top-level nodes; only these are matched by findRoot, and children are reached through their
     * parents.
     */
    private List<FileInfoNode> roots;

    /**
     * Builds the tree: ext.apk with children ext.thumbnail and ext.appcache, and ext.bigfile with
     * child ext.sysdownload.
     */
    public FileInfoTree()
    {
        roots = new ArrayList<FileInfoNode>();

        FileInfoNode node = new FileInfoNode("ext.apk");
        FileInfoNode childNode = new FileInfoNode("ext.thumbnail");
        node.getChildren().add(childNode);
        childNode = new FileInfoNode("ext.appcache");
        node.getChildren().add(childNode);
        roots.add(node);
        
        node = new FileInfoNode("ext.bigfile");
        childNode = new FileInfoNode("ext.sysdownload");
        node.getChildren().add(childNode);
        roots.add(node);
    }

    /**
     * Synchronized because it changes the shared processed flags and the category file lists. The
     * reset pass runs over all roots before any root is processed.
     */
    public synchronized void refreshSelection(
            HashMap<String, CategoryInfo> cates,
            HashMap<String, List<String>> scanMap, List<String> foundNods)
    {
        for (CategoryInfo c : cates.values())
        {
            FileInfoNode r = findRoot(c.id.categoryName);
            if (r != null)
            {
                r.setProcessed(false);
            }
        }

        for (CategoryInfo c : cates.values())
        {
            FileInfoNode r = findRoot(c.id.categoryName);
            if (r != null)
            {
                // Roots are processed whatever their flag; the flag only stops a child from being
                // processed twice.
                processNode(r, scanMap, cates, foundNods);
            }
        }
    }
    
    /**
     * Post-order walk: unprocessed children first, then the node itself. A node without children
     * is only flagged processed, and its category list is left untouched.
     */
    private static void processNode(FileInfoNode node,
            HashMap<String, List<String>> scanMap,
            HashMap<String, CategoryInfo> cateInfos, List<String> foundNods)
    {
        List<FileInfoNode> children = node.getChildren();
        if (children != null && children.size() > 0)
        {
            for (FileInfoNode c : children)
            {
                if (!c.processed)
                {
                    processNode(c, scanMap, cateInfos, foundNods);
                }
            }

            // Process the node
            CategoryInfo cateInfo = cateInfos.get(node.extension);

            // Files already listed under a child category are dropped from this one
            Iterator<FileEntry> iterator = cateInfo.files.iterator();
            while (iterator.hasNext())
            {
                FileEntry f = iterator.next();
                // scanMap gives the category keys a file path was found under. For example, a path
                // mapped to [ext.apk, ext.thumbnail] is removed here from the ext.apk list because
                // ext.thumbnail is a child.
                List<String> exts = scanMap.get(f.path);

                for (FileInfoNode c : children)
                {
                    if (exts.contains(c.extension))
                    {
                        iterator.remove();
                        if (foundNods != null && !foundNods.contains(node.extension))
                        {
                            foundNods.add(node.extension);
                        }

                        // One matching child is enough, so the other children are not checked for
                        // this file.
                        break;
                    }
                }
            }
            
            for (FileInfoNode c : children)
            {
                // Children with no category info in this scan are skipped.
                CategoryInfo childInfo = cateInfos.get(c.extension);
                if (childInfo == null)
                {
                    continue;
                }
                   
                if (childInfo.isCleanable())
                {
                    node.processed = true;
                    cateInfo.id.cleanable = true;
                    if (foundNods != null && !foundNods.contains(node.extension))
                    {
                        foundNods.add(node.extension);
                    }
                    // Returning early skips the final assignment, which was already made above.
                    return;
                }
            }
        }
        
        node.processed = true;
    }
    
    /**
     * Linear search over the roots by key. TextUtils.equals treats two nulls as equal. Returns
     * null when no root has the key.
     */
    private FileInfoNode findRoot(String id)
    {
        for (FileInfoNode i : roots)
        {
            if (TextUtils.equals(id, i.extension))
            {
                return i;
            }
        }
        return null;
    }

    /**
     * Tree node keyed by a category name; processed marks it as done for the current
     * refreshSelection call.
     */
    private class FileInfoNode
    {
        private List<FileInfoNode> children;
        public String extension;
        public boolean processed = false;

        public FileInfoNode(String e)
        {
            children = new ArrayList<FileInfoNode>();
            extension = e;
        }

        public List<FileInfoNode> getChildren()
        {
            return children;
        }

        /**
         * Sets the flag on this node and, recursively, on its whole subtree.
         */
        public void setProcessed(boolean v)
        {
            processed = v;
            for (FileInfoNode c : children)
            {
                c.setProcessed(v);
            }
        }
    }
}
