/*
 * Stand-in for China Mobile's one-key sign-in SDK (outside code that no registry serves) under the
 * names the SDK code gives it, with only the members it calls. A sign-in service stand-in: see
 * ConfigProvider for what it answers.
 */
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.ConfigProvider;

import org.json.JSONObject;

/**
 * The auth page: the masked number and a login button (tagged "login") that answers the auth
 * request.
 */
public class GenLoginAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ConfigProvider provider = ConfigProvider.getInstance(this);
        provider.authActivity = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView number = new TextView(this);
        number.setText(provider.answer(false).optString("securityphone"));
        root.addView(number);
        Button login = new Button(this);
        login.setTag("login");
        login.setOnClickListener(v -> provider.authListener.onResult(provider.authRequestCode, provider.answer(true)));
        root.addView(login);
        setContentView(root);
        if (provider.activityListener != null) {
            provider.activityListener.onResult("200087", new JSONObject());
        }
    }
}
