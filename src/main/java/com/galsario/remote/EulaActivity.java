/*
 * Runs the app's opening screens: a splash image that plays a scale animation, then either the
 * main screen or, on a first run, a relaunch of this same activity with an "oobe" extra. In that
 * mode it steps through three intro pages and then a license page. The extra decides which path
 * onCreate and onConfigurationChanged take. mPageIndex (0–3) is the state that the click handler,
 * the back handler and layout rebuilds all share. Agreeing to the license stores FIRSTRUN=false,
 * so later launches go from the splash straight to MainActivity.
 */
package com.galsario.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.remote.utils.Common;

import unnamed.u5104;

public class EulaActivity extends Activity implements View.OnClickListener {
	private static final String TAG			= "IRISView";
	private static final boolean DEBUG		= false;
	/**
	 * Delay in milliseconds between showing the splash layout and starting the scale animation.
	 */
	private final int AnimationStopTime		= 1600;
	/**
	 * Current page of the intro flow: 0–2 are the intro pages and 3 is the license page.
	 */
	private int mPageIndex = 0;
	
    private void goToMain()
    {
    	Intent intent = new Intent(this, MainActivity.class);
    	startActivity(intent);
    }
    
    /**
     * Called when the splash animation ends. FIRSTRUN reads as true until the agree button writes
     * false, so a fresh install takes the intro path. Both branches call finish() so the splash
     * instance does not stay on the back stack.
     */
    private void jump()
    {
		boolean bFirstRun = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("FIRSTRUN", true);
    	if(!bFirstRun)
    	{
    		goToMain();
			finish();
    	}
    	else
    	{
			// onCreate sees the "oobe" extra on this new instance and shows page 0 instead of the
			// splash.
			Intent intent = new Intent(this, EulaActivity.class);
			intent.putExtra("oobe", true);
			startActivity(intent);
			finish();
    	}
    }

	/**
	 * Looks up every view again on each call because onConfigurationChanged replaces the whole
	 * layout. Pages 0–2 share oobe_layout and hide the license stub. Page 3 makes the stub
	 * visible, which inflates it, and hides oobe_layout. Any other value changes nothing.
	 */
	private void showPage(int page)
	{
        TextView oobe_title = (TextView)this.findViewById(R.id.oobe_title);
        ImageView oobe_pic = (ImageView)this.findViewById(R.id.oobe_pic);
        Button oobe_btn = (Button)this.findViewById(R.id.oobe_btn);
        TextView oobe_desc = (TextView)this.findViewById(R.id.oobe_desc);
        TextView oobe_pic_desc1 = (TextView)this.findViewById(R.id.oobe_pic_desc1);
        TextView oobe_pic_desc2 = (TextView)this.findViewById(R.id.oobe_pic_desc2);
        ViewStub eulastub = (ViewStub)this.findViewById(R.id.eulastub);
        RelativeLayout oobe_layout = (RelativeLayout)this.findViewById(R.id.oobe_layout);
 
        // Registered on every call because a freshly set layout has no listeners.
        oobe_btn.setOnClickListener(this);
        switch(page)
        {
        case 0:
        	oobe_layout.setVisibility(View.VISIBLE);
        	eulastub.setVisibility(View.GONE);
            oobe_pic.setImageResource(R.drawable.oobe1);
            // Reset on each page because page 2 gives the same ImageView a top padding, and back
            // navigation can return here from page 2.
            oobe_pic.setPadding(0, 0, 0, 0);
            oobe_title.setText(R.string.oobe_welcome_title);
            oobe_btn.setText(R.string.oobe_welcome_button);
            if(Common.isNOOK())
            oobe_desc.setText("Galsario Remote makes it easy to get to your computer's desktop,programs,and files from your NOOK.It only takes a moment to configure.");
            else
            oobe_desc.setText(R.string.oobe_welcome_desc);
            oobe_desc.setVisibility(View.VISIBLE);
            oobe_pic_desc1.setVisibility(View.GONE);
            oobe_pic_desc2.setVisibility(View.GONE);
        	break;
        case 1:
        	oobe_layout.setVisibility(View.VISIBLE);
        	eulastub.setVisibility(View.GONE);
            oobe_pic.setImageResource(R.drawable.oobe2);
            oobe_pic.setPadding(0, 0, 0, 0);
            oobe_title.setText(R.string.oobe_install_title);
            oobe_btn.setText(R.string.oobe_install_button);
            oobe_desc.setText(R.string.oobe_install_desc);
            oobe_desc.setVisibility(View.VISIBLE);
            oobe_pic_desc1.setVisibility(View.GONE);
            oobe_pic_desc2.setVisibility(View.GONE);
        	break;
        case 2:
        	oobe_layout.setVisibility(View.VISIBLE);
        	eulastub.setVisibility(View.GONE);
            oobe_pic.setImageResource(R.drawable.oobe3);
            oobe_pic.setPadding(0, 30, 0, 0);
            oobe_title.setText(R.string.oobe_complete_title);
            oobe_btn.setText(R.string.oobe_complete_button);
            oobe_desc.setVisibility(View.GONE);
            oobe_pic_desc1.setVisibility(View.GONE);
            oobe_pic_desc2.setVisibility(View.GONE);
        	break;
        case 3:
        	eulastub.setVisibility(View.VISIBLE);
        	oobe_layout.setVisibility(View.GONE);
        	
    		// These buttons exist only once the stub has been inflated, so they are looked up here
    		// rather than at the top.
    		Button agreebtn = (Button)this.findViewById(R.id.agreebtn);
    		agreebtn.setOnClickListener(this);
    		Button declinebtn = (Button)this.findViewById(R.id.declinebtn);
    		declinebtn.setOnClickListener(this);
    		
    		WebView eulawebview = (WebView)this.findViewById(R.id.eula);
    		eulawebview.setInitialScale(100);
    		// JavaScript must be enabled first, or the javascript: URL on the next line is not
    		// run.
    		eulawebview.getSettings().setJavaScriptEnabled(true);
    		eulawebview.loadUrl("javascript:colorflag=false;");
    		eulawebview.loadUrl("file:///android_asset/V11_EULA_110503.html");
        	break;
        }
    }
	
	/**
	 * When Android delivers a configuration change here instead of recreating the activity, the
	 * layout is reloaded to pick up resources for the new configuration, and the page is restored
	 * from mPageIndex. Splash mode is left as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if(getIntent().hasExtra("oobe"))
		{
			if(Common.isNOOK())
			    setContentView(R.layout.oobe_nook);
			else
			    setContentView(R.layout.oobe);
	    	showPage(mPageIndex);
		}
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		u5104.三(this);
		super.onCreate(savedInstanceState);
		
		if(getIntent().hasExtra("oobe"))
		{
			if(Common.isNOOK())
			    setContentView(R.layout.oobe_nook);
			else
			    setContentView(R.layout.oobe);
	    	showPage(mPageIndex);
		}
		else
		{
			setContentView(R.layout.splash_screen);
        	// what=2 is the only message mHandler acts on; it starts the splash animation once the
        	// delay has passed.
        	mHandler.sendEmptyMessageDelayed(2, AnimationStopTime);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// On pages 1 and 2, back steps one page backwards. On page 0 and on the license page it
		// falls through to the default, which finishes the activity.
		if (mPageIndex > 0 && mPageIndex < 3)
			showPage(--mPageIndex);
		else
			super.onBackPressed();
	}
    
    public void onClick(View v) 
    {
		switch(v.getId())
		{
		case R.id.agreebtn:
			// commit() writes synchronously, so the flag is stored before the main screen starts.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("FIRSTRUN", false).commit();
			goToMain();
			finish();
			break;
		case R.id.declinebtn:
			// Declining leaves FIRSTRUN unwritten, so the next launch shows the intro again.
			finish();
			break;
        case R.id.oobe_btn:
        	// Advances 0→1→2→3; the guard keeps the index from going past the license page.
        	if (mPageIndex < 3)
        		showPage(++mPageIndex);
            break;
		}
    }
	
	@Override
	public void onStart() 
	{
		super.onStart();	
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
    /**
     * Created during construction on the main thread, so its messages are handled on the main
     * thread, where the views can be touched.
     */
    Handler mHandler = new Handler ()
    {
    	@Override
        public void handleMessage(Message msg) 
    	{
    		switch(msg.what)
    		{
    		case 2:
        		final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
        		final ImageView imgview = (ImageView)findViewById(R.id.imageView);
        		anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                    	jump();
                    	imgview.setVisibility(ImageView.GONE);
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                    public void onAnimationStart(Animation animation) {
                    }
                });
        		imgview.startAnimation(anim);
                break;
    		default:
                Log.w(TAG, "EulaActivity::handleMessage message unsupported");
                break;
    		}
    	}
    };
}
