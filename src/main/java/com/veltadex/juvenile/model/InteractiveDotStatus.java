/*
 * Read-only result with a single show_interactive_dot flag; null means the key was absent.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class InteractiveDotStatus {
    @SerializedName("show_interactive_dot") private Boolean showInteractiveDot;

    public Boolean getShowInteractiveDot() {
        return showInteractiveDot;
    }
}
