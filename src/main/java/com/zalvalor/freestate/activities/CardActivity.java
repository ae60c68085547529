/*
 * Collects card details in a multi-line card widget and exchanges them for a Stripe card token.
 * The token is left in dataSingleton.CCToken for the screen that opened this one, and then this
 * screen closes; invalid input or a token error shows a dialog and keeps the screen open.
 */
package com.zalvalor.freestate.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardMultilineWidget;

public class CardActivity extends BaseActivity {

    /**
     * Source of the card number, expiry and CVC that are sent for tokenizing.
     */
    CardMultilineWidget cardWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);

        cardWidget = findViewById(R.id.card_multiline_widget);

        findViewById(R.id.back).setVisibility(View.VISIBLE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();

                CardParams cardParams = cardWidget.getCardParams();
                // A null value means the widget rejected the entered details, so no request is
                // made.
                if (cardParams == null) {
                    simpleDialog("Invalid Card Data");
                } else {
                    showIndicator();
                    // A new client is built on each tap with the key from PrivateConstants.
                    Stripe stripe = new Stripe(CardActivity.this, PrivateConstants.stripeKey);
                    stripe.createCardToken(cardParams, new ApiResultCallback<Token>() {
                        @Override
                        public void onSuccess(Token token) {
                            hideIndicator();
                            Log.w("card", token.getId());
                            // The token is handed back through the singleton rather than a result
                            // Intent, so the opener reads CCToken after this screen finishes.
                            dataSingleton.getInstance().CCToken = token;
                            finish();
                        }

                        @Override
                        public void onError(Exception error) {
                            // Token errors show the same dialog as invalid input, and the screen
                            // stays open for another try.
                            hideIndicator();
                            simpleDialog("Invalid Card Data");
                        }
                    });
                }
            }
        });
    }
}
