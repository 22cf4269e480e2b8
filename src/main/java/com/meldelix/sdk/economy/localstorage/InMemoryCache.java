package com.meldelix.sdk.economy.localstorage;

import android.util.Log;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.model.CountersCollection;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Class which maintains a in-memory cache of balances, goods and currency lists.
 */
public class InMemoryCache {

    private static final String LOG_TAG = InMemoryCache.class.getSimpleName();

    // synchronized access to in memory cache of data that this class manages
    //   static to ensure only one lock in use
    private static final Lock cacheLock = new ReentrantLock();

    // Player-controlled dynamic data (changes often, not game definitions)
    // Data holding mechanisms are all synchronized using the cacheLock
    private final Map<String,Long> mBalances; // currency code to long balance
    private final Map<String,Long> mBalancesFromRealSpend; // currency code to long balance
    private final List<Cohort> mCohorts;
    private final Map<String,Integer> mInventory; // good code to integer quantity
    private final Map<String, Date> mInventoryExpiries;
    private final List<PlayerMessage> mPlayerMessages;
    private final List<Counter> mActiveCounters;
    private final List<Counter> mReadyToSyncCounters;
    private final CountersCollection mCountersCollection;
    private final Map<String,String> mStats;

    // Game-specific static data (does not change often, sets the game definitions)
    // Data holding mechanisms are all synchronized using the cacheLock
    private final List<Currency> mCurrencies;
    private final List<Good> mGoods;
    /**
     * The catalog reference is volatile so a reader sees the latest object assigned by setCatalog;
     * its contents are still guarded by cacheLock.
     */
    private volatile Catalog mCatalog;

    /**
     * Constructor. Initializes data structures to store current balance, goods, currency,
     *   and related information.
     */
    public InMemoryCache() {
        // The catalog starts non-null so getCatalog, updateCatalog and wipe can call it before any
        // setCatalog.
        mCatalog = new Catalog(null);
        mCurrencies = new ArrayList<Currency>(10);
        mBalances = new HashMap<String,Long>(10);
        mBalancesFromRealSpend = new HashMap<String,Long>(10);
        mCohorts = new ArrayList<Cohort>();
        mInventory = new HashMap<String,Integer>();
        mInventoryExpiries = new HashMap<String,Date>();
        mGoods = new ArrayList<Good>();
        mPlayerMessages = new ArrayList<PlayerMessage>();
        mActiveCounters = new ArrayList<Counter>();
        mReadyToSyncCounters = new ArrayList<Counter>();
        mCountersCollection = new CountersCollection();
        mStats = new HashMap<String,String>();
    }

    /**
     * Adjust a character's virtual currency balance. Just accepts updates, does not verify the currency code
     *   Synchronized using cacheLock
     */
    private void adjustBalance( final String code, final long amountPlusOrMinus )
    {
        cacheLock.lock();
        try {
            // An existing balance is adjusted with no floor, so a large enough debit can drive it
            // negative. An unknown code with a zero or negative amount is dropped and leaves no
            // entry.
            if( mBalances.containsKey(code) ) {
                long balance = mBalances.get(code);
                balance += amountPlusOrMinus;
                mBalances.put( code, balance );
            }
            else if( amountPlusOrMinus > 0 ) {
                // no balance known yet for this currency: add positive amounts,
                //   but do not subtract from a non-existent currency
                mBalances.put( code, amountPlusOrMinus );
            }
            // Spending draws down the real-spend portion too, but only for currencies that already
            // have an entry here; a positive adjustment never raises it, so purchases only reach
            // this map through setBalancesFromRealSpend.
            if( amountPlusOrMinus < 0 && mBalancesFromRealSpend.containsKey(code) )
            {
                long balanceFromRealSpend = mBalancesFromRealSpend.get(code);
                balanceFromRealSpend += amountPlusOrMinus;
                // The real-spend portion is floored at zero. Example: a real-spend balance of 30
                // and a spend of -50 gives 0, not -20, even though the main balance drops by the
                // full 50.
                if (balanceFromRealSpend < 0)
                    balanceFromRealSpend = 0;
                mBalancesFromRealSpend.put(code, balanceFromRealSpend);
            }
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Adjust a character's inventory quantity.
     *   Synchronized using cacheLock
     */
    private void adjustGoodQuantity( final String code, final int quantity )
    {
        cacheLock.lock();
        try
        {
            // As with balances, a known good can go negative, and an unknown good with a zero or
            // negative quantity is ignored. Each adjustment is one lock-held read-modify-write, so
            // concurrent adjustments are not lost.
            if( mInventory.containsKey(code) ) {
                int qty = mInventory.get(code);
                qty += quantity;
                mInventory.put( code, qty );
            }
            else if( quantity > 0 ) {
                // no quantity known yet for this good: add positive amounts,
                //   but do not subtract from a non-existent good
                mInventory.put( code, quantity );
            }
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Acknowledges player message, making it unrequired
     *   Synchronized using cacheLock
     * @return true if the acknowledgment registered, false if no matching messages found
     */
    public boolean acknowledgePlayerMessage( final String messageCode ) {
        boolean isAcked = false;
        cacheLock.lock();
        try {
            // Every message with a matching code is acknowledged, not just the first; duplicates
            // are all marked.
            for (PlayerMessage pm : mPlayerMessages)
            {
                // A message with a null code throws here; a null messageCode matches nothing.
                if (pm.getCode().equals(messageCode)) {
                    pm.setAcknowledged(true);
                    isAcked = true;
                }
            }
        }
        finally {
            cacheLock.unlock();
        }
        return isAcked;
    }

    /**
     * Add a counter to our list of incremented counters
     * @param anActiveCounter
     */
    public void addCounter(Counter anActiveCounter){
        cacheLock.lock();
        try {
            mActiveCounters.add(anActiveCounter);
            // Logging the whole list on every add grows with the number of active counters.
            EconomyLog.i(LOG_TAG, "counter :: The active counters now are " + mActiveCounters.toString());
        } finally {
            cacheLock.unlock();
        }
    }

    public void clearCountersCollection() {
        cacheLock.lock();
        try {
            mCountersCollection.clearAll();
        } finally {
            cacheLock.unlock();
        }
    }

    public void clearReadyToSyncCounters(){
        cacheLock.lock();
        try {
            EconomyLog.i(LOG_TAG, "counter :: clear ready to sync counters");
            mReadyToSyncCounters.clear();
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Get the character's Virtual Currency balance for the specified virtual currency
     *   Synchronized using cacheLock
     * @param code Virtual Currency code of the balance to return
     * @return The virtual currency balance. Will return 0 (zero) if the currency code does not exist
     */
    public long getBalance( final String code ){
        cacheLock.lock();
        try {
            // An unknown code yields 0, so callers cannot tell a missing currency from a zero
            // balance.
            if( !mBalances.containsKey(code) ) {
                return 0;
            }
            return mBalances.get( code );
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * @param code Virtual Currency code of the balance from real spend balances to return
     * @return The balance from real spend balance. Will return 0 (zero) if the currency code does not exist
     */
    public long getBalanceFromRealSpend( final String code )
    {
        cacheLock.lock();
        try {
            if( !mBalancesFromRealSpend.containsKey(code) ) {
                return 0;
            }
            return mBalancesFromRealSpend.get( code );
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Returns a copy of the character's balances in the form of a mapping from Virtual Currency codes to balance quantities
     *   Synchronized using cacheLock
     * @return A map containing all the balances for this cache
     */
    public Map<String,Long> getBalances( ) {
        cacheLock.lock();
        try {
            // A snapshot copy wrapped read-only, so callers neither see later changes nor can
            // alter the cache.
            return Collections.unmodifiableMap( new HashMap<String, Long>(mBalances) );
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Returns a copy of the character's balances from real spend in the form of a mapping
     * from virtual Currency codes to balance quantities
     * @return A map containing all the balances from real spend for this cache
     */
    public Map<String,Long> getBalancesFromRealSpend( )
    {
        cacheLock.lock();
        try {
            return Collections.unmodifiableMap( new HashMap<String, Long>(mBalancesFromRealSpend) );
        }
        finally {
            cacheLock.unlock();
        }
    }

    public Catalog getCatalog(){
        cacheLock.lock();
        try {
            // A clone is returned so callers cannot change the cached catalog outside the lock.
            return mCatalog.clone();
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Return a list of cohorts that are tied to this character
     * @return A list of cohorts to which the character is a member.
     */
    public List<Cohort> getCohorts( ) {
        cacheLock.lock();
        try {
            return Collections.unmodifiableList( new ArrayList<Cohort>(mCohorts) );
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Unlike the other getters this returns the live collection, so any use of it after return
     * happens outside cacheLock.
     */
    public CountersCollection getCountersCollection() {
        cacheLock.lock();
        try {
            return mCountersCollection;
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * @return the map of counters
     */
    public Map<String, Map<String, Integer>> getCountersCollectionMap() {
        cacheLock.lock();
        try {
            // The returned map comes straight from the collection and is not copied here, so reads
            // of it are not guarded by the lock.
            return mCountersCollection.getCountersCollection();
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Return a list of counters that the service should sync with the server
     * @return A copy of the list of counters ready to sync.
     */
    public List<Counter> getCountersToSync( ) {
        cacheLock.lock();
        try {
            // A plain mutable copy; changing it does not affect the ready-to-sync list.
            return new ArrayList<Counter>(mReadyToSyncCounters);
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Get Virtual Currency Definitions for this game
     *   Synchronized using cacheLock
     * @return The list of virtual Currency definitions
     */
    public List<Currency> getCurrencies( ) {
        cacheLock.lock();
        try {
            return Collections.unmodifiableList( new ArrayList<Currency>(mCurrencies) );
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Get Virtual Currency Definition for a specific Virtual Currency based on the currency code
     * @param code Virtual Currency code of the Currency object you would like to retrieve
     * @return The Virtual Currency definition
     */
    public Currency getCurrency( final String code )
    {
        cacheLock.lock();
        try {
            for( Currency currency : mCurrencies ) {
                if ( currency.getCode().equals(code) )
                    return currency;
            }
            return null;
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Uses the ordinal position of the currency in the list of currencies to return a mapping from ordinal to code
     *
     * @param ordinal
     * @return The currency code
     */
    public String getCurrencyCode( int ordinal ) {
        cacheLock.lock();
        try {
            // Out-of-range ordinals, including negatives, return null rather than throwing.
            if (ordinal >= 0 && ordinal < mCurrencies.size())
                return mCurrencies.get(ordinal).getCode();
            else
                return null;
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Get the ordinal position in the list of currencies based on the currency's code
     * @param code
     * @return The currency ordinal
     */
    public int getCurrencyOrdinal( final String code ) {
        cacheLock.lock();
        try {
            // Ordinals are list positions, so they change whenever setCurrencies supplies a
            // different order; -1 means the code is not present.
            for (int i = 0; i < mCurrencies.size(); i++) {
                if ( mCurrencies.get(i).getCode().equals(code) )
                    return i;
            }
            return -1;
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Get virtual Good Definition given the Good's code
     * @param code Good code of the Good object you would like to retrieve
     * @return The good object
     */
    public Good getGood( final String code ) {
        cacheLock.lock();
        try {
            for( Good g : mGoods ) {
                if ( g.getCode().equals(code) )
                    return g;
            }
            return null;
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Get virtual Good Count given the Good's code
     * @param code Good code of the Good item you would like to get count of
     * @return The quantity held, or 0 (zero) if the good code does not exist
     */
    public int getGoodQuantity( final String code ) {
        cacheLock.lock();
        try {
            if( !mInventory.containsKey(code) ) {
                return 0;
            }
            return mInventory.get( code );
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Return the list of goods
     * @return The list of good definitions
     */
    public List<Good> getGoods( ) {
        cacheLock.lock();
        try {
            return Collections.unmodifiableList( new ArrayList<Good>(mGoods) );
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Returns a copy of the character's inventory in the form of a mapping from good codes to good quantity
     *   Synchronized using cacheLock
     * @return A map containing all the goods for this cache
     */
    public Map<String,Integer> getInventory( ) {
        cacheLock.lock();
        try {
            return Collections.unmodifiableMap( new HashMap<String,Integer>(mInventory) );
        }
        finally {
            cacheLock.unlock();
        }
    }

    public Date getInventoryExpiries( final String good_code ) {
        cacheLock.lock();
        try {
            // A missing good and a good with no recorded expiry both return null.
            if( !mInventoryExpiries.containsKey(good_code) ) {
                return null;
            }

            return mInventoryExpiries.get( good_code );
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Get a player message by finding a match for the message's code
     * @param messageCode PlayerMessage code
     * @return The PlayerMessage object
     */
    public PlayerMessage getPlayerMessage( final String messageCode ) {
        cacheLock.lock();
        try {
            // The first message with a matching code wins; later duplicates are never returned
            // here.
            for( PlayerMessage pm : mPlayerMessages ) {
                if ( pm.getCode().equals(messageCode) )
                    return pm;
            }
            return null;
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Retrieve all the player messages and return a copy of the list
     * @return List of PlayerMessage objects
     */
    public List<PlayerMessage> getAllPlayerMessages( ) {
        cacheLock.lock();
        try {
            return Collections.unmodifiableList( new ArrayList<PlayerMessage>(mPlayerMessages) );
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Retrieve player messages by filtering on the acknowledgement state and return a copy of the list
     * @param isAcknowledged The acknowledged state of the message
     * @return List of PlayerMessage objects
     */
    public List<PlayerMessage> getPlayerMessages( boolean isAcknowledged ) {
        cacheLock.lock();
        try {
            // Unlike getAllPlayerMessages, this returns a mutable list, but its elements are the
            // cached message objects themselves.
            List<PlayerMessage> pmList = new ArrayList<PlayerMessage>();
            for (PlayerMessage pm : mPlayerMessages) {
                if ( pm.isAcknowledged() == isAcknowledged )
                    pmList.add(pm);
            }
            return pmList;
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Get game stats defined on the server
     * @return Map with stat names as keys and stat values as values
     */
    public Map<String,String> getStats( )
    {
        cacheLock.lock();
        try
        {
            // Use copy constructor to return new map
            return new HashMap<String,String>(mStats);
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Return whether or not the in memory cache has any data stored.
     * Only the currencies are considered.
     */
    public boolean hasData() {
        // Only currencies count: a cache holding goods or balances but no currencies reports no
        // data. The check takes the lock inside getCurrencies.
        return !getCurrencies().isEmpty();
    }

    /**
     * Query if any of the player messages are unacknowledged
     * @return true if an unacknowledged player message exists, false othersize
     */
    public boolean hasUnacknowledgedPlayerMessages( ) {
        cacheLock.lock();
        try {
            for (PlayerMessage pm : mPlayerMessages) {
                if ( !pm.isAcknowledged() )
                    return true;
            }
            return false;
        }
        finally {
            cacheLock.unlock();
        }
    }

    /*
     * Re load counters collection
     */
    public void loadCountersCollectionWithMap(Map<String, Map<String, Integer>> countersMap) {
        cacheLock.lock();
        try {
            mCountersCollection.loadCountersFromMap(countersMap);
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Process an economy record by consulting the current balances and the change the
     *   economy record represents in order to update the in memory cache with correct values
     * @param rec The AccountAdjustmentRecord for the item to adjust
     * @param transactionRecord TransactionRecord associated with the adjustment given by the rec parameter
     */
    public void processAccountAdjustmentRecord( AccountAdjustmentRecord rec, TransactionRecord transactionRecord )
    {
        long amount = rec.getAmountPlusOrMinus();
        // For a transfer the sign of the record is reversed before it is applied. Example: a
        // record of +5 on a transfer lowers the balance by 5.
        if ( transactionRecord.isTransfer() )
            amount = -1 * amount;
        if( rec.isCurrencyAdjustment() ) {
            adjustBalance( rec.getCode(), amount );
        }
        else {
            // Good quantities are int, so the long amount is narrowed here; amounts outside the
            // int range wrap rather than fail.
            adjustGoodQuantity( rec.getCode(), (int) amount);
        }
    }

    /**
     * Set the character's virtual Currency balances
     *   Synchronized using cacheLock
     * @param newBalances The new set of balances
     */
    public void setBalances( Map<String,Long> newBalances ) {
        // Replaces every balance at once under the lock, so readers never see a half-applied set;
        // currencies missing from newBalances lose their entry and read as 0.
        cacheLock.lock();
        try {
            mBalances.clear();
            mBalances.putAll(newBalances);
        }
        finally {
            cacheLock.unlock();
        }
    }

    void setBalancesFromRealSpend( Map<String,Long> newBalancesFromRealSpend )
    {
        cacheLock.lock();
        try {
            mBalancesFromRealSpend.clear();
            mBalancesFromRealSpend.putAll(newBalancesFromRealSpend);
        }
        finally {
            cacheLock.unlock();
        }
    }

    public void setCatalog( Catalog catalog ) {
        cacheLock.lock();
        try {
            mCatalog = catalog;
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Sets the current list of cohorts to which the character belongs.
     * @param cohorts List of cohorts
     */
    void setCohorts( List<Cohort> cohorts ) {
        cacheLock.lock();
        try {
            mCohorts.clear();
            mCohorts.addAll(cohorts);
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Set the virtual Currency definitions for this game. Also initializes balances to zero for
     *   each of these currencies the first time they are set.
     * @param currencies The list of Virtual Currency definitions
     */
    void setCurrencies( List<Currency> currencies ) {
        cacheLock.lock();
        try {
            // Currency definitions are replaced wholesale, and the loop below runs on the new list
            // while still holding the lock.
            mCurrencies.clear();
            mCurrencies.addAll(currencies);

            // Now add to the balances apporpriately
            for( Currency currency : mCurrencies ) {
                String code = currency.getCode();
                // Existing balances are kept; only currencies with no entry get a zero, so
                // repeated calls do not reset amounts. This zero entry is what lets adjustBalance
                // debit the real-spend balance for this currency.
                if ( !mBalances.containsKey(code)) {
                    mBalances.put( code, 0L );
                }
                if ( !mBalancesFromRealSpend.containsKey(code)) {
                    mBalancesFromRealSpend.put( code, 0L );
                }
            }
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Set the virtual Good definitions for this game.
     * @param goods The list of Good definitions
     */
    void setGoods( List<Good> goods ) {
        cacheLock.lock();
        try {
            mGoods.clear();
            mGoods.addAll(goods);
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Set the character's inventory quantities
     *   Synchronized using cacheLock
     * @param newGoods The new set of goods
     */
    public void setInventory( Map<String,Integer> newGoods ) {
        cacheLock.lock();
        try {
            mInventory.clear();
            mInventory.putAll(newGoods);
        }
        finally {
            cacheLock.unlock();
        }

    }

    public void setInventoryExpiries( Map<String,Date> newGoodsExpiries ) {
        cacheLock.lock();
        try {
            mInventoryExpiries.clear();
            mInventoryExpiries.putAll(newGoodsExpiries);
        }
        finally {
            cacheLock.unlock();
        }

    }

    /**
     * Set the player messages cache to a new newMessages
     * @param newMessages List of PlayerMessage objects
     */
    public void setPlayerMessages( List<PlayerMessage> newMessages ) {
        cacheLock.lock();
        try {
            mPlayerMessages.clear();
            mPlayerMessages.addAll(newMessages);
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Set the game stats associated with this game on the server
     * @param newStats Map with key as stat name, and stat value as String
     */
    public void setStats( Map<String,String> newStats ) {
        cacheLock.lock();
        try {
            mStats.clear();
            mStats.putAll(newStats);
        }
        finally {
            cacheLock.unlock();
        }
    }

    /**
     * Tells the service to sync the counters with the server. If the active counters list is not empty,
     * its counters are moved to the ready-to-sync list.
     * @return should sync counters on the server or not.
     */
    public boolean shouldSyncCountersOnTimer() {
        cacheLock.lock();
        try {
            // With nothing active nothing is moved, and false tells the caller there is no sync to
            // do.
            if (mActiveCounters.isEmpty()) return false;
            // Active counters are appended to, not replacing, the ready list, so counters not yet
            // cleared after an earlier sync are sent again alongside the new ones.
            for (Counter c : mActiveCounters) {
                mReadyToSyncCounters.add(c);
            }
            // Clearing under the same lock hold as the move keeps counters added meanwhile from
            // being lost or moved twice.
            mActiveCounters.clear();
            EconomyLog.i(LOG_TAG, "counter :: We should sync counters");
            return true;
        } finally {
            cacheLock.unlock();
        }
    }

    public void updateCatalog( JSONObject newCatalogJson ) {
        cacheLock.lock();
        try {
            mCatalog.updateCatalog(newCatalogJson);
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Wipe this cache of all data managed by the object
     *   Synchronized using cacheLock
     */
    public void wipe()
    {
        // Logged before taking the lock, so the message can appear while another thread still
        // holds it.
        Log.w(LOG_TAG, "Wipe in memory cache");
        cacheLock.lock();
        try {
            // The catalog is cleared in place rather than replaced, so clones already handed out
            // are unaffected.
            mCatalog.clear();
            // Cohorts, counters and the counters collection are not cleared by a wipe and survive
            // it.
            mCurrencies.clear();
            mBalances.clear();
            mBalancesFromRealSpend.clear();
            mInventory.clear();
            mInventoryExpiries.clear();
            mGoods.clear();
            mPlayerMessages.clear();
            mStats.clear();
        }
        finally {
            cacheLock.unlock();
        }
    }

}
