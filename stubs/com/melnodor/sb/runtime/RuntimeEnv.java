// Stand-in for the engine's API: the environment an expression is evaluated in.
package com.melnodor.sb.runtime;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.sbd.SBDConf;

public class RuntimeEnv {
    public interface TypecheckEnv {
        void setNowImpl(NowImplementation impl);
    }

    private NowImplementation nowImpl = NowImplementation.IMPL_SYSTEM;

    public static RuntimeEnv createEnv(SBDConf conf, boolean flag, String name) {
        return new RuntimeEnv();
    }

    public TypecheckEnv getTypecheckEnv() {
        return impl -> nowImpl = impl;
    }
}
