// Stand-in for the node's transactions: run() executes in this thread, then the commit runs onPrepare() and then
// onCommit() of every transaction notifier created during it, in the order they were created.
package com.kabira.platform;

import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Transaction
{
    private static final AtomicLong IDENTIFIERS = new AtomicLong();

    private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();

    private final String name;

    private final Long identifier = IDENTIFIERS.incrementAndGet();

    private final List<TransactionNotifier> notifiers = new ArrayList<>();

    public Transaction(final String name)
    {
        this.name = name;
    }

    protected abstract void run() throws Exception;

    public final void execute() throws Exception
    {
        CURRENT.set(this);
        try
        {
            run();
            notifiers.forEach(TransactionNotifier::onPrepare);
            notifiers.forEach(TransactionNotifier::onCommit);
        }
        finally
        {
            // Committed or dropped, the notifiers leave the extent
            notifiers.forEach(ManagedObject::delete);
            CURRENT.remove();
        }
    }

    /**
     * The running transaction's identifier, different for each transaction.
     */
    public static Object getIdentifier()
    {
        return CURRENT.get().identifier;
    }

    /**
     * This stub takes no lock, unlike the node's runtime, which write-locks the object until the
     * running transaction ends.
     */
    public static void writeLockObject(final Object object)
    {
    }

    static void enlist(final TransactionNotifier notifier)
    {
        final Transaction transaction = CURRENT.get();
        if (transaction != null)
        {
            transaction.notifiers.add(notifier);
        }
    }

    @Override
    public String toString()
    {
        return "Transaction [" + name + " " + identifier + "]";
    }
}
