/*
 * Stand-in for China Telecom's one-key sign-in SDK (outside code that no registry serves), with only
 * the members the SDK calls. It is a sign-in service stand-in: see CtAuth for what it answers.
 */
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The auth page: the layout handed over, the masked number, the logo and privacy text of the view
 * config. The login button (unless the view config takes its clicks) answers the login; the
 * return view answers 80200 (cancelled).
 */
public class AuthActivity extends Activity implements UiHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CtAuth auth = CtAuth.getInstance();
        auth.authActivity = this;
        AuthPageConfig page = auth.pageConfig;
        AuthViewConfig view = auth.viewConfig;
        setContentView(page.authActivityLayoutId);
        int[] ids = page.authActivityViewIds;
        try {
            ((TextView) findViewById(ids[1])).setText(new JSONObject(auth.answer(false)).getJSONObject("data").getString("number"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (view.logoViewId != 0 && view.logoDrawable != 0) {
            ((ImageView) findViewById(view.logoViewId)).setImageResource(view.logoDrawable);
        }
        if (view.privacyTextViewId != 0) {
            ((TextView) findViewById(view.privacyTextViewId)).setText(view.privacyText);
        }
        findViewById(ids[0]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auth.authListener.onResult("{\"result\":80200,\"msg\":\"cancelled\"}");
                finish();
            }
        });
        for (int id : view.clickViewIds) {
            View clickable = findViewById(id);
            if (clickable != null) {
                clickable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        auth.viewConfig.clickListener.onClick(v, AuthActivity.this);
                    }
                });
            }
        }
        if (!view.clickViewIds.contains(ids[3])) {
            findViewById(ids[3]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    continueExecution();
                }
            });
        }
    }

    @Override
    public void continueExecution() {
        CtAuth auth = CtAuth.getInstance();
        auth.authListener.onResult(auth.answer(true));
    }
}
