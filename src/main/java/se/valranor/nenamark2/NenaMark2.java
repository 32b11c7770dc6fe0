/*
 * Hosts a benchmark whose logic lives in a native library and is drawn into a NativeGlView, which
 * becomes the activity's whole content. onCreate prepares the music, dialogs, reference scores and
 * saved stats, then startNenamark creates the native instance and the view. After that the native
 * side reports through nenamarkCallback: state strings drive the keep-screen-on flag, action
 * strings control music, dialogs and the browser, and onFinished records the score and offers to
 * submit it. The activity answers with command strings such as dismiss, suspend and
 * back-to-results, and with setInfo carrying the last and best fps.
 */
package se.valranor.nenamark2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import se.valranor.config.Config;
import se.valranor.jni.NativeGlView;
import se.valranor.jni.ResourceReader;
import se.valranor.nenamark.AboutDialog;
import se.valranor.nenamark.RenderTrace;
import se.valranor.nenamark.ResultsDialog;
import se.valranor.nenamark.ResultsStore;
import se.valranor.nenamark.Screenshot;
import se.valranor.nenamark.Server;
import se.valranor.nenamark.SubmitScoreDialog;
import se.valranor.nenamark.SystemInfo;

public class NenaMark2 extends Activity 
{        
	private static final boolean DEBUG_VIEW = false;
	/**
	 * Benchmark generation number, passed to the results store, the server links and the submit
	 * dialog.
	 */
	private static int version = 2;
    private MediaPlayer mediaPlayer;
    private NenaMarkLib nativeLib;
    private NativeGlView nenaMarkView;
    private ResourceReader resourceReader;
    private Stats stats;
    /**
     * Holds the last state reported by native. The placeholder matches neither the intro: nor the
     * main: prefix, so a first report beginning with main: does not turn the screen-on flag on.
     */
    private String nativeState = "<init>";
    /**
     * Stays as the shown and reported version when the package lookup below fails.
     */
    private String appVersion = "v0.0";
    private ResultsStore resultsStore;
    private ResultsDialog resultsDialog;
    private SubmitScoreDialog scoreDialog;
    private Dialog aboutDialog;
	/**
	 * Mirrors the last value applied, so setKeepScreenOn only posts work when the value really
	 * changes.
	 */
	private boolean keepScreenOnState = false;

	
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        if (Config.LOG)
        	Log.i("nena", "NenaMark2.onCreate()");
                
        reloadMusic();
        
        try
        {
        	appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
        }
    	aboutDialog = AboutDialog.create(this, "nm2_about.html");
    	aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    	{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (nativeLib!=null)
            		nativeLib.sendCommand("dismiss");
			}            	
    	});

    	resultsStore = new ResultsStore();
        // Bundled reference scores load first, so the results dialog has data even offline. A
        // refresh is tried only when a network is connected and the store reports its data as
        // stale.
        resultsStore.loadReferenceData(this, version, R.raw.nm2_results);
        
        /* update reference scores if we have Internet access and the
         * stored ones are out of date.
         */
    	ConnectivityManager connectivity = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo info = connectivity.getActiveNetworkInfo();
    	if ( (info!=null) && (info.isConnected()) ) {
    		if (resultsStore.isOutOfDate()) {
    			resultsStore.fetchReferenceData(this, version);
    		}
    	}
        
        resultsDialog = new ResultsDialog(this, resultsStore,
    		new View.OnClickListener()
    		{
                @Override
                public void onClick(View v)
                {
                	takeScreenshot();
                }
    		},
    		new DialogInterface.OnDismissListener()
    		{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
	            	if (nativeLib!=null)
	            		nativeLib.sendCommand("dismiss");
				}    					
    		}
    	);
        // Starts as the browse link for this model; a successful submission later replaces it with
        // a link to that score.
        resultsDialog.updateLink(Server.mkBrowseUri(version, Build.MODEL).toString());
        scoreDialog = new SubmitScoreDialog(this);                

        stats = new Stats(this);
        // A previously stored best score, if positive, goes into the results store before the
        // benchmark starts.
        stats.fetchStats();
        if (stats.bestFps>0)
        	resultsStore.setBestUserScore(Build.MODEL, stats.bestFps);
        
        startNenamark();
    }
    
    /**
     * Builds a separate off-screen results layout for the shared image instead of capturing the
     * live dialog, which is dismissed first.
     */
    private void takeScreenshot()
    {
    	resultsDialog.dismiss();

    	int maxWidth = nenaMarkView.getWidth();
    	int maxHeight = nenaMarkView.getHeight();

    	ResultsDialog.ResView resView = new ResultsDialog.ResView(getLayoutInflater().inflate(R.layout.results, null));
		// The inflated view is never attached to a window, so it must be measured and laid out by
		// hand at the GL view's exact size before it can be drawn.
		resView.root.measure(
				View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY));
		resView.root.layout(0, 0, maxWidth, maxHeight);        	
    	resView.setup(resultsStore);
    	// The buttons are hidden so they do not appear in the image.
    	resView.root.findViewById(R.id.results_takeScreenshot).setVisibility(View.INVISIBLE);
    	resView.root.findViewById(R.id.results_close).setVisibility(View.INVISIBLE);
    	String[] glInfo = nenaMarkView.getRendererName();
    	resView.setInfo(appVersion, glInfo[0], glInfo[1]);
        String msg = String.format("NenaMark2 score for %s: %.1ffps", Build.MODEL, stats.bestFps);

        Screenshot.shareScreenshot(this, nativeLib, nenaMarkView, resView.root, msg,
    		new DialogInterface.OnDismissListener()
    		{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
	            	// Notifies native with dismiss when the share dialog closes, as the other
	            	// dialogs do.
	            	nativeLib.sendCommand("dismiss");
				}    					
    		});
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onBackPressed()
    {
        // While native is in any state other than intro:idle, Back is sent to native as dismiss.
        // The activity only closes from intro:idle, or when the view or library is missing.
        if (nenaMarkView!=null && nativeLib!=null && !nativeState.equals("intro:idle"))
        {
            nativeLib.sendCommand("dismiss");
        }
        else
        {
        	super.onBackPressed();
        }
    }
        
    @Override
    protected void onPause()
    {
        super.onPause();
        // Refreshes the saved stats, closes both dialogs, pauses GL rendering and tells native to
        // suspend, then pauses the music.
        stats.fetchStats();
        resultsDialog.dismiss();
        aboutDialog.dismiss();
        if (nenaMarkView!=null)
        	nenaMarkView.onPause();
        if (nativeLib!=null)
        	nativeLib.sendCommand("suspend");
        pauseMusic();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        if (nenaMarkView!=null)
        	nenaMarkView.onResume();
        // A new player is created on every resume; the previous one is stopped and released.
        reloadMusic();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only the current player is released here; earlier ones are released by reloadMusic.
        if (mediaPlayer != null)
        	mediaPlayer.release();
        mediaPlayer = null;
    }
    
    void startMusic()
    {
    	if ( (mediaPlayer!=null) && (!mediaPlayer.isPlaying()) )
    		mediaPlayer.start();
    }
    
    void pauseMusic()
    {
    	if ( (mediaPlayer!=null) && (mediaPlayer.isPlaying()) )
    		mediaPlayer.pause();
    }
    
    /**
     * Replaces the player so the theme restarts from the beginning. The old player is stopped, and
     * released only after its replacement exists. MediaPlayer.create can return null, which
     * startMusic and pauseMusic tolerate.
     */
    void reloadMusic()
    {
    	if(mediaPlayer != null)
    		mediaPlayer.stop();
    	MediaPlayer previous = mediaPlayer;
    	mediaPlayer = MediaPlayer.create(this, R.raw.nm2_theme);
    	if(previous != null)
    		previous.release();
    }
    
    NenaMarkLib.Callback nenamarkCallback = new NenaMarkLib.Callback()
    {
    	@Override
    	public void onState(String state)
    	{
    		if (Config.LOG)
    			Log.e("nena", "NenaMark2.onState(" + state + ")");
    		
            // Compares with the previous state before overwriting it. Leaving an intro: state for
            // a main: state turns the flag on, main:finished or any intro: state turns it off, and
            // other changes leave it alone.
            if (nativeState.startsWith("intro:") && state.startsWith("main:"))
            	setKeepScreenOn(true);
            else if (state.equals("main:finished") || state.startsWith("intro:"))
            	setKeepScreenOn(false);

            nativeState = state;
    	}

    	@Override
    	public void onAction(String action)
    	{
    		if (Config.LOG)
    			Log.e("nena", "NenaMark2.onAction(" + action + ")");

    		if (action.equals("started"))
    		{
    			startMusic();
    		}
    		else if (action.equals("stopped"))
            {
            	// Stopping swaps in a fresh player, so the next started action plays the theme
            	// from the start.
            	reloadMusic();
            }
    		else if (action.equals("results"))
        	{
    			invokeBrowseResults();
        	}
    		else if (action.equals("about"))
        	{
    			// Posted to the view so the dialog is shown on the UI thread.
    			nenaMarkView.post(new Runnable() {
					@Override
					public void run()
					{
		        		aboutDialog.show();
					}    			
    			});
        	}
    		else if (action.equals("site"))
        	{
    			invokeVisitSite();
        	}
    	}

		@Override
		public void onFinished(final float score, final String[] extraInfoList, final int[] frames, final long[] walltimes,
				final long[] rendertimes, final long[] cputimes, final int[] cube, final int[] reflection, final int[] shadow,
				final int[] normal, final int[] meta)
		{			
			// Locale.US keeps a dot as the decimal separator in the log line.
			Log.i("NenaMark2", String.format(Locale.US, "Score: %.1ffps", score));

			// Result handling runs on the UI thread 4000 ms after the benchmark finishes.
			nenaMarkView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					stats.storeStats(nenaMarkView, score);
					resultsStore.setLastUserScore(Build.MODEL, score);
		        	resultsStore.setBestUserScore(Build.MODEL, stats.bestFps);
		        	resultsDialog.updateLink(Server.mkBrowseUri(version, Build.MODEL).toString());
		            nativeLib.setInfo(stats.lastFps, stats.bestFps);
		            Map<String, String> extraInfo = new HashMap<String, String>();
		            // extraInfoList is a flat key, value array: ['a','1','b','2'] gives n/2 = 2
		            // pairs, and with an odd length the last unpaired element is dropped.
		            for(int i=0, n=extraInfoList.length; i<(n/2); ++i)
		            {
		            	extraInfo.put(extraInfoList[i*2], extraInfoList[i*2+1]);
		            }
		            // These are put after the loop, so they override any same-named entries from
		            // native.
		            extraInfo.put("version", appVersion);
		            extraInfo.put("release-build", "true");

		            // submitted points the results link at this score. dismissed and failure both
		            // send dismiss to native, and failure also shows the error and closes the
		            // results dialog.
		            SubmitScoreDialog.Callback scoreCallback = new SubmitScoreDialog.Callback()
		            {
		        		@Override
		        		public void submitted(int dev_id, int score_id)
		        		{
	                    	resultsDialog.updateLink(Server.mkHighlightUri(version, dev_id, score_id).toString());
		        		}
		        		
		        		@Override
		        		public void dismissed()
		        		{
		            		nativeLib.sendCommand("dismiss");
		        		}
		        		
						@Override
						public void failure(String errmsg)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(NenaMark2.this);
			            	builder.setMessage("Failed to submit score: " + errmsg)
			                .setNeutralButton("Ok", null);
			            	AlertDialog alert = builder.create();
			            	alert.show();

			            	nativeLib.sendCommand("dismiss");
			        		resultsDialog.dismiss();
						}

						@Override
						public void submitting() {
	            			// go back to the results screen while we're submitting
	            			nativeLib.sendCommand("back-to-results");
						}
		        	};
		        	scoreDialog.showSubmitDialog(version,
		            		score,
		            		extraInfo,
		            		new RenderTrace(frames, walltimes, rendertimes, cputimes, cube, reflection, shadow, normal, meta),
		            		scoreCallback);
				}				
			}, 4000);
		}
    };
      
    /**
     * Can be called from any thread: the flag changes at once on the caller's thread, while the
     * view update runs on the UI thread.
     */
    void setKeepScreenOn(boolean newState)
    {
    	if (newState != keepScreenOnState)
    	{
    		keepScreenOnState = newState;
    		if (Config.LOG)
    			Log.i("nena", "NenaMark2.setKeepScreenOn: " + keepScreenOnState);
    		runOnUiThread(new Runnable()
    		{
				@Override
				public void run()
				{
					nenaMarkView.setKeepScreenOn(newState);
				}    			
    		});
    	}
    }
    
    public void startNenamark()
    {
    	resourceReader = new ResourceReader(this);

    	// Uses the same flat key, value layout as the extraInfoList that native sends back.
    	String[] appInfo = new String[] {
    		"version", appVersion,
    		"model", Build.MODEL,
    		"display-size", SystemInfo.displaySizeString(this)
    	};

    	nativeLib = NenaMarkLib.create(this, resourceReader, nenamarkCallback, appInfo);

        nenaMarkView = new NativeGlView(nativeLib, this);
        nenaMarkView.setFocusable(true);
        nenaMarkView.setFocusableInTouchMode(true);
        nenaMarkView.requestFocus();
        // Must be set before any sendCommand or setInfo, since both queue their work on this view.
        nativeLib.view = nenaMarkView;
        nenaMarkView.setCallbackHandler(
            new NativeGlView.Callback()
            {
                @Override
                public void onInit()
                {
                	// Once GL is initialised, the stored fps values are read again and pushed to
                	// native.
                	stats.fetchStats();
                    nativeLib.setInfo(stats.lastFps, stats.bestFps);
                }

                @Override
                public void onError(final Throwable t)
                {
                	nenaMarkView.post(new Runnable()
                	{
						@Override
						public void run()
						{
							// Cleared so the null checks in onBackPressed, onPause and onResume
							// skip the failed view.
							nenaMarkView = null;
							
			            	AlertDialog.Builder builder = new AlertDialog.Builder(NenaMark2.this);
			            	builder.setMessage("Initialization failure.." + String.valueOf(t))
			                .setNeutralButton("Ok", null);
			            	AlertDialog alert = builder.create();
			            	alert.show();
			            	t.printStackTrace();
						}                		
                	});
                }
            });

        setContentView(nenaMarkView);    	
    }    
    
    /**
     * Runs on the UI thread because it is triggered from the native callback; the renderer details
     * are refreshed before each show.
     */
    void invokeBrowseResults()
    {
    	runOnUiThread(new Runnable()
    	{
			@Override
			public void run()
			{
		    	String[] glInfo = nenaMarkView.getRendererName();
		    	resultsDialog.resView.setInfo(appVersion, glInfo[0], glInfo[1]);
		    	resultsDialog.show(true);
			}	            		
    	});
    }
    
    void invokeVisitSite()
    {
    	// Opens the browse URI for this model in whatever app handles ACTION_VIEW.
    	Intent intent = new Intent(Intent.ACTION_VIEW, Server.mkBrowseUri(version, Build.MODEL));
    	startActivity(intent);
    }
}
