/*
 * Share entry points with defaults: share reports no support by returning false, and shareFragment
 * ignores the fragment and delegates to share.
 */
package com.veltadex.library.social.share

import androidx.fragment.app.Fragment
import com.veltadex.library.social.SocialProvider.Platform.ShareTarget

interface ShareHandler {

    fun share(target: ShareTarget, content: ShareContent, resultListener: ShareResultListener): Boolean {
        return false
    }

    fun shareFragment(fragment: Fragment, target: ShareTarget, content: ShareContent, resultListener: ShareResultListener): Boolean {
        return share(target, content, resultListener)
    }
}
