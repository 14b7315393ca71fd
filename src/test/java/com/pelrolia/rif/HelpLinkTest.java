package com.pelrolia.rif;

import android.widget.ListView;

import com.pelrolia.rif.common.AppTextView;
import com.pelrolia.rif.game.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

// Native graphics measure text as a device does, so a touch finds the link in a row.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpLinkTest {
    @Test
    public void rankLinkInAUnitRowOpensItsHelpSection() {
        Host<MainActivity> h = new Host<>(MainActivity.class);
        h.dialog().dismiss();
        h.winLevelOne();
        Unit unit = h.ui().getUnits().get(0);
        ListView promotions = (ListView) h.activity.getSupportFragmentManager().findFragmentById(R.id.last_level_fragment)
                .getView().findViewById(R.id.listNewUnits);
        h.touchLink((AppTextView) promotions.getChildAt(0).findViewById(R.id.textRank), "help://");
        assertEquals(4, h.page());
        // The section id is "ranks-" plus the lower-cased rank name; helpUrl also asserts that the
        // page contains that id.
        assertEquals("file:///android_asset/html/help.html#ranks-" + unit.getRankName().toLowerCase(), h.helpUrl());

        h.back();
        assertEquals(2, h.page());
        h.finish();
    }
}
