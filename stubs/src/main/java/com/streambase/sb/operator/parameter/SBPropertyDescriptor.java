// Stand-in for the engine's operator property descriptor.
package com.streambase.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SBPropertyDescriptor extends PropertyDescriptor {

    public SBPropertyDescriptor(final String name, final Class<?> beanClass) throws IntrospectionException {
        super(name, beanClass);
    }

    public SBPropertyDescriptor displayName(final String displayName) {
        setDisplayName(displayName);
        return this;
    }

    public SBPropertyDescriptor description(final String description) {
        setShortDescription(description);
        return this;
    }

    public SBPropertyDescriptor optional() {
        setValue("optional", Boolean.TRUE);
        return this;
    }
}
