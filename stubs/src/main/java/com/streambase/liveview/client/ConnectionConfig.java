// Stand-in for the table server's client: the address of a server.
package com.streambase.liveview.client;

public class ConnectionConfig {

    private String m_uri;

    public void setUri(final String uri) throws LiveViewException {
        if (uri == null || !(uri.startsWith("lv://") || uri.startsWith("lvs://"))) {
            throw new LiveViewException(LiveViewExceptionType.COULD_NOT_CONNECT, "not an lv:// or lvs:// address: " + uri);
        }
        m_uri = uri;
    }

    public String getUri() {
        return m_uri;
    }
}
