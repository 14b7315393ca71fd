/*
 * Reports single-player progress to Google Play Games. Each method first returns without effect
 * when the game is multiplayer or the API client is not connected, so events in those states are
 * dropped rather than queued. Kill, death and multi-kill events increment achievements whose IDs
 * come from string resources. endLevel submits the total score to a per-difficulty leaderboard and
 * the level score to a per-difficulty, per-level one, then unlocks milestone achievements for a
 * winner. The two getLeaderboardGoogleId overloads map difficulty (and level) to those IDs,
 * returning null for unmapped combinations, which endLevel then skips.
 */
package com.pelrolia.rif.stats;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.pelrolia.rif.R;
import com.pelrolia.rif.game.Game;
import com.pelrolia.rif.game.GameCallback;
import com.pelrolia.rif.game.GameDifficulty;
import com.pelrolia.rif.game.Player;

/**
 * Holds no state, and all methods are static. Resource strings are read through the static
 * Game.applicationContext, which must be set before any call.
 */
public class PlayerStats {
  // Reports single player achievements and leaderboard scores
  // to Google Play Games services.

  public static void unitKilled(Game gameRef, GoogleApiClient apiClient) {
    // +1 kills
    if (!gameRef.isMultiplayer()) {
      // Each kill adds 1 to all six kill achievements at once, so they all advance together from
      // the same events.
      if (apiClient.isConnected()) {
        // player
        Games.Achievements.increment(apiClient, Game.applicationContext.getString(R.string.achievement_kills1), 1);
        Games.Achievements.increment(apiClient, Game.applicationContext.getString(R.string.achievement_kills2), 1);
        Games.Achievements.increment(apiClient, Game.applicationContext.getString(R.string.achievement_kills3), 1);
        Games.Achievements.increment(apiClient, Game.applicationContext.getString(R.string.achievement_kills4), 1);
        Games.Achievements.increment(apiClient, Game.applicationContext.getString(R.string.achievement_kills5), 1);
        Games.Achievements.increment(apiClient, Game.applicationContext.getString(R.string.achievement_kills6), 1);
      }
    }
  }

  public static void unitLost(Game gameRef, GoogleApiClient apiClient) {
    // +1 deaths
    if (!gameRef.isMultiplayer()) {
      // Each lost unit adds 1 to both death achievements together.
      if (apiClient.isConnected()) {
        Games.Achievements.increment(apiClient, Game.applicationContext.getString(R.string.achievement_deaths1), 1);
        Games.Achievements.increment(apiClient, Game.applicationContext.getString(R.string.achievement_deaths2), 1);
      }
    }
  }

  /**
   * Java throws NullPointerException when switching on a null enum, so multiKill must not be null.
   */
  public static void multiKill(Game gameRef, GameCallback.MultiKill multiKill, GoogleApiClient apiClient) {
    if (!gameRef.isMultiplayer()) {
      if (apiClient.isConnected()) {
        // One achievement per recognized kind; any other enum value falls through the switch and
        // reports nothing.
        switch (multiKill) {
          case doubleKill:
            Games.Achievements.increment(apiClient, Game.applicationContext.getString(R.string.achievement_double_kill), 1);
            break;
          case multiKill:
            Games.Achievements.increment(apiClient, Game.applicationContext.getString(R.string.achievement_multi_kill), 1);
            break;
          case megaKill:
            Games.Achievements.increment(apiClient, Game.applicationContext.getString(R.string.achievement_mega_kill), 1);
            break;
        }
      }
    }
  }

  public static void endLevel(Game gameRef, Player player, GoogleApiClient apiClient) {
    if (!gameRef.isMultiplayer()) {
      if (apiClient.isConnected()) {
        // shared
        int level = gameRef.getLevel();
        GameDifficulty diff = gameRef.getDifficulty();
        // leaderboards
        String lid = getLeaderboardGoogleId(diff);
        if (lid != null)
          Games.Leaderboards.submitScore(apiClient, lid, player.getTotalScore());
        // Level score goes to the per-level board. For example, level 19 on hard has no entry, so
        // only the total score above is submitted.
        lid = getLeaderboardGoogleId(diff, level);
        if (lid != null)
          Games.Leaderboards.submitScore(apiClient, lid, player.getLevelScore());
        // achievements for winning milestone levels
        if (gameRef.getWinner() == player) {
          // Only levels 4, 8 and 12 unlock anything, one achievement per difficulty. Every other
          // level skips the switch.
          switch (level) {
            case 4:
              switch (diff) {
                case easy:
                  Games.Achievements.unlock(apiClient, Game.applicationContext.getString(R.string.achievement_novice_level_4));
                  break;
                case normal:
                  Games.Achievements.unlock(apiClient, Game.applicationContext.getString(R.string.achievement_intermediate_level_4));
                  break;
                case hard:
                  Games.Achievements.unlock(apiClient, Game.applicationContext.getString(R.string.achievement_expert_level_4));
                  break;
              }
              break;
            case 8:
              switch (diff) {
                case easy:
                  Games.Achievements.unlock(apiClient, Game.applicationContext.getString(R.string.achievement_novice_level_8));
                  break;
                case normal:
                  Games.Achievements.unlock(apiClient, Game.applicationContext.getString(R.string.achievement_intermediate_level_8));
                  break;
                case hard:
                  Games.Achievements.unlock(apiClient, Game.applicationContext.getString(R.string.achievement_expert_level_8));
                  break;
              }
              break;
            case 12:
              switch (diff) {
                case easy:
                  Games.Achievements.unlock(apiClient, Game.applicationContext.getString(R.string.achievement_novice_level_12));
                  break;
                case normal:
                  Games.Achievements.unlock(apiClient, Game.applicationContext.getString(R.string.achievement_intermediate_level_12));
                  break;
                case hard:
                  Games.Achievements.unlock(apiClient, Game.applicationContext.getString(R.string.achievement_expert_level_12));
                  break;
              }
              break;
          }
        }
      }
    }
  }

  /**
   * Maps a difficulty to its overall leaderboard ID string; easy, normal and hard each have one
   * board.
   */
  public static String getLeaderboardGoogleId(GameDifficulty diff) {
    String id;
    switch (diff) {
      case easy:
        id = Game.applicationContext.getString(R.string.leaderboard_novice);
        break;
      case normal:
        id = Game.applicationContext.getString(R.string.leaderboard_intermediate);
        break;
      case hard:
        id = Game.applicationContext.getString(R.string.leaderboard_expert);
        break;
      // Any other difficulty yields null, which callers must check before submitting.
      default:
        id = null;
        break;
    }
    return id;
  }

  /**
   * lid stays 0 as a "no board" marker because Android resource IDs are never 0. Only levels 1
   * through 18 under easy, normal or hard are mapped.
   */
  public static String getLeaderboardGoogleId(GameDifficulty diff, int level) {
    int lid = 0;
    switch (diff) {
      case easy:
        switch (level) {
          case 1:
            lid = R.string.leaderboard_novice_level_1;
            break;
          case 2:
            lid = R.string.leaderboard_novice_level_2;
            break;
          case 3:
            lid = R.string.leaderboard_novice_level_3;
            break;
          case 4:
            lid = R.string.leaderboard_novice_level_4;
            break;
          case 5:
            lid = R.string.leaderboard_novice_level_5;
            break;
          case 6:
            lid = R.string.leaderboard_novice_level_6;
            break;
          case 7:
            lid = R.string.leaderboard_novice_level_7;
            break;
          case 8:
            lid = R.string.leaderboard_novice_level_8;
            break;
          case 9:
            lid = R.string.leaderboard_novice_level_9;
            break;
          case 10:
            lid = R.string.leaderboard_novice_level_10;
            break;
          case 11:
            lid = R.string.leaderboard_novice_level_11;
            break;
          case 12:
            lid = R.string.leaderboard_novice_level_12;
            break;
          case 13:
            lid = R.string.leaderboard_novice_level_13;
            break;
          case 14:
            lid = R.string.leaderboard_novice_level_14;
            break;
          case 15:
            lid = R.string.leaderboard_novice_level_15;
            break;
          case 16:
            lid = R.string.leaderboard_novice_level_16;
            break;
          case 17:
            lid = R.string.leaderboard_novice_level_17;
            break;
          case 18:
            lid = R.string.leaderboard_novice_level_18;
            break;
        }
        // Without this break, an unmatched easy level would fall into the normal branch and could
        // pick up an intermediate board.
        break;
      case normal:
        switch (level) {
          case 1:
            lid = R.string.leaderboard_intermediate_level_1;
            break;
          case 2:
            lid = R.string.leaderboard_intermediate_level_2;
            break;
          case 3:
            lid = R.string.leaderboard_intermediate_level_3;
            break;
          case 4:
            lid = R.string.leaderboard_intermediate_level_4;
            break;
          case 5:
            lid = R.string.leaderboard_intermediate_level_5;
            break;
          case 6:
            lid = R.string.leaderboard_intermediate_level_6;
            break;
          case 7:
            lid = R.string.leaderboard_intermediate_level_7;
            break;
          case 8:
            lid = R.string.leaderboard_intermediate_level_8;
            break;
          case 9:
            lid = R.string.leaderboard_intermediate_level_9;
            break;
          case 10:
            lid = R.string.leaderboard_intermediate_level_10;
            break;
          case 11:
            lid = R.string.leaderboard_intermediate_level_11;
            break;
          case 12:
            lid = R.string.leaderboard_intermediate_level_12;
            break;
          case 13:
            lid = R.string.leaderboard_intermediate_level_13;
            break;
          case 14:
            lid = R.string.leaderboard_intermediate_level_14;
            break;
          case 15:
            lid = R.string.leaderboard_intermediate_level_15;
            break;
          case 16:
            lid = R.string.leaderboard_intermediate_level_16;
            break;
          case 17:
            lid = R.string.leaderboard_intermediate_level_17;
            break;
          case 18:
            lid = R.string.leaderboard_intermediate_level_18;
            break;
        }
        break;
      case hard:
        switch (level) {
          case 1:
            lid = R.string.leaderboard_expert_level_1;
            break;
          case 2:
            lid = R.string.leaderboard_expert_level_2;
            break;
          case 3:
            lid = R.string.leaderboard_expert_level_3;
            break;
          case 4:
            lid = R.string.leaderboard_expert_level_4;
            break;
          case 5:
            lid = R.string.leaderboard_expert_level_5;
            break;
          case 6:
            lid = R.string.leaderboard_expert_level_6;
            break;
          case 7:
            lid = R.string.leaderboard_expert_level_7;
            break;
          case 8:
            lid = R.string.leaderboard_expert_level_8;
            break;
          case 9:
            lid = R.string.leaderboard_expert_level_9;
            break;
          case 10:
            lid = R.string.leaderboard_expert_level_10;
            break;
          case 11:
            lid = R.string.leaderboard_expert_level_11;
            break;
          case 12:
            lid = R.string.leaderboard_expert_level_12;
            break;
          case 13:
            lid = R.string.leaderboard_expert_level_13;
            break;
          case 14:
            lid = R.string.leaderboard_expert_level_14;
            break;
          case 15:
            lid = R.string.leaderboard_expert_level_15;
            break;
          case 16:
            lid = R.string.leaderboard_expert_level_16;
            break;
          case 17:
            lid = R.string.leaderboard_expert_level_17;
            break;
          case 18:
            lid = R.string.leaderboard_expert_level_18;
            break;
        }
        break;
    }
    // For example, (normal, 7) returns the leaderboard_intermediate_level_7 string, while (easy,
    // 0) or (hard, 19) leave lid at 0 and return null.
    return ((lid == 0) ? null : Game.applicationContext.getString(lid));
  }

}
