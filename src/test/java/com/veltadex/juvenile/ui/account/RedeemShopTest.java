/*
 * Drives the points shop, the delivery address form and the order list against the stub server's
 * seeded prizes. The shop is hosted directly with MeSession.host. A redemption goes from the
 * product row through the confirm dialog to the address screen opened for result; its submit
 * places the exchange on the server, and the test passes the result back to the shop itself.
 * productRow scrolls the list to find a prize by name. fill writes the form fields in FIELDS order
 * and leaves fields beyond the given values as they were.
 */
package com.veltadex.juvenile.ui.account;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.StoryRepository;
import com.veltadex.juvenile.data.UserRepository;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.redeem.DeliveryAddressFragment;
import com.veltadex.juvenile.ui.redeem.RedeemConfirmDialog;
import com.veltadex.juvenile.ui.redeem.RedeemProductListFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import static com.veltadex.juvenile.ui.account.MeSession.app;
import static com.veltadex.juvenile.AppHost.click;
import static com.veltadex.juvenile.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The points shop as the Me tab opens it (launchInHost), the delivery address screen and the order list. */
@RunWith(RobolectricTestRunner.class)
public class RedeemShopTest {
    private static final String PRIZE = "会员 7 天"; // seed prize 62, 100 points
    private static final String STICKER = "故事贴纸"; // seed prize 64, 10 points
    /**
     * The form's fields in the order fill writes them: name, phone, province, city, address.
     */
    private static final int[] FIELDS = {R.id.name, R.id.phone, R.id.province, R.id.city, R.id.address};

    private static View productRow(RecyclerView list, String name) {
        // Starts at 1 because adapter position 0 is the header row that shows the points total.
        // Each position is scrolled to and settled so that its view holder exists before it is
        // read; if no row has the name, an AssertionError is thrown.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.settle(100);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        throw new AssertionError("no product " + name);
    }

    private static String field(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void fill(Activity activity, String... values) {
        // Sets only the first values.length fields. For example, fill with two values changes the
        // name and phone and keeps the province, city and address from the previous call.
        for (int i = 0; i < values.length; i++) ((EditText) activity.findViewById(FIELDS[i])).setText(values[i]);
    }

    @Test
    public void exchangeSpendsPointsSavesTheAddressAndListsTheOrder() {
        // A fresh account earns its 10 points with a right quiz answer (option 501).
        MeSession.login();
        // The quiz reward of 10 points is the balance the shop must show, and before holds that
        // same value.
        assertEquals(10, StoryRepository.INSTANCE.getInteractiveScore(501).blockingGet().intValue());
        int before = 10;
        FragmentHostActivity shop = MeSession.host(RedeemProductListFragment.Companion.newInstance(), 3000);
        RecyclerView list = shop.findViewById(R.id.recyclerView);
        assertEquals(String.valueOf(before), ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.point)).getText().toString());
        // PRIZE costs 100, more than the 10 held, so its button is marked selected, the shop's
        // sign of an unaffordable prize; STICKER at 10 is not.
        assertTrue(productRow(list, PRIZE).findViewById(R.id.redeem).isSelected());

        // Redeem, confirm, then the address screen opens for the result.
        View redeem = productRow(list, STICKER).findViewById(R.id.redeem);
        assertFalse(redeem.isSelected());
        click(redeem);
        RedeemConfirmDialog confirm = find(shop, RedeemConfirmDialog.class);
        assertEquals("【" + STICKER + "】", ((TextView) confirm.requireView().findViewById(R.id.title)).getText().toString());
        click(confirm.requireView().findViewById(R.id.confirm));
        // Confirming starts the address screen for result, and the test builds it from the
        // captured intent.
        ShadowActivity.IntentForResult request = shadowOf(shop).getNextStartedActivityForResult();
        assertEquals(DeliveryAddressFragment.class.getName(), request.intent.getStringExtra("key_fragment"));
        FragmentHostActivity address = Robolectric.buildActivity(FragmentHostActivity.class, request.intent).setup().get();
        AppHost.settle(1500);
        // A random name makes the read-back below match this run's save rather than one from an
        // earlier run.
        String name = "收件人" + new Random().nextInt(10000);
        fill(address, name, "13912345678", "浙江", "杭州", "西湖路 1 号");
        click(address.findViewById(R.id.submit));
        AppHost.settle(1500);
        assertTrue(address.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());

        // The result reaches the shop: success toast, reload, points spent on the server.
        shadowOf(shop).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppHost.settle(2000);
        assertEquals(app().getString(R.string.redeem_success), ShadowToast.getTextOfLatestToast());
        // 10 minus the sticker's 10 leaves 0 on the server, and the header shows it after a
        // further settle.
        assertEquals(before - 10, UserRepository.INSTANCE.refreshSelf().blockingGet().getPoint());
        AppHost.settle(500);
        assertEquals(String.valueOf(before - 10), ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.point)).getText().toString());

        // The address is read back on the next visit.
        FragmentHostActivity again = MeSession.host(DeliveryAddressFragment.Factory.newInstance(64), 1500);
        assertEquals(name, field(again, R.id.name));
        assertEquals("13912345678", field(again, R.id.phone));
        assertEquals("西湖路 1 号", field(again, R.id.address));

        // The order list shows the exchange first.
        click(shop.findViewById(R.id.orderList));
        FragmentHostActivity orders = MeSession.startNext(shop, FragmentHostActivity.class, 1500);
        RecyclerView orderList = orders.findViewById(R.id.recyclerView);
        // The newest order is read at position 1 and shows the sticker with its price as "- 10".
        View first = orderList.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(STICKER, ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("- 10", ((TextView) first.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void addressFormIsEnabledOnlyWhenEveryFieldIsFilled() {
        MeSession.login();
        FragmentHostActivity address = MeSession.host(DeliveryAddressFragment.Factory.newInstance(62), 1500);
        View submit = address.findViewById(R.id.submit);
        assertFalse(submit.isEnabled());
        // With four fields filled the address is still empty, so submit stays off; filling all
        // five turns it on.
        fill(address, "小明", "13912345678", "浙江", "杭州");
        assertFalse(submit.isEnabled());
        fill(address, "小明", "13912345678", "浙江", "杭州", "西湖路 1 号");
        assertTrue(submit.isEnabled());
        // Only the name and phone change here, and the rest is kept from the previous fill. A
        // number starting with 2 turns submit off, and so does a 10-digit number.
        fill(address, "小明", "23912345678");
        assertFalse(submit.isEnabled());
        fill(address, "小明", "1391234567");
        assertFalse(submit.isEnabled());
        // With a space-padded phone and a city of one space, submit stays off; the address still
        // holds its earlier value.
        fill(address, "小明", " 13912345678 ", "浙江", " ");
        assertFalse(submit.isEnabled());
    }

    @Test
    public void exchangeIsRefusedWithoutEnoughPoints() {
        MeSession.login();
        FragmentHostActivity shop = MeSession.host(RedeemProductListFragment.Companion.newInstance(), 3000);
        RecyclerView list = shop.findViewById(R.id.recyclerView);
        // No quiz here, so the fresh account has 0 points.
        assertEquals("0", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.point)).getText().toString());

        // The shop marks the prize unaffordable and only says so.
        View redeem = productRow(list, PRIZE).findViewById(R.id.redeem);
        assertTrue(redeem.isSelected());
        // The tap only shows a toast: no confirm dialog is added and no activity is started.
        click(redeem);
        assertEquals(app().getString(R.string.redeem_insufficient_point), ShadowToast.getTextOfLatestToast());
        assertNull(find(shop, RedeemConfirmDialog.class));
        assertNull(shadowOf(shop).getNextStartedActivity());

        // The server refuses it too: the address screen shows the error and stays open.
        FragmentHostActivity address = MeSession.host(DeliveryAddressFragment.Factory.newInstance(62), 1500);
        fill(address, "小明", "13912345678", "浙江", "杭州", "西湖路 1 号");
        click(address.findViewById(R.id.submit));
        AppHost.settle(1500);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("积分不足"));
        assertFalse(address.isFinishing());
        assertEquals(0, UserRepository.INSTANCE.refreshSelf().blockingGet().getPoint());
    }
}
