/*
 * Holds the economy's process-wide configuration in one eagerly created instance, reached through
 * sharedConfiguration or getInstance. The fields fall into three groups. The game values are
 * written together by initialize. The settings have plain setters, and onDestroy leaves them
 * alone. The session values are the identity, the merge partner, the checkpoints, the fetch dates
 * and the game config; their setters fill them, and onDestroy puts them back to their starting
 * values. getSession and getClientTime build their results from the stored fields on every call.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.Economy.Snid;
import com.meldelix.sdk.economy.EconomyManager.InstallationSource;
import com.meldelix.sdk.economy.EconomyManager.TestEnvironment;
import com.meldelix.sdk.economy.core.Session;
import com.meldelix.sdk.economy.localstorage.GameConfigData;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.json.JSONObject;

/**
 * The economy's settings and the state of the current session: the game, the player's identity,
 * the server to talk to, the checkpoints and the fetch timestamps. One shared instance.
 */
public class EconomyConfiguration {
    private static final String LOG_TAG = EconomyConfiguration.class.getSimpleName();

    /**
     * How the economy server is reached: the social API (DAPI) or plain HTTP.
     */
    public enum NetworkMode {
        DAPI, HTTP
    }

    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final EconomyConfiguration sInstance = new EconomyConfiguration();

    // The game, set by initialize.
    private String mGameVersion;
    private int mGameId;
    private int mGameSkuId;
    private InstallationSource mInstallationSource;
    private String mClientReceiptKey;

    // The settings; onDestroy keeps them.
    private NetworkMode mNetworkMode = NetworkMode.DAPI;
    private String mOverrideApiUrl;
    private TestEnvironment mTestEnvironment = TestEnvironment.NONE;
    private boolean mDeveloperMode;
    private String mClientTime;
    private boolean mUseCurrentClientTime;
    /**
     * On by default, unlike the other boolean settings, which start false.
     */
    private boolean mUseOnlineCatalog = true;
    private boolean mSyncLocalTransactions;
    private Snid mTrackSnid;
    private int mTrackClientId;
    private String mPushNotificationContactToken;
    private String mGooglePlayBase64EncodedPublicKey;

    // The session, cleared by onDestroy.
    private Snid mSnid;
    private String mSnuid;
    private String mZid;
    private String mToken;
    private String mPlayerId;
    private Snid mOtherSnid;
    private String mOtherZid;
    private String mOtherPlayerId;
    private String mOtherToken;
    /**
     * -1 means checkpoints are not in use; incrementCurrentCheckpoint only counts once this has
     * been set to 0 or more.
     */
    private int mCurrentCheckpoint = -1;
    private int mLastSyncedCheckpoint = -1;
    private String mLastCatalogFetchDate;
    private String mLastGoodsFetchDate;
    private String mPlayerUpdatedAtTime;
    /**
     * Starts as an empty config rather than null; setGameConfig and onDestroy keep that, so
     * getGameConfig never returns null.
     */
    private GameConfigData mGameConfig = new GameConfigData(new JSONObject(), null);

    private EconomyConfiguration() {
    }

    public static EconomyConfiguration sharedConfiguration() {
        return sInstance;
    }

    /**
     * Same object as sharedConfiguration; the two names can be used interchangeably.
     */
    public static EconomyConfiguration getInstance() {
        return sInstance;
    }

    /**
     * Until this runs, the game getters return null or 0, and getClientReceiptKey returns null,
     * which AdditionalCurrencyGranter then uses for signing.
     */
    public synchronized void initialize(String gameVersion, int gameId, int gameSkuId, InstallationSource source, String clientReceiptKey) {
        mGameVersion = gameVersion;
        mGameId = gameId;
        mGameSkuId = gameSkuId;
        mInstallationSource = source;
        mClientReceiptKey = clientReceiptKey;
    }

    public String getGameVersion() {
        return mGameVersion;
    }

    public int getGameId() {
        return mGameId;
    }

    public int getGameSkuId() {
        return mGameSkuId;
    }

    public InstallationSource getInstallationSource() {
        return mInstallationSource;
    }

    public String getClientReceiptKey() {
        return mClientReceiptKey;
    }

    /**
     * Replaces the whole identity under the lock, so a reader of getSession sees either the old or
     * the new player's fields rather than a mix written by two callers.
     */
    public synchronized void setSnuidAndToken(Snid snid, String snuid, String zid, String token, String playerId) {
        mSnid = snid;
        mSnuid = snuid;
        mZid = zid;
        mToken = token;
        mPlayerId = playerId;
    }

    public Snid getSnid() {
        return mSnid;
    }

    public String getSnuid() {
        return mSnuid;
    }

    public String getZid() {
        return mZid;
    }

    /**
     * Changes only the zid; snid, snuid, token and player id stay as they were.
     */
    public void setZid(String zid) {
        mZid = zid;
    }

    public String getToken() {
        return mToken;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    /**
     * The other account of a merge. The other player's id is its snuid.
     */
    public synchronized void setOtherSnidZidPlayerIdAndToken(Snid otherSnid, String otherPlayerId, String otherZid, String otherToken) {
        // Arguments arrive as snid, player id, zid, token, with the player id before the zid,
        // unlike the method's name; callers must pass them in that order.
        mOtherSnid = otherSnid;
        mOtherPlayerId = otherPlayerId;
        mOtherZid = otherZid;
        mOtherToken = otherToken;
    }

    public Snid getOtherSnid() {
        return mOtherSnid;
    }

    public String getOtherZid() {
        return mOtherZid;
    }

    public String getOtherPlayerId() {
        return mOtherPlayerId;
    }

    public String getOtherToken() {
        return mOtherToken;
    }

    /**
     * The session of the current player, for the API calls.
     */
    public Session getSession() {
        // A null snid, as before setSnuidAndToken or after onDestroy, becomes 0 in the session;
        // the other fields are passed as they are, nulls included.
        int snid = mSnid == null ? 0 : mSnid.getId();
        return new Session(snid, mZid, mSnuid, mToken, 0);
    }

    public Snid getTrackSnid() {
        return mTrackSnid;
    }

    public void setTrackSnid(Snid trackSnid) {
        mTrackSnid = trackSnid;
    }

    public int getTrackClientId() {
        return mTrackClientId;
    }

    public void setTrackClientId(int trackClientId) {
        mTrackClientId = trackClientId;
    }

    public NetworkMode getNetworkMode() {
        return mNetworkMode;
    }

    public void setNetworkMode(NetworkMode networkMode) {
        mNetworkMode = networkMode;
    }

    /**
     * The base URL of the economy server, or null for the built-in one.
     */
    public String getOverrideApiUrl() {
        return mOverrideApiUrl;
    }

    public void setOverrideApiUrl(String overrideApiUrl) {
        mOverrideApiUrl = overrideApiUrl;
    }

    public TestEnvironment getTestEnvironment() {
        return mTestEnvironment;
    }

    public void setUseTestEnvironment(TestEnvironment testEnvironment) {
        mTestEnvironment = testEnvironment;
    }

    public boolean isDeveloperMode() {
        return mDeveloperMode;
    }

    public void setUseDeveloperMode(boolean developerMode) {
        mDeveloperMode = developerMode;
    }

    /**
     * The client time sent to the server: the current time when so set, else the time set, or
     * null.
     */
    public String getClientTime() {
        // When the flag is on, the stored mClientTime is ignored and a fresh UTC timestamp is made
        // on each call, so two calls can differ.
        return mUseCurrentClientTime ? DateUtils.currentDateStringInISO8601() : mClientTime;
    }

    public void setClientTime(String clientTime) {
        mClientTime = clientTime;
    }

    public boolean shouldUseCurrentClientTime() {
        return mUseCurrentClientTime;
    }

    public void setUseCurrentClientTime(boolean useCurrentClientTime) {
        mUseCurrentClientTime = useCurrentClientTime;
    }

    /**
     * The device's first non-loopback IPv4 address, or null.
     */
    public String getIpAddress() {
        try {
            // Walks the interfaces and their addresses in the order the platform lists them and
            // stops at the first match.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 and loopback addresses are skipped, so a device with only those yields
                    // null.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | RuntimeException e) {
            // Any listing failure is logged and the method falls through to null instead of
            // throwing.
            EconomyLog.w(LOG_TAG, "Could not read the IP address: " + e.getMessage());
        }
        return null;
    }

    public int getCurrentCheckpoint() {
        return mCurrentCheckpoint;
    }

    /**
     * A value of 0 or more turns checkpoint counting on; -1 turns it off again.
     */
    public synchronized void setCurrentCheckpoint(int currentCheckpoint) {
        mCurrentCheckpoint = currentCheckpoint;
    }

    /**
     * Moves to the next checkpoint and returns it; without checkpoints (below 0) it stays -1.
     */
    public synchronized int incrementCurrentCheckpoint() {
        // A negative value is left as it is: a stored -5 stays -5, while the call still returns
        // -1.
        if (mCurrentCheckpoint < 0) {
            return -1;
        }
        // Pre-increment, so the returned number is the new one: a stored 3 becomes 4 and 4 is
        // returned.
        return ++mCurrentCheckpoint;
    }

    public int getLastSyncedCheckpoint() {
        return mLastSyncedCheckpoint;
    }

    public synchronized void setLastSyncedCheckpoint(int lastSyncedCheckpoint) {
        mLastSyncedCheckpoint = lastSyncedCheckpoint;
    }

    public String getLastCatalogFetchDate() {
        return mLastCatalogFetchDate;
    }

    public void setLastCatalogFetchDate(String lastCatalogFetchDate) {
        mLastCatalogFetchDate = lastCatalogFetchDate;
    }

    public String getLastGoodsFetchDate() {
        return mLastGoodsFetchDate;
    }

    public void setLastGoodsFetchDate(String lastGoodsFetchDate) {
        mLastGoodsFetchDate = lastGoodsFetchDate;
    }

    public String getPlayerUpdatedAtTime() {
        return mPlayerUpdatedAtTime;
    }

    public void setPlayerUpdatedAtTime(String playerUpdatedAtTime) {
        mPlayerUpdatedAtTime = playerUpdatedAtTime;
    }

    /**
     * The game config from the server; an empty one (all defaults) before startup.
     */
    public GameConfigData getGameConfig() {
        return mGameConfig;
    }

    public void setGameConfig(GameConfigData gameConfig) {
        // null is swapped for an empty config, keeping the never-null rule for getGameConfig.
        mGameConfig = gameConfig == null ? new GameConfigData(new JSONObject(), null) : gameConfig;
    }

    public boolean canUseOnlineCatalog() {
        return mUseOnlineCatalog;
    }

    public void setUseOnlineCatalog(boolean useOnlineCatalog) {
        mUseOnlineCatalog = useOnlineCatalog;
    }

    public boolean isSyncLocalTransactions() {
        return mSyncLocalTransactions;
    }

    public void setSyncLocalTransactions(boolean syncLocalTransactions) {
        mSyncLocalTransactions = syncLocalTransactions;
    }

    public String getPushNotificationContactToken() {
        return mPushNotificationContactToken;
    }

    public void setPushNotificationContactToken(String pushNotificationContactToken) {
        mPushNotificationContactToken = pushNotificationContactToken;
    }

    public String getGooglePlayBase64EncodedPublicKey() {
        return mGooglePlayBase64EncodedPublicKey;
    }

    public void setGooglePlayBase64EncodedPublicKey(String key) {
        mGooglePlayBase64EncodedPublicKey = key;
    }

    /**
     * Forgets the session: the player, the other account of a merge, the checkpoints, the fetch
     * timestamps and the game config. The game and the settings stay.
     */
    public synchronized void onDestroy() {
        // Each session field goes back to its initial value, so afterwards the session looks as it
        // did on a fresh instance.
        mSnid = null;
        mSnuid = null;
        mZid = null;
        mToken = null;
        mPlayerId = null;
        mOtherSnid = null;
        mOtherZid = null;
        mOtherPlayerId = null;
        mOtherToken = null;
        // Back to -1, so incrementCurrentCheckpoint returns -1 until a checkpoint is set again.
        mCurrentCheckpoint = -1;
        mLastSyncedCheckpoint = -1;
        mLastCatalogFetchDate = null;
        mLastGoodsFetchDate = null;
        mPlayerUpdatedAtTime = null;
        // A new empty config rather than null, the same as the field's starting value.
        mGameConfig = new GameConfigData(new JSONObject(), null);
    }
}
