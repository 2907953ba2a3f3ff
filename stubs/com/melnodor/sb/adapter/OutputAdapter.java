// Stand-in for the engine's API: an operator that takes data out of the engine.
package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

public abstract class OutputAdapter extends Operator {
}
