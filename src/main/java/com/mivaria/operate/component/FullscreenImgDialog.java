/*
 * Shows one image full screen on a black page inside a WebView; a tap or the back button closes
 * it. fillContainer makes the dialog cancelable and wraps the image source in a small HTML page
 * with buildHtml. It loads that page with baseUrl, so a relative data value resolves against that
 * base.
 */
package com.mivaria.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class FullscreenImgDialog extends FullscreenDialog {
    public final String baseUrl;
    public final String data;

    public FullscreenImgDialog(@NonNull Context context, @Nullable String baseUrl, @NonNull String data) {
        super(context);

        this.baseUrl = baseUrl;
        this.data = data;
    }

    @Override
    public void fillContainer(@NonNull FrameLayout container) {
        // Replaces the non-cancelable setting from the base constructor, so the system back key
        // can close this dialog.
        setCancelable(true);
        WebView webView = new WebView(container.getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Every touch event is consumed, so the page cannot scroll or zoom; lifting the
                // finger anywhere dismisses the dialog.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        };
        // A null MIME type, encoding and history URL leave WebView to its defaults.
        webView.loadDataWithBaseURL(baseUrl, buildHtml(data), null, null, null);
        container.addView(webView);
    }

    @Override
    public void onBackClick() {
        dismiss();
    }

    @NonNull
    public final String buildHtml(@NonNull String imgSrc) {
        // The source is HTML-escaped so a quote in it cannot end the src attribute. The flex
        // container centers the image vertically, and object-fit keeps its aspect ratio within the
        // full width and height.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen img</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }\n" +
                "\n" +
                "        .image {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <img class=\"image\" src=\"" + TextUtils.htmlEncode(imgSrc) + "\" />\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

}
