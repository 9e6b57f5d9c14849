// Stand-in for the engine's operator base: ports, schemas and the hand-over of tuples between
// operators. The host side (connect, setInputSchema) is what the engine does when it joins them.
package com.streambase.sb.operator;

import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Operator {

    /**
     * Receives the tuples sent on an output port.
     */
    public interface TupleListener {
        void tuple(Tuple tuple) throws StreamBaseException;
    }

    private final Logger m_logger = LoggerFactory.getLogger(getClass());
    private final HashMap<Integer, Supplier<Schema>> m_inputSchemas = new HashMap<>();
    private final HashMap<Integer, Schema> m_outputSchemas = new HashMap<>();
    private final HashMap<Integer, List<TupleListener>> m_outputs = new HashMap<>();
    private String m_displayName;
    private String m_shortDisplayName;

    public Logger getLogger() {
        return m_logger;
    }

    public void setPortHints(final int minInputPorts, final int minOutputPorts) {
        // Only the engine's designer reads the hints.
    }

    public void setDisplayName(final String displayName) {
        m_displayName = displayName;
    }

    public void setShortDisplayName(final String shortDisplayName) {
        m_shortDisplayName = shortDisplayName;
    }

    public void requireInputPortCount(final int count) throws TypecheckException {
        if (m_inputSchemas.size() != count) {
            throw new TypecheckException(m_displayName + " (" + m_shortDisplayName + ") needs " + count
                    + " input ports, has " + m_inputSchemas.size());
        }
    }

    public Schema getInputSchema(final int port) {
        return m_inputSchemas.get(port).get();
    }

    public void setOutputSchema(final int port, final Schema schema) {
        m_outputSchemas.put(port, schema);
    }

    public Schema getOutputSchema(final int port) {
        return m_outputSchemas.get(port);
    }

    public abstract void typecheck() throws TypecheckException;

    public abstract void processTuple(int inputPort, Tuple tuple) throws StreamBaseException;

    public void init() throws StreamBaseException {
    }

    public void shutdown() {
    }

    public void sendOutput(final int port, final Tuple tuple) throws StreamBaseException {
        for (final TupleListener listener : m_outputs.getOrDefault(port, List.of())) {
            listener.tuple(tuple);
        }
    }

    public void sendOutputAsync(final int port, final Tuple tuple) throws StreamBaseException {
        sendOutput(port, tuple);
    }

    public void sendErrorOutput(final String message) {
        m_logger.error(message);
    }

    /**
     * Host side: an input port fed from outside the operators, with its schema.
     */
    public void setInputSchema(final int port, final Schema schema) {
        m_inputSchemas.put(port, () -> schema);
    }

    /**
     * Host side: the downstream operator takes this output port's schema as its input schema and
     * gets each tuple, never on two threads at once.
     */
    public void connect(final int port, final Operator downstream, final int downstreamPort) {
        downstream.m_inputSchemas.put(downstreamPort, () -> getOutputSchema(port));
        connect(port, tuple -> {
            synchronized (downstream) {
                downstream.processTuple(downstreamPort, tuple);
            }
        });
    }

    /**
     * Host side: the listener gets each tuple sent on the output port.
     */
    public void connect(final int port, final TupleListener listener) {
        m_outputs.computeIfAbsent(port, p -> new ArrayList<>()).add(listener);
    }
}
