/*
 * Robolectric tests of the game screen. Before each test, the main activity starts, the opening
 * dialog is dismissed, New game is pressed and the two dialogs that follow are answered. Touches
 * are built by hand as multi-finger MotionEvents and fed to the game surface. Results are read
 * from Settings, from camera and renderer fields through reflection, from the player's units and
 * from images written to the pictures directory. Host.settle runs between steps, so work posted to
 * the main looper and to the game thread is done before anything is checked.
 */
package com.pelrolia.rif;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.pelrolia.rif.game.Arrange;
import com.pelrolia.rif.game.Unit;
import com.pelrolia.rif.gfx.OGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    private Host<MainActivity> h;
    private OGLSurfaceView surface;

    @Before
    public void start() {
        h = new Host<>(MainActivity.class);
        h.dialog().dismiss();
        h.click(R.id.button_new_game);
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        h.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        surface = h.view(R.id.game_surface);
    }

    @After
    public void finish() {
        h.finish();
    }

    /**
     * Makes one pointer for each {x, y} row of fingers, with pointer ids 0, 1, ... in row order;
     * down is the gesture's start time and at is this event's time.
     */
    private static MotionEvent event(long down, long at, int action, float[][] fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
        }
        return MotionEvent.obtain(down, at, action, fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomDialogPinchAndDragMoveTheCamera() {
        h.menu(R.id.action_zoom);
        SettingsTest.drag((SeekBar) h.dialog().findViewById(R.id.zoomSeekBar), 0.8f);
        assertEquals(80f, Settings.ZoomFactor, 2f);
        SettingsTest.drag((SeekBar) h.dialog().findViewById(R.id.angleSeekBar), 0.5f);
        assertEquals(50f, Settings.ViewAngle, 2f);
        h.dialog().findViewById(R.id.close_button).performClick();
        h.settle();
        assertFalse(h.dialog().isShowing());

        float zoom = Settings.ZoomFactor;
        long down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, new float[][] {{60, 200}}));
        // The second pointer's index sits in the action's high bits, so the surface sees finger 1
        // join finger 0.
        surface.dispatchTouchEvent(event(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][] {{60, 200}, {260, 200}}));
        for (int step = 1; step <= 5; step++) {
            // Each step moves both fingers 10 pixels outward, so their gap grows from 200 to 300
            // by step 5, the positions the pointer-up event then reports.
            surface.dispatchTouchEvent(event(down, down + 10 + 20 * step, MotionEvent.ACTION_MOVE, new float[][] {{60 - 10 * step, 200}, {260 + 10 * step, 200}}));
        }
        surface.dispatchTouchEvent(event(down, down + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][] {{10, 200}, {310, 200}}));
        surface.dispatchTouchEvent(event(down, down + 160, MotionEvent.ACTION_UP, new float[][] {{10, 200}}));
        h.settle();
        assertTrue(Settings.ZoomFactor > zoom);

        // A drag that starts on no unit of the player's pans the map.
        Unit mine = h.gameFragment().getUIPlayer().getUnits().get(0);
        // Puts both sides' first units on fixed cells; the last assertion checks that the drag
        // left ours at (5, 5).
        Arrange.place(mine, new Point(5, 5));
        Arrange.place(h.gameFragment().getUIPlayer().getOppositionPlayer().getUnits().get(0), new Point(0, 0));
        // Reads the camera's look point through reflection before the drag; the drag passes if
        // either coordinate has changed.
        Object lookX = Host.field(surface.mRenderer.mMainCamera, "LookX"), lookZ = Host.field(surface.mRenderer.mMainCamera, "LookZ");
        down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, new float[][] {{160, 200}}));
        for (int step = 1; step <= 5; step++) {
            // Each step moves the finger 20 pixels right and down, ending at (260, 300), where it
            // lifts.
            surface.dispatchTouchEvent(event(down, down + 20 * step, MotionEvent.ACTION_MOVE, new float[][] {{160 + 20 * step, 200 + 20 * step}}));
        }
        surface.dispatchTouchEvent(event(down, down + 120, MotionEvent.ACTION_UP, new float[][] {{260, 300}}));
        h.settle();
        assertTrue(!lookX.equals(Host.field(surface.mRenderer.mMainCamera, "LookX"))
                || !lookZ.equals(Host.field(surface.mRenderer.mMainCamera, "LookZ")));
        assertEquals(new Point(5, 5), mine.getPosition());
    }

    @Test
    public void debugActionsGrabImagesPromoteAndRestoreMoves() {
        // The two debug menu items write rifscreen.png and pickimage.png into this directory; each
        // file must decode and match the surface's size.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        h.menu(R.id.action_getScreenGrab);
        h.menu(R.id.action_getPickImage);
        h.settle();
        for (String name : new String[] {"rifscreen.png", "pickimage.png"}) {
            Bitmap png = BitmapFactory.decodeFile(new File(pictures, name).getPath());
            assertNotNull(name, png);
            assertEquals(surface.getWidth(), png.getWidth());
            assertEquals(surface.getHeight(), png.getHeight());
        }

        Unit unit = h.gameFragment().getUIPlayer().getUnits().get(0);
        h.menu(R.id.action_promote);
        // After promote the rank reads 1. The look action marks the unit as moved, and notmoved
        // clears that and lets it look again.
        assertEquals(1, unit.getRank());
        h.menu(R.id.action_look);
        assertTrue(unit.getMoved());
        h.menu(R.id.action_notmoved);
        assertFalse(unit.getMoved());
        assertTrue(unit.canLook());
    }

    @Test
    public void aGameSetUpBeforeTheViewsReachesThemWhenTheyAreMade() {
        // This second GameFragment receives the running game before it is added, so it has no
        // views yet; the checks show that its renderer and selection pick the game up when the
        // views are made.
        GameFragment late = new GameFragment();
        late.setupGame(h.gameFragment().getGame(), h.ui(), true, false, false);
        h.activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, late).commit();
        h.settle();
        assertSame(h.gameFragment().getGame(), Host.field(((OGLSurfaceView) late.getView().findViewById(R.id.game_surface)).mRenderer, "mGame"));
        assertSame(h.ui().getUnits().get(0), Host.field(Host.field(late, "mSelection"), "unit"));
        // A game fragment's end stops the game thread, which the activity's own still needs.
        h.activity.getSupportFragmentManager().beginTransaction().remove(late).commit();
        h.settle();
        com.pelrolia.rif.game.GameThread.initGameThread();
        h.settle();
    }

    @Test
    public void rendererDrawsFramesOnTheGlThread() {
        assertEquals(View.VISIBLE, surface.getVisibility());
        // The grabbed frame must match the surface's size, and a pick at (10, 10) must return a
        // selection.
        Bitmap frame = surface.getScreenGrab();
        assertEquals(surface.getWidth(), frame.getWidth());
        assertEquals(surface.getHeight(), frame.getHeight());
        assertNotNull(surface.getSelection(new Point(10, 10)));
    }
}
