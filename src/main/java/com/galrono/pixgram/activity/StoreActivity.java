package com.galrono.pixgram.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galrono.pixgram.R;
import com.galrono.pixgram.util.AlertHelper;

import billing.StoreBilling;

/**
 * The store: the app's one in-app product, which removes the watermark from the videos, and its
 * buy button. The purchase is the store's to answer.
 */
public class StoreActivity extends BaseActivity {
    public static final String PRODUCT_NO_WATERMARK = "remove_watermark";

    private Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_store);
        setTitle(R.string.store_title);
        buyButton = (Button) findViewById(R.id.btn_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreBilling.purchase(PRODUCT_NO_WATERMARK, new StoreBilling.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(String productId, boolean purchased, String message) {
                        if (!purchased)
                            AlertHelper.showAlert(StoreActivity.this, message);
                        updateButton();
                    }
                });
            }
        });
        updateButton();
    }

    private void updateButton() {
        boolean owned = StoreBilling.isPurchased(PRODUCT_NO_WATERMARK);
        buyButton.setEnabled(!owned);
        buyButton.setText(owned ? R.string.store_owned : R.string.store_buy);
    }
}
