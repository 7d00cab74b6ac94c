// Stand-in for the node's transactions: a managed object told of the commit of the transaction that created it.
package com.kabira.platform.swbuiltin;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;

@Managed
public abstract class TransactionNotifier
{
    protected TransactionNotifier()
    {
        ManagedObject.register(this);
    }

    public void onPrepare()
    {
    }

    public void onCommit()
    {
    }
}
