package com.pelrolia.rif.free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The house interstitial, shown at game over when no interstitial ad has loaded: a link to the
 * premium edition's store page and a way to close.
 */
public class InterstitialAdActivity extends Activity implements View.OnClickListener {
    private Button mPremiumButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPremiumButton = new Button(this);
        mPremiumButton.setText(com.pelrolia.rif.R.string.get_premium);
        mPremiumButton.setOnClickListener(this);
        layout.addView(mPremiumButton);
        Button closeButton = new Button(this);
        closeButton.setText(com.pelrolia.rif.R.string.close_button);
        closeButton.setOnClickListener(this);
        layout.addView(closeButton);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        if (v == mPremiumButton) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelrolia.rif.premium")));
        }
        finish();
    }
}
