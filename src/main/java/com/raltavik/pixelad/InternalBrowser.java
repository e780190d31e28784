/*
 * Shows a web page in a full-screen dialog with a close button below it. The web view first
 * renders a local placeholder with the language's loading text. A URL requested meanwhile is held
 * in pendingURL. When the placeholder finishes loading, isLoading is cleared, the held URL is
 * loaded and the dialog shows itself. Later page loads only re-enable zoom and refresh content.
 */
package com.raltavik.pixelad;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class InternalBrowser extends Dialog {

    final WebView webview;
    private final Commons.Language language;
    private final String LOADING_HTML;
    /**
     * True only during the placeholder phase; onPageFinished clears it once and nothing sets it
     * again.
     */
    private final AtomicBoolean isLoading;

    public InternalBrowser(Context context, Commons.Language language) {
        super(context);
        this.language = language;
        // Centres the loading text vertically by placing it at 50% of the page height.
        LOADING_HTML = "<html><head><meta name = \"viewport\" content = \"width = device-width,height = device-height, initial-scale= 1.0 ,user-scalable=no\"></head><div style=\"text-align:center;position:absolute; top:50%;width:100%\">"
                + this.language.NOW_LOADING + "</div></html>";

        isLoading = new AtomicBoolean(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webview = new WebView(context);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams parms;
        parms = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        linearLayout.setLayoutParams(parms);
        // A zero height with weight 1 lets the web view take all space left after the button.
        LinearLayout.LayoutParams webviewParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                0);
        webviewParms.weight = 1;
        linearLayout.addView(webview, webviewParms);

        Button btnClose = new Button(context);
        btnClose.setText(this.language.CLOSE);
        linearLayout.addView(btnClose, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }

        });

        // Zero leaves the placeholder at the default scale; loadUrl sets 1 before the target page.
        webview.setInitialScale(0);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setJavaScriptEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webview.getSettings().setLoadWithOverviewMode(true);
        }

        // 先载入一个内有一行文字（来自Language）的网页，载入完成后再打开目标链接。
        webview.loadDataWithBaseURL(null, LOADING_HTML, "text/html", "utf-8", null);
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    view.getSettings().setSupportZoom(true);
                    view.getSettings().setBuiltInZoomControls(true);

                    // The placeholder's finished load makes the dialog show itself, so callers of
                    // showDialog do not call show(); later pages leave a closed dialog closed.
                    InternalBrowser.this.onContentChanged();
                    // Only the first finished page, the placeholder, passes this check, so the
                    // pending URL is loaded and show called once.
                    if (isLoading.get()) {
                        isLoading.set(false);
                        // isLoading is already false here, so loadUrl takes its direct-load branch
                        // instead of storing the URL again.
                        loadUrl(pendingURL);

                        if (!InternalBrowser.this.isShowing()) {
                            InternalBrowser.this.show();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        });

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Minimum size equals the display size so the dialog fills the screen.
        linearLayout.setMinimumWidth(display.getWidth());
        linearLayout.setMinimumHeight(display.getHeight());
        setContentView(linearLayout, parms);
    }

    /**
     * Holds the URL requested before the placeholder finished loading.
     */
    private String pendingURL = null;

    /**
     * During the placeholder phase this only records the URL; afterwards it sets scale 1 and loads
     * it in the web view.
     */
    private void loadUrl(String url) {
        if (isLoading.get()) {
            // 占位页面仍在加载，先记下待打开的链接
            pendingURL = url;
        } else {

            webview.getSettings().setUseWideViewPort(true);
            webview.setInitialScale(1);

            Config.LogDebug("InternalBrowser", url);
            webview.loadUrl(url);

        }
    }

    public static Dialog showDialog(Context context, String url, Commons.Language language) {
        InternalBrowser result = new InternalBrowser(context, language);
        // onPageFinished has not yet cleared isLoading, so the URL is stored as pendingURL and
        // loaded after the placeholder finishes.
        result.loadUrl(url);
        return result;

    }
}
