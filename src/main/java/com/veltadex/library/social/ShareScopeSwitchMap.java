/*
 * Maps a SocialShare.Platform.Scope ordinal to 1 for Session and 2 for Timeline. The array is
 * sized from values(), so any other constant reads 0.
 */
package com.veltadex.library.social;

/**
 * Switch map over {@link SocialShare.Platform.Scope}.
 */
public final class ShareScopeSwitchMap {
  public static final int[] $SwitchMap$com$veltadex$library$social$SocialShare$Platform$Scope = new int[SocialShare.Platform.Scope.values().length];

  static {
    $SwitchMap$com$veltadex$library$social$SocialShare$Platform$Scope[SocialShare.Platform.Scope.Session.ordinal()] = 1;
    $SwitchMap$com$veltadex$library$social$SocialShare$Platform$Scope[SocialShare.Platform.Scope.Timeline.ordinal()] = 2;
  }
}
