package com.renrilin.jna.types;

/**
 * The five common fields of uname. Each value is trimmed, which also drops the NUL padding of the
 * native fixed-size buffers.
 */
public class Utsname {

    protected final String sysname;
    protected final String nodename;
    protected final String release;
    protected final String version;
    protected final String machine;

    public Utsname(String sysname, String nodename, String release, String version, String machine) {
        this.sysname = sysname.trim();
        this.nodename = nodename.trim();
        this.release = release.trim();
        this.version = version.trim();
        this.machine = machine.trim();
    }

    public String getRelease() {
        return release;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "sysname: " + sysname + ", nodename: " + nodename + ", release: " + release + ", version: " + version
                + ", machine: " + machine;
    }
}
