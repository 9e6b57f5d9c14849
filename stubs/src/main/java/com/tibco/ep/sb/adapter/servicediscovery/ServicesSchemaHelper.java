// Stand-in for the engine's service discovery adapter: the schema of its discovery tuples.
package com.tibco.ep.sb.adapter.servicediscovery;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.Schema;

public final class ServicesSchemaHelper {

    public static final Schema SCHEMA = new Schema("Services", new Schema.Field[] {
        new Schema.Field("serviceName", CompleteDataType.forString()),
        new Schema.Field("serviceType", CompleteDataType.forString()),
        new Schema.Field("serviceState", CompleteDataType.forString()),
        new Schema.Field("serviceAddress", CompleteDataType.forString())
    });

    private ServicesSchemaHelper() {
    }
}
