/*
 * Gson fills these public fields from the JSON keys named in each SerializedName annotation.
 */
package com.calderix;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DownloadItem {

    @SerializedName("urls")
    public List<String> urls;

    @SerializedName("cumulativeFileSize")
    public float cumulativeFileSize;

    @SerializedName("fileNameToSave")
    public String fileNameToSave;
}
