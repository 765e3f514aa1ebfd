package com.solvevia.kingidsdk.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the packages a client may share its provider with.
 */
public class PackageProvider {
    @SerializedName("data")
    @Expose
    public List<String> data;

    public List<String> getData() {
        return data;
    }
}
