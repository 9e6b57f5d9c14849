// Stand-in for the platform's configuration parser: a configured map from String to T.
package com.tibco.ep.dtm.configuration.hocon.parser;

import java.util.LinkedHashMap;

public class Map<T> extends LinkedHashMap<String, T> {

    private static final long serialVersionUID = 1L;
}
