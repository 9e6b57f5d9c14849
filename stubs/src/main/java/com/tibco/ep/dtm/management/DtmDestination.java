// Stand-in for the admin tool: the service that a command goes to, with optional credentials.
package com.tibco.ep.dtm.management;

public class DtmDestination {

    private final String m_name;
    final DtmContext m_context;
    final String m_userName;
    final String m_password;

    public DtmDestination(final String name, final DtmContext context) {
        this(name, context, null, null);
    }

    public DtmDestination(final String name, final DtmContext context, final String userName, final String password) {
        m_name = name;
        m_context = context;
        m_userName = userName;
        m_password = password;
    }

    public String getName() {
        return m_name;
    }
}
