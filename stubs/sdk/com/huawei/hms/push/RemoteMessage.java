// Stand-in for Huawei HMS Core push (not served): a data message as HMS hands it to the app.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
