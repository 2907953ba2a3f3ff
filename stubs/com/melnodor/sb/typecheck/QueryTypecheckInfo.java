// Stand-in for the engine's API: where a table query runs.
package com.melnodor.sb.typecheck;

public class QueryTypecheckInfo {
    public enum QueryScope {
        LOCAL_NODE
    }
}
