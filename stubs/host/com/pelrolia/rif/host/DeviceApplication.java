// Stand-in for the device's media decoders and window surfaces under Robolectric (the Android
// host here). Every clip the game opens with MediaPlayer reports a short duration, as its real
// files would. Once a SurfaceView is laid out with a size, its holder's callbacks hear
// surfaceCreated and surfaceChanged, as a device's window manager makes them, so that a
// GLSurfaceView's GL thread runs its renderer and queued events.
package com.pelrolia.rif.host;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class DeviceApplication extends Application {
    public static final int CLIP_DURATION_MS = 250;

    private final Map<SurfaceView, Point> mSurfaces = new WeakHashMap<SurfaceView, Point>();

    @Override
    public void onCreate() {
        super.onCreate();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The 0 is Robolectric's preparation delay, so a prepare here finishes without
                // waiting, unlike a device's decoder, which takes time.
                return new ShadowMediaPlayer.MediaInfo(CLIP_DURATION_MS, 0);
            }
        });
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
                final View decor = activity.getWindow().getDecorView();
                decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        giveSurfaces(decor);
                    }
                });
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void giveSurfaces(View view) {
        if (view instanceof SurfaceView && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
            SurfaceView surfaceView = (SurfaceView) view;
            Point size = new Point(view.getWidth(), view.getHeight());
            Point last = mSurfaces.put(surfaceView, size);
            if (!size.equals(last)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
                if (last == null) {
                    // Only the first size seen brings surfaceCreated; later sizes bring only
                    // surfaceChanged. surfaceDestroyed never comes, even when the view is hidden
                    // or removed, whereas a device's window manager sends it when the surface goes
                    // away.
                    for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                }
                holder.emitSurfaceChanged(PixelFormat.RGB_565, size.x, size.y);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                giveSurfaces(group.getChildAt(i));
            }
        }
    }
}
