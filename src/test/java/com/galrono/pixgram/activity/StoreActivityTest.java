package com.galrono.pixgram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.galrono.pixgram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import billing.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    @Test
    public void buyingIsRefusedAndNothingUnlocks() {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        Button buy = store.findViewById(R.id.btn_buy);
        assertEquals(store.getString(R.string.store_buy), buy.getText().toString());
        buy.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(StoreBilling.isPurchased(StoreActivity.PRODUCT_NO_WATERMARK));
        assertTrue(buy.isEnabled());
    }
}
