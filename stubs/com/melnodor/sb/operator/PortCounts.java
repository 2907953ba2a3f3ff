// Stand-in for the engine's API: an operator's input and output port counts.
package com.melnodor.sb.operator;

public class PortCounts {
    private final int inputPorts;
    private final int outputPorts;

    public PortCounts(int inputPorts, int outputPorts) {
        this.inputPorts = inputPorts;
        this.outputPorts = outputPorts;
    }

    public String toString() {
        return inputPorts + " in, " + outputPorts + " out";
    }
}
