/*
 * Builds a TransactionRecord from a RealMoneyPurchase, taking the transaction identifier and
 * timestamp from the purchase, the status, reason, checkpoint, track, transfer flag and digest
 * from a Context, and snid and zid from the shared EconomyConfiguration. A caller fills in a
 * Context with its setters and passes it to create, or uses the one-argument overload to take
 * every default.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.TransactionRecord.Status;

public class TransactionRecordAdapter
{
    public TransactionRecord create(RealMoneyPurchase rmp)
    {
        // A fresh Context gives status PROCESSED, an empty reason, checkpoint and track of -1,
        // transfer false and a null digest.
        return create(rmp, new Context());
    }

    public TransactionRecord create(RealMoneyPurchase rmp, Context ctx)
    {
        // snid and zid are read from the shared configuration on each call, so they cannot be
        // overridden through the Context.
        TransactionRecord tr = new TransactionRecord(
                rmp.getTransactionIdentifier(),
                rmp.getTimestamp(),
                ctx.getTransactionStatus(),
                rmp,
                ctx.getReasonForRecord(),
                ctx.getCheckpoint(),
                ctx.getTrack(),
                EconomyConfiguration.sharedConfiguration().getSnid(),
                EconomyConfiguration.sharedConfiguration().getZid(),
                ctx.isTransfer(),
                ctx.getEconomyDigest()
        );
        return tr;
    }

    /**
     * Mutable settings holder whose values are read only when create runs, so setters must be
     * called before that.
     */
    public static class Context
    {
        private Status transactionStatus = Status.PROCESSED;
        private String reasonForRecord = "";
        private int checkpoint = -1;
        private int track = -1;
        private boolean transfer = false;
        /**
         * No initializer, so the digest stays null unless setEconomyDigest is called.
         */
        private String economyDigest;

        public int getCheckpoint()
        {
            return checkpoint;
        }

        public String getEconomyDigest()
        {
            return economyDigest;
        }

        public String getReasonForRecord()
        {
            return reasonForRecord;
        }

        public int getTrack()
        {
            return track;
        }

        public Status getTransactionStatus()
        {
            return transactionStatus;
        }

        public boolean isTransfer()
        {
            return transfer;
        }

        public void setCheckpoint(int checkpoint)
        {
            this.checkpoint = checkpoint;
        }

        public void setEconomyDigest(String economyDigest)
        {
            this.economyDigest = economyDigest;
        }

        public void setReasonForRecord(String reasonForRecord)
        {
            this.reasonForRecord = reasonForRecord;
        }

        public void setTrack(int track)
        {
            this.track = track;
        }

        public void setTransactionStatus(Status transactionStatus)
        {
            this.transactionStatus = transactionStatus;
        }

        public void setTransfer(boolean isTransfer)
        {
            this.transfer = isTransfer;
        }
    }
}
