/*
 * Activity that shows a URL, passed as an intent extra, in a WebView. A fragment after # is cut
 * off for the first load and applied by the client's onPageFinished once the page is ready. Back
 * key presses step back through the WebView history before leaving the activity.
 */
package co.uk.synedex.android.phonetrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BrowserPage extends Activity {
	/**
	 * The fragment with its leading #, waiting to be applied after the first page load; null when
	 * none is pending.
	 */
	private String _fragment;
	private WebView _webView;
	
	public static void open(String url, Context context) {
		Intent i = new Intent().setClass(context, BrowserPage.class);
		i.putExtra("url", url);
		context.startActivity(i);		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_page);

        _webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = _webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        
        _webView.setWebViewClient(new ExtWebViewClient());
        
        String url = getIntent().getStringExtra("url");
        // For help.html#usage, the base help.html loads first and #usage is kept in _fragment.
        int fragPos = url.indexOf('#');
        if (fragPos >= 0) {
        	_fragment = url.substring(fragPos);
        	String urlBase = url.substring(0, fragPos);
        	_webView.loadUrl(urlBase);
        } else {
        	_fragment = null;
        	_webView.loadUrl(url);
        }
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        if (keyCode == KeyEvent.KEYCODE_BACK && _webView.canGoBack()) {
        	_webView.goBack();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	private class ExtWebViewClient extends WebViewClient{
		public void onPageFinished(WebView view, String url) {
			if (_fragment != null) {
				view.loadUrl(url + _fragment);
				// Clearing the fragment stops the fragment load's own finish from loading the page
				// again.
				_fragment = null;
			}
		}	
	}
}
