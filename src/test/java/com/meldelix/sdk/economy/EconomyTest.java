/*
 * Robolectric tests that run the economy SDK through the Game activity's startup, either against a
 * loopback address where nothing listens, so only an offline account can start, or against a local
 * EconomyStandInServer whose balances, catalog, config and failures each test sets. Each test
 * writes the server URL and installation source into the "economy" shared preferences, builds the
 * activity, calls startup on the shared EconomyManager, and then waits on listener latches or
 * polling loops, because answers arrive on other threads. The manager, LocalStorage, the
 * transaction manager and the configuration are singletons that outlive a test. newDevice resets
 * their cached state by reflection before each test, and destroyGame shuts down the activity and
 * server after it. Assertions check balances, inventory, stored records, lines logged under the
 * Game tag and the calls the server recorded.
 */
package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import biz.eatsleepplay.toonrunner.Game;

import com.meldelix.sdk.economy.exception.AccountDataNotAvailableException;
import com.meldelix.sdk.economy.listener.ApplyCouponListener;
import com.meldelix.sdk.economy.listener.CustomAttributesListener;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.LocalTransactionSyncedListener;
import com.meldelix.sdk.economy.listener.RealMoneyPurchaseHistoryListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.listener.TransactionHistoryListener;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.periodicTasks.PeriodicCounterSender;
import com.meldelix.sdk.economy.periodicTasks.PeriodicSyncTask;
import com.meldelix.sdk.economy.periodicTasks.PeriodicTask;
import com.meldelix.sdk.economy.periodicTasks.PeriodicTaskManager;
import com.meldelix.sdk.economy.remoteservice.EconomyStandInServer;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.stores.cn360.Cn360StoreFront;
import com.meldelix.sdk.economy.stores.google.GooglePlayStoreFront;
import com.meldelix.sdk.economy.stores.playtest.PlayTestStoreFront;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.Reason;
import com.meldelix.sdk.economy.util.SignatureGenerator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The economy: its rules, and its jobs as the Game start runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyTest {
    /**
     * Key that startGameOnline builds the server with; startup succeeds with it, while
     * dataSignedWithAnotherKeyIsRefused builds the server with a different key and gets
     * ServerCommunicationError.
     */
    private static final String RECEIPT_KEY = "economy-receipt-key";

    /**
     * Activity under test; each startGame sets it, and tests that simulate the game closing
     * destroy it before startGame builds a new one.
     */
    private ActivityController<Game> mGame;
    /**
     * Server of the current test, or null for tests that only use an unreachable URL; many
     * assertions inspect the calls it recorded.
     */
    private EconomyStandInServer mServer;

    @After
    public void destroyGame() {
        // Both fields are null-checked because offline tests build no server and a test can fail
        // before startGame sets mGame.
        if (mGame != null) {
            mGame.destroy();
        }
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Starts the economy server stand-in and the game pointed at it. */
    private EconomyManager startGameOnline(String installationSource) throws IOException {
        // A new server per test, so balances, catalog, config and recorded calls start from the
        // server's defaults, which the online tests read as 50 coins, 3 gems and one magnet.
        mServer = new EconomyStandInServer(RECEIPT_KEY);
        return startGame(mServer.getUrl(), installationSource);
    }

    /** Runs a request and waits for its outcome. */
    private static Outcome run(java.util.function.Consumer<Outcome> request) throws InterruptedException {
        // The Outcome is the request's only listener, so method references such as
        // economy::fetchCatalog fit wherever the method takes that single listener argument.
        Outcome outcome = new Outcome();
        request.accept(outcome);
        // Blocks for up to 20 seconds in Outcome.await and fails the test if no callback arrives.
        return outcome.await();
    }

    /** Waits until the condition holds. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, at most 200 times, so it waits about 10 seconds in all and stops as
        // soon as the condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a condition that never held fails the test here
        // instead of the loop just ending.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The economy's singletons outlive a test, while each test is a new device: forget what they
     * read from the previous device's files and queues.
     */
    private static void forgetPreviousDevice() throws ReflectiveOperationException {
        // The shared LocalStorage keeps values it read from the previous test's database, and the
        // new test's files are empty, so these caches must be cleared.
        LocalStorage storage = LocalStorage.getInstance();
        // Nulling the cached server zid and login identification makes the next startup set them
        // again for this test's player.
        for (String field : new String[] {"mServerZid", "mLoginIdentification"}) {
            Field cached = LocalStorage.class.getDeclaredField(field);
            cached.setAccessible(true);
            cached.set(storage, null);
        }
        // The track goes back to -1 and the server time offset to 0, so the revert test and
        // serverTimeFollowsTheServersClock do not see values left by an earlier test.
        Field track = LocalStorage.class.getDeclaredField("mTrack");
        track.setAccessible(true);
        track.setInt(storage, -1);
        Field offset = LocalStorage.class.getDeclaredField("mServerTimeOffset");
        offset.setAccessible(true);
        offset.setLong(storage, 0);
        // Transactions queued by the previous test would otherwise be committed or sent during
        // this one.
        EconomyTransactionManager.getInstance().clear();
        // Offline account creation starts switched off, so only tests that call
        // allowOfflineAccountCreation can create an account without the server.
        EconomyManager.getSharedManager().disallowOfflineAccountCreation();
        // Test environment NONE and network mode DAPI are the settings every test starts from;
        // healthCountersAreSentOnlyWhereTheSettingsAllow switches to STAGING and useRest switches
        // to HTTP, and without this reset both would carry into later tests.
        EconomyConfiguration.sharedConfiguration().setUseTestEnvironment(EconomyManager.TestEnvironment.NONE);
        EconomyConfiguration.sharedConfiguration().setNetworkMode(EconomyConfiguration.NetworkMode.DAPI);
    }

    @Before
    public void newDevice() throws ReflectiveOperationException {
        forgetPreviousDevice();
    }

    /** Starts the game with the economy's server and store settings, as the player's device holds them. */
    private EconomyManager startGame(String apiUrl, String installationSource) {
        // commit writes the preferences synchronously before the activity is built, so the game's
        // startup reads this test's URL and installation source rather than older values.
        RuntimeEnvironment.getApplication().getSharedPreferences("economy", Context.MODE_PRIVATE).edit()
                .putString("api_url", apiUrl).putString("installation_source", installationSource).commit();
        // setup drives the activity through create, start and resume, and the game initializes the
        // economy during these; startPicksTheStoreFrontOfTheInstallationSource relies on the store
        // front being chosen by the time this returns.
        mGame = Robolectric.buildActivity(Game.class).setup();
        // The manager is a singleton, so a later startGame returns the same instance, initialized
        // again by the new activity.
        return EconomyManager.getSharedManager();
    }

    /** A loopback URL where nothing listens. */
    private static String unreachableUrl() throws IOException {
        // Port 0 lets the system pick a free loopback port. The socket closes when the try block
        // ends, so the returned URL names a port with no listener and requests to it fail to
        // connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /**
     * Waits for a request's outcome; success leaves error null. Only the first answer counts: a
     * startup that succeeds from the stored account answers again, with an error, when the refresh
     * from the server behind it fails.
     */
    static class Outcome implements StartupListener, GenericRequestListener {
        /**
         * Released once, by whichever callback answers first.
         */
        final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * compareAndSet lets exactly one callback through; a later answer, such as the error that
         * follows a startup from the stored account, leaves mError and the latch as the first
         * answer set them.
         */
        final AtomicBoolean mAnswered = new AtomicBoolean();
        /**
         * Volatile because the SDK's callback thread writes it while the test thread reads it; it
         * stays null after a success.
         */
        volatile EconomyErrorCode mError;

        public void onSuccess() {
            if (mAnswered.compareAndSet(false, true)) {
                mDone.countDown();
            }
        }

        public void onError(EconomyErrorCode errorCode, String errorDescription) {
            if (mAnswered.compareAndSet(false, true)) {
                mError = errorCode;
                mDone.countDown();
            }
        }

        Outcome await() throws InterruptedException {
            // fail ends the test with a message on timeout, so callers never read an unanswered
            // result.
            if (!mDone.await(20, TimeUnit.SECONDS)) {
                fail("no answer");
            }
            return this;
        }
    }

    private static Outcome startup(EconomyManager economy) throws InterruptedException {
        Outcome outcome = new Outcome();
        // Every test logs in as player 1001 with zid zid-1001 and token token-1001; online tests
        // check these values in the getStartupData and track.logCount calls.
        economy.startup(Economy.Snid.FACEBOOK, "1001", "zid-1001", "token-1001", null, 600000, 1800000, outcome);
        return outcome.await();
    }

    /**
     * Returns a mutable one-entry map so callers can add more entries, as startOffline does for
     * gems.
     */
    private static <V> Map<String, V> map(String key, V value) {
        Map<String, V> map = new HashMap<String, V>();
        map.put(key, value);
        return map;
    }

    /** Starts the game offline and creates the account from the initial grants. */
    private EconomyManager startOffline() throws Exception {
        // The unreachable URL makes every server call fail, so startup can only succeed through
        // the offline account allowed below.
        EconomyManager economy = startGame(unreachableUrl(), "CN_360");
        Map<String, Long> coinsAndGems = map("coins", 100L);
        coinsAndGems.put("gems", 5L);
        // Currencies in the order coins then gems, starting balances of 100 coins and 5 gems, and
        // 2 boosts in inventory; the offline tests derive every expected number from these grants.
        economy.allowOfflineAccountCreation(Arrays.asList("coins", "gems"), coinsAndGems, map("boost", 2));
        // A non-null error here means the offline account was not created.
        assertNull(startup(economy).mError);
        return economy;
    }

    /** Waits until the game has logged a line containing the text. */
    private static void awaitGameLog(String text) throws InterruptedException {
        awaitGameLog(text, 1);
    }

    /** Waits until the game has logged lines containing the text the given number of times. */
    private static void awaitGameLog(final String text, final int times) throws InterruptedException {
        // Each poll counts the matching lines in ShadowLog's record for the Game tag, so a
        // repeated message, such as a second full sync, is told apart by its count.
        await(() -> {
            int found = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
                if (item.msg.contains(text)) {
                    found++;
                }
            }
            return found >= times;
        });
    }

    /** Reads the local virtual transaction history until it holds the given number of records. */
    private static List<TransactionRecord> awaitVirtualHistory(EconomyManager economy, int size) throws InterruptedException {
        final List<TransactionRecord> history = new ArrayList<TransactionRecord>();
        // Reads the history again until its size matches, at most 100 times; records are written
        // asynchronously, so early reads may see fewer.
        for (int i = 0; i < 100 && history.size() != size; i++) {
            final CountDownLatch read = new CountDownLatch(1);
            economy.getLocalVirtualTransactionHistory(new TransactionHistoryListener() {
                public void onSuccess(List<TransactionRecord> records) {
                    // Replaced rather than appended, so the list holds only the latest read.
                    history.clear();
                    history.addAll(records);
                    read.countDown();
                }

                // An error still releases the latch; the list keeps the previous read and the loop
                // tries again.
                public void onError(EconomyErrorCode errorCode, String errorDescription) {
                    read.countDown();
                }
            });
            assertTrue(read.await(10, TimeUnit.SECONDS));
            // A short pause between reads gives the storage thread time to write more records.
            Thread.sleep(20);
        }
        // Fails if the history never reached the expected size within the allowed reads.
        assertEquals(size, history.size());
        return history;
    }

    @Test
    public void startPicksTheStoreFrontOfTheInstallationSource() throws Exception {
        // CN_360 gives a Cn360StoreFront. An unreachable URL is enough because the store front is
        // already chosen after startGame, before any startup call.
        assertTrue(startGame(unreachableUrl(), "CN_360").getStoreFront() instanceof Cn360StoreFront);
        // The first activity is destroyed so that the singleton manager is initialized again for
        // the new installation source.
        mGame.destroy();
        assertTrue(startGame(unreachableUrl(), "GOOGLE_PLAY_STORE").getStoreFront() instanceof GooglePlayStoreFront);
    }

    @Test
    public void offlineAccountStartsWithTheInitialGrantsAndTheOfflineCatalog() throws Exception {
        EconomyManager economy = startOffline();
        // Startup creates a database file for each store; finding them all shows that the offline
        // account was written to disk and not only held in memory.
        assertTrue(Arrays.asList(RuntimeEnvironment.getApplication().databaseList()).containsAll(Arrays.asList(
                "account.db", "history.db", "event.db", "config.db", "catalog.db", "goods.db", "player_message.db")));
        assertEquals(100, economy.getVirtualBalance("coins"));
        assertEquals(5, economy.getVirtualBalance("gems"));
        // No server was reached, so the boost count comes from the initial grants and the names
        // and prices below come from the offline catalog.
        assertEquals(2, economy.getQuantityInInventory("boost"));
        assertEquals("coins", economy.getCurrencies().get(0).getCode());
        assertEquals("Boost", economy.getGoodByCode("boost").getName());
        Item coinPack = economy.getCatalog().getItemByCode("coin_pack");
        assertEquals(0.99, coinPack.getPrice().getPriceAsDouble(), 0.001);
        // coin_pack costs 0.99 and grants 100 coins through one GRANT_CURRENCY adjustment; the
        // list comparison relies on AccountAdjustmentRecord equality.
        assertEquals(Arrays.asList(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, "coins", 100)),
                coinPack.getCurrencyAdjustments());
        // A good granted at account creation has no expiry, so the lookup answers null.
        assertNull(economy.getInventoryExpiry("boost"));
    }

    @Test
    public void virtualTransactionsChangeBalancesInventoryAndHistory() throws Exception {
        EconomyManager economy = startOffline();
        Catalog catalog = economy.getCatalog();

        // One transaction applies several adjustments under the reason level_end at commit: coins
        // 100+20=120, gems 5-1=4, boosts 2+3-1=4.
        EconomyTransaction transaction = economy.beginTransaction("level_end");
        transaction.grantVirtualCurrency("coins", 20);
        transaction.reduceVirtualCurrency("gems", 1);
        transaction.grantGood("boost", 3);
        transaction.removeGood("boost", 1);
        transaction.commitTransaction();
        assertEquals(120, economy.getVirtualBalance("coins"));
        assertEquals(4, economy.getVirtualBalance("gems"));
        assertEquals(4, economy.getQuantityInInventory("boost"));

        // The incurred transaction is recorded without being committed; commitIncurredTransactions
        // then commits it, taking coins from 120 to 125.
        EconomyTransaction incurred = economy.beginTransaction("bonus");
        incurred.grantVirtualCurrency("coins", 5);
        incurred.incurTransaction();
        economy.commitIncurredTransactions();
        assertEquals(125, economy.getVirtualBalance("coins"));

        // As the asserts show, two speed_boost cost 50 coins, taking coins from 125 to 75, and
        // each adds one boost, taking boosts from 4 to 6.
        economy.purchaseVirtual(catalog.getItemByCode("speed_boost"), "coins", 2);
        assertEquals(75, economy.getVirtualBalance("coins"));
        assertEquals(6, economy.getQuantityInInventory("boost"));
        // continue_run costs 15 coins, daily_reward grants 10, and two gem_exchange turn 2 gems
        // into 100 coins, so coins end at 75-15+10+100=170 and gems at 4-2=2.
        economy.spendVirtual(catalog.getItemByCode("continue_run"), 1);
        economy.rewardVirtual(catalog.getItemByCode("daily_reward"), 1);
        economy.exchangeVirtual(catalog.getItemByCode("gem_exchange"), 2);
        assertEquals(75 - 15 + 10 + 100, economy.getVirtualBalance("coins"));
        assertEquals(2, economy.getVirtualBalance("gems"));

        List<String> reasons = new ArrayList<String>();
        // Six records, one for each call above and each with its own reason; containsAll ignores
        // their order.
        for (TransactionRecord record : awaitVirtualHistory(economy, 6)) {
            reasons.add(record.getReason());
        }
        assertTrue(reasons.containsAll(Arrays.asList("level_end", "bonus", "purchase", "spend", "reward", "exchange")));
    }

    @Test
    public void anIncurredGrantOfANewCurrencyIsStoredAndItsCommitMarksItPending() throws Exception {
        EconomyManager economy = startGame(unreachableUrl(), "CN_360");
        // Only coins get a starting balance, so the gems currency exists but has no stored
        // balance.
        economy.allowOfflineAccountCreation(Arrays.asList("coins", "gems"), map("coins", 100L), map("boost", 2));
        Outcome started = new Outcome();
        economy.startup(Economy.Snid.FACEBOOK, "1001", "zid-1001", "token-1001", null, 600000, 1800000, 0, started);
        assertNull(started.await().mError);
        // No gems balance is stored yet.
        EconomyTransaction transaction = economy.beginTransaction("level_end");
        // Granting 3 gems where no balance is stored must create a stored balance of 3, not fail.
        transaction.grantVirtualCurrency("gems", 3);
        transaction.incurTransaction();
        // The incurred grant is stored as one INCURRED record and, as the next wait checks,
        // already sets the stored gems balance to 3.
        awaitRecords(TransactionRecord.Status.INCURRED, 1);
        await(() -> Long.valueOf(3).equals(LocalStorage.getInstance().getBalances().get("gems")));
        // Committing moves that record to PENDING; with the server unreachable, nothing moves it
        // further, so the count stays at one.
        economy.commitIncurredTransactions();
        awaitRecords(TransactionRecord.Status.PENDING, 1);
    }

    @Test
    public void spendingMoreThanTheBalanceFailsWithInsufficientCurrency() throws Exception {
        EconomyManager economy = startOffline();
        Item continueRun = economy.getCatalog().getItemByCode("continue_run");
        // Seven continue_run at 15 coins each would cost 105, more than the 100 held, so the whole
        // spend fails.
        economy.spendVirtual(continueRun, 7);
        // The failure shows only in the game's log, and the balance stays at 100.
        awaitGameLog("Transaction failed: InsufficientCurrency");
        assertEquals(100, economy.getVirtualBalance("coins"));
    }

    @Test
    public void stopCloseClearAndInitializeAgainKeepOrDropTheAccount() throws Exception {
        EconomyManager economy = startOffline();
        // One continue_run takes coins to 85; waiting for its history record ensures the spend is
        // stored before stop.
        economy.spendVirtual(economy.getCatalog().getItemByCode("continue_run"), 1);
        awaitVirtualHistory(economy, 1);

        // stop ends the session but keeps the stored account; reads throw
        // AccountDataNotAvailableException until startup runs again.
        economy.stop();
        try {
            economy.getVirtualBalance("coins");
            fail("balances are not available after stop");
        } catch (AccountDataNotAvailableException expected) {
        }
        // A new startup reads 85 back from storage.
        assertNull(startup(economy).mError);
        assertEquals(85, economy.getVirtualBalance("coins"));

        // The game closes and opens again: the stored account comes back.
        mGame.destroy();
        // Destroying the activity leaves the economy uninitialized; the next startGame initializes
        // it again, and startup reads the same stored account.
        assertFalse(economy.hasInitialized());
        economy = startGame(unreachableUrl(), "CN_360");
        assertNull(startup(economy).mError);
        assertEquals(85, economy.getVirtualBalance("coins"));

        // Cleared data: startup creates the offline account again.
        economy.clearAllData();
        // clearAllData removed the stored account, so startup creates a new offline account from
        // the same grants, back at 100 coins.
        assertNull(startup(economy).mError);
        assertEquals(100, economy.getVirtualBalance("coins"));

        // tearDown leaves the manager uninitialized, as destroying the game does.
        economy.tearDown();
        assertFalse(economy.hasInitialized());
    }

    @Test
    public void onlineStartupTakesTheAccountCatalogAndConfigFromTheServer() throws Exception {
        EconomyManager economy = startGameOnline("CN_360");
        // Game config set on the server before startup arrives with startup, and the test reads it
        // back through the shared configuration.
        mServer.setGameConfig("allow_negative_balances", "true");
        assertNull(startup(economy).mError);

        // Balances, inventory, currency order and goods all come from the server's startup data.
        assertEquals(50, economy.getVirtualBalance("coins"));
        assertEquals(3, economy.getVirtualBalance("gems"));
        assertEquals(1, economy.getQuantityInInventory("magnet"));
        assertEquals(Arrays.asList("coins", "gems"), Arrays.asList(economy.getCurrencies().get(0).getCode(), economy.getCurrencies().get(1).getCode()));
        assertEquals("Magnet", economy.getGoodByCode("magnet").getName());
        Item gemPack = economy.getCatalog().getItemByCode("gem_pack");
        assertEquals(1.99, gemPack.getPrice().getPriceAsDouble(), 0.001);
        assertEquals("EUR", gemPack.getLocalizedPrice().getCurrencyCode());
        // coin_pack is only in the offline catalog, so an account started from the server lacks
        // it.
        assertNull(economy.getCatalog().getItemByCode("coin_pack"));
        assertTrue(EconomyConfiguration.sharedConfiguration().getGameConfig().allowNegativeBalances());
        // The first recorded getStartupData call carries the player id and session token passed to
        // startup.
        JSONObject args = mServer.calls("VirtualGoods.getStartupData").get(0);
        assertEquals("1001", args.getString("userId"));
        assertEquals("token-1001", args.getString("sessionToken"));
        // The server zid is the player id 1001 that the server answered with, not the zid-1001
        // passed to startup.
        assertEquals("1001", economy.getServerZid());
    }

    @Test
    public void dataSignedWithAnotherKeyIsRefused() throws Exception {
        // With a key other than RECEIPT_KEY, the client refuses the server's startup data and the
        // answer is ServerCommunicationError.
        mServer = new EconomyStandInServer("another-key");
        EconomyManager economy = startGame(mServer.getUrl(), "CN_360");
        assertEquals(EconomyErrorCode.ServerCommunicationError, startup(economy).mError);
        // A refused startup leaves no account, and offline creation is off by default, so reads
        // throw.
        try {
            economy.getVirtualBalance("coins");
            fail("no account after a refused startup");
        } catch (AccountDataNotAvailableException expected) {
        }
    }

    @Test
    public void refreshesBringTheServersChanges() throws Exception {
        final EconomyManager economy = startGameOnline("CN_360");
        assertNull(startup(economy).mError);
        // Changes made on the server after startup stay unseen until the matching fetch runs.
        mServer.setBalance("coins", 80);
        // virtual_prices gives a price for each currency, in currency order, so [30,0] means 30
        // coins; shield's spring campaign is active, while gem_pack's campaign is not, as the
        // asserts below check.
        mServer.addItem(new JSONObject("{\"item_code\":\"shield\",\"processor_sku\":\"shield\",\"name\":\"Shield\","
                + "\"category_code\":\"boosts\",\"campaign_code\":\"spring\",\"virtual_purchase_available\":true,\"virtual_prices\":[30,0]}"));

        // fetchPlayerDetails refreshes balances, so coins become the server's 80.
        assertNull(run(economy::fetchPlayerDetails).mError);
        assertEquals(80, economy.getVirtualBalance("coins"));
        assertNull(run(economy::fetchCurrenciesAndGoods).mError);
        assertNull(run(economy::fetchCatalog).mError);
        assertEquals(30, economy.getCatalog().getItemByCode("shield").getVirtualPrice("coins").getPriceAsDouble(), 0.001);
        assertFalse(economy.getCatalog().getItemByCode("shield").hasTag("sale"));
        assertTrue(economy.getCatalog().getItemByCode("shield").isCampaignActive());
        assertFalse(economy.getCatalog().getItemByCode("gem_pack").isCampaignActive());

        // A new catalog version in any answer makes the client fetch the catalog again.
        int catalogFetches = mServer.calls("VirtualGoods.getCatalog").size();
        // Setting the catalog version to 2 makes the next player-details answer trigger exactly
        // one more getCatalog call; the test waits for it because the fetch runs in the
        // background.
        mServer.setCatalogVersion("2");
        assertNull(run(economy::fetchPlayerDetails).mError);
        await(() -> mServer.calls("VirtualGoods.getCatalog").size() == catalogFetches + 1);
    }

    @Test
    public void syncTimerRunsFullAndPlayerSyncsAndReportsFailures() throws Exception {
        EconomyManager economy = startGameOnline("CN_360");
        assertNull(startup(economy).mError);
        // The test runs the task by hand instead of waiting for its timer.
        PeriodicSyncTask task = economy.getPeriodicSyncTask();

        // Startup itself runs a first full sync, which is logged once.
        awaitGameLog("Economy synced, full: true", 1);
        // Marking the last full run as long past and running the task makes it sync fully again,
        // so the log now holds two such lines.
        task.updateLastRun(true, new Date(0));
        task.taskToRun();
        awaitGameLog("Economy synced, full: true", 2);

        mServer.setBalance("gems", 9);
        // With false, the task runs a non-full sync, which picks up the 9 gems set on the server.
        task.updateLastRun(false, new Date(0));
        task.taskToRun();
        awaitGameLog("Economy synced, full: false");
        assertEquals(9, economy.getVirtualBalance("gems"));

        // The next getUserState answers 503, so the sync fails and the game logs
        // ServerCommunicationError.
        mServer.failNext("VirtualGoods.getUserState", "503", null);
        task.updateLastRun(false, new Date(0));
        task.taskToRun();
        awaitGameLog("Economy sync failed: ServerCommunicationError");
    }

    @Test
    public void serverTimeFollowsTheServersClock() throws Exception {
        EconomyManager economy = startGameOnline("CN_360");
        // The server's clock runs one hour, 3600000 ms, ahead of the device, and startup takes the
        // offset from the server's answers.
        mServer.setClockOffset(3600000);
        assertNull(startup(economy).mError);
        // The skew is measured against the device clock, so it should be near 3600000; the 5
        // second margin covers the time the test itself takes.
        long skew = economy.getServerTime().getTime() - System.currentTimeMillis();
        assertTrue("skew " + skew, Math.abs(skew - 3600000) < 5000);
    }

    @Test
    public void retryStartupReachesTheServerAfterAnOfflineStart() throws Exception {
        final EconomyManager economy = startGameOnline("CN_360");
        // With offline creation allowed and the first getStartupData answering 503, startup
        // succeeds from a new offline account holding 100 coins.
        economy.allowOfflineAccountCreation(Arrays.asList("coins", "gems"), map("coins", 100L), map("boost", 2));
        mServer.failNext("VirtualGoods.getStartupData", "503", null);
        assertNull(startup(economy).mError);
        assertEquals(100, economy.getVirtualBalance("coins"));

        // retryStartup asks the server again; the account then holds the server's 50 coins, and
        // the server has seen two getStartupData calls.
        assertNull(run(economy::retryStartup).mError);
        assertEquals(50, economy.getVirtualBalance("coins"));
        assertEquals(2, mServer.calls("VirtualGoods.getStartupData").size());
    }

    /** Waits for a coupon's outcome. */
    static class CouponOutcome implements ApplyCouponListener {
        /**
         * A success sets mRecord and an error sets mError; either one releases this latch.
         */
        final CountDownLatch mDone = new CountDownLatch(1);
        volatile TransactionRecord mRecord;
        volatile EconomyErrorCode mError;

        public void onSuccess(TransactionRecord transactionRecord) {
            mRecord = transactionRecord;
            mDone.countDown();
        }

        public void onError(EconomyErrorCode errorCode, String errorDescription) {
            mError = errorCode;
            mDone.countDown();
        }
    }

    private static CouponOutcome applyCoupon(EconomyManager economy, String code) throws InterruptedException {
        CouponOutcome outcome = new CouponOutcome();
        economy.applyCoupon(code, outcome);
        // On a 20 second timeout assertTrue fails the test; unlike Outcome, both callbacks always
        // release the latch.
        assertTrue(outcome.mDone.await(20, TimeUnit.SECONDS));
        return outcome;
    }

    /** Waits for custom attributes. */
    static class AttributesOutcome implements CustomAttributesListener {
        final CountDownLatch mDone = new CountDownLatch(1);
        volatile Map<String, Map<String, String>> mAttributes;

        public void onSuccess(Map<String, Map<String, String>> attributes) {
            mAttributes = attributes;
            mDone.countDown();
        }

        /**
         * An error leaves mAttributes null, so a failed request shows up to the caller as a null
         * map.
         */
        public void onError(EconomyErrorCode errorCode, String errorDescription) {
            mDone.countDown();
        }

        Map<String, Map<String, String>> await() throws InterruptedException {
            assertTrue(mDone.await(20, TimeUnit.SECONDS));
            return mAttributes;
        }
    }

    @Test
    public void couponGrantsWhatTheServerGivesOnlyOnce() throws Exception {
        EconomyManager economy = startGameOnline("CN_360");
        // {0, 4} gives amounts in currency order, coins then gems, so the coupon grants 4 gems.
        mServer.addCoupon("WELCOME", new long[] {0, 4});
        assertNull(startup(economy).mError);

        CouponOutcome granted = applyCoupon(economy, "WELCOME");
        assertNull(granted.mError);
        assertEquals(Arrays.asList(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, "gems", 4)),
                granted.mRecord.getAdjustmentRecords());
        // The 3 gems from startup plus the coupon's 4 make 7.
        assertEquals(7, economy.getVirtualBalance("gems"));

        // A second use answers AlreadyUsedCouponCodeError and an unknown code answers
        // InvalidCouponCodeError; neither changes the 7 gems.
        assertEquals(EconomyErrorCode.AlreadyUsedCouponCodeError, applyCoupon(economy, "WELCOME").mError);
        assertEquals(EconomyErrorCode.InvalidCouponCodeError, applyCoupon(economy, "NO-SUCH-CODE").mError);
        assertEquals(7, economy.getVirtualBalance("gems"));
    }

    @Test
    public void incentiveIsGrantedOnlyAfterItWasPrepared() throws Exception {
        final EconomyManager economy = startGameOnline("CN_360");
        // A reward item whose [0,5] adjustments grant 5 gems, added before startup so that it is
        // in the catalog the client fetches.
        mServer.addItem(new JSONObject("{\"item_code\":\"watch_video\",\"processor_sku\":\"watch_video\",\"name\":\"Video\","
                + "\"category_code\":\"gems\",\"stereotype\":\"reward\",\"virtual_currency_adjustments\":[0,5]}"));
        assertNull(startup(economy).mError);
        final Item video = economy.getCatalog().getItemByCode("watch_video");

        // applyIncentive before prepareIncentive is refused with ApplyIncentiveError; after a
        // prepare it grants, taking gems from 3 to 8.
        assertEquals(EconomyErrorCode.ApplyIncentiveError, run(outcome -> economy.applyIncentive(video, null, outcome)).mError);
        assertNull(run(outcome -> economy.prepareIncentive(video, null, outcome)).mError);
        assertNull(run(outcome -> economy.applyIncentive(video, null, outcome)).mError);
        assertEquals(8, economy.getVirtualBalance("gems"));
    }

    @Test
    public void revertMovesToTheServersTrackAndAStaleTrackClearsTheData() throws Exception {
        final EconomyManager economy = startGameOnline("CN_360");
        Outcome started = new Outcome();
        // Logging in as player 2002 makes the server zid 2002.
        economy.startup(Economy.Snid.FACEBOOK, "2002", "zid-2002", "token-2002", null, 600000, 1800000, 0, started);
        assertNull(started.await().mError);
        assertEquals("2002", economy.getServerZid());
        // An incurred but uncommitted grant of 10 coins, left in place for the revert below.
        EconomyTransaction transaction = economy.beginTransaction("level_end");
        transaction.grantVirtualCurrency("coins", 10);
        transaction.incurTransaction();

        // The revert sends the current track and checkpoint, both 0 on a fresh account, and leaves
        // the local track at 1.
        assertNull(run(economy::discardServerTransactionsAndCommitIncurred).mError);
        JSONObject revert = mServer.calls("VirtualGoods.revertTransaction").get(0).getJSONObject("revertTransaction");
        assertEquals(0, revert.getInt("track"));
        assertEquals(0, revert.getInt("checkpoint"));
        assertEquals(1, LocalStorage.getInstance().getTrack());

        // With the server's track moved to 7, the client's track 1 no longer matches, so the
        // revert fails with InvalidRevertCheckpointError and the economy is no longer started.
        mServer.setTrack(7);
        assertEquals(EconomyErrorCode.InvalidRevertCheckpointError, run(economy::discardServerTransactionsAndCommitIncurred).mError);
        assertFalse(economy.hasStarted());
    }

    @Test
    public void customAttributesAreStoredAndFetchedByBlob() throws Exception {
        EconomyManager economy = startGameOnline("CN_360");
        assertNull(startup(economy).mError);

        AttributesOutcome stored = new AttributesOutcome();
        // Each store answers with the stored blobs; the profile blob now holds hat=red.
        economy.storeCustomAttribute("profile", "hat", "red", stored);
        assertEquals("red", stored.await().get("profile").get("hat"));
        AttributesOutcome storedSettings = new AttributesOutcome();
        economy.storeCustomAttributes("settings", map("music", "off"), storedSettings);
        storedSettings.await();

        AttributesOutcome one = new AttributesOutcome();
        // Fetching one blob answers only that blob, while fetching all answers both profile and
        // settings.
        economy.fetchCustomAttributes("profile", one);
        assertEquals(map("profile", map("hat", "red")), one.await());
        AttributesOutcome all = new AttributesOutcome();
        economy.fetchAllCustomAttributes(all);
        Map<String, Map<String, String>> expected = map("profile", map("hat", "red"));
        expected.put("settings", map("music", "off"));
        assertEquals(expected, all.await());
    }

    /** The task of the given class that the periodic task manager runs, or null. */
    private static PeriodicTask runningTask(Class<? extends PeriodicTask> type) throws ReflectiveOperationException {
        // periodicTaskCollection is private, so reflection reads the manager's list; the first
        // task of the wanted class is returned.
        Field tasks = PeriodicTaskManager.class.getDeclaredField("periodicTaskCollection");
        tasks.setAccessible(true);
        for (Object task : (List<?>) tasks.get(PeriodicTaskManager.getInstance())) {
            if (type.isInstance(task)) {
                return (PeriodicTask) task;
            }
        }
        return null;
    }

    @Test
    public void countersAreSentByTheCounterTimerAlsoAfterStop() throws Exception {
        EconomyManager economy = startGameOnline("CN_360");
        assertNull(startup(economy).mError);
        // The increment survives stop and a new startup, and the counter sender is still running,
        // so the count of 2 is sent.
        economy.incrementCounter("runs", 2);
        economy.stop();
        assertNull(startup(economy).mError);

        PeriodicCounterSender counterSender = (PeriodicCounterSender) runningTask(PeriodicCounterSender.class);
        assertTrue(counterSender.isRunning());
        // Running the task by hand sends the counters at once instead of waiting for the timer's
        // interval.
        counterSender.taskToRun();
        await(() -> !mServer.calls("VirtualGoods.setPlayerCounters").isEmpty());
        JSONObject counters = mServer.calls("VirtualGoods.setPlayerCounters").get(0).getJSONObject("playerCounters");
        // The test does not depend on the name of the key under playerCounters; the first entry's
        // runs count must be 2.
        assertEquals(2, counters.getJSONObject(counters.keys().next()).getInt("runs"));
    }

    @Test
    public void purchaseTrackingEventsAreSentByTheEventTimer() throws Exception {
        EconomyManager economy = startGameOnline("GOOGLE_PLAY_STORE");
        // An event send interval of 100 makes the event timer fire often enough to send events
        // within the test's waits.
        mServer.setGameConfig("event_send_interval", "100");
        assertNull(startup(economy).mError);
        // The first recordEvents call answers 503, so the events it carried must be sent again.
        mServer.failNext("VirtualGoods.recordEvents", "503", null);
        // The purchase ends cancelled under this setup, as
        // googlePlayPurchaseEndsCancelledAndRestoreFindsNothing also shows, and so produces
        // payment events from the first screen through to cancellation.
        economy.purchase(economy.getCatalog().getItemByCode("gem_pack"), mGame.get(), new HashMap<String, String>());

        await(() -> eventTypes().contains("PAYMENT_CANCELLED"));
        // The events of the send that failed stay queued and go again with the next send.
        String failed = mServer.calls("VirtualGoods.recordEvents").get(0).getJSONArray("events").get(0).toString();
        // More than one call containing the failed send's first event shows that those events were
        // sent again.
        await(() -> mServer.calls("VirtualGoods.recordEvents").stream()
                .filter(call -> call.optJSONArray("events").toString().contains(failed)).count() > 1);
        assertTrue(eventTypes().containsAll(Arrays.asList("SCREEN_ON", "SCREEN_SUCCEEDED", "PAYMENT_INITIATED")));
        // The events are read back from local storage to be sent, with the item's sku in place.
        for (JSONObject call : mServer.calls("VirtualGoods.recordEvents")) {
            for (int i = 0; i < call.getJSONArray("events").length(); i++) {
                JSONObject event = call.getJSONArray("events").getJSONObject(i);
                if (event.getString("event_type").equals("PAYMENT_INITIATED")) {
                    // A missing item_sku would fail this comparison, so every PAYMENT_INITIATED
                    // event sent must carry the sku.
                    assertEquals("gem_pack", event.getJSONObject("x_data").optString("item_sku"));
                }
            }
        }
    }

    private List<String> eventTypes() {
        // Gathers event types from every recorded recordEvents call, in call order.
        List<String> types = new ArrayList<String>();
        for (JSONObject call : mServer.calls("VirtualGoods.recordEvents")) {
            JSONArray events = call.optJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                types.add(events.optJSONObject(i).optString("event_type"));
            }
        }
        return types;
    }

    @Test
    public void healthCountersAreSentOnlyWhereTheSettingsAllow() throws Exception {
        EconomyManager economy = startGameOnline("CN_360");
        // In the STAGING test environment no track.logCount call is made, even after a further
        // fetch.
        economy.setUseTestEnvironment(EconomyManager.TestEnvironment.STAGING);
        assertNull(startup(economy).mError);
        assertNull(run(economy::fetchPlayerDetails).mError);
        assertTrue(mServer.calls("track.logCount").isEmpty());

        // Back in NONE, the next request leads to a background track.logCount call that carries
        // the counter name economyEvent and the zid given at startup.
        economy.setUseTestEnvironment(EconomyManager.TestEnvironment.NONE);
        assertNull(run(economy::fetchCatalog).mError);
        await(() -> !mServer.calls("track.logCount").isEmpty());
        JSONObject count = mServer.calls("track.logCount").get(0);
        assertEquals("economyEvent", count.getString("counter"));
        assertEquals("zid-1001", count.getString("zid"));
    }

    @Test
    public void mergeAddsTheOtherAccount() throws Exception {
        EconomyManager economy = startGameOnline("CN_360");
        // The other account, zid-2002, holds 30 coins; the merge adds them to the current
        // account's 50, 80 in all.
        mServer.addOtherAccount("zid-2002", "coins", 30);
        assertNull(startup(economy).mError);

        Outcome merged = new Outcome();
        economy.merge(Economy.Snid.FACEBOOK, "2002", "zid-2002", "token-2002", merged);
        assertNull(merged.await().mError);
        assertEquals(80, economy.getVirtualBalance("coins"));
        // The merge call carries the other account's zid, token and player id as they were passed
        // in.
        JSONObject args = mServer.calls("VirtualGoods.merge").get(0);
        assertEquals("zid-2002", args.getString("otherZid"));
        assertEquals("token-2002", args.getString("otherToken"));
        assertEquals("2002", args.getString("otherPlayerId"));
    }

    @Test
    public void playerMessagesComeWithStartupAndTheirAcknowledgementGoesWithTheNextFetch() throws Exception {
        final EconomyManager economy = startGameOnline("CN_360");
        // {5, 0} grants 5 coins, in currency order.
        mServer.addPlayerMessage("msg-1", "Welcome gift", new long[] {5, 0});
        assertNull(startup(economy).mError);

        List<PlayerMessage> messages = economy.getPlayerMessages(false);
        assertEquals(1, messages.size());
        assertEquals("Welcome gift", messages.get(0).getTitle());
        assertEquals(5, messages.get(0).getCurrencyAdjustments().get(0).getAmount());

        // Acknowledging answers true and leaves no unacknowledged messages; the id goes to the
        // server in the next getUserState call as acknowledgedPlayerMessages.
        assertTrue(economy.acknowledgePlayerMessage("msg-1"));
        assertFalse(economy.hasUnacknowledgedPlayerMessages());
        assertNull(run(economy::fetchPlayerDetails).mError);
        assertEquals("msg-1", mServer.calls("VirtualGoods.getUserState").get(0).getString("acknowledgedPlayerMessages"));
        // The second getUserState call's recorded data no longer contains the message's title.
        assertNull(run(economy::fetchPlayerDetails).mError);
        assertFalse(mServer.calls("VirtualGoods.getUserState").get(1).toString().contains("Welcome gift"));
    }

    @Test
    public void localTransactionSyncFetchesPurchasesMadeElsewhere() throws Exception {
        EconomyManager economy = startGameOnline("CN_360");
        // The purchase exists only in the server's purchase history.
        mServer.addPurchaseHistory("order-1", "gem_pack");
        final List<TransactionRecord> synced = new ArrayList<TransactionRecord>();
        // Sync is enabled and the listener registered before startup, so the sync after startup
        // reports to it.
        economy.enableSyncLocalTransactions();
        economy.registerLocalTransactionSyncedListener(new LocalTransactionSyncedListener() {
            public void onSuccess(List<TransactionRecord> localTransactions) {
                synced.addAll(localTransactions);
            }

            public void onError(EconomyErrorCode errorCode, String errorDescription) {
            }
        });
        assertNull(startup(economy).mError);
        // The fetched purchase is reported once and also stored locally under its order id.
        await(() -> synced.size() == 1);
        assertEquals("order-1", synced.get(0).getTransactionIdentifier());
        assertEquals("order-1", LocalStorage.getInstance().getTransactionRecord("order-1").getTransactionIdentifier());
    }

    /** Starts the game online with the play-test store: play test on here and in the server's game config. */
    private EconomyManager startPlayTest() throws Exception {
        EconomyManager economy = startGameOnline("CN_360");
        // Play test must be on in the server's game config and on the client through
        // enablePlayTest; startup then selects PlayTestStoreFront.
        mServer.setGameConfig("play_test_game", "true");
        economy.enablePlayTest();
        assertNull(startup(economy).mError);
        assertTrue(economy.getStoreFront() instanceof PlayTestStoreFront);
        return economy;
    }

    private static void awaitRecords(final TransactionRecord.Status status, final int count) throws InterruptedException {
        // Each poll reads every stored record with the status; the count must match exactly, so an
        // extra record also keeps the wait going until it times out.
        await(() -> LocalStorage.getInstance().getAllTransactionRecords(status).size() == count);
    }

    @Test
    public void playTestPurchaseIsScreenedHandledFinishedAndReconciled() throws Exception {
        EconomyManager economy = startPlayTest();
        Item gemPack = economy.getCatalog().getItemByCode("gem_pack");
        // Play test off at the server: the receipt is refused.
        mServer.setGameConfig("play_test_game", "false");
        economy.purchase(gemPack, mGame.get(), new HashMap<String, String>());
        // The refusal is logged as ServerRejectedRequest, and the server's gems stay at 3.
        awaitGameLog("Purchase failed: gem_pack ServerRejectedRequest");
        assertEquals(3, mServer.getBalance("gems"));

        mServer.setGameConfig("play_test_game", "true");
        // With play test back on, the purchase is screened, handled and finished; gem_pack grants
        // 10, so gems go from 3 to 13 on both sides once the record is RECONCILED.
        economy.purchase(gemPack, mGame.get(), new HashMap<String, String>());
        awaitGameLog("Purchase finished: gem_pack");
        awaitRecords(TransactionRecord.Status.RECONCILED, 1);
        assertEquals(13, economy.getVirtualBalance("gems"));
        assertEquals(13, mServer.getBalance("gems"));
        // Index 1 is this purchase's handle call; index 0 belongs to the refused first purchase.
        JSONObject handled = mServer.calls("InAppPurchase.handle").get(1).getJSONObject("purchase");
        // The handle call carries both the base price, 1.99 USD, and the localized price, 1.79
        // EUR.
        assertEquals("USD", handled.getString("unit_price_currency_code"));
        assertEquals(1.99, handled.getDouble("unit_price_amount"), 0.001);
        assertEquals("EUR", handled.getString("localized_unit_price_currency_code"));
        assertEquals(1.79, handled.getDouble("localized_unit_price_amount"), 0.001);
        // Both purchases were screened, the refused one and the finished one.
        assertEquals(2, mServer.calls("InAppPurchase.screen").size());
        // The server's record of the purchase ends with status finished.
        assertEquals("finished", mServer.getPurchase(handled.getString("transaction_identifier")).getString("status"));
    }

    @Test
    public void googlePlayPurchaseEndsCancelledAndRestoreFindsNothing() throws Exception {
        EconomyManager economy = startGameOnline("GOOGLE_PLAY_STORE");
        assertNull(startup(economy).mError);
        // The store cancels the purchase before it reaches the server: no handle call is made, one
        // FAILED record is stored, and gems stay at 3.
        economy.purchase(economy.getCatalog().getItemByCode("gem_pack"), mGame.get(), new HashMap<String, String>());
        awaitGameLog("Purchase cancelled: gem_pack");
        awaitRecords(TransactionRecord.Status.FAILED, 1);
        assertTrue(mServer.calls("InAppPurchase.handle").isEmpty());
        assertEquals(3, economy.getVirtualBalance("gems"));

        // The restore finds no non-consumable purchases and logs a count of 0.
        economy.restoreNonConsumablePurchases();
        awaitGameLog("Restore done: 0");
    }

    @Test
    public void cn360PurchaseEndsCancelled() throws Exception {
        EconomyManager economy = startGameOnline("CN_360");
        assertNull(startup(economy).mError);
        // The CN_360 store front gets its login and app details through the payload map.
        Map<String, String> payload = map("accessToken", "access");
        payload.put("qihooUserId", "qihoo-1");
        payload.put("appKey", "app-key");
        payload.put("privateKey", "private-key");
        payload.put("appName", "Looney");
        economy.purchase(economy.getCatalog().getItemByCode("gem_pack"), mGame.get(), payload);
        // This purchase also ends cancelled, leaving gems at 3.
        awaitGameLog("Purchase cancelled: gem_pack");
        assertEquals(3, economy.getVirtualBalance("gems"));
    }

    @Test
    public void aPurchaseTheServerRejectsAtScreeningStopsThere() throws Exception {
        EconomyManager economy = startGameOnline("GOOGLE_PLAY_STORE");
        assertNull(startup(economy).mError);
        // The item is removed only on the server, so screening rejects the purchase as
        // PurchaseRejected; unlike a cancellation, a rejection at screening stores no FAILED
        // record.
        mServer.removeItem("gem_pack");
        economy.purchase(economy.getCatalog().getItemByCode("gem_pack"), mGame.get(), new HashMap<String, String>());
        awaitGameLog("Purchase failed: gem_pack PurchaseRejected");
        assertTrue(LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.FAILED).isEmpty());
    }

    @Test
    public void purchaseHistoriesComeFromTheServerAndLocalStorage() throws Exception {
        final EconomyManager economy = startPlayTest();
        // order-1 exists only in the server's history; the play-test purchase adds a second, local
        // record.
        mServer.addPurchaseHistory("order-1", "gem_pack");
        economy.purchase(economy.getCatalog().getItemByCode("gem_pack"), mGame.get(), new HashMap<String, String>());
        awaitRecords(TransactionRecord.Status.RECONCILED, 1);
        // A virtual purchase of magnet_buy adds one virtual record next to the real one.
        economy.purchaseVirtual(economy.getCatalog().getItemByCode("magnet_buy"), "coins", 1);

        final CountDownLatch fetched = new CountDownLatch(1);
        final List<RealMoneyPurchase> purchases = new ArrayList<RealMoneyPurchase>();
        economy.fetchRealMoneyPurchaseHistory(new RealMoneyPurchaseHistoryListener() {
            public void onSuccess(List<RealMoneyPurchase> history) {
                purchases.addAll(history);
                fetched.countDown();
            }

            public void onError(EconomyErrorCode errorCode, String errorDescription) {
                fetched.countDown();
            }
        });
        assertTrue(fetched.await(20, TimeUnit.SECONDS));
        // The history lists the server's order-1 first and the local gem_pack purchase second,
        // each with a timestamp.
        assertEquals(2, purchases.size());
        assertEquals("order-1", purchases.get(0).getTransactionIdentifier());
        assertEquals("gem_pack", purchases.get(1).getItemCode());
        assertNotNull(purchases.get(0).getTimestamp());
        assertNotNull(purchases.get(1).getTimestamp());

        // Both local histories hold every stored record, real and virtual.
        List<String> reasons = new ArrayList<String>();
        // Two records: the real purchase with reason Purchase and the virtual one with reason
        // purchase.
        for (TransactionRecord record : awaitVirtualHistory(economy, 2)) {
            reasons.add(record.getReason() + (record.isRealPurchase() ? " real" : ""));
        }
        assertTrue(reasons.containsAll(Arrays.asList("Purchase real", "purchase")));
        final CountDownLatch read = new CountDownLatch(1);
        final List<TransactionRecord> real = new ArrayList<TransactionRecord>();
        economy.getLocalRealTransactionHistory(new TransactionHistoryListener() {
            public void onSuccess(List<TransactionRecord> records) {
                real.addAll(records);
                read.countDown();
            }

            public void onError(EconomyErrorCode errorCode, String errorDescription) {
                read.countDown();
            }
        });
        assertTrue(read.await(10, TimeUnit.SECONDS));
        // The real history also answers both records.
        assertEquals(2, real.size());
    }

    @Test
    public void aPendingPurchaseIsSentAgainByThePeriodicSender() throws Exception {
        EconomyManager economy = startPlayTest();
        // handle answers 503 once, so the purchase is logged with a warning and its record stays
        // PENDING.
        mServer.failNext("InAppPurchase.handle", "503", null);
        economy.purchase(economy.getCatalog().getItemByCode("gem_pack"), mGame.get(), new HashMap<String, String>());
        awaitGameLog("Purchase warning: gem_pack");
        awaitRecords(TransactionRecord.Status.PENDING, 1);

        // The game closes; when it opens again the periodic sender sends the purchase again.
        mGame.destroy();
        // The new activity starts over the same stored records, so the pending purchase is still
        // there.
        economy = startGame(mServer.getUrl(), "CN_360");
        assertNull(startup(economy).mError);
        // A sender delay of 100 lets the periodic sender retry within the wait; the second handle
        // call succeeds, the record becomes RECONCILED and gems reach 13.
        economy.setTransactionSenderDelay(100);
        awaitRecords(TransactionRecord.Status.RECONCILED, 1);
        assertEquals(2, mServer.calls("InAppPurchase.handle").size());
        assertEquals(13, economy.getVirtualBalance("gems"));
    }

    /**
     * Switches the started game's economy to the HTTP (REST) service at the given URL: the network
     * mode setting, the URL, and the service set up as initialize does.
     */
    private void useRest(EconomyManager economy, String url) {
        // The mode and URL are set before initialize, so the service it sets up uses HTTP and this
        // URL.
        EconomyConfiguration.sharedConfiguration().setNetworkMode(EconomyConfiguration.NetworkMode.HTTP);
        economy.setOverrideApiUrl(url);
        RemoteService.getInstance().initialize(mGame.get().getApplicationContext());
    }

    @Test
    public void restStartupCatalogCurrenciesGoodsAndHistory() throws Exception {
        final EconomyManager economy = startGameOnline("CN_360");
        // The same server also answers REST paths, and the test checks its restRequests list at
        // the end.
        useRest(economy, mServer.getUrl());
        mServer.addPurchaseHistory("order-1", "gem_pack");
        assertNull(startup(economy).mError);
        assertEquals(50, economy.getVirtualBalance("coins"));
        assertEquals("1001", economy.getServerZid());
        assertEquals("Magnet", economy.getGoodByCode("magnet").getName());
        assertEquals(1.99, economy.getCatalog().getItemByCode("gem_pack").getPrice().getPriceAsDouble(), 0.001);

        // After the server's gems change to 7, fetchPlayerDetails over REST picks up the new
        // balance too.
        mServer.setBalance("gems", 7);
        assertNull(run(economy::fetchCatalog).mError);
        assertNull(run(economy::fetchCurrenciesAndGoods).mError);
        assertNull(run(economy::fetchPlayerDetails).mError);
        assertEquals(7, economy.getVirtualBalance("gems"));

        final CountDownLatch fetched = new CountDownLatch(1);
        final List<RealMoneyPurchase> purchases = new ArrayList<RealMoneyPurchase>();
        economy.fetchRealMoneyPurchaseHistory(new RealMoneyPurchaseHistoryListener() {
            public void onSuccess(List<RealMoneyPurchase> history) {
                purchases.addAll(history);
                fetched.countDown();
            }

            public void onError(EconomyErrorCode errorCode, String errorDescription) {
                fetched.countDown();
            }
        });
        assertTrue(fetched.await(10, TimeUnit.SECONDS));
        assertEquals("order-1", purchases.get(0).getTransactionIdentifier());
        // Startup, each fetch and the account exchange appear as GET and POST requests.
        assertTrue(mServer.restRequests().containsAll(Arrays.asList("GET startup", "GET catalog",
                "GET currencies_and_goods", "GET account", "POST account")));
    }

    @Test
    public void restVirtualTransactionPurchaseScreenAndEvents() throws Exception {
        EconomyManager economy = startGameOnline("GOOGLE_PLAY_STORE");
        useRest(economy, mServer.getUrl());
        // {25, 0} grants 25 coins, so coins go from 50 to 75.
        mServer.addCoupon("WELCOME", new long[] {25, 0});
        mServer.setGameConfig("event_send_interval", "100");
        assertNull(startup(economy).mError);

        assertNull(applyCoupon(economy, "WELCOME").mError);
        assertEquals(75, economy.getVirtualBalance("coins"));
        assertEquals(EconomyErrorCode.AlreadyUsedCouponCodeError, applyCoupon(economy, "WELCOME").mError);

        economy.purchase(economy.getCatalog().getItemByCode("gem_pack"), mGame.get(), new HashMap<String, String>());
        awaitGameLog("Purchase cancelled: gem_pack");
        await(() -> eventTypes().contains("PAYMENT_CANCELLED"));
        // The coupon is sent as a virtual transaction POST, the purchase screening as a screen
        // POST, and the events as an events POST.
        assertTrue(mServer.restRequests().containsAll(Arrays.asList("POST virtual_transactions", "POST transactions/screen", "POST events")));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void aGetThatFailsAnswersAnErrorAndTheOfflineCatalogIsInTheDevicesLanguage() throws Exception {
        // Both the DAPI and the REST URLs have no listener, so only the offline account can start.
        final EconomyManager economy = startGame(unreachableUrl(), "CN_360");
        useRest(economy, unreachableUrl());
        economy.allowOfflineAccountCreation(Arrays.asList("coins", "gems"), map("coins", 100L), map("boost", 2), true);
        assertNull(startup(economy).mError);
        // Under the fr-rFR qualifier, the offline catalog and goods carry their French names.
        assertEquals("Turbo", economy.getCatalog().getItemByCode("speed_boost").getName());
        assertEquals("Turbo", economy.getGoodByCode("boost").getName());

        // A GET to the unreachable REST URL answers ServerCommunicationError.
        assertEquals(EconomyErrorCode.ServerCommunicationError, run(economy::fetchCatalog).mError);
    }

    @Test
    public void signatureIsLowerCaseHmacSha256OfTheMessage() {
        // RFC 4231, test case 2.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                SignatureGenerator.generate("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void reasonJoinsValidReasonsWithSlashes() {
        // Reasons that contain a space or a slash are dropped, and the valid ones are joined with
        // slashes in the order they were added.
        Reason reason = new Reason().addReason("level").addReason("bad reason").addReason("a/b").addReason("bonus");
        assertEquals("level/bonus", reason.buildReasonString());
        assertEquals("", new Reason().addReason("bad reason").buildReasonString());
    }

    @Test
    public void aPostThatFailsAnswersAnError() throws Exception {
        EconomyManager economy = startGame(unreachableUrl(), "CN_360");
        useRest(economy, unreachableUrl());
        economy.allowOfflineAccountCreation(Arrays.asList("coins", "gems"), map("coins", 100L), map("boost", 2), true);
        assertNull(startup(economy).mError);
        // A coupon POST to the unreachable URL answers an error; the test does not depend on which
        // code.
        assertNotNull(applyCoupon(economy, "WELCOME").mError);
    }
}
