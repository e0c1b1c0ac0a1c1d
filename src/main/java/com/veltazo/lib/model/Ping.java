/*
 * One ping target, an address and key, whose pingDelay is filled in by SignalHelper.testPing;
 * sorting orders targets by delay, with unmeasured ones first.
 */
package com.veltazo.lib.model;

public class Ping implements Comparable<Ping>{

    public static final int INVALID_PING = -1;

    public String address;
    public String key;

    public int pingDelay = INVALID_PING;

    public Ping(String address, String key) {
        this.address = address;
        this.key = key;
    }

    @Override
    public String toString() {
        return "Ping{" +
                "ip='" + address + '\'' +
                ", key='" + key + '\'' +
                ", pingDelay=" + pingDelay +
                '}';
    }

    @Override
    public int compareTo(Ping another) {
        // Any negative delay sorts before every valid one; for example, -1 against 20 gives -1,
        // and -1 against -1 gives 0.
        if(pingDelay < 0) return another.pingDelay < 0 ? 0 : -1;
        if(another.pingDelay < 0) return 1;
        return (pingDelay < another.pingDelay) ? -1 : ((pingDelay == another.pingDelay) ? 0 : 1);
    }
}
