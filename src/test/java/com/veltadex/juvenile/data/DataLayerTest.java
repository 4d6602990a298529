/*
 * Checks the data layer rules the screens rely on by calling the repositories with blocking RxJava
 * calls. A @Before logout gives every test a fresh session, because the repositories are singleton
 * objects. The login helper runs the code-then-login flow and saves the session, so later calls
 * carry the token. failure and complete turn a call's outcome into an ApiResponse error or an
 * assertion. The tests then cover authorization, error bodies, paging, likes, favourites, follows
 * and point exchanges, reading the user's counters through me after each change.
 */
package com.veltadex.juvenile.data;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;


import com.veltadex.juvenile.core.api.ApiExtensionsKt;
import com.veltadex.juvenile.model.ApiResponse;
import com.veltadex.juvenile.network.request.Credentials;
import com.veltadex.juvenile.ui.PreferenceKey;
import com.veltadex.juvenile.ui.model.DeliveryAddress;
import com.veltadex.juvenile.ui.model.FollowAuthorItem;
import com.veltadex.juvenile.ui.model.Story;
import com.veltadex.juvenile.ui.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import static com.veltadex.juvenile.Wire.newPhone;

import io.reactivex.Completable;
import io.reactivex.Single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the app's screens rest on, through its data layer: Robolectric creates the Juvenile application, whose
 * onCreate runs ApiConfig.init (production hosts, mapped to the stub server), and the repositories call it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void loggedOut() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The repositories are objects that outlive one test: start each from the app's own logout.
        AccountRepository.INSTANCE.logout(app);
    }

    /** Code, login and saved session, as the login screens do it; the code is the phone's last 4 digits. */
    private Credentials login(String phone) {
        assertTrue(AccountRepository.INSTANCE.sendVerificationCode(phone, "sms").blockingGet());
        // substring(7) of an 11-digit phone number is its last four digits, which is the code the
        // stub accepts.
        Credentials credentials = AccountRepository.INSTANCE.loginWithPhone(phone, phone.substring(7)).blockingGet();
        ApiExtensionsKt.saveSession(credentials, app);
        return credentials;
    }

    private static User me() {
        return UserRepository.INSTANCE.refreshSelf().blockingGet();
    }

    private static ApiResponse failure(Single<?> single) {
        // Drops the success value so that both overloads share the same error path.
        return failure(single.ignoreElement());
    }

    private static ApiResponse failure(Completable completable) {
        // Completable.blockingGet returns the error, or null on success, instead of throwing.
        Throwable error = completable.blockingGet();
        assertTrue("the call should fail", error != null);
        return ApiExtensionsKt.toApiError(error);
    }

    private static void complete(Completable completable) {
        Throwable error = completable.blockingGet();
        // Uses the API's error message as the assertion text, keeping the Throwable as its cause.
        if (error != null) throw new AssertionError(ApiExtensionsKt.toApiError(error).getMessage(), error);
    }

    @Test
    public void loginCodeThenLoginSendsTheTokenOnLaterCalls() {
        // Before any login there is no token, so the self call is refused with status 403.
        assertEquals(403, (int) failure(UserRepository.INSTANCE.refreshSelf()).getStatus());

        Credentials credentials = login(newPhone());

        assertTrue(AccountRepository.INSTANCE.isLoggedIn());
        assertEquals(credentials.getAccountId(), AccountRepository.INSTANCE.getUserId());
        // The token is stored with the "Bearer " prefix, ready to go out as the Authorization
        // header.
        assertEquals("Bearer " + credentials.getAccessToken(), prefs.getString(PreferenceKey.TOKEN.name(), null));
        assertEquals(credentials.getAccountId(), me().getId());
    }

    @Test
    public void anErrorWithStatus403LogsOut() {
        // This 403 is captured while logged out and only shown after logging in, so the logout
        // depends on the error's status and not on when the call was made.
        ApiResponse forbidden = failure(UserRepository.INSTANCE.refreshSelf());
        login(newPhone());
        me();

        // Any other error leaves the session alone.
        ApiResponse badRequest = failure(AccountRepository.INSTANCE.loginWithPhone(newPhone(), "x"));
        ApiExtensionsKt.showError(badRequest, app);
        assertTrue(AccountRepository.INSTANCE.isLoggedIn());
        me();

        // Showing a 403 error must clear the login state and both the TOKEN and ACCOUNT_ID
        // preferences.
        ApiExtensionsKt.showError(forbidden, app);
        assertFalse(AccountRepository.INSTANCE.isLoggedIn());
        assertNull(prefs.getString(PreferenceKey.TOKEN.name(), null));
        assertNull(prefs.getString(PreferenceKey.ACCOUNT_ID.name(), null));
        // The Authorization header is gone: the same call is now refused.
        assertEquals(403, (int) failure(UserRepository.INSTANCE.refreshSelf()).getStatus());
    }

    @Test
    public void anErrorBodysMessageReachesTheCaller() {
        String phone = newPhone();
        assertTrue(AccountRepository.INSTANCE.sendVerificationCode(phone, "sms").blockingGet());
        // Replaces the first of the last four digits with the next digit mod 10 and keeps the
        // other three. A phone ending in 9123 gets 0123, so the code always differs from the right
        // one.
        String wrong = (char) ('0' + (phone.charAt(7) - '0' + 1) % 10) + phone.substring(8);

        ApiResponse error = failure(AccountRepository.INSTANCE.loginWithPhone(phone, wrong));

        assertEquals(400, (int) error.getStatus());
        assertEquals("验证码错误或已失效", error.getMessage());
    }

    @Test
    public void pagingStopsAtTheLastPage() {
        StoryRepository.TagStoryPager pager = StoryRepository.INSTANCE.getTagPager(24, 5);

        // Tag 24 with a page size of 5: the first page is full, so a next page is reported.
        assertEquals(5, pager.refreshFirstPage().blockingGet().size());
        assertTrue(pager.hasNextPage());
        // nextPage returns every story loaded so far, not just the new page, so the tag must hold
        // between 6 and 9 stories.
        List<Story> all = pager.nextPage().blockingGet();
        assertTrue(all.size() > 5 && all.size() < 10);
        // Calling nextPage after the last page loads nothing new and returns the same list.
        assertEquals(all.size(), pager.nextPage().blockingGet().size());
        assertFalse(pager.hasNextPage());
        // Calling again past the end must neither grow the list nor add duplicate ids.
        List<Story> again = pager.nextPage().blockingGet();
        assertEquals(all.size(), again.size());
        HashSet<Long> ids = new HashSet<>();
        for (Story story : again) ids.add(story.getId());
        assertEquals(all.size(), ids.size());
    }

    /** A refresh loads the first page again, also on a pager that holds stories already; a fixed list is one page from the start. */
    @Test
    public void refreshingLoadsTheFirstPageAgain() {
        login(newPhone());
        complete(StoryRepository.INSTANCE.likeStory(1001, true));
        complete(StoryRepository.INSTANCE.likeStory(1003, true));
        complete(StoryRepository.INSTANCE.collectStory(1005, true));

        // A discovery pager with a page size of 2; refreshing it a second time must return the
        // same ids in the same order.
        StoryRepository.DiscoveryStoryPager discovery = new StoryRepository.DiscoveryStoryPager(81, 2);
        List<Story> first = discovery.refreshFirstPage().blockingGet();
        assertEquals(2, first.size());
        assertEquals(ids(first), ids(discovery.refreshFirstPage().blockingGet()));
        // The likes and favourites pagers start from the lists the Me tab shows.
        StoryRepository.LikedStoryPager likes = new StoryRepository.LikedStoryPager(StoryRepository.INSTANCE.getLikedStories(null).blockingGet(), 20);
        assertEquals(2, likes.refreshFirstPage().blockingGet().size());
        StoryRepository.CollectedStoryPager favourites = new StoryRepository.CollectedStoryPager(StoryRepository.INSTANCE.getCollectedStories(null).blockingGet(), 20);
        assertEquals(1, favourites.refreshFirstPage().blockingGet().size());

        // A static list of two stories with a page size of 20 fits in one page, so there is never
        // a next page.
        assertFalse(new StoryRepository.StaticStoryPager(first, 20).hasNextPage());
    }

    private static List<Long> ids(List<Story> stories) {
        List<Long> ids = new ArrayList<>();
        for (Story story : stories) ids.add(story.getId());
        return ids;
    }

    @Test
    public void likeAndUnlikeChangeTheCount() {
        login(newPhone());
        long id = 1009;
        Story before = StoryRepository.INSTANCE.getStory(id).blockingGet();
        assertFalse(before.isCurrentUserSupported());

        complete(StoryRepository.INSTANCE.likeStory(id, true));
        Story liked = StoryRepository.INSTANCE.getStory(id).blockingGet();
        assertTrue(liked.isCurrentUserSupported());
        // A like raises the story's support count by one and the user's like count to 1; unliking
        // restores both.
        assertEquals(before.getSupportCount() + 1, liked.getSupportCount());
        assertEquals(1, me().getLikeCount());

        complete(StoryRepository.INSTANCE.likeStory(id, false));
        Story unliked = StoryRepository.INSTANCE.getStory(id).blockingGet();
        assertFalse(unliked.isCurrentUserSupported());
        assertEquals(before.getSupportCount(), unliked.getSupportCount());
        assertEquals(0, me().getLikeCount());

        // collectStory is the favourite (collect) action: it changes the user's favourites, not the count.
        complete(StoryRepository.INSTANCE.collectStory(id, true));
        assertTrue(StoryRepository.INSTANCE.getStory(id).blockingGet().isCurrentUserCollected());
        assertEquals(1, me().getCollectCount());
        complete(StoryRepository.INSTANCE.collectStory(id, false));
        assertFalse(StoryRepository.INSTANCE.getStory(id).blockingGet().isCurrentUserCollected());
        assertEquals(0, me().getCollectCount());
    }

    @Test
    public void followAndUnfollowChangeTheLists() {
        login(newPhone());
        int author = 13;

        // updateFollow returns the new follow state: true after following and false after
        // unfollowing.
        assertTrue(FollowRepository.INSTANCE.updateFollow(author, true).blockingGet());
        assertTrue(followed().contains(author));
        assertEquals(1, me().getFollowCount());

        assertFalse(FollowRepository.INSTANCE.updateFollow(author, false).blockingGet());
        assertFalse(followed().contains(author));
        assertEquals(0, me().getFollowCount());
    }

    private static HashSet<Integer> followed() {
        HashSet<Integer> ids = new HashSet<>();
        for (FollowAuthorItem item : FollowRepository.INSTANCE.getFollowingUsers(null).blockingGet()) {
            ids.add(item.getAuthor().getId());
        }
        return ids;
    }

    @Test
    public void anExchangeSpendsPoints() {
        login(newPhone());
        // Points come from a right quiz answer (option 501 of the seed's quiz story).
        assertEquals(10, (int) StoryRepository.INSTANCE.getInteractiveScore(501).blockingGet());
        assertEquals(10, me().getPoint());
        DeliveryAddress address = new DeliveryAddress(-1, "小明", "13900000000", "北京", "北京", "长安街 1 号");

        // A refused redemption returns 400 and leaves the 10 points untouched.
        ApiResponse refused = failure(ExchangeRepository.INSTANCE.redeemItem(62, address));
        assertEquals(400, (int) refused.getStatus());
        assertEquals(10, me().getPoint());

        // Redeeming item 64 spends all 10 points.
        complete(ExchangeRepository.INSTANCE.redeemItem(64, address));
        assertEquals(0, me().getPoint());
    }
}
