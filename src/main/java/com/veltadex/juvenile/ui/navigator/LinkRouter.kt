/*
 * Turns a URL into an Intent for the matching screen. Article, author and tag links on a
 * kidsapp.example host open their own screens with the trailing numeric id. Any other web URL
 * opens in the in-app browser, and anything else gives null. The patterns are tried in order, and
 * the first match returns. If building a kidsapp screen throws, the main screen intent is returned
 * instead.
 */
package com.veltadex.juvenile.ui.navigator

import android.content.Context
import android.content.Intent

import androidx.core.util.PatternsCompat

import com.google.gson.JsonObject
import com.veltadex.juvenile.MainActivity
import com.veltadex.juvenile.data.StoryRepository.SingleStoryPager
import com.veltadex.juvenile.ui.author2.AuthorFragment
import com.veltadex.juvenile.ui.browser.BrowserFragment
import com.veltadex.juvenile.ui.player.StoryVideoListFragment
import com.veltadex.juvenile.ui.tag.TagStoryListFragment

class LinkRouter {

    companion object {
        val articlePattern = Regex("^http[s]?:\\/\\/[^\\.]*\\.kidsapp\\.example\\/.*article\\/(\\d*)\$")
        val authorPattern = Regex("^http[s]?:\\/\\/[^\\.]*\\.kidsapp\\.example\\/.*author\\/(\\d*)\$")
        val tagPattern = Regex("^http[s]?:\\/\\/[^\\.]*\\.kidsapp\\.example\\/.*tag\\/(\\d*)\$")
    }

    fun createIntent(context: Context, url: String, extras: JsonObject): Intent? {
        val matchArticle = articlePattern.matchEntire(url)
        if (matchArticle != null) {
            // The last group is the captured digits. An empty capture such as .../article/ makes
            // toLong throw, so the catch returns the main screen intent.
            val articleId = matchArticle.groupValues.last()
            return try {
                StoryVideoListFragment.newInstance(
                    null,
                    pager = SingleStoryPager(articleId.toLong()),
                    fallbackId = articleId.toLong()
                ).createCutoutIntent(context)
            } catch (e: Exception) {
                MainActivity.newMainIntent(context)
            }
        }
        val matchAuthor = authorPattern.matchEntire(url)
        if (matchAuthor != null) {
            val authorId = matchAuthor.groupValues.last()
            return try {
                // toInt throws for ids beyond Int range, such as 3000000000, which also falls back
                // to the main screen.
                AuthorFragment.newInstance(authorId.toInt()).createHostIntent(context)
            } catch (e: Exception) {
                MainActivity.newMainIntent(context)
            }
        }
        val matchTag = tagPattern.matchEntire(url)
        if (matchTag != null) {
            val tagId = matchTag.groupValues.last()
            return try {
                // A missing "name" extra gives an empty tag name rather than a failure.
                val tagName = if (extras.has("name")) extras["name"].asString else ""
                TagStoryListFragment.newInstance(tagId.toInt(), tagName).createHostIntent(context)
            } catch (e: Exception) {
                MainActivity.newMainIntent(context)
            }
        }
        // This check runs last, so kidsapp.example links that fit none of the three patterns still
        // open in the browser.
        if (PatternsCompat.WEB_URL.matcher(url).matches()) {
            return BrowserFragment
                .newInstance("", url)
                .createHostIntent(context)
        }
        // Text that is not a web URL produces null.
        return null
    }
}
