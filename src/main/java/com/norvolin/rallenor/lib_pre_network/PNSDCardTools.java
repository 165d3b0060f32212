/*
 * Reports storage and memory sizes. The external-storage methods query StatFs on the external
 * storage directory and return decimal megabytes, or -1 when the storage state is not mounted. The
 * internal-space and memory methods instead return human-readable strings built by Formatter. The
 * memory methods scan /proc/meminfo for the first line containing a key, and two wrappers fix that
 * key to MemTotal or MemFree. Every member is static and keeps no state between calls.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class PNSDCardTools {
    public final static String TAG = PNSDCardTools.class.getName();
    public static final String MEM_INFO_PATH = "/proc/meminfo";
    public static final String MEMTOTAL = "MemTotal";
    public static final String MEMFREE = "MemFree";

    /**
     * SDカードの総容量
     * @return  容量　MB、未マウント時は -1
     */
    @SuppressWarnings("deprecation")
    public static long getTotalSize(){
        String sdcard = Environment.getExternalStorageState();
        File filepath = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(filepath.getPath());

        long blockSize = stat.getBlockSize();
        long blockCount = stat.getBlockCount();
        long size = 0 ;
        if(sdcard.equals(Environment.MEDIA_MOUNTED)){
            // Dividing by 1000 twice gives truncated decimal megabytes; for example 4096-byte
            // blocks times 3,000,000 blocks is 12,288,000,000 bytes, which becomes 12288.
            size = blockSize* blockCount/1000/1000;
        }else{
            size=-1;
        }
        return size;
    }


    /**
     * SDカードの空き容量
     * @return 容量　MB、未マウント時は -1
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableSize(){
        String sdcard = Environment.getExternalStorageState();
        File filepath = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(filepath.getPath());

        long blockSize = stat.getBlockSize();
        // Available blocks are those usable by applications, so this can be lower than the free
        // space the file system reports.
        long blockCount = stat.getAvailableBlocks();
        long size = 0 ;
        if(sdcard.equals(Environment.MEDIA_MOUNTED)) {
            size = blockSize * blockCount / 1000 / 1000;
        }else {
            size = -1;
        }
        return size;
    }

    /**
     * ストレージ 総容量
     * @param c context
     * @return 総容量　string
     */
    @SuppressWarnings("deprecation")
    public static String getInternalTotalSpace(Context c) {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long blockCount = stat.getBlockCount();
        // The product is kept in bytes so Formatter picks the unit itself, and unlike the external
        // methods there is no mount check.
        long totalSize = blockSize * blockCount;
        return android.text.format.Formatter.formatFileSize(c, totalSize);
    }

    /**
     * 内部メモリの情報を取得する
     * @param item MemTotal / MemFree
     * @return 書式化した容量、読み込み失敗時は null
     */
    public static String getMemInfoType(Context c,String item){
        //MemTotal　ユーザ利用可能な物理メモリ容量,  MemFree　未使用のメモリ容量
        String memStr = null;
        long mem = 0;
        try {
            FileReader localFileReader = new FileReader(MEM_INFO_PATH);
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 4*1024);
            while((memStr = localBufferedReader.readLine()) != null) {
                // Because contains matches anywhere in the line, the first line holding the key
                // ends the loop and memStr keeps that line.
                if(memStr.contains(item)){
                    break;
                }
            }
            localBufferedReader.close();
            // A line like "MemTotal:   3891520 kB" splits into key, number and unit, so index 1 is
            // the size in kB; multiplying by 1024L turns it into 3,984,916,480 bytes.
            String[] array = memStr.split("\\s+");
            mem = Integer.valueOf(array[1]).intValue() * 1024L;
            return android.text.format.Formatter.formatFileSize(c,mem);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a caught read error, which has already been logged.
        return null;
    }
    /**
     * 未使用のメモリ容量
     */
    public static String getMemoryFree(Context c,String item){
        // Always reads the MemFree line, whatever item holds.
        return getMemInfoType(c,MEMFREE);
    }
    /**
     * ユーザ利用可能な物理メモリ容量
     */
    public static String getTotalMemory(Context c,String item){
        // Always reads the MemTotal line, whatever item holds.
        return getMemInfoType(c,MEMTOTAL);
    }
}
