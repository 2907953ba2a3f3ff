// Stand-in for the engine's API: the bean info of an operator, listing the properties its editor shows.
package com.melnodor.sb.operator.parameter;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public abstract class SBSimpleBeanInfo extends SimpleBeanInfo {
    public abstract SBPropertyDescriptor[] getPropertyDescriptorsChecked();

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        return getPropertyDescriptorsChecked();
    }
}
