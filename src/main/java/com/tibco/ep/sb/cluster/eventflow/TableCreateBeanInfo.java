/*
 * Exposes the lvPort setting of TableCreate as one optional property, shown as "LiveView Port"
 * with an empty description. The name "lvPort" pairs it with the setLvPort and getLvPort
 * accessors.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.streambase.sb.operator.parameter.SBPropertyDescriptor;
import com.streambase.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * See {@link #getPropertyDescriptorsChecked}
 */
public class TableCreateBeanInfo extends SBSimpleBeanInfo {

    /**
     * Simple definition of the 'lvPort' property. See {@link TableCreate#setLvPort(int)}
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Because the property is optional, leaving it unset keeps the 0 that the TableCreate
        // constructor assigns.
        return new SBPropertyDescriptor[] {
            new SBPropertyDescriptor("lvPort", TableCreate.class)
                                     .displayName("LiveView Port").description("").optional()
        };
    }
}
