/*
 * Collects a list of distinct file names plus an unzip flag; the state counts as valid only when
 * the list is empty and the flag is false.
 */
package com.garvotor.insdk.matrix;

import java.util.ArrayList;

public class FileValidInfo {

    private ArrayList<String> mDownFiles = new ArrayList<String>();
    private boolean isNeedUnzipRes = false;

    public ArrayList<String> getDownFiles() {
        return mDownFiles;
    }

    /**
     * Duplicates are skipped by a linear contains check, so adding "a" twice leaves one entry.
     */
    public void addDownFile(String file) {
        if (mDownFiles.contains(file)) {
            return;
        }
        this.mDownFiles.add(file);
    }

    public boolean isNeedUnzipRes() {
        return isNeedUnzipRes;
    }

    public void setNeedUnzipRes(boolean isNeedUnzipRes) {
        this.isNeedUnzipRes = isNeedUnzipRes;
    }

    public boolean isValidate() {
        return !isNeedUnzipRes && mDownFiles.size() == 0;
    }

}
