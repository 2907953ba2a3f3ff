/*
 * Supplies the bean descriptors for ReportMetricsFromGetStats; the array is empty, so the operator
 * exposes no configurable properties.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

public class ReportMetricsFromGetStatsBeanInfo extends SBSimpleBeanInfo{

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() {
		SBPropertyDescriptor[] result =  {
		};
		return result ;
	}

	
	
}
