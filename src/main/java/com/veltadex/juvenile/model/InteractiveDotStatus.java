package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

public class InteractiveDotStatus {
    @c_2(a="show_interactive_dot") private Boolean showInteractiveDot;

    /**
     * This may return null, so compare it with Boolean.TRUE rather than unboxing it.
     */
    public Boolean getShowInteractiveDot() {
        return showInteractiveDot;
    }
}
