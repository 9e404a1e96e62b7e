/*
 * Hosts a native game engine inside an Android activity and connects it to the platform's
 * lifecycle, input, audio, window and storage services. onCreate loads the native library and
 * obtains a framework handle. It then stacks the game view, a splash layout and a hidden text
 * input widget, starts a game thread and the audio players, and requests audio focus. Two atomic
 * flags, paused and stopped, decide whether keys, touches, back presses, memory warnings and
 * per-frame ticks reach native code, while pause and resume work is queued onto the game thread. A
 * static instance backs the static helpers for system info, URLs and memory, and preferences live
 * in one private SharedPreferences file.
 */
package com.selrarix.gameframework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrarix.base.INativeCallback;
import com.selrarix.base.IPreferences;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Implements IPreferences by reading and writing one SharedPreferences file, and registers itself
 * with Choreographer so doFrame can pass a tick to native code on every display frame.
 */
public class GameActivity extends Activity implements IPreferences, Choreographer.FrameCallback
{
    /**
     * Set in onCreate before the native framework is created and cleared at the start of
     * onDestroy; every static helper checks it for null and returns a fallback value when it is
     * missing.
     */
    static protected GameActivity   s_instance;     ///< Singleton for system/context callbacks

    GameView                        m_view              = null;
    RelativeLayout                  m_splashscreenLayout= null;

	/**
	 * Starts true, so the paused check in canResume passes on the first focus gain. While it is
	 * true, key and touch input is dropped and back presses send the task to the background.
	 */
	private AtomicBoolean 			m_isPaused 			= new AtomicBoolean(true);
	/**
	 * Stays true until onStart calls startApp. It is set again at the start of stopApp, which
	 * halts native input, memory warnings and frame ticks.
	 */
	private AtomicBoolean 			m_isStopped			= new AtomicBoolean(true);

	/**
	 * Counts native calls in progress from input, memory and frame callbacks. Each call increments
	 * it before the call and decrements it after, and stopApp waits up to one second for it to
	 * reach zero.
	 */
	private AtomicInteger           m_pendingNativeCallbacks = new AtomicInteger(0);

	/**
	 * Native framework handle returned by Native.create. Zero means there is no framework: before
	 * onCreate and after onDestroy. onTouchEvent refuses to forward touches while it is zero.
	 */
	protected long                  m_gameFramework     = 0;

	AudioPlayer                     m_audioPlayer       = null;
	MusicPlayer                     m_musicPlayer       = null;

	private AudioManager.OnAudioFocusChangeListener	m_onAudioFocusChangeListener = null;

    TextInputWidget                 m_textInputWidget       = null;
    TextInputNative                 m_textInputNative       = null;
    /**
     * Text stored by setKeyboardInput. It is read in place of the widget's text until the UI
     * thread has copied it into the widget.
     */
    String                          m_inputText             = null;
    /**
     * False from the moment setKeyboardInput stores new text until its UI-thread runnable has
     * updated the widget. During that window getKeyboardInput returns m_inputText instead of the
     * stale widget text.
     */
    boolean                         m_useTextInputWidgetText= true;

	GameNetwork                     m_network           = null;
	Handler                         m_uiHandler         = null;

	/**
	 * True while FLAG_KEEP_SCREEN_ON is not requested. The two setScreenMode methods post a window
	 * change only when this value actually flips.
	 */
	boolean                         m_isDefaultScreenMode = true;

	/**
	 * Name of the single preferences file used by every preference accessor and by the warm-up
	 * task queued in onCreate.
	 */
	final String 					PREFS_FILE 			= "userprefs";

    /**
     * Text of the toast shown when the exit grace period starts; setConfirmExitMessage replaces
     * it.
     */
    private String                  m_confirmExitMessage = "Exit App?";
    /**
     * Non-null only during the two-second exit grace period opened by handleUnhandledBackButton.
     */
    private Toast                   m_exitGracePeriodToast = null;

    /**
     * Latest window focus state from onWindowFocusChanged; canResume requires it to be true.
     */
    protected boolean               m_hasFocus          = false;

    GameThread m_gameThread = null;
    public GameActivity()
    {
    }

    public Handler getHandler()
    {
        return m_uiHandler;
    }

    public Surface getSurface()
    {
        // Valid only after onCreate has created m_view; before that this call throws a
        // NullPointerException.
        return m_view.getHolder().getSurface();
    }

    public INativeCallback getNativeCallbacks()
    {
        return m_gameThread;
    }

    public GameThread getGameThread()
    {
        return m_gameThread;
    }

    public View getGameView()
    {
        return m_view;
    }

    /**
     * True while at least one native call bracketed by the counter is in progress.
     */
    public boolean hasPendingNativeCallbacks()
    {
        return (m_pendingNativeCallbacks.get() > 0);
    }

    /**
     * Posts the removal to the UI thread, so any thread may call it. The field is cleared only
     * when the layout actually had a parent, so later calls do nothing once the splash is gone.
     */
    public void hideSplashscreen()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(m_splashscreenLayout != null)
                {
                    ViewGroup vg = (ViewGroup)(m_splashscreenLayout.getParent());
                    if(vg != null)
                    {
                       vg.removeView(m_splashscreenLayout);
                        m_splashscreenLayout = null;
                    }
                }
            }
        });
    }

    /**
     * Starts the home screen in a new task and then finishes this activity. Any failure to start
     * the home screen is only logged, and finish still runs.
     */
    public void exitActivity()
    {
        final Intent startmain = new Intent(Intent.ACTION_MAIN);
        startmain.addCategory(Intent.CATEGORY_HOME);
        startmain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );

        try
        {
            startActivity(startmain);
        }
        catch(SecurityException e)
        {
            Log.e("keen", "Failed to exit activity: " + e);
        }
        catch(NullPointerException e)
        {
            Log.e("keen", "Failed to exit activity: " + e);
        }
        catch(Exception e)
        {
            Log.e("keen", "Failed to exit activity: " + e);
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Published before the native framework is created, so the static helpers can reach this
        // activity from then on.
        s_instance = this;

        m_uiHandler = new Handler(Looper.getMainLooper());

        m_network = new GameNetwork(this);

        m_splashscreenLayout = new RelativeLayout(getApplicationContext());
        setupSplashscreen(m_splashscreenLayout);

        Native.load();

        // The APK's sourceDir is a required argument for Native.create, so a missing package entry
        // aborts startup with a RuntimeException.
        PackageManager pm = getPackageManager();
        ApplicationInfo appInfo;
        try
        {
            appInfo = pm.getApplicationInfo(getPackageName(), 0);
        } catch(PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Unable to locate APK path");
        }

        // determine host address if present
        String hostAddress = "";
        // The host address extra is optional; when it is absent an empty string is passed to
        // native code.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            if( extras.containsKey("hostaddress"))
                hostAddress = extras.getString("hostaddress");
        }

	    String dataDirPath = this.getFilesDir().getAbsolutePath();
	    String tempDirPath = this.getCacheDir().toString();

	    Intent intent = getIntent();
	    // Null when the launching intent has no "gamebuild" extra; it is passed to Native.create
	    // unchanged.
	    String gameBuild = intent.getStringExtra("gamebuild");
	    // Passes the runtime class name in slash form, e.g.
	    // com/selrarix/gameframework/GameActivity, so a subclass passes its own name. Native.load
	    // above must already have run.
	    m_gameFramework = Native.create(this, getClass().getCanonicalName().replace(".", "/"), appInfo.sourceDir, gameBuild, dataDirPath, tempDirPath, hostAddress);

	    m_view          = new GameView(this);
        setContentView(m_view);

        // Added after setContentView, so the splash layout covers the whole game view until
        // hideSplashscreen removes it.
        addContentView(m_splashscreenLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Keeps the soft keyboard hidden at startup; only showKeyboard brings it up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // keep CPU at sustained performance
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            getWindow().setSustainedPerformanceMode(true);
        }

        // get resolution
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Needs the handle from Native.create, so it must stay after that call.
        Native.setScreenDpi(m_gameFramework, metrics.xdpi, metrics.ydpi);

        hideSystemUi();

        // The thread must be started here, before the first queueCallback below. It must also
        // exist before getNativeCallbacks is used for the text input, because that method returns
        // this thread.
        m_gameThread = new GameThread(this);
        m_gameThread.start();

        // Opens the preferences file once on the game thread. Its first load from disk then
        // happens off the UI thread, and the accessors below reuse the copy that the Context
        // caches.
        m_gameThread.queueCallback(new Runnable()
        {
            @Override
            public void run()
            {
                getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            }
        });

        // initialize music player
        m_musicPlayer = new MusicPlayer(this.getApplicationContext());

        // initialize audio system
        m_audioPlayer = new AudioPlayer(this);
        m_audioPlayer.start();

        // configure text input and set native callback interface, which can be called from within the text widget
        m_textInputNative = new TextInputNative(getNativeCallbacks());
        // The widget starts invisible and is shown only by showKeyboard. configureTextInput lets a
        // subclass adjust it before it is added to the window.
        m_textInputWidget = new TextInputWidget(m_view.getContext(), m_textInputNative);
        m_textInputWidget.setFocusableInTouchMode(true);
        m_textInputWidget.setVisibility(View.INVISIBLE);
        configureTextInput(m_textInputWidget);

        // Only the IME Done action confirms the input to native code. Any other action returns
        // false, so the default editor handling runs.
        m_textInputWidget.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    Native.confirmVirtualKeyboardInput();
                    return true;
                }
                return false;
            }
        });

        // Added last, so the text widget lies above both the game view and the splash layout.
        addContentView(m_textInputWidget, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Returns early once any of the three components is null, for example after onDestroy has
        // cleared them. The player changes are queued on the game thread so they run on the same
        // thread as the pause and resume work. Gain resumes both players, and all three kinds of
        // loss, including the one that allows ducking, pause both.
        m_onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
        {
            public void onAudioFocusChange(final int focusChangeType)
            {
                if (m_gameThread == null || m_musicPlayer == null || m_audioPlayer == null)
                    return;

                m_gameThread.queueCallback(new Runnable()
                {
                    public void run()
                    {
                        switch(focusChangeType)
                        {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                Log.d("keen", "[GameActivity] audiofocus gain");
                                m_musicPlayer.onResume();
                                m_audioPlayer.onResume();
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS:
                                Log.d("keen", "[GameActivity] audiofocus loss");
                                m_musicPlayer.onPause();
                                m_audioPlayer.onPause();
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                Log.d("keen", "[GameActivity] audiofocus loss transient");
                                m_musicPlayer.onPause();
                                m_audioPlayer.onPause();
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                Log.d("keen", "[GameActivity] audiofocus loss transient can duck");
                                m_musicPlayer.onPause();
                                m_audioPlayer.onPause();
                                break;
                        }

                    }
                });

            }
        };

        AudioManager audioManager = (AudioManager) m_view.getContext().getSystemService(Context.AUDIO_SERVICE);
        Log.d("keen", "[GameActivity] audiofocus request");
        // API 26 and later build an AudioFocusRequest with game usage that accepts delayed gain;
        // older versions use the stream-based request with the same listener.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                                        .setAudioAttributes(new AudioAttributes.Builder()
                                                                            .setUsage(AudioAttributes.USAGE_GAME)
                                                                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                                            .build())
                                                        .setAcceptsDelayedFocusGain(true)
                                                        .setOnAudioFocusChangeListener(m_onAudioFocusChangeListener)
                                                        .build());
        }
        else
        {
            audioManager.requestAudioFocus(m_onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // Registers the first frame callback; doFrame then re-registers itself every frame, which
        // keeps the chain running.
        Choreographer.getInstance().postFrameCallback(this);
	}

	/**
	 * Tears down in a fixed order. The static instance is cleared first, so static helpers return
	 * their fallbacks. The game thread is asked to destroy the game and is then waited for, and
	 * after that the audio and music players are stopped. System.exit then ends the whole process
	 * after super.onDestroy.
	 */
	@Override
	protected void onDestroy()
	{
	    Log.d("keen", "[GameActivity] onDestroy [BEGIN]");

        s_instance = null;

        if(m_gameThread != null)
        {
            m_gameThread.requestDestroyGame();
        }

        if(m_gameThread != null)
        {
            m_gameThread.destroyGameAndWait();
            m_gameThread = null;
        }

        if(m_audioPlayer != null)
        {
            m_audioPlayer.destroyAndWait();
            m_audioPlayer = null;
        }

        if (m_musicPlayer != null)
        {
            m_musicPlayer.onDestroy();
            m_musicPlayer = null;
        }

	    // The handle is only zeroed here, so checks such as the one in onTouchEvent treat the
	    // framework as gone.
	    if(m_gameFramework != 0)
	    {
		    m_gameFramework = 0;
	    }
	    Log.d("keen", "[GameActivity] onDestroy [END]");

		super.onDestroy();
        System.exit(0);
	}

	/**
	 * startApp runs before super.onStart, so the game thread is active and the stopped flag is
	 * clear before the activity becomes visible.
	 */
	@Override
	protected void onStart()
	{
        Log.d("keen", "[GameActivity] onStart");
        startApp();
	    super.onStart();
	}

	/**
	 * stopApp runs on the UI thread and can block it for up to about two seconds, one second for
	 * each of its two waits.
	 */
	@Override
	protected void onStop()
	{
        Log.d("keen", "[GameActivity] onStop");
        stopApp();
	    super.onStop();
	}

    /**
     * canPause is true only while the app is not paused already, so pauseApp runs at most once per
     * pause.
     */
    @Override
    protected void onPause()
    {
        Log.d("keen", "[GameActivity] onPause");
        if(canPause())
            pauseApp();
        super.onPause();
    }

    /**
     * The resume happens only if the window already has focus and the device is unlocked and
     * awake; otherwise it waits for onWindowFocusChanged.
     */
    @Override
	protected void onResume()
    {
        Log.d("keen", "[GameActivity] onResume");
	    super.onResume();
        if(canResume())
	        resumeApp();
	}

    /**
     * This is the second path to resumeApp; for example, after the lock screen is dismissed, the
     * window gains focus and the game resumes here. Losing focus only records the state and does
     * not pause the app.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d("keen", "[GameActivity] onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        m_hasFocus = hasFocus;
        if(canResume())
            resumeApp();
    }

	/**
	 * Keys are forwarded only while the game thread is initialized and the app is neither paused
	 * nor stopped. The menu key is consumed and returns true. Every other key is forwarded and
	 * still passed to super, so the back key keeps its default handling and reaches onBackPressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        if(m_gameThread != null && m_gameThread.isInitialized() && !m_isPaused.get() && !m_isStopped.get())
        {
            // the menu button is handled by the game
            if (keyCode == KeyEvent.KEYCODE_MENU)
            {
                m_pendingNativeCallbacks.incrementAndGet();
                Native.handleMenuButton(m_gameFramework);
                m_pendingNativeCallbacks.decrementAndGet();
                return true;
            }

            // forward the key to the game
            if((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) // ignore keys from the soft keyboard
            {
                m_pendingNativeCallbacks.incrementAndGet();
                Native.handleKeyboardInput(m_gameFramework, keyCode, true);
                m_pendingNativeCallbacks.decrementAndGet();
            }
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
        if(m_gameThread != null && m_gameThread.isInitialized() && !m_isPaused.get() && !m_isStopped.get())
        {
        	if ( (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0 ) // ignore keys from the soft keyboard
			{
		        m_pendingNativeCallbacks.incrementAndGet();
                Native.handleKeyboardInput(m_gameFramework, keyCode, false);
                m_pendingNativeCallbacks.decrementAndGet();
			}
        }
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Gated only on the stopped flag, so a paused but visible app still forwards low-memory
	 * warnings. Available memory is logged before the warning is sent.
	 */
	@Override
	public void onLowMemory()
	{
        if(m_gameThread != null && m_gameThread.isInitialized() && !m_isStopped.get())
        {
			m_pendingNativeCallbacks.incrementAndGet();
			Log.i("keen", "Mem: " + getAvailableMemoryInBytes());
			Native.traceError("Low memory Warning received\n");
			Native.memoryWarningReceived( m_gameFramework );
			m_pendingNativeCallbacks.decrementAndGet();
        }
		super.onLowMemory();
	}

	/**
	 * Every trim level sends the same memory warning to native code; the level appears only in the
	 * traced message.
	 */
	@Override
	public void onTrimMemory(int level)
	{
        if(m_gameThread != null && m_gameThread.isInitialized() && !m_isStopped.get())
		{
			m_pendingNativeCallbacks.incrementAndGet();
			Log.i("keen", "Mem: " + getAvailableMemoryInBytes());
			Native.traceError("onTrimMemory( " + level + " ) received\n");
			Native.memoryWarningReceived(m_gameFramework);
			m_pendingNativeCallbacks.decrementAndGet();
		}
		super.onTrimMemory(level);
	}
	
	@Override
	public void onBackPressed() // overriding this method prevents automatic finish of activity if back button is not handled game side!
	{
        Log.d("keen", "[GameActivity] onBackPressed");
        // A paused or stopped app sends the task to the background without finishing it, and the
        // game never sees the press.
        if(m_isPaused.get() || m_isStopped.get()) // do not pass back button events to hidden activities
        {
            // move activity into the background
            moveTaskToBack(false);
            return;
        }

		// When the game thread is not yet initialized, the press is dropped. Because super is
		// never called, the activity does not finish on its own.
		if(m_gameThread != null && m_gameThread.isInitialized())
		{
			m_pendingNativeCallbacks.incrementAndGet();
			Native.handleBackButton(m_gameFramework);
			m_pendingNativeCallbacks.decrementAndGet();
		}
	}

	/**
	 * Implements a double-press exit. The first call shows a toast and opens a 2000 ms window. A
	 * second call inside that window cancels the toast and moves the task to the background after
	 * 50 ms. For example, presses at 0 ms and 1500 ms send the app to the background, while a
	 * press at 2500 ms opens a new window instead. Both delayed runnables go through m_uiHandler
	 * and therefore run on the main looper.
	 */
	public void handleUnhandledBackButton()
    {
        Log.d("keen", "[GameActivity] handleUnhandledBackButton, toast:" + m_exitGracePeriodToast);
        if (m_exitGracePeriodToast != null)
        {
            // back pressed again within the exit grace period, so remove toast and end grace period
            m_exitGracePeriodToast.cancel();
            m_exitGracePeriodToast = null;

            getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // move activity into the background
                    moveTaskToBack(false);
                }
            }, 50); // 50 millisecond delay
        }
        else
        {
            // start exit grace period only if app is running!
            if(!isFinishing())
            {
                // show toast and remember that grace period started (last shown)
                m_exitGracePeriodToast = Toast.makeText(getApplicationContext(), m_confirmExitMessage, Toast.LENGTH_SHORT);
                m_exitGracePeriodToast.show();

                // on expiration just remove toast and end grace period
                getHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (m_exitGracePeriodToast != null)
                        {
                            m_exitGracePeriodToast.cancel();
                            m_exitGracePeriodToast = null;
                        }
                    }
                }, 2000);
            }
        }
    }


    /**
     * Returns false when the keyguard service is unavailable, so a missing service never blocks
     * resuming.
     */
    private boolean isDeviceLocked()
    {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null)
        {
            return keyguardManager.isKeyguardLocked();
        }
        return false;
    }

    /**
     * Uses isInteractive on API 20 and later and isScreenOn before that, and returns false when
     * the power service is unavailable.
     */
    @SuppressWarnings("deprecation")
    private boolean isDeviceAsleep()
    {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null)
        {
            boolean isAwake;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            {
                isAwake = powerManager.isInteractive();
            }
            else
            {
                isAwake = powerManager.isScreenOn();
            }

            return !isAwake;
        }
        return false;
    }

    protected boolean canResume()
    {
        // All four conditions must hold. For example, after onResume behind the lock screen,
        // isDeviceLocked is true and nothing happens; once the user unlocks and focus returns,
        // this becomes true.
        return m_hasFocus && !isDeviceLocked() && !isDeviceAsleep() && m_isPaused.get();
    }

	/**
	 * The paused flag clears at once on the calling thread, so input flows again straight away.
	 * The players and the native resume are queued on the game thread and run only if it is
	 * initialized; otherwise only the flag changes.
	 */
	protected void resumeApp()
    {
		m_isPaused.set(false);

		hideSystemUi();

        if (m_gameThread != null && m_gameThread.isInitialized())
        {
            m_gameThread.queueCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if(m_musicPlayer != null)
                    {
                        m_musicPlayer.onResume();
                    }

                    if (m_audioPlayer != null)
                    {
                        m_audioPlayer.onResume();
                    }

                    Native.onResume( m_gameFramework );
                }
            });
        }
	}

    protected boolean canPause()
    {
        return !m_isPaused.get();
    }

    /**
     * Mirrors resumeApp in reverse order: native code pauses first, then the players. The native
     * side is also told the keyboard closed, so its text input state ends with the pause.
     */
    protected void pauseApp()
	{
		m_isPaused.set(true);

        if(m_gameThread != null && m_gameThread.isInitialized())
        {
            m_gameThread.queueCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    Native.onPause(m_gameFramework);

                    if (m_musicPlayer != null)
                    {
                        m_musicPlayer.onPause();
                    }

                    if (m_audioPlayer != null)
                    {
                        m_audioPlayer.onPause();
                    }

                    if (m_textInputNative != null)
                    {
                        m_textInputNative.onKeyboardClosed();
                    }
                }
            });
        }
	}

    /**
     * Activates the game thread before clearing the stopped flag.
     */
    protected void startApp()
	{
	    if(m_gameThread != null)
            m_gameThread.activate(true);
		m_isStopped.set(false);
	}

	protected void stopApp()
    {
        // Set first, so new input, memory warnings and frame ticks stop being forwarded while the
        // waits below run.
        m_isStopped.set(true);

        if (m_gameThread != null)
        {
            // wait at most one second for the game thread to process its pending callbacks
            long maxTimeout = System.currentTimeMillis() + 1000;
            // Busy-waits while the thread is running and still has queued callbacks. After one
            // second it gives up and logs, and the thread is deactivated either way.
            while (m_gameThread.isRunning() && m_gameThread.hasPendingCallbacks())
            {
                if (System.currentTimeMillis() >= maxTimeout)
                {
                    Log.i("keen", "[GameActivity] onStop timeout (waiting for GameThread)!");
                    break;
                }
            }

            m_gameThread.activate(false);
        }

        // wait at most one second for pending native input callbacks
        long maxTimeout = System.currentTimeMillis() + 1000;
        while (hasPendingNativeCallbacks())
        {
            if (System.currentTimeMillis() >= maxTimeout)
            {
                Log.i("keen", "[GameActivity] onStop timeout (has pending Input Callbacks");
                break;
            }
        }

        // Only the music player gets a stop call here; the audio player was paused through
        // pauseApp when onPause ran.
        if (m_musicPlayer != null)
        {
            m_musicPlayer.onStop();
        }
    }
	
	/**
	 * Returns zero before onCreate and after onDestroy.
	 */
	public long getGameFramework()
	{
		return m_gameFramework;
	}

	/**
	 * Maps a numeric code from 0 to 6 to a string; any other code returns "unknown system info".
	 * Code 6 divides the raw offset in milliseconds by 3600000 using integer division, which
	 * truncates toward zero. For example, +05:30 gives 19800000 / 3600000 = "5", and −03:30 gives
	 * "-3". The raw offset does not include daylight saving time.
	 */
	public static String getSystemInfo(int systemInfoNo)
	{
		switch (systemInfoNo)
		{
		case 0: return Locale.getDefault().toString();                                       // language
		case 1: return android.os.Build.VERSION.RELEASE;                                     // OS version
		case 2: return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;         // device model
        case 3: return Locale.getDefault().getCountry();                                     // country
        case 4: return System.getProperty("os.arch");                                        // device type
        // Returns "unknown" when the static instance is gone or the package lookup fails.
        case 5:                                                                              // app version
            try
            {
                if (s_instance != null)
                {
                    return s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(), 0).versionName;
                }
            }
            catch(PackageManager.NameNotFoundException e)
            {

            }
            return "unknown";
	    case 6: {                                                                            // time zone
		    return "" + TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
	    }
		}
		
		return "unknown system info";
	}

	/**
	 * First sets the hide flag, then flips it off with XOR when showing, leaving all other
	 * visibility bits unchanged. For example, with the hide flag already set, show=true clears it
	 * and show=false leaves it set. Before KitKat this method does nothing.
	 */
	private void setNavigationBarVisibility(final boolean show)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if(show)
                uiOptions = uiOptions ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Applies every setting on the UI thread, so any thread may call it. With showTextInputWidget
     * false the widget gets a 0×0 layout, so the keyboard appears without a visible field.
     * textSize is in pixels. The input type starts as plain text and ORs in each requested flag;
     * for example, autocorrection plus multiline gives TYPE_CLASS_TEXT |
     * TYPE_TEXT_FLAG_AUTO_CORRECT | TYPE_TEXT_FLAG_MULTI_LINE.
     */
    public void showKeyboard(final int maxCharacterCount, final String allowedCharsetRegex, final boolean isMultiline,
                             final boolean hasAutocorrection, final boolean hasAutocompletion,
                             final boolean showTextInputWidget, final int textSize,
                             final int x, final int y, final int width, final int height)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                m_textInputWidget.setFilters(maxCharacterCount, allowedCharsetRegex, hasAutocorrection);

                FrameLayout.LayoutParams layoutParams = null;
                if (showTextInputWidget)
                {
                    layoutParams = new FrameLayout.LayoutParams(width, height);
                    layoutParams.leftMargin = x;
                    layoutParams.topMargin = y;
                }
                else
                {
                    layoutParams = new FrameLayout.LayoutParams(0, 0);
                }
                m_textInputWidget.setLayoutParams(layoutParams);

                m_textInputWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                m_textInputWidget.setSingleLine(!isMultiline);

                m_textInputWidget.setVisibility(View.VISIBLE);
                m_textInputWidget.requestFocus();

                int inputType = InputType.TYPE_CLASS_TEXT;
                if (hasAutocorrection)
                {
                    inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                }
                if (hasAutocompletion)
                {
                    inputType |= InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
                }
                if (isMultiline)
                {
                    inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                }
                m_textInputWidget.setInputType(inputType);

                // Explicitly show the soft input
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(m_textInputWidget, 0);

                // Show Navigation Bar when the virtual keyboard is visible
                setNavigationBarVisibility(true);
            }
        });
    }

    /**
     * Hides the soft keyboard, makes the widget invisible and sets the navigation bar's hide flag
     * again, undoing what showKeyboard did.
     */
    public void hideKeyboard()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(m_textInputWidget.getWindowToken(), 0);
                m_textInputWidget.setVisibility(View.INVISIBLE);

                setNavigationBarVisibility(false);
            }
        });
    }

    /**
     * Reads the widget text on the calling thread. While a setKeyboardInput update is still
     * pending, the stored text is returned instead. Newlines become carriage returns, so "a\nb"
     * reaches the game as "a\rb".
     */
    public String getKeyboardInput()
    {
        String text = m_textInputWidget.getText().toString();
        if(!m_useTextInputWidgetText)
            text = m_inputText;

        // the text input field uses \n, the game gets \r for newlines
        text = text.replace("\n", "\r");
        return text;
    }

    /**
     * Stores the text and clears the flag at once, so getKeyboardInput sees the new value right
     * away. The UI thread then replaces the widget content, puts the caret at the end ("abc" puts
     * it at 3) and sets the flag back. When there is no widget yet, the flag stays false.
     */
    public void setKeyboardInput(final String inputText)
    {
        m_inputText = inputText;
        m_useTextInputWidgetText = false;

        if(m_textInputWidget != null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Editable text = m_textInputWidget.getText();
                    text.clear();
                    text.append(m_inputText);

                    try
                    {
                        Selection.setSelection(text, m_inputText.length());
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        Log.e("keen", "IndexOutOfBoundsException: " + e);
                    }
                    catch (Exception e)
                    {
                        Log.e("keen", "Exception: " + e);
                    }
                    m_useTextInputWidgetText = true;
                }
            });
        }
    }
	
	/**
	 * On API 28 and later the long version code is cast to int, which keeps only its low 32 bits.
	 * A missing package entry throws a RuntimeException.
	 */
	private int getAppVersion()
	{
		try
		{
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) 
			{
				return ( int ) packageInfo.getLongVersionCode();
			}
			else
			{
				return packageInfo.versionCode;
			}
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			throw new RuntimeException( "Could not get app version: " + e );
		}
	}

	public static void openURL(String primaryAddress, String secondaryAddress)
    {
        if (s_instance == null)
        {
            return;  // An external callback is already destroyed!
        }

        try
        {
            if (primaryAddress.startsWith("fb://"))
            {
                try
                {
                    // Check if Facebook App is installed
                    s_instance.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    s_instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryAddress)));
                }
                catch (Exception e)
                {
                    s_instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(secondaryAddress)));
                }
            }
            else
            {
                if (!primaryAddress.isEmpty())
                    s_instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryAddress)));
                else if (!secondaryAddress.isEmpty())
                    s_instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(secondaryAddress)));
            }
        }
        catch (ActivityNotFoundException e)
        {
            Log.e("keen", e.toString());
        }
        catch (Exception e)
        {
            Log.e("keen", e.toString());
        }
    }

	/**
	 * Builds language, optional script and country joined by underscores. For example, zh-Hant-TW
	 * gives "zh_Hant_TW" and en-US gives "en_US". A locale without a country leaves a trailing
	 * underscore, as in "de_".
	 */
	public String getLanguage()
	{
		Locale currentLocale = Locale.getDefault();
		StringBuilder sb = new StringBuilder();
		sb.append(currentLocale.getLanguage());
		sb.append('_');
		String scriptDesc = currentLocale.getScript();
		if (!scriptDesc.isEmpty())
		{
			sb.append(scriptDesc);
			sb.append('_');
		}
		sb.append(currentLocale.getCountry());
		return sb.toString();
	}

	/**
	 * Each accessor fetches the file by name. Each setter writes one key and commits synchronously
	 * on the calling thread. A getter whose type differs from the stored value's type throws
	 * ClassCastException, as SharedPreferences does.
	 */
	@Override
	public boolean isPreferenceSet(String key)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefs.contains(key);
	}

	@Override
	public void setPreference(String key, String value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void setPreference(String key, int value)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

	@Override
	public void setPreference(String key, float value)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

	@Override
	public void setPreference(String key, boolean value)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

	@Override
	public String getPreference(String key, String defaultValue)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}

	public int getPreference(String key, int defaultValue)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultValue);
	}

	@Override
	public float getPreference(String key, float defaultValue)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefs.getFloat(key, defaultValue);
	}

	@Override
	public boolean getPreference(String key, boolean defaultValue)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultValue);
	}

	/**
	 * The mode flag changes on the calling thread, while the window flag is posted to the UI
	 * thread. Repeated calls are no-ops until setScreenModeDefault flips the mode back.
	 */
	public void setScreenModeNoSleep()
	{
		if(m_isDefaultScreenMode)
		{
			m_isDefaultScreenMode = false;
			m_uiHandler.post(new Runnable()
		    {
		    	@Override
				public void run()
				{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    	}
		    });
		}
	}

	/**
	 * Reverse of setScreenModeNoSleep: it clears FLAG_KEEP_SCREEN_ON on the UI thread only when
	 * the no-sleep mode is active.
	 */
	public void setScreenModeDefault()
	{
		if(!m_isDefaultScreenMode)
		{
			m_isDefaultScreenMode = true;
			m_uiHandler.post(new Runnable()
		    {
		    	@Override
				public void run()
				{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    	}
		    });
		}
	}

    /**
     * Returns the device's total memory in bytes from ActivityManager.MemoryInfo, or 0 once the
     * static instance is gone.
     */
    public static long getTotalMemoryInBytes()
    {
        if (s_instance == null) {
            return 0;  // An external callback is already destroyed!
        }

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) s_instance.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        return mi.totalMem;
    }

	/**
	 * Returns the available memory in bytes as reported by the system, or 0 once the static
	 * instance is gone.
	 */
	public static long getAvailableMemoryInBytes()
    {
	    if (s_instance == null) {
	        return 0;  // An external callback is already destroyed!
        }

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) s_instance.getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);

		return mi.availMem;
	}

	/**
	 * On API 17 and later this uses availableProcessors. Older versions count the sysfs entries
	 * named "cpu" plus digits, so cpu0 through cpu3 give 4, while "cpufreq" and "cpuidle" do not
	 * match. If listing fails, including a null array from a missing directory, the count stays 1.
	 */
	public static int getNumberOfCores()
	{
		int cores = 1;

		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			cores = Runtime.getRuntime().availableProcessors();
		}
		else
		{
			try 
			{
				class CpuFilter implements FileFilter
				{
					@Override
					public boolean accept(File pathname) 
					{
						if(Pattern.matches("cpu[0-9]+", pathname.getName())) 
						{
							return true;
						}
						
						return false;
					}
				}
				
				File dir = new File("/sys/devices/system/cpu/");
				File[] files = dir.listFiles(new CpuFilter()); 
				cores = files.length;
			}
			catch(Exception e)
			{				
				
			}
		}
		
		return cores;		
	}
	
    /**
     * Sets the text that the next exit grace period toast will show.
     */
    public void setConfirmExitMessage(String confirmExitMessage)
    {
        m_confirmExitMessage = confirmExitMessage;
    }

    /**
     * Called once in onCreate before the widget is added to the window; it does nothing here, so
     * subclasses override it to adjust the widget.
     */
    protected void configureTextInput(TextInputWidget textInputWidget)
    {

    }

    /**
     * Called in onCreate before the native library loads; left empty here, so the overlay stays
     * blank unless a subclass fills it.
     */
    protected void setupSplashscreen(RelativeLayout splashscreenLayout)
    {

    }

    /**
     * Passes only the new width and height to the game thread; the pixel format is not used.
     */
    public void onSurfaceChanged(int format, int width, int height)
    {
        if(m_gameThread != null)
        {
            m_gameThread.setSurfaceResolution(width, height);
        }
    }

    /**
     * Hands the view's current surface to the game thread; nothing happens before the thread
     * exists.
     */
    public void onSurfaceCreated()
    {
        if(m_gameThread != null)
        {
            m_gameThread.setSurface(getSurface());
        }
    }

    /**
     * Takes the surface away from the game thread and busy-waits up to 2000 ms until the thread
     * reports it released, so rendering has stopped before this callback returns and the surface
     * goes away.
     */
    public void onSurfaceDestroyed()
    {
        if(m_gameThread != null)
        {
            m_gameThread.setSurface(null);

            // wait at most two seconds until the game thread has released the surface
            long maxTimeout = System.currentTimeMillis() + 2000;
            while (m_gameThread.hasSurface())
            {
                if (System.currentTimeMillis() >= maxTimeout)
                {
                    Log.i("keen", "[GameActivity] onSurfaceDestroyed timeout!");
                    break;
                }
            }
        }
    }

    private void hideSystemUi()
    {
        // Hide the navigation bar; it may reappear after a user gesture, so this is also called on touch
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        else
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Touches are forwarded only while a handle exists, the game thread is initialized and the app
     * is neither paused nor stopped; otherwise this returns false for default handling. Down
     * events report only the pointer at the action index. Pointer-up reports only the lifted
     * pointer's id. Move reports every pointer, because one move event carries all positions.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        if(m_gameFramework != 0 && m_gameThread != null && m_gameThread.isInitialized() && !m_isPaused.get() && !m_isStopped.get())
        {
            int action = event.getActionMasked();
            int index  = event.getActionIndex();
            int id     = event.getPointerId(index);
            int count  = event.getPointerCount();

            switch(action)
            {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                m_pendingNativeCallbacks.incrementAndGet();
                Native.touchStart(m_gameFramework, event.getX(index), event.getY(index), id);
                m_pendingNativeCallbacks.decrementAndGet();
                // Touching the screen can bring the navigation bar back, so the bar is hidden
                // again on every down event.
                hideSystemUi();
                handled = true;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                m_pendingNativeCallbacks.incrementAndGet();
                Native.touchEnd(m_gameFramework, id);
                m_pendingNativeCallbacks.decrementAndGet();
                handled = true;
                break;

            case MotionEvent.ACTION_MOVE:
                m_pendingNativeCallbacks.incrementAndGet();
                for(index = 0; index < count; index++)
                {
                    Native.touchMove(m_gameFramework, event.getX(index), event.getY(index), event.getPointerId(index));
                }
                m_pendingNativeCallbacks.decrementAndGet();
                handled = true;
                break;

            // UP lifts the last pointer and reaches the game as an end; CANCEL aborts the gesture
            // and reaches it as a cancel. Both act on every pointer still in the event.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_pendingNativeCallbacks.incrementAndGet();
                for(index = 0; index < count; index++)
                {
                    if(action == MotionEvent.ACTION_UP)
                        Native.touchEnd(m_gameFramework, event.getPointerId(index));
                    else
                        Native.touchCancel(m_gameFramework, event.getPointerId(index));
                }
                m_pendingNativeCallbacks.decrementAndGet();
                handled = true;
                break;
            }
        }
        return handled;
    }

    /**
     * Runs on the UI thread once per display frame. The tick is forwarded while the game thread is
     * initialized and the app is not stopped; pausing alone does not stop it. The callback
     * re-registers even when nothing is forwarded, so the chain keeps running until the process
     * exits.
     */
    @Override
    public void doFrame(long frameTimeNanos)
    {
        if(m_gameThread != null && m_gameThread.isInitialized() && !m_isStopped.get())
        {
            m_pendingNativeCallbacks.incrementAndGet();
            Native.vblankInterrupt(m_gameFramework);
            m_pendingNativeCallbacks.decrementAndGet();
        }

        // re-register for the next frame
        Choreographer.getInstance().postFrameCallback(this);
    }
}
