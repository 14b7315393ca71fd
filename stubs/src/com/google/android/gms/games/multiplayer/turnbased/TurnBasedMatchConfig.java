// Stand-in for Play Games turn-based multiplayer (not available here): who a new match invites,
// and its variant.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

public final class TurnBasedMatchConfig {
    final ArrayList<String> invitedPlayerIds = new ArrayList<String>();
    Bundle autoMatchCriteria;
    int variant = -1;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final TurnBasedMatchConfig mConfig = new TurnBasedMatchConfig();

        public Builder addInvitedPlayers(ArrayList<String> playerIds) {
            if (playerIds != null) {
                mConfig.invitedPlayerIds.addAll(playerIds);
            }
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            mConfig.autoMatchCriteria = criteria;
            return this;
        }

        public Builder setVariant(int variant) {
            mConfig.variant = variant;
            return this;
        }

        /**
         * Returns the builder's own config in this stub, unlike the library, which builds a new
         * one.
         */
        public TurnBasedMatchConfig build() {
            return mConfig;
        }
    }
}
