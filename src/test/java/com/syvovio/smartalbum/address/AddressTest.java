/*
 * Exercises the shipping-address screens end to end against the stub shop server: an address added
 * through ManageAddressActivity is listed, shown on CreateOrderActivity and can be made the
 * default, while both address forms refuse to save without a name and phone. Every test starts
 * from setUp's sign-in, so `member` always names the account whose stored addresses
 * ShopApi.addresses reads back. The static `fill` helper types a complete form and confirms the
 * area picker, so each test only varies the name and the phone. The Done-key test shows that an
 * editor action alone never closes the edit form or clears its fields.
 */
package com.syvovio.smartalbum.address;

import static com.syvovio.smartalbum.image.TestMedia.waitFor;
import static com.syvovio.smartalbum.order.ShopTesting.next;
import static com.syvovio.smartalbum.order.ShopTesting.signIn;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.order.CreateOrderActivity;
import com.syvovio.smartalbum.order.ShippingAddressActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ShopApi;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    /**
     * Member id returned by signIn; the tests use it to query the server's stored addresses
     * directly instead of trusting the screen.
     */
    private String member;

    @Before
    public void setUp() throws Exception {
        member = signIn();
    }

    /**
     * phoneId is passed in because the two forms use different phone fields (edt_mobphone on
     * AddAddressActivity, edt_telephone on ShippingAddressActivity); the address line is always
     * the same fixed street.
     */
    private static void fill(Activity a, int phoneId, String name, String phone) {
        ((EditText) a.findViewById(R.id.edt_name)).setText(name);
        ((EditText) a.findViewById(phoneId)).setText(phone);
        ((EditText) a.findViewById(R.id.edt_address)).setText("长安街1号");
        a.findViewById(R.id.edt_area).requestFocus();   // opens the area wheels
        // Confirming the area dialog is what fills the area field; without this step the form
        // would be incomplete even with a name and a phone.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void addedAddressIsListedIsTheOrdersAddressAndBecomesDefault() throws Exception {
        ManageAddressActivity manage = Robolectric.buildActivity(ManageAddressActivity.class).setup().get();
        ListView list = manage.findViewById(R.id.listview_address);
        // With no addresses yet the empty-state image shows, which proves the first load has
        // finished before the add button is pressed.
        waitFor(() -> manage.findViewById(R.id.img_null).getVisibility() == View.VISIBLE);

        manage.findViewById(R.id.layout_add).performClick();
        // The intent is only peeked, not consumed, so the same request can be handed back to
        // receiveResult below, just as the system would after AddAddressActivity finishes.
        Intent addIntent = shadowOf(manage).peekNextStartedActivity();
        AddAddressActivity add = next(manage, AddAddressActivity.class);
        fill(add, R.id.edt_mobphone, "张三", "13912345678");
        add.findViewById(R.id.right_text).performClick();
        // Saving goes through the server, so the form only finishes after the reply; the result
        // code is checked once it has.
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Delivering RESULT_OK is what makes the manage screen reload; the list is then polled
        // until the new row appears.
        shadowOf(manage).receiveResult(addIntent, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("张三", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // A fresh address is not yet the default, so its row offers the "设为默认" action rather than
        // the "默认地址" label checked at the end.
        assertEquals("设为默认", ((TextView) row.findViewById(R.id.tv_default)).getText().toString());

        // the order screen shows it as the shipping address
        Intent order = new Intent().putExtra(CreateOrderActivity.PARA_DATA,
                "{\"goods_id\":\"101\",\"goods_name\":\"时光相册\",\"goods_price\":\"99.00\",\"store_id\":3}");
        // The order payload is a goods JSON string; the screen fetches the member's address on its
        // own, so the test waits for a non-empty phone before reading the fields.
        CreateOrderActivity create = Robolectric.buildActivity(CreateOrderActivity.class, order).setup().get();
        TextView phone = create.findViewById(R.id.tv_phone);
        waitFor(() -> phone.getText().length() > 0);
        assertEquals("张三", ((TextView) create.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("13912345678", phone.getText().toString());

        // The row view was inflated earlier from the adapter, and its click still reaches the
        // default handler.
        row.findViewById(R.id.layout_default).performClick();
        // The server flag changes first; only then does the list re-render, so both conditions are
        // awaited in this order.
        waitFor(() -> "1".equals(ShopApi.addresses(member).get(0).getString("is_default")));
        waitFor(() -> "默认地址".equals(((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tv_default)).getText().toString()));
    }

    @Test
    public void formWithoutNameOrPhoneIsRefused() throws Exception {
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        // An empty name with a valid phone must be refused with the incomplete-form toast.
        fill(add, R.id.edt_mobphone, "", "13912345678");
        add.findViewById(R.id.right_text).performClick();
        assertEquals("请填写完整的收货信息", toast());
        fill(add, R.id.edt_mobphone, "张三", "");
        add.findViewById(R.id.right_text).performClick();
        assertEquals("请填写完整的收货信息", toast());
        // The pause lets any background save run, so the two checks below would catch a request
        // that slipped through despite the toast.
        Thread.sleep(200);
        assertFalse(add.isFinishing());
        assertTrue(ShopApi.addresses(member).isEmpty());

        // the shipping-address form stores through AddressInterface once both are given
        ShippingAddressActivity ship = Robolectric.buildActivity(ShippingAddressActivity.class).setup().get();
        // The shipping form is first tried with the phone missing, which must be refused the same
        // way.
        fill(ship, R.id.edt_telephone, "李四", "");
        ship.findViewById(R.id.right_text).performClick();
        assertEquals("请填写完整的收货信息", toast());
        ((EditText) ship.findViewById(R.id.edt_telephone)).setText("13712345678");
        ship.findViewById(R.id.right_text).performClick();
        // Once the phone is filled the form saves, finishes, and leaves the address both on the
        // server and as JSON under shipping_address in the preference_order preferences.
        waitFor(ship::isFinishing);
        assertEquals("李四", ShopApi.addresses(member).get(0).getString("true_name"));
        assertEquals("李四", JSON.parseObject(new com.syvovio.smartalbum.tools.SharedPref(ship, "preference_order")
                .getString("shipping_address", "")).getString("true_name"));
    }

    @Test
    public void keyboardDoneInTheEditFormKeepsTheForm() {
        // The edit form is seeded from a shipping_address JSON extra with only a name and a phone.
        EditAddressActivity edit = Robolectric.buildActivity(EditAddressActivity.class, new Intent()
                .putExtra("shipping_address", "{\"true_name\":\"张三\",\"mob_phone\":\"13912345678\"}")).setup().get();
        // the keyboard's Done key reaches the listeners without a key event
        ((EditText) edit.findViewById(R.id.edt_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((EditText) edit.findViewById(R.id.edt_address)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done on either field must leave the form open with its text unchanged.
        assertFalse(edit.isFinishing());
        assertEquals("张三", ((EditText) edit.findViewById(R.id.edt_name)).getText().toString());
    }
}
