/*
 * Drives MainActivity's Google Play Games features under Robolectric: sign-in and sign-out, a
 * turn-based match between two devices, cloud snapshot saves, and achievement and leaderboard
 * reporting. Each test starts signed out, with a fresh Host around MainActivity whose launch
 * dialog is dismissed, and finishes that Host afterwards. Play Games screens are launched as
 * intents. The tests either answer them through the Host with a result intent or read the extras
 * the launching intent carries, such as listed matches, snapshots, achievement steps and scores.
 * The match test builds a second Host as the other device and settles each side after the other
 * acts, so that it picks up the turn.
 */
package com.pelrolia.rif;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Achievements;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Leaderboards;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;
import com.pelrolia.rif.game.Arrange;
import com.pelrolia.rif.game.Game;
import com.pelrolia.rif.game.Player;
import com.pelrolia.rif.game.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private Host<MainActivity> h;

    @Before
    public void start() {
        // The account is cleared before the activity is built, so each test starts signed out; the
        // match test does the same before it builds its second device.
        GoogleApiClient.setAccount(null);
        h = new Host<>(MainActivity.class);
        // Dismisses the dialog shown at launch so that clicks reach the title page.
        h.dialog().dismiss();
    }

    @After
    public void finish() {
        h.finish();
    }

    @Test
    public void signInAndOutChangeTheTitle() {
        // Creating a multiplayer match stays disabled until a player signs in.
        assertFalse(h.view(R.id.button_create_multiplayer).isEnabled());
        h.signIn("player-1");
        assertEquals(View.GONE, h.view(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, h.view(R.id.sign_out_button).getVisibility());
        assertEquals(View.VISIBLE, h.view(R.id.textSignOut).getVisibility());
        assertTrue(h.view(R.id.button_create_multiplayer).isEnabled());
        assertTrue(h.activity.connectedToGoogle());
        // The game-services menu item must be both visible and enabled while connected; after
        // sign-out the check below expects it hidden.
        android.view.MenuItem services = org.robolectric.Shadows.shadowOf(h.activity).getOptionsMenu().findItem(R.id.action_game_services);
        assertTrue(services.isVisible() && services.isEnabled());

        h.click(R.id.sign_out_button);
        assertEquals(View.VISIBLE, h.view(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, h.view(R.id.sign_out_button).getVisibility());
        assertFalse(h.view(R.id.button_create_multiplayer).isEnabled());
        assertFalse(h.activity.connectedToGoogle());
        assertFalse(org.robolectric.Shadows.shadowOf(h.activity).getOptionsMenu().findItem(R.id.action_game_services).isVisible());

        // A rotation hands the retained client to the new activity; the old one leaves it.
        MainActivity old = h.activity;
        // recreate rebuilds the activity as a configuration change would, and settle lets the
        // queued lifecycle work run before the new fragment is read.
        h.controller.recreate();
        h.settle();
        // The client is read from the new activity's GameFragment, the retained fragment that
        // carries it across the rotation.
        GoogleApiClient client = ((GameFragment) h.controller.get().getSupportFragmentManager().findFragmentById(R.id.game_fragment)).mGoogleApiClient;
        // Neither private listener list may still hold the old activity; otherwise connection
        // events would keep reaching an activity that is gone.
        assertFalse(((java.util.List<?>) Host.field(client, "mCallbacks")).contains(old));
        assertFalse(((java.util.List<?>) Host.field(client, "mFailedListeners")).contains(old));
    }

    /**
     * Both helpers re-read the fragment on each call, because receiving a turn replaces the Game
     * object and a stored reference would go stale.
     */
    private static Game game(Host<MainActivity> host) {
        return host.gameFragment().getGame();
    }

    private static Player ui(Host<MainActivity> host) {
        return host.gameFragment().getUIPlayer();
    }

    /**
     * The other player's device opens the match from its inbox.
     */
    private static void openFromInbox(Host<MainActivity> device) {
        // Choosing the matches item launches the inbox intent; answer returns that launching
        // intent, whose EXTRA_MATCHES lists the matches visible to this device.
        device.menu(R.id.action_matches);
        Intent inbox = device.answer(TurnBasedMultiplayer.ACTION_INBOX, null);
        ArrayList<TurnBasedMatch> matches = inbox.getParcelableArrayListExtra(TurnBasedMultiplayer.EXTRA_MATCHES);
        device.settle();
        // Takes the last entry in the list and wraps it the way the inbox returns a chosen match.
        Intent chosen = new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH, matches.get(matches.size() - 1));
        // Feeds the choice back as an OK result on the inbox request, as if the player had tapped
        // the match.
        org.robolectric.Shadows.shadowOf(device.activity).receiveResult(inbox, android.app.Activity.RESULT_OK, chosen);
        device.settle();
    }

    @Test
    public void multiplayerMatchPassesTurnsFinishesAndRematches() {
        h.signIn("player-1");
        h.click(R.id.button_create_multiplayer);
        // Picks the second map in the dialog's list, index 1, and confirms it.
        ListView maps = (ListView) h.dialog().findViewById(R.id.ListMapList);
        maps.getChildAt(1).performClick();
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent players = new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<String>(Arrays.asList("player-2")));
        // Answers the opponent picker with player-2's id, which creates the match on this device.
        h.answer(TurnBasedMultiplayer.ACTION_SELECT_OPPONENTS, players);
        Game game = game(h);
        assertEquals(1, h.page());
        assertTrue(game.isMultiplayer());
        // The started level must be entry 1 of the same map list the dialog showed.
        assertEquals(new com.pelrolia.rif.game.Levels().getMapList(true, 12).get(1).level, game.getLevel());
        assertSame(ui(h), game.currentPlayer);

        // Ending the turn hands play to the opponent, and this device then shows the waiting text.
        h.menu(R.id.action_endturn);
        assertNotSame(ui(h), game.currentPlayer);
        assertEquals(View.VISIBLE, h.view(R.id.textWaitingForPlayers).getVisibility());

        // The other player's device, where nobody has signed in yet.
        GoogleApiClient.setAccount(null);
        // The second Host is the other device; the finally block stops it even when an assertion
        // fails.
        Host<MainActivity> other = new Host<>(MainActivity.class);
        try {
            other.dialog().dismiss();
            other.signIn("player-2");
            openFromInbox(other);
            assertEquals(1, other.page());
            // The joining device plays as player id 1, and it is that player's turn on arrival.
            assertEquals(1, ui(other).getId());
            assertSame(ui(other), game(other).currentPlayer);
            other.menu(R.id.action_endturn);
            // The first device only sees the turn that player-2 ended once it settles.
            h.settle();

            Game received = game(h);
            // The turn arrives as a new Game, so the earlier game reference is stale from here on.
            assertNotSame(game, received);
            assertSame(ui(h), received.currentPlayer);
            assertEquals(View.INVISIBLE, h.view(R.id.textWaitingForPlayers).getVisibility());

            Player enemy = ui(h).getOppositionPlayer();
            // A rifle, so that no blast reaches the shooter.
            for (int i = 0; i < ui(h).getUnits().size(); i++) {
                // Each rank-0 unit found is swapped to the front. With units of rank 1, 0, 0 the
                // list ends as the second rank-0 unit, then the rank-1 unit, then the first rank-0
                // unit, so index 0 holds a rank-0 unit.
                if (ui(h).getUnits().get(i).getRank() == 0) {
                    java.util.Collections.swap(ui(h).getUnits(), 0, i);
                }
            }
            Arrange.keepUnits(ui(h), 1);
            Arrange.keepUnits(enemy, 1);
            // Placing the unit on (0,0) and tapping selects it; it is then moved to (2,2), with
            // the enemy on (0,0), so the shots land away from the shooter.
            Arrange.place(ui(h).getUnits().get(0), new Point(0, 0));
            h.tap();
            Arrange.place(ui(h).getUnits().get(0), new Point(2, 2));
            Arrange.place(enemy.getUnits().get(0), new Point(0, 0));
            // Shoots on the received game until it is over; this device's player must be the
            // winner.
            h.shootUntilOver(received);
            assertSame(ui(h), received.getWinner());
            assertEquals(2, h.page());
            assertEquals(h.activity.getString(R.string.mp_winner), h.text(R.id.textResult));
            // The loser's device needs to settle before it shows the finished match on its result
            // page.
            other.settle();
            assertEquals(2, other.page());
            assertEquals(other.activity.getString(R.string.mp_loser), other.text(R.id.textResult));
            // The loser's device acknowledged the finished match.
            assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE, ((TurnBasedMatch) Host.field(other.activity, "mMatch")).getTurnStatus());

            // The result page of a finished match offers a rematch, not a replay.
            assertEquals(h.activity.getString(R.string.rematch_button), h.text(R.id.buttonReplay));
            h.click(R.id.buttonReplay);
            assertEquals(1, h.page());
            // The rematch is a new match with its own id, and it is still in play.
            assertNotEquals(received.getMatchID(), game(h).getMatchID());
            assertFalse(game(h).getGameOver());
        } finally {
            // Pausing and stopping the second activity keeps it from outliving the test.
            other.controller.pause().stop();
        }
    }

    /**
     * Each call opens the cloud-saves menu afresh and counts the snapshots carried by the
     * resulting select intent.
     */
    private int snapshotsListed() {
        h.menu(R.id.action_cloud_saves);
        return h.answer(Snapshots.ACTION_SELECT, null).getParcelableArrayListExtra(Snapshots.EXTRA_SNAPSHOTS).size();
    }

    @Test
    public void cloudSaveLoadsBack() {
        h.signIn("player-1");
        // Winning level one leaves a finished game to save.
        Game game = h.winLevelOne();
        int before = snapshotsListed();
        h.menu(R.id.action_cloud_saves);
        // EXTRA_SNAPSHOT_NEW in the answer asks for a new snapshot rather than an existing one.
        h.answer(Snapshots.ACTION_SELECT, new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_NEW, true));
        // The game is written to the snapshot from a background task.
        h.waitFor(() -> snapshotsListed() > before);

        h.menu(R.id.action_cloud_saves);
        Intent select = h.answer(Snapshots.ACTION_SELECT, null);
        ArrayList<SnapshotMetadata> listed = select.getParcelableArrayListExtra(Snapshots.EXTRA_SNAPSHOTS);
        // The last listed snapshot is taken as the one just written.
        SnapshotMetadata saved = listed.get(listed.size() - 1);
        assertEquals("easy level 1", saved.getDescription());

        // Answers that come back before the client has reconnected open no snapshot, and say so.
        h.controller.pause().stop();
        // The toast count is recorded here, so that exactly the two rejected answers below are
        // counted.
        int toasts = ShadowToast.shownToastCount();
        org.robolectric.Shadows.shadowOf(h.activity).receiveResult(select, android.app.Activity.RESULT_OK,
                new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_NEW, true));
        org.robolectric.Shadows.shadowOf(h.activity).receiveResult(select, android.app.Activity.RESULT_OK,
                new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, saved));
        h.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google Play Error"));
        // A failed open leaves the current game in place.
        assertSame(game, game(h));
        h.controller.start().resume();
        h.settle();
        // After reconnecting, the list has the same length as before the stop, so the rejected
        // request for a new snapshot wrote nothing.
        assertEquals(listed.size(), snapshotsListed());

        org.robolectric.Shadows.shadowOf(h.activity).receiveResult(select, android.app.Activity.RESULT_OK,
                new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, saved));
        // Loading completes off the test's direct call, so the test waits until the fragment holds
        // a different Game.
        h.waitFor(() -> game(h) != game);

        Game loaded = game(h);
        assertNotSame(game, loaded);
        assertEquals(2, h.page());
        assertEquals(1, loaded.getLevel());
        assertTrue(loaded.getGameOver());
        // The loaded player's score and first unit's name are compared with the first player of
        // the game that was saved.
        assertEquals(ui(h).getTotalScore(), game.getPlayers().get(0).getTotalScore());
        assertEquals(ui(h).getUnits().get(0).getName(), game.getPlayers().get(0).getUnits().get(0).getName());
    }

    @Test
    public void killsAndLevelEndsAreRecorded() {
        h.signIn("player-1");
        h.menu(R.id.action_achievements);
        // The achievements intent carries the current step counts in EXTRA_STEPS, keyed by the
        // achievement id string from resources.
        Bundle before = h.answer(Achievements.ACTION_SHOW, null).getBundleExtra(Achievements.EXTRA_STEPS);
        String kills = h.activity.getString(R.string.achievement_kills1);

        h.winLevelOne();
        h.menu(R.id.action_achievements);
        Bundle after = h.answer(Achievements.ACTION_SHOW, null).getBundleExtra(Achievements.EXTRA_STEPS);
        // Winning level one adds exactly one step to the kills achievement.
        assertEquals(before.getInt(kills) + 1, after.getInt(kills));

        h.menu(R.id.action_leaderboards);
        Bundle scores = h.answer(Leaderboards.ACTION_SHOW, null).getBundleExtra(Leaderboards.EXTRA_SCORES);
        String board = h.activity.getString(R.string.leaderboard_novice_level_1);
        // The novice level-1 board must hold at least the score from this level.
        assertTrue(scores.getLong(board) >= ui(h).getLevelScore());
    }
}
