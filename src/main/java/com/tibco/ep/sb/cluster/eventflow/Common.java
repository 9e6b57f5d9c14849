/*
 * Shared constants for the cluster monitor event flow. They cover action and status values for
 * status tuples, the schema discovery commands that DtmStats dispatches on, service type names,
 * and the names and positions of the leading service, id and time fields in node statistic tuples.
 * ENGINE_NAME is read once from a system property when the class loads and serves as the key value
 * for ClusterMonitorRuntime.
 */
package com.tibco.ep.sb.cluster.eventflow;

/**
 * Common data definitions.
 *
 */
class Common {

   // ACTION values
   static final String ACTION_DATA_COLLECTION = "DATA_COLLECTION";
   static final String ACTION_CONNECT = "CONNECT";
   static final String ACTION_TABLE_TRIM = "TABLE_TRIM";
   static final String ACTION_WAIT_FOR_NODE = "WAIT_FOR_NODE";

   // Status values
   static final String ACTION_STARTED = "STARTED";
   /**
    * Status values go in the message of a status tuple; for example a DtmStatTask sends STARTED
    * when it starts and STOPPED when it is stopped.
    */
   static final String ACTION_STOPPED = "STOPPED";
   static final String ACTION_COMPLETE = "COMPLETE";
   static final String ACTION_ERROR = "ERROR";

   // Schema Discovery command values
   static final String ADD_STATISTIC_COMMAND = "ADD_STATISTIC";
   /**
    * DtmStats handles any table command other than ADD_STATISTIC as REMOVE_SERVICE, which only an
    * assert checks.
    */
   static final String REMOVE_SERVICE_COMMAND = "REMOVE_SERVICE";

   // Service types
   static final String NODE_SERVICE_TYPE = "node";
   static final String EVENTFLOW_SERVICE_TYPE = "eventflow";
   static final String LIVEVIEW_SERVICE_TYPE = "liveview";

   // Common
   static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
   static final String STATISTICS_TARGET = "statistics";
   static final String ALL_SERVICE_NAMES = "*";

   // Field names
   static final String SERVICE_FIELD = "service";
   static final String RECORD_ID_FIELD = "id";
   static final String TIME_FIELD = "time";

   // Field indexes
   static final int SERVICE_FIELD_IDX = 0;
   /**
    * These positions must match the order of the service, id and time fields in every node
    * statistic schema, because DtmStats writes them by index before the statistic columns.
    */
   static final int RECORD_ID_FIELD_IDX = 1;
   static final int TIME_FIELD_IDX = 2;

}
