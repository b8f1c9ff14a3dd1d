package com.adventnet.wms.servercommon.components.mdckms;

/**
 * Ownership state of a key, stored by name in Redis and in OwnershipObject's text form.
 */
public enum OwnershipState
{
    owner
}
