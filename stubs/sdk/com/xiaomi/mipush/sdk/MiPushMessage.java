// Stand-in for the Xiaomi MiPush SDK (not served): a message as MiPush hands it to the app, with its content.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
