/*
 * Base for slide builders whose build() result MessageBuilder.add stores as one chat slide.
 */
package com.adventnet.wms.servercommon.builder.cliq;

import java.util.Hashtable;

public abstract class Builder {

    protected abstract Hashtable<String,Object> build();
}
