package com.veltadex.juvenile.wxapi

import com.veltadex.library.social.WeChatEntryBase

/**
 * 微信回调页面
 */
class WXEntryActivity : WeChatEntryBase()
