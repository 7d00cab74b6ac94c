// Stand-in for the node's managed-object runtime: lock modes; locks are not modelled here.
package com.kabira.platform;

public enum LockMode
{
    NOLOCK, READLOCK, WRITELOCK
}
