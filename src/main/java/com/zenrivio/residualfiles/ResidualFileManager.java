/*
 * Tracks leftover files of apps that are no longer installed, using a package table and a
 * residual-file table. On first run, `initialize` seeds these tables: built-in packages first,
 * then preloaded residual data matched against them, then the installed user apps, and finally an
 * initial sync. On later runs it starts the regular sync service. `getResidualFiles` looks up a
 * package by name, decrypts its stored paths with a key derived from that name, and drops blank
 * entries, duplicates and well-known top-level directories.
 */
package com.zenrivio.residualfiles;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.zenrivio.residualfiles.receiver.PackageChangeReceiver;
import com.zenrivio.residualfiles.scan.JsonParser;
import com.zenrivio.residualfiles.scan.PackageEntry;
import com.zenrivio.residualfiles.storage.PackageRecord;
import com.zenrivio.residualfiles.storage.PackageTable;
import com.zenrivio.residualfiles.storage.ResidualFileInfo;
import com.zenrivio.residualfiles.storage.ResidualFileTable;
import com.zenrivio.residualfiles.synchronizer.RegularSyncSerice;
import com.zenrivio.residualfiles.synchronizer.ResidualSynchronizer;
import com.zenrivio.residualfiles.util.AppUtil;
import com.zenrivio.residualfiles.util.Crypto;
import com.zenrivio.residualfiles.util.FileUtil;
import com.zenrivio.residualfiles.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于管理残留文件扫描的功能模块类 每次创建时设置一次Context，静态成员变量instance为单例
 *
 */

public class ResidualFileManager {
    /**
     * Holds the application context taken in the constructor, so the singleton does not keep an
     * activity alive.
     */
    private Context context;       // 用于存储应用的上下文
    private static ResidualFileManager instance = null;
    private PackageChangeReceiver packageReceiver;

    /**
     * Each entry is compared case-insensitively against a whole decrypted path, so only the bare
     * directory is filtered and paths beneath it are kept.
     */
    private static final String[] COMMON_DIRS = { "/dcim", "/documents", "/ringtones", "/pictures", "/Android", "/Android/data", "/Android/OBB",
            "/Android/media", "/alarms", "/download", "/movies", "/music", "/notifications", "/podcasts" };

    /**
     * 获取ResidualFileManager实例对象 采用单例模式 参数：context,进程的上下文环境 返回：ResidualFileManager,当前对象的引用
     */
    public static synchronized ResidualFileManager getInstance(Context context) {
        // The outer check skips locking once the instance exists; the method is also synchronized,
        // so only the first caller's context is ever used.
        if (instance == null) {
            synchronized (ResidualFileManager.class) {
                if (instance == null) {
                    instance = new ResidualFileManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * 私有体构造方法，防止外部实例化该类对象
     */
    private ResidualFileManager(Context context) {
        this.context = context.getApplicationContext();
        packageReceiver = new PackageChangeReceiver();
    }

    /*
     * 初始化扫描环境： 初始化加密器KEY
     * 
     * 数据库为空时，完成数据库的重建与初始化并进行一次同步；否则启动常规扫描服务
     * 
     * 最后安排下一次常规扫描
     */

    public void initialize() {

        Logger.info("ResidualFileManager", "initialize start");

        // The prefix must be set before any table or sync code that may encrypt or decrypt with
        // the Crypto helper runs.
        Crypto.setPrefix(Crypto.md5Hex("9a77de6e-1e78-4901-9ebd-y1a625fbbb7d-8hjd"));

        PackageTable pkg_table = new PackageTable(context);

        List<PackageRecord> allpackages = pkg_table.getAllPackages();

        // A null or empty package table means first run, so both tables are seeded before the
        // first sync.
        if (allpackages == null || allpackages.size() == 0) {
            // This must run before initDatabase, because storeResidualFiles reads the package
            // table and so matches the preloaded data only against the built-in packages inserted
            // so far.
            rebuildDatabase();
            initDatabase();           // 数据库存储
            ResidualSynchronizer.getInstance(context).initSync();
        } else {
            Intent i = new Intent(context, RegularSyncSerice.class);
            context.startService(i);
        }

        // Runs on both branches, so a regular sync is scheduled after every initialize call.
        ResidualSynchronizer.getInstance(context).scheduleRegularSync();        // 启动下次的扫描

    }

    /**
     * 获取所有曾经安装过应用数据的记录（pkg, timestamp）
     */

    public List<PackageRecord> getAppRecords() {

        PackageTable pkg_table = new PackageTable(context);

        // Only packages the table reports as uninstalled are returned.
        return pkg_table.getUninstalledPackages();
    }

    /*
     * 根据包名，获取一个应用的残留文件列表：仅为文件路径 参数：packageName 返回值：List<String>, String为单个残留文件的全路径，如果对应的包名未扫描过，则返回Null
     */
    public List<String> getResidualFiles(String pkgName, int flag, boolean infoFlag) {

        Logger.info("ResidualFileManager", "GetResidualFiles: " + pkgName);

        // Both prefix and suffix are set here, before the key is derived below.
        Crypto.setPrefix(Crypto.md5Hex("9a77de6e-1e78-4901-9ebd-y1a625fbbb7d-8hjd"));
        Crypto.setSuffix(Crypto.md5Hex("9a77de6e-xefkj-3496-9ebd-y1a625fbbb7d"));

        PackageTable pkg_table = new PackageTable(context);
        PackageRecord pkg = pkg_table.queryPackage(pkgName);

        // Stays null when the package is unknown; a known package with no usable rows yields an
        // empty list instead.
        List<String> files = null;

        if (pkg != null) {
            ResidualFileTable file_table = new ResidualFileTable(context);

            List<ResidualFileInfo> resiInfoList = file_table.getResidualFilesByPackageId(pkg.getId());

            files = new ArrayList<String>();
            // The decryption key is derived per package from its name, so a row decrypted under
            // another package name would not give the stored path.
            String key = Crypto.hashWithKeys(pkg.getPackageName());

            for (ResidualFileInfo resiInfo : resiInfoList) {
                String path = Crypto.decryptHex(resiInfo.getPath(), key);

                // Blank decrypt results are skipped; for example, among "/Android/data",
                // "/Android/data/x" and a second "/Android/data/x", only one "/Android/data/x" is
                // kept.
                if (!path.equals("")) {
                    // The contains check keeps each path once, at the cost of a linear scan per
                    // row.
                    if (!isCommonDir(path) && !files.contains(path)) {
                        files.add(path);
                    }
                }

            }
        } else {
            Logger.info("ResidualFileManager", "No residual file found for " + pkgName);
        }
        return files;
    }

    /**
     * 数据库初始化
     */
    private void initDatabase() {
        Logger.info("ResidualFileManager", "initDatabase start");

        PackageTable pkg_table = new PackageTable(context);

        List<ApplicationInfo> userApps = AppUtil.getUserApps(context);

        // Each user app is stored as installed with update time 0, together with a saved icon file
        // path.
        for (ApplicationInfo iter : userApps) {
            PackageRecord pkg = new PackageRecord();

            pkg.setPackageName(iter.packageName);
            pkg.setVersion(AppUtil.getVersionCode(context, iter.packageName));
            pkg.setAppName(AppUtil.getAppLabel(context, iter.packageName));
            pkg.setInstalled(1);
            String path = FileUtil.saveAppIcon(context, iter.packageName);
            pkg.setIconPath(path);
            pkg.setUpdateTime(0);
            pkg_table.insertPackage(pkg);
        }
    }

    /**
     * 数据库重建
     */

    private void rebuildDatabase() {
        addBuiltinApps();

        storeResidualFiles(FileUtil.readPreloadAsset(context));
    }

    /**
     * 添加预置应用进入系统库，标记为已安装，不显示图标
     */
    private void addBuiltinApps() {
        PackageTable pkg_table = new PackageTable(context);

        PackageRecord pkg = new PackageRecord();

        // One record object is reused; each insert is made after its fields have been set for that
        // package.
        pkg.setPackageName("com.wandoujia.phoenix2");
        pkg.setVersion(0);
        pkg.setAppName("豌豆荚");
        pkg.setInstalled(1);
        pkg.setUpdateTime(0);

        pkg_table.insertPackage(pkg);

        pkg.setPackageName("com.youdao.dict");
        pkg.setVersion(0);
        pkg.setAppName("有道词典");
        pkg.setInstalled(1);
        pkg.setUpdateTime(0);

        pkg_table.insertPackage(pkg);

        pkg.setPackageName("com.xiaomi.shop");
        pkg.setVersion(0);
        pkg.setAppName("小米应用商店");
        pkg.setInstalled(1);
        pkg.setUpdateTime(0);

        pkg_table.insertPackage(pkg);

    }

    /*
     * 解析预置的残留文件数据，按包替换数据库中的残留文件记录
     */
    private void storeResidualFiles(String json_string) {
        PackageTable pkg_table = new PackageTable(context);
        ResidualFileTable file_table = new ResidualFileTable(context);

        List<PackageEntry> pkgInfos = new ArrayList<PackageEntry>();
        PackageEntry info;

        List<PackageRecord> packages = pkg_table.getAllPackages();

        // The parser receives the name, version and row id of each package so it can attach the
        // package ids to the parsed residual entries.
        for (PackageRecord iter : packages) {
            info = new PackageEntry();
            info.setPkgName(iter.getPackageName());
            info.setVersionCode(iter.getVersion());
            info.setPkgId(iter.getId());
            pkgInfos.add(info);
        }

         Map<String, List<ResidualFileInfo>> residualFiles =
         new HashMap<String, List<ResidualFileInfo>>();

        residualFiles = JsonParser.parseResiduals(pkgInfos, json_string);

        if (residualFiles != null) {
            for (Map.Entry<String, List<ResidualFileInfo>> entry : residualFiles.entrySet()) {
                String key = entry.getKey();
                List<ResidualFileInfo> value = entry.getValue();

                // Assumes each list is non-empty and belongs to a single package; that package's
                // existing rows are deleted before the new rows are inserted, so reloading
                // replaces the data rather than duplicating it.
                file_table.deleteByPackageId(value.get(0).getPackageId());
                file_table.insertResidualFiles(value);
            }
        }

    }

    private boolean isCommonDir(String path) {
        boolean flag = false;

        for (String dir : COMMON_DIRS) {
            // Exact, case-insensitive equality; for example "/download" matches "/Download" but
            // not "/Download/a.apk".
            if (path.equalsIgnoreCase(dir)) {
                flag = true;
                break;
            }
        }

        return flag;
     }
}
