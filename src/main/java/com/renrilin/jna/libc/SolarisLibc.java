package com.renrilin.jna.libc;

import com.sun.jna.Memory;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface SolarisLibc extends Libc
{

    int getrlimit(int resource, rlimit rlim);

    /**
     * Fills five 257-byte fields, read back from the Memory by the caller.
     */
    int uname(Memory name);

    public static class rlimit extends Structure
    {
        public int rlim_cur;
        public int rlim_max;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("rlim_cur", "rlim_max");
        }
    }
}
