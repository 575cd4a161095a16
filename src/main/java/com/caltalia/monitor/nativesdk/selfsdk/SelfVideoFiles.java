/*
 * Groups a file count, an id and a list of SelfVideoFileInfo entries with plain accessors. Nothing
 * checks that filenum matches the list's size.
 */
package com.caltalia.monitor.nativesdk.selfsdk;

import java.util.List;

public class SelfVideoFiles {
    private int filenum;
    private int id;
    private List<SelfVideoFileInfo> list;
    public void setFilenum(int filenum) {
        this.filenum = filenum;
    }
    public int getFilenum() {
        return filenum;
    }

    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }

    public void setList(List<SelfVideoFileInfo> list) {
        this.list = list;
    }
    public List<SelfVideoFileInfo> getList() {
        return list;
    }
}
