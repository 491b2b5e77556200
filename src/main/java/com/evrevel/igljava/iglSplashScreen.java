/*
 * Drives a splash view laid over the GL surface through a small state machine advanced by onTick.
 * On first launch the state leaves FIRST_LAUNCH once the accumulated time reaches delay, then
 * fades out over duration; the animation listener ends in INVISIBLE. A tap during first launch
 * hides the view at once, and onResume shows it fully opaque again so the next tick hides it
 * without a fade. View changes from onTick are posted with runOnUiThread, because views may only
 * be touched on the UI thread.
 */
package com.evrevel.igljava;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class iglSplashScreen
{
    /**
     * With 0, the first tick already starts the fade, since the timer is never negative.
     */
    private static final long delay = 0;

    private static final int SPLASH_SCREEN_FIRST_LAUNCH = 1;
    private static final int SPLASH_SCREEN_FADE_OUT     = 2;
    private static final int SPLASH_SCREEN_ON_RESUME    = 3;
    private static final int SPLASH_SCREEN_INVISIBLE    = 4;

    /**
     * Fade length in milliseconds, as AlphaAnimation.setDuration expects.
     */
    private static final int duration = 250;

    View      m_view;
    iglActivity        m_activity;
    NativeGlSurfaceView m_glSurfaceView;
    int       m_state;
    /**
     * Grows only during FIRST_LAUNCH and is never reset, so onResume does not restart it.
     */
    long      m_timer;

    public iglSplashScreen(View splash_screen, iglActivity activity, NativeGlSurfaceView surface)
    {
        m_view          = splash_screen;
        m_activity      = activity;
        m_glSurfaceView = surface;
        // Hands itself to the surface view before any state is set.
        m_glSurfaceView.setSplashScreen(this);
        m_state         = SPLASH_SCREEN_FIRST_LAUNCH;

        m_view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Taps during the fade or after a resume are ignored.
                if (m_state == SPLASH_SCREEN_FIRST_LAUNCH)
                {
                    m_activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            m_glSurfaceView.requestFocus();
                            m_view.setVisibility(View.INVISIBLE);
                        }
                    });

                    // Set at once, before the posted runnable runs, so no tick starts a fade
                    // afterwards.
                    m_state = SPLASH_SCREEN_INVISIBLE;
                }
            }
        });
    }

    public void onTick(long delta_time)
    {
        switch (m_state)
        {
            case SPLASH_SCREEN_FIRST_LAUNCH:
            {
                m_timer += delta_time;

                if (m_timer >= delay)
                {
                    // Changing state right away keeps later ticks from starting a second
                    // animation.
                    m_state = SPLASH_SCREEN_FADE_OUT;
                    m_activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            m_glSurfaceView.requestFocus();
                            Animation fade_out = new AlphaAnimation(1.f, 0.f);
                            fade_out.setDuration(duration);
                            // Fill-after holds the view at alpha 0 until the listener hides it.
                            fade_out.setFillAfter(true);
                            fade_out.setRepeatCount(0);
                            fade_out.setAnimationListener(new fade_out_listener(iglSplashScreen.this));
                            m_view.startAnimation(fade_out);
                        }
                    });
                }
            }
            break;

            // After a resume the view is hidden without a fade.
            case SPLASH_SCREEN_ON_RESUME:
            {
                m_activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        m_glSurfaceView.requestFocus();
                        m_view.setVisibility(View.INVISIBLE);
                    }
                });

                m_state = SPLASH_SCREEN_INVISIBLE;
            }
            break;
        }
    }

    @SuppressLint("NewApi")
    public void onResume()
    {
        m_state = SPLASH_SCREEN_ON_RESUME;
        m_view.requestFocus();
        // View.setAlpha exists only from API 11; it undoes any earlier fade.
        if (Build.VERSION.SDK_INT >= 11)
            m_view.setAlpha(1.f);
        m_view.setVisibility(View.VISIBLE);
    }

    public boolean isVisible()
    {
        return (m_state != SPLASH_SCREEN_INVISIBLE);
    }

    /**
     * True only until the first tick or a tap ends the first launch.
     */
    public boolean glBlocked()
    {
        return (m_state == SPLASH_SCREEN_FIRST_LAUNCH);
    }

    /**
     * When the fade ends, sets INVISIBLE, hides and detaches the view, and restores alpha 1 so a
     * later onResume shows it opaque.
     */
    public class fade_out_listener implements Animation.AnimationListener
    {
        iglSplashScreen m_splash_screen;

        fade_out_listener(iglSplashScreen splash_screen)
        {
            m_splash_screen = splash_screen;
        }

        @SuppressLint("NewApi")
        @Override
        public void onAnimationEnd(Animation animation)
        {
            m_splash_screen.m_state = SPLASH_SCREEN_INVISIBLE;
            m_splash_screen.m_view.setVisibility(View.INVISIBLE);
            m_splash_screen.m_view.setAnimation(null);
            if (Build.VERSION.SDK_INT >= 11)
                m_splash_screen.m_view.setAlpha(1.f);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
        }
    }
}
