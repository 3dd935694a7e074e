package com.lorverio.jtumblr;

/**
 * The answer of a write call (like, follow, post, reblog), of which only the meta block is read.
 */
public class MetaResponse extends TumblrObject {
    private Meta meta;

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
