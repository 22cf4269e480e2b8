/*
 * Finishes economy startup once the preceding step reports back. On error it clears the manager's
 * fetching flag, tracks the failure and passes it on. On success it builds a login identity from
 * the player id, zid or snid/snuid plus the locale, and compares it with the stored one to keep,
 * partly clear or wipe local data. It then sets the current checkpoint and initial transaction
 * status, and either reports success from cache, loads offline data early, or does neither, before
 * starting a startup-data fetch in every case.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Locale;

class EconomyManager$19
  implements GenericRequestListener
{
  final EconomyManager manager;
  /**
   * Identity inputs, tried in this order in onSuccess: a non-empty playerId, then a non-empty zid,
   * then snid with a non-empty snuid.
   */
  final String playerId;
  final String zid;
  final Economy.Snid snid;
  final String snuid;
  /**
   * A negative value means nothing has been synced yet, which puts new transactions in PENDING.
   */
  final int lastSyncedCheckpoint;
  final long playerSyncInterval;
  final long fullSyncInterval;
  final StartupListener listener;

  EconomyManager$19(EconomyManager manager, String playerId, String zid, Economy.Snid snid, String snuid, int lastSyncedCheckpoint, long playerSyncInterval, long fullSyncInterval, StartupListener listener)
  {
    this.manager = manager;
    this.playerId = playerId;
    this.zid = zid;
    this.snid = snid;
    this.snuid = snuid;
    this.lastSyncedCheckpoint = lastSyncedCheckpoint;
    this.playerSyncInterval = playerSyncInterval;
    this.fullSyncInterval = fullSyncInterval;
    this.listener = listener;
  }

  /**
   * The shared fetching flag is cleared before the listener is told, so the manager no longer
   * counts startup as running when the caller reacts.
   */
  public final void onError(EconomyErrorCode errorCode, String message)
  {
    EconomyLog.e(EconomyManager.LOG_TAG, "Startup failed: " + message);
    this.manager.mFetchingStartupData.set(false);
    EconomyTrackHelper.logDatabaseInitializationError();
    EconomyTrackHelper.logStartupFailure(errorCode.toString());
    this.listener.onError(errorCode, message);
  }

  public final void onSuccess()
  {
    String loginId;
    String loginPrefix;
    // The locale is part of the identity: playerId p1 under English (United States) gives loginId
    // PLAYERID-p1-LOCALE-English (United States) and prefix PLAYERID-p1.
    String displayName = Locale.getDefault().getDisplayName();
    if ((this.playerId != null) && (this.playerId.length() > 0))
    {
      loginId = "PLAYERID-" + this.playerId + "-LOCALE-" + displayName;
      loginPrefix = "PLAYERID-" + this.playerId;
    }
    else if ((this.zid != null) && (this.zid.length() > 0))
    {
      loginId = "SNID-" + this.snid + "-ZID-" + this.zid + "-LOCALE-" + displayName;
      loginPrefix = "SNID-" + this.snid + "-ZID-" + this.zid;
    }
    else if ((this.snid != null) && (this.snuid != null) && (this.snuid.length() > 0))
    {
      loginId = "SNID-" + this.snid + "-SNUID-" + this.snuid + "-LOCALE-" + displayName;
      loginPrefix = "SNID-" + this.snid + "-SNUID-" + this.snuid;
    }
    else
    {
      loginId = "UNKNOWN-LOCALE-" + displayName;
      loginPrefix = "UNKNOWN";
    }
    // A null stored identity counts as a fresh install, so nothing is wiped.
    if (LocalStorage.getInstance().getLoginIdentification() == null)
    {
      EconomyLog.i(EconomyManager.LOG_TAG, "New install detected: " + loginId);
      LocalStorage.getInstance().setLoginIdentification(loginId);
      EconomyTrackHelper.logStartupNewUser();
    }
    else if ((!LocalStorage.getInstance().getLoginIdentification().startsWith("UNKNOWN")) && (!loginId.startsWith("UNKNOWN")))
    {
      // Reached only when neither id is an UNKNOWN one; an exact match keeps the stored data.
      if (!LocalStorage.getInstance().getLoginIdentification().equals(loginId))
      {
        EconomyLog.i(EconomyManager.LOG_TAG, "Different user detected: " + loginId + " (Old: " + LocalStorage.getInstance().getLoginIdentification() + ")");
        // Same account on another locale (stored PLAYERID-p1-LOCALE-French (France)) keeps data
        // and clears only the timestamps; any other mismatch, such as PLAYERID-p2-…, wipes
        // everything.
        if (LocalStorage.getInstance().getLoginIdentification().startsWith(loginPrefix))
        {
          EconomyLog.i(EconomyManager.LOG_TAG, "Wiping timestamps data to start with new locale");
          LocalStorage.getInstance().clearCatalogAndGoodsTimestamps();
        }
        else
        {
          EconomyLog.i(EconomyManager.LOG_TAG, "Wiping all data to start fresh");
          LocalStorage.getInstance().wipeAll();
        }
        LocalStorage.getInstance().setLoginIdentification(loginId);
        EconomyTrackHelper.logStartupDifferentUser();
      }
      else
      {
        EconomyLog.i(EconomyManager.LOG_TAG, "Existing user detected: " + loginId + ".  Will continue using stored data");
        EconomyTrackHelper.logStartupExistingUser();
      }
    }
    else
    {
      // When either side is UNKNOWN, the new id is adopted without wiping anything.
      EconomyLog.i(EconomyManager.LOG_TAG, "Hooking up existing unknown user: " + loginId);
      LocalStorage.getInstance().setLoginIdentification(loginId);
      EconomyTrackHelper.logStartupExistingUser();
    }
    EconomyConfiguration.sharedConfiguration().setLastSyncedCheckpoint(this.lastSyncedCheckpoint);
    // Current checkpoint is -1 when nothing is synced, otherwise the larger of the two values:
    // incurred 3 and synced 5 gives 5 with a warning, and incurred 7 and synced 5 gives 7.
    if (this.lastSyncedCheckpoint < 0)
    {
      EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(-1);
      EconomyTransaction.setInitialStatus(TransactionRecord.Status.PENDING);
    }
    else
    {
      int highestIncurredCheckpoint = LocalStorage.getInstance().getHighestIncurredCheckpoint();
      if (highestIncurredCheckpoint < this.lastSyncedCheckpoint)
      {
        EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(this.lastSyncedCheckpoint);
        EconomyLog.w(EconomyManager.LOG_TAG, String.format("Highest incurred checkpoint (%s) less than lastSyncedCheckpoint (%s), using lastSyncedCheckpoint as current checkpoint", new Object[] { Integer.valueOf(highestIncurredCheckpoint), Integer.valueOf(this.lastSyncedCheckpoint) }));
      }
      else
      {
        EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(highestIncurredCheckpoint);
      }
      EconomyTransaction.setInitialStatus(TransactionRecord.Status.INCURRED);
    }
    // Force a fresh fetch when an identified account has neither goods nor catalog cached
    boolean forceFetch = (!((EconomyConfiguration.sharedConfiguration().getZid() == null) && (EconomyConfiguration.sharedConfiguration().getSnid() != Economy.Snid.GWF)))
        && (!this.manager.mDidOfflineAccountCreation)
        && (LocalStorage.getInstance().getInMemoryCache().getGoods().isEmpty())
        && ((LocalStorage.getInstance().getInMemoryCache().getCatalog() == null) || (LocalStorage.getInstance().getInMemoryCache().getCatalog().getAllItems().isEmpty()));
    // The first term holds when a zid is set or the snid is GWF; a forced fetch also blocks the
    // cache-only success branch below.
    if (forceFetch)
      LocalStorage.getInstance().clearCatalogAndGoodsTimestamps();
    boolean cacheAvailable = this.manager.hasData();
    EconomyLog.i(EconomyManager.LOG_TAG, "Cache Available is " + cacheAvailable);
    EconomyLog.i(EconomyManager.LOG_TAG, "Force Fetch is " + forceFetch);
    this.manager.mPeriodicSyncTask.resetInterval(this.playerSyncInterval, this.fullSyncInterval);
    // The service takes calls again before the listener hears of success: a stopped service drops
    // them silently, such as those the game makes as soon as startup from the cache succeeds.
    RemoteService.getInstance().setRemoteServiceStopped(false);
    // At most one of these branches reports success early; if neither runs, this method leaves the
    // listener to FetchStartupDataListener.
    if ((cacheAvailable) && (!forceFetch))
    {
      EconomyLog.i(EconomyManager.LOG_TAG, "Startup succeeded with cache data");
      this.manager.mFetchingStartupData.set(false);
      EconomyTrackHelper.logStartupSuccess();
      this.manager.accountSynced(false);
      EconomyLog.i(EconomyManager.LOG_TAG, "Start the store front");
      this.manager.mStoreFront.startup();
      this.listener.onSuccess();
    }
    else if ((this.manager.mAllowsOfflineAccountCreation) && (this.manager.mLoadOfflineEarly))
    {
      EconomyLog.i(EconomyManager.LOG_TAG, "Load Offline catalog before startup response");
      this.manager.doOfflineStartup();
      this.manager.mFetchingStartupData.set(false);
      this.manager.accountSynced(true);
      EconomyLog.i(EconomyManager.LOG_TAG, "Start the store front");
      this.manager.mStoreFront.startup();
      EconomyTrackHelper.logStartupSuccess();
      this.listener.onSuccess();
    }
    // Runs in every case, even after early success, and receives the same flags that chose the
    // branch above.
    this.manager.fetchStartupData(new FetchStartupDataListener(cacheAvailable, this.manager.mAllowsOfflineAccountCreation, this.manager.mLoadOfflineEarly, forceFetch, this.listener));
  }
}
