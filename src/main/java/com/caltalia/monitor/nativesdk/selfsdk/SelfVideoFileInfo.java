/*
 * Holds one recording entry from a file search. Gson fills it by matching field names to the keys
 * of the response's list items. ConvertVideoFle parses starttime and endtime, and BackPlay passes
 * fileid to native playback.
 */
package com.caltalia.monitor.nativesdk.selfsdk;

public class SelfVideoFileInfo {
    private String endtime;
    private String fileid;
    private String filename;
    private long filesize;
    private String starttime;
    private int type;
    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }
    public String getEndtime() {
        return endtime;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }
    public String getFileid() {
        return fileid;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
    public String getFilename() {
        return filename;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }
    public long getFilesize() {
        return filesize;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }
    public String getStarttime() {
        return starttime;
    }

    public void setType(int type) {
        this.type = type;
    }
    public int getType() {
        return type;
    }


}
