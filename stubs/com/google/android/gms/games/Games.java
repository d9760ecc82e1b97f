/*
 * Play services stand-in (games is not served; a device service, not rebuilt): the Games API and
 * its player stats. The stats are the device's: none until devicePlayerStats is set, loaded with
 * the status code in deviceStatsStatusCode (0 success, 3 stale data, any other a failure).
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;

public final class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "games";

    public static volatile PlayerStats devicePlayerStats;
    public static volatile int deviceStatsStatusCode = 0;

    public static final Stats Stats = new Stats() {
        @Override
        public PendingResult<Stats.LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
            if (!client.hasConnectedApi(API)) {
                throw new IllegalStateException("GoogleApiClient is not connected to the Games API");
            }
            final Status status = new Status(deviceStatsStatusCode, null);
            final PlayerStats stats = status.isSuccess() || status.getStatusCode() == 3 ? devicePlayerStats : null;
            return new PendingResult<Stats.LoadPlayerStatsResult>(new Stats.LoadPlayerStatsResult() {
                @Override
                public PlayerStats getPlayerStats() {
                    return stats;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    private Games() {
    }
}
