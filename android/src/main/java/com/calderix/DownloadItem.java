package com.calderix;

import java.util.List;

public class DownloadItem {

    @com.google.gson.annotations.SerializedName("urls")
    public List<String> urls;

    @com.google.gson.annotations.SerializedName("cumulativeFileSize")
    public float cumulativeFileSize;

    @com.google.gson.annotations.SerializedName("fileNameToSave")
    public String fileNameToSave;
}
