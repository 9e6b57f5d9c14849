/*
 * Pairs a DTM results object with the time it was received, taken when the wrapper is built.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.Timestamp;
import com.tibco.ep.dtm.management.DtmResults;

/**
 * Timestamps a DtmResults object.
 *
 */
class DtmResultsWrapper {

   final DtmResults results;
   final Timestamp timestamp;

   DtmResultsWrapper(final DtmResults results) {
      timestamp = Timestamp.now();
      this.results = results;
   }

}
