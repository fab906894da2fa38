package com.sap.xscript.atom;

/**
 * A feed-level link: type 1 delta, 2 next, 3 self.
 */
class AtomLink {
    private int type_;
    private String url_;
    AtomLink(int type, String url) {
        this.type_ = type;
        this.url_ = url;
    }
    public int getType() {
        return this.type_;
    }
    public String getUrl() {
        return this.url_;
    }
}
