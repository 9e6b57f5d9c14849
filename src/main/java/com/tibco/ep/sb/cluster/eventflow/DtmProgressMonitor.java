/*
 * Gathers the callbacks from a DTM command run. Each results callback is timestamped and queued,
 * error messages are appended to one string, and other events are only logged. The owner calls
 * clear before each run and, after completion, reads the oldest result with getResult or the
 * collected error text with getError.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.IDtmProgress;

import java.util.concurrent.LinkedTransferQueue;

import org.slf4j.Logger;

/**
 * Monitors progress of a DTM task.
 *
 */
class DtmProgressMonitor implements IDtmProgress {

   /**
    * Unbounded concurrent queue; getResult takes results oldest first.
    */
   private final LinkedTransferQueue<DtmResultsWrapper> m_dtmResults = new LinkedTransferQueue<>();
   private final Logger m_logger;
   private final String m_name;
   /**
    * All error messages since the last clear or reset, joined with no separator; empty when none
    * were reported.
    */
   private String m_error;

   DtmProgressMonitor(final Logger logger, final String name) {
      m_logger = logger;
      m_name = name;
      m_error = "";
   }

   /**
    * Copies the queued results but starts with an empty error string.
    */
   DtmProgressMonitor(final DtmProgressMonitor monitor) {
      m_logger = monitor.m_logger;
      m_name = monitor.m_name;
      m_error = "";
      m_dtmResults.addAll(monitor.m_dtmResults);
   }

   /**
    * Unlike clear, keeps the queued results.
    */
   void reset() {
      m_error = "";
   }

   /*
    * (non-Javadoc)
    *
    * @see com.tibco.ep.dtm.management.IDtmProgress#results(com.tibco.ep.dtm.management.DtmResults)
    */
   @Override
   public void results(final DtmResults results) {
      if (m_logger.isTraceEnabled()) {
         m_logger.trace(m_name + " DtmProgressMonitor.addResults " + results.prettyPrint());
      }
      m_dtmResults.add(new DtmResultsWrapper(results));
   }

   /*
    * (non-Javadoc)
    *
    * @see com.tibco.ep.dtm.management.IDtmProgress#cancel()
    */
   @Override
   public void cancel() {
      // Empty
   }

   /*
    * (non-Javadoc)
    *
    * @see com.tibco.ep.dtm.management.IDtmProgress#complete()
    */
   @Override
   public void complete() {
      // Empty
   }

   /*
    * (non-Javadoc)
    *
    * @see com.tibco.ep.dtm.management.IDtmProgress#error(java.lang.String, java.lang.String)
    */
   @Override
   public void error(final String source, final String message) {
      m_logger.warn(m_name + " DtmProgressMonitor.error: " + source + ": " + message);
      // Appended without a separator, so errors "a" then "b" read "ab".
      m_error += message;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.tibco.ep.dtm.management.IDtmProgress#failed(int)
    */
   @Override
   public void failed(final int returnCode) {
      // Only logged; the return code is not stored.
      m_logger.warn(m_name + " DtmProgressMonitor.failed: " + returnCode);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.tibco.ep.dtm.management.IDtmProgress#start()
    */
   @Override
   public void start() {
      // Empty
   }

   /*
    * (non-Javadoc)
    *
    * @see com.tibco.ep.dtm.management.IDtmProgress#status(java.lang.String, java.lang.String)
    */
   @Override
   public void status(final String source, final String message) {
      m_logger.info(m_name + " DtmProgressMonitor.status: " + source + ": " + message);
   }

   DtmResultsWrapper getResult() {
      // Returns null when no results are queued.
      return m_dtmResults.poll();
   }

   String getError() {
      return m_error;
   }

   /**
    * DtmStatTask calls this before each command run, so results and errors from an earlier run are
    * not mixed in.
    */
   void clear() {
      m_error = "";
      m_dtmResults.clear();
   }

}
