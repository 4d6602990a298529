/*
 * Maps each SocialShare.Platform ordinal to a case number, WeChat to 1 and QQ to 2, so a switch
 * can branch on it. Other platforms stay 0.
 */
package com.veltadex.library.social;

/**
 * Switch map over {@link SocialShare.Platform}.
 */
public final class SharePlatformSwitchMap {
  public static final int[] $SwitchMap$com$veltadex$library$social$SocialShare$Platform = new int[SocialShare.Platform.values().length];

  static {
    $SwitchMap$com$veltadex$library$social$SocialShare$Platform[SocialShare.Platform.WeChat.ordinal()] = 1;
    $SwitchMap$com$veltadex$library$social$SocialShare$Platform[SocialShare.Platform.QQ.ordinal()] = 2;
  }
}
