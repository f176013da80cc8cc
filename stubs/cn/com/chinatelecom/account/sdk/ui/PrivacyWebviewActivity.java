/*
 * Stand-in for China Telecom's one-key sign-in SDK (outside code that no registry serves), with only
 * the members the SDK calls. It is a sign-in service stand-in: see CtAuth for what it answers.
 */
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shows the privacy page's title and address it is started with (extras privacyProtocolTitle/Url). */
public class PrivacyWebviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getIntent().getStringExtra("privacyProtocolTitle") + "\n"
                + getIntent().getStringExtra("privacyProtocolUrl"));
        setContentView(view);
    }
}
