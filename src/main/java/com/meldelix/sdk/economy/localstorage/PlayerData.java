/*
 * Holds one player's economy state in memory: balances and a parallel real-spend balance list
 * indexed by currency ordinal, inventory counts and expiry dates keyed by item code, stats,
 * cohorts, and the signature strings supplied with them. The adjust and set methods mutate the
 * collections in place, and the getters hand back the same live objects. The constructor's lists
 * and maps must therefore be mutable, and a caller holding one sees every later change.
 * realTransactionCount and updatedAt are not constructor arguments; they stay 0 and null until
 * their setters run.
 */
package com.meldelix.sdk.economy.localstorage;

import com.meldelix.sdk.economy.model.Cohort;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class PlayerData
{
    /**
     * The index is the currency ordinal, and no method here grows this list, so the size fixed by
     * the constructor decides which ordinals adjustBalance and setBalance will touch.
     */
    private List<Long> balances;
    private List<Long> balancesFromRealSpend;
    private Map<String, Integer> inventory;
    private Map<String, String> stats;
    private List<Cohort> cohorts;
    private Map<String, Date> inventoryExpiries;
    private String zid;
    private int track;
    private int realTransactionCount;
    private String balanceSignature;
    private String inventorySignature;
    private String inventoryExpiriesSignature;
    private String updatedAt;

    public PlayerData(List<Long> balances, List<Long> balancesFromRealSpend,
        Map<String, Integer> inventory, List<Cohort> cohorts,
        Map<String, Date> inventoryExpiries,
        String balanceSignature, String inventorySignature, String inventoryExpiriesSignature,
        String zid, int track, Map<String, String> stats)
    {
        this.balances = balances;
        this.balancesFromRealSpend = balancesFromRealSpend;
        this.inventory = inventory;
        this.cohorts = cohorts;
        this.inventoryExpiries = inventoryExpiries;
        this.balanceSignature = balanceSignature;
        this.inventorySignature = inventorySignature;
        this.inventoryExpiriesSignature = inventoryExpiriesSignature;
        this.zid = zid;
        this.track = track;
        this.stats = stats;
    }

    /**
     * Balances take any signed adjustment, but the real-spend list changes only on spending and is
     * floored at zero. Example: with balances [100, 50] and real spend [30, 0], adjustBalance(0,
     * -40) gives a balance of 60 and real spend 30 - 40 = -10, clamped to 0; adjustBalance(0, 25)
     * would leave real spend at 30.
     */
    public void adjustBalance(int currencyOrdinal, long adjustment)
    {
        if (this.balances.size() > currencyOrdinal)
        {
            this.balances.set(currencyOrdinal, this.balances.get(currencyOrdinal) + adjustment);
        }

        if (adjustment < 0 && this.balancesFromRealSpend.size() > currencyOrdinal)
        {
            long v = this.balancesFromRealSpend.get(currencyOrdinal) + adjustment;
            this.balancesFromRealSpend.set(currencyOrdinal,  v < 0 ? 0 : v);
        }
    }

    /**
     * An existing expiry is pushed forward from its stored date, not from now, with times in
     * milliseconds as Date uses. For example, a stored 1000 with duration 500 gives 1500 even when
     * now is 2000. Only an item with no expiry starts at now + duration.
     */
    public void adjustExpiringInventory(String itemCode, long duration, long now)
    {
        if (this.inventoryExpiries.containsKey(itemCode))
        {
            Date d = this.inventoryExpiries.get(itemCode);
            this.inventoryExpiries.put(itemCode, new Date(d.getTime() + duration));
        }
        else
        {
            this.inventoryExpiries.put(itemCode, new Date(now + duration));
        }
    }

    /**
     * The sum is computed as a long and then cast to int, so totals outside the int range wrap.
     * Negative quantities subtract with no floor at zero, and an entry that reaches zero stays in
     * the map.
     */
    public void adjustInventory(String itemCode, long quantity)
    {
        if (this.inventory.containsKey(itemCode))
        {
            long v = (long)(this.inventory.get(itemCode));

            this.inventory.put(itemCode, (int)(v + quantity));
        }
        else
        {
            this.inventory.put(itemCode, (int)(quantity));
        }
    }

    /**
     * Balance slots are zeroed rather than removed, so ordinals stay valid; real-spend balances,
     * cohorts and signatures are left unchanged.
     */
    public void clear()
    {
        // clear balances
        for (int i = 0; i < this.balances.size(); i++)
        {
            this.balances.set(i, 0L);
        }

        // clear inventory
        this.inventory.clear();

        // clear inventory expiries
        this.inventoryExpiries.clear();

        // clear stats
        this.stats.clear();
    }

    public String getBalanceSignature()
    {
        return this.balanceSignature;
    }

    public List<Long> getBalances()
    {
        return this.balances;
    }

    public List<Long> getBalancesFromRealSpend()
    {
        return this.balancesFromRealSpend;
    }

    public List<Cohort> getCohorts()
    {
        return this.cohorts;
    }

    public Map<String, Integer> getInventory()
    {
        return this.inventory;
    }

    public Map<String, Date> getInventoryExpiries()
    {
        return this.inventoryExpiries;
    }

    public String getInventoryExpiriesSignature()
    {
        return this.inventoryExpiriesSignature;
    }

    public String getInventorySignature()
    {
        return this.inventorySignature;
    }

    public int getRealTransactionCount()
    {
        return this.realTransactionCount;
    }

    public Map<String, String> getStats()
    {
        return this.stats;
    }

    public int getTrack()
    {
        return this.track;
    }

    public String getUpdatedAt()
    {
        return this.updatedAt;
    }

    public String getZid()
    {
        return this.zid;
    }

    /**
     * As in adjustBalance, an ordinal past the end of the list is ignored, and the real-spend list
     * is not touched.
     */
    public void setBalance(int currencyOrdinal, long balance)
    {
        if (this.balances.size() > currencyOrdinal)
        {
            this.balances.set(currencyOrdinal, balance);
        }
    }

    public void setExpiringInventory(String itemCode, Date expiry)
    {
        this.inventoryExpiries.put(itemCode, expiry);
    }

    public void setInventory(String itemCode, long quantity)
    {
        this.inventory.put(itemCode, (int)(quantity));
    }

    public void setRealTransactionCount(int realTransactionCount)
    {
        this.realTransactionCount = realTransactionCount;
    }

    public void setUpdatedAt(String updatedAt)
    {
        this.updatedAt = updatedAt;
    }
}
