// Stand-in for the engine's API: an operator that brings data into the engine.
package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

public abstract class InputAdapter extends Operator {
}
