// Stand-in for the engine's API: one operator property in an operator's bean info.
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SBPropertyDescriptor extends PropertyDescriptor {
    public SBPropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }
}
