/*
 * Hosts the game in a full-screen Android activity. onCreate reuses or builds the static
 * AbsoluteLayout and shows a progress panel. It then decodes the key and button bitmaps into
 * AppGlobals, sets the microedition system properties and creates the GameMidlet once through
 * initCanvas. onResume and onPause forward to the game. The back key asks for confirmation: a yes
 * sets AppGlobals.exitRequested and finishes, after which onDestroy ends the process, while any
 * other destroy keeps the static game for the next create.
 */
package com.renrelix.sos46hdbyyy;

import app.core.AppGlobals;
import app.core.MidletApp;
import app.ui.ScreenManager;
import com.app.widget.progress.ProgressPanel;
import com.renrelix.sos46hdbyyy.game.GameMidlet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

public class first extends Activity implements View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener, DialogInterface.OnClickListener, SensorEventListener
{
	
	/**
	 * Static, so the game object outlives a re-created activity; initCanvas creates it only when
	 * it is null.
	 */
	public static MidletApp canvas = null;
	static boolean resumed = false;
    @Override
    public void onAccuracyChanged( Sensor s, int c )
    {
    	Log.e("MIDlet ", "haha 245425 ");
    }
    
	/**
	 * Only the first button, labelled yes, acts here: it marks the exit so onDestroy ends the
	 * process, then finishes the activity.
	 */
	public void onClick( DialogInterface dlg, int id )
	{
		if ( id == DialogInterface.BUTTON1 )
		{
			AppGlobals.exitRequested = true;
			AppGlobals.activity.finish();
		}
	}
    
	public boolean onTouch (View v, MotionEvent m)
	{
		System.out.println("haha youmi 3");
		return false;
	}
	public void onClick (View v) 
	{
		System.out.println("haha youmi 4");
	}
	public void onFocusChange(View v, boolean hasFocus) 
	{
		System.out.println("haha youmi 5 "+hasFocus);
	}
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and replaced by a dialog asking whether to really quit. Both
		// buttons report to onClick(DialogInterface, int) on this activity.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			AlertDialog alertDialog = new AlertDialog.Builder( this ).create();
			alertDialog.setTitle( "注意" );
			alertDialog.setMessage( "真的要退出吗？" );
			alertDialog.setButton( AlertDialog.BUTTON1, "是", this );
			alertDialog.setButton( AlertDialog.BUTTON2, "否", this );
			alertDialog.show();
			return true;
		}
        return super.onKeyDown(keyCode, event);
    }
    
    public void onResume()
    {
        super.onResume();
        // canvas is set by initCanvas at the end of onCreate, which the lifecycle runs before
        // onResume.
        canvas.resumeApp();
        resumed = true;
    }
    public void onPause()
    {
        super.onPause();
        canvas.pauseApp();
    }
    
    public void onSensorChanged( SensorEvent evt )
    {
    	Log.e("MIDlet ", "haha 238656 ");
    }
    public void onStart()
    {
        super.onStart();
    }
    
    
    public void onStop()
    {
        super.onStop();
    }
    
    
    public void onRestart()
    {
        super.onRestart();
    }
    
    
    /**
     * Idempotent; the same instance is also published as AppGlobals.app.
     */
    public void initCanvas()
    {
        if ( canvas == null )
        {
            canvas = new GameMidlet();
            AppGlobals.app = canvas;
        }
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // The layout is static and is reused when the activity is created again.
        if ( AppGlobals.layout == null)
        	AppGlobals.layout = new AbsoluteLayout( this );
        
        AbsoluteLayout.LayoutParams params2 = new AbsoluteLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,
        	0,0 );
        this.setContentView( AppGlobals.layout, params2 );

        // onClick finishes the activity through this reference.
        AppGlobals.activity = this;
  		
		// If the game object survives from an earlier activity, its current screen is pushed again
		// onto the ScreenManager. On first launch canvas is still null here, because initCanvas
		// runs at the end.
		if ( canvas != null )
		{
			ScreenManager screenManager = ScreenManager.getInstance(canvas);
			screenManager.pushScreen( screenManager.currentScreen() );
		}

        // The progress panel and its counters are reset on every create.
        AppGlobals.progressBar = new ProgressPanel( this, 0xFF888888, 0xFFFFFFFF, 100 );
        
  		AppGlobals.progress = 0;
  		AppGlobals.progressMax = 0;
  		AppGlobals.progressBar.setText( AppGlobals.lookupString("r^5ts4af") );
  		AppGlobals.progressBar.show();

  		AppGlobals.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);  
  		AppGlobals.packageManager = getPackageManager();
  		AppGlobals.assets = getAssets();
        
        // The AppGlobals arrays must already have at least three and twelve slots, or these stores
        // throw.
        AppGlobals.flashBitmaps[0] = BitmapFactory.decodeResource( getResources(), R.drawable.t1 );
        AppGlobals.flashBitmaps[1] = BitmapFactory.decodeResource( getResources(), R.drawable.t2 );
        AppGlobals.flashBitmaps[2] = BitmapFactory.decodeResource( getResources(), R.drawable.t3 );
        
        AppGlobals.dpadCenter = BitmapFactory.decodeResource( getResources(), R.drawable.d_c );
        AppGlobals.dpadUp = BitmapFactory.decodeResource( getResources(), R.drawable.d_u );
        AppGlobals.dpadDown = BitmapFactory.decodeResource( getResources(), R.drawable.d_d );
        AppGlobals.dpadLeft = BitmapFactory.decodeResource( getResources(), R.drawable.d_l );
        AppGlobals.dpadRight = BitmapFactory.decodeResource( getResources(), R.drawable.d_r );
        
        // Each alternate soft-key bitmap starts as the same object as the primary one.
        AppGlobals.softLeftAlt = AppGlobals.softLeft = BitmapFactory.decodeResource( getResources(), R.drawable.sb_l );
        AppGlobals.softRightAlt = AppGlobals.softRight = BitmapFactory.decodeResource( getResources(), R.drawable.sb_r );
        

        // Keypad icons follow phone key order: 1 to 9 at indices 0 to 8, then star, 0 and sharp.
        AppGlobals.keypadIcons[ 0 ] = BitmapFactory.decodeResource( getResources(), R.drawable.i1 );
        AppGlobals.keypadIcons[ 1 ] = BitmapFactory.decodeResource( getResources(), R.drawable.i2 );
        AppGlobals.keypadIcons[ 2 ] = BitmapFactory.decodeResource( getResources(), R.drawable.i3 );
        AppGlobals.keypadIcons[ 3 ] = BitmapFactory.decodeResource( getResources(), R.drawable.i4 );
        AppGlobals.keypadIcons[ 4 ] = BitmapFactory.decodeResource( getResources(), R.drawable.i5 );
        AppGlobals.keypadIcons[ 5 ] = BitmapFactory.decodeResource( getResources(), R.drawable.i6 );
        AppGlobals.keypadIcons[ 6 ] = BitmapFactory.decodeResource( getResources(), R.drawable.i7 );
        AppGlobals.keypadIcons[ 7 ] = BitmapFactory.decodeResource( getResources(), R.drawable.i8 );
        AppGlobals.keypadIcons[ 8 ] = BitmapFactory.decodeResource( getResources(), R.drawable.i9 );
        AppGlobals.keypadIcons[ 9 ] = BitmapFactory.decodeResource( getResources(), R.drawable.star );
        AppGlobals.keypadIcons[ 10 ] = BitmapFactory.decodeResource( getResources(), R.drawable.i0 );
        AppGlobals.keypadIcons[ 11 ] = BitmapFactory.decodeResource( getResources(), R.drawable.sharp );
        
        AppGlobals.okIcon = BitmapFactory.decodeResource( getResources(), R.drawable.ok );

        AppGlobals.buttonLeft = BitmapFactory.decodeResource( getResources(), R.drawable.b_l );
        AppGlobals.buttonRight = BitmapFactory.decodeResource( getResources(), R.drawable.b_r );

        // Set before initCanvas, so these properties exist by the time the game object is
        // constructed.
        System.setProperty("microedition.profiles","MIDP2.0");
      	System.setProperty("microedition.configuration","CLDC1.1");
      	System.setProperty("microedition.locale","en_US");
      	System.setProperty("microedition.encoding","ISO-8859-1" );

        // Runs last, so every AppGlobals field above is filled before GameMidlet is built.
        initCanvas();
	}
	
    public void onDestroy()
    {
    	// Only the exit confirmed in the dialog kills the process, which discards static state
    	// such as canvas and layout. Otherwise the content view is replaced, so the shared layout
    	// leaves this activity's window before the next onCreate sets it again. System.exit runs
    	// before super.onDestroy.
    	if ( AppGlobals.exitRequested )
    		System.exit(0);
    	else
    		setContentView(R.layout.main);
  		super.onDestroy();
    }
}
