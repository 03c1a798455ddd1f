/*
 * Splits channel selection across four SelectorEngine instances, one each for accept, connect,
 * read and write, each with its own listener and a name ending in -A, -C, -R or -W.
 * registerChannel sends server channels to the accept engine alone. Other channels go to the
 * connect, read and write engines, each receiving only its own bit of the requested ops, and the
 * three keys are combined in a MultiSelectionKeyProxy. Interest changes go to a single engine
 * chosen by op bit. start and stop act on all four engines in the same order, and isRunning needs
 * all four running.
 */
package com.renrilin.messaging.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

public class MultiSelectorEngine implements ISelectorEngine {

    private final ISelectorEngine acceptSelectorEngine;
    private final ISelectorEngine connectSelectorEngine;
    private final ISelectorEngine readSelectorEngine;
    private final ISelectorEngine writeSelectorEngine;

    public MultiSelectorEngine(String name, SelectorListener acceptListener, SelectorListener connectListener,
            SelectorListener readListener, SelectorListener outboundListener) {
        super();
        this.acceptSelectorEngine = new SelectorEngine(acceptListener, name + "-A");
        this.connectSelectorEngine = new SelectorEngine(connectListener, name + "-C");
        this.readSelectorEngine = new SelectorEngine(readListener, name + "-R");
        this.writeSelectorEngine = new SelectorEngine(outboundListener, name + "-W");
    }

    public void start() {
        acceptSelectorEngine.start();
        connectSelectorEngine.start();
        readSelectorEngine.start();
        writeSelectorEngine.start();
    }

    public void stop() {
        acceptSelectorEngine.stop();
        connectSelectorEngine.stop();
        readSelectorEngine.stop();
        writeSelectorEngine.stop();
    }

    public boolean isRunning() {
        return acceptSelectorEngine.isRunning() && connectSelectorEngine.isRunning()
                && readSelectorEngine.isRunning() && writeSelectorEngine.isRunning();
    }

    /**
     * Example: OP_READ|OP_CONNECT (1|8) on a socket channel gives the connect engine 8, the read
     * engine 1 and the write engine 0, so a write key still exists for later addWriteInterest
     * calls.
     */
    public ISelectionKeyProxy registerChannel(SelectableChannel channel, int op, Object attachment)
            throws IOException {
        if (channel instanceof ServerSocketChannel) {
            // only an accept key is relevant
            return acceptSelectorEngine.registerChannel(channel, getAcceptOp(op), attachment);
        } else {
            ISelectionKeyProxy conKey = connectSelectorEngine.registerChannel(channel, getConnectOp(op), attachment);
            ISelectionKeyProxy readKey = readSelectorEngine.registerChannel(channel, getReadOp(op), attachment);
            ISelectionKeyProxy writeKey = writeSelectorEngine.registerChannel(channel, getWriteOp(op), attachment);

            return new MultiSelectionKeyProxy(conKey, readKey, writeKey);
        }
    }

    // Routes the change to the engine of the first matching op, checked as accept, connect, read, write.
    public boolean addInterestOp(SelectionKey key, int op) {
        // Only one engine is called. For example, OP_READ|OP_WRITE reaches the read engine alone,
        // with the full op value.
        if (hasAcceptOp(op)) {
            return acceptSelectorEngine.addInterestOp(key, op);
        }

        if (hasConnectOp(op)) {
            return connectSelectorEngine.addInterestOp(key, op);
        }

        if (hasReadOp(op)) {
            return readSelectorEngine.addInterestOp(key, op);
        }

        if (hasWriteOp(op)) {
            return writeSelectorEngine.addInterestOp(key, op);
        }

        // An op with none of the four bits, such as 0, touches no engine and returns false.
        return false;
    }

    /**
     * Uses the same accept, connect, read, write order as addInterestOp, and stops at the first
     * bit that matches.
     */
    public boolean removeInterestOp(SelectionKey key, int op) {
        if (hasAcceptOp(op)) {
            return acceptSelectorEngine.removeInterestOp(key, op);
        }

        if (hasConnectOp(op)) {
            return connectSelectorEngine.removeInterestOp(key, op);
        }

        if (hasReadOp(op)) {
            return readSelectorEngine.removeInterestOp(key, op);
        }

        if (hasWriteOp(op)) {
            return writeSelectorEngine.removeInterestOp(key, op);
        }

        return false;
    }

    /**
     * The has helpers test a single bit. The get helpers keep only that bit and return 0 when it
     * is absent, as in getWriteOp(OP_READ) giving 0.
     */
    private static boolean hasReadOp(int op) {
        return ((op & SelectionKey.OP_READ) != 0);
    }

    private static boolean hasAcceptOp(int op) {
        return ((op & SelectionKey.OP_ACCEPT) != 0);
    }

    private static boolean hasConnectOp(int op) {
        return ((op & SelectionKey.OP_CONNECT) != 0);
    }

    private static boolean hasWriteOp(int op) {
        return ((op & SelectionKey.OP_WRITE) != 0);
    }

    private static int getAcceptOp(int op) {
        return op & SelectionKey.OP_ACCEPT;
    }

    private static int getReadOp(int op) {
        return op & SelectionKey.OP_READ;
    }

    private static int getConnectOp(int op) {
        return op & SelectionKey.OP_CONNECT;
    }

    private static int getWriteOp(int op) {
        return op & SelectionKey.OP_WRITE;
    }

    /**
     * Prints the op constants and compares each helper with an expected value for four op sets,
     * printing passed or FAILED without changing the exit status.
     */
    public static void main(String[] args) {
        System.out.println("OP_READ=" + SelectionKey.OP_READ);
        System.out.println("OP_WRITE=" + SelectionKey.OP_WRITE);
        System.out.println("OP_CONNECT=" + SelectionKey.OP_CONNECT);
        System.out.println("OP_ACCEPT=" + SelectionKey.OP_ACCEPT);
        int ops = SelectionKey.OP_READ | SelectionKey.OP_WRITE | SelectionKey.OP_CONNECT | SelectionKey.OP_ACCEPT;

        test("hasAccept=", hasAcceptOp(ops), true);
        test("hasRead=", hasReadOp(ops), true);
        test("hasConnect=", hasConnectOp(ops), true);
        test("hasWrite=", hasWriteOp(ops), true);
        test("acceptOp=", getAcceptOp(ops), SelectionKey.OP_ACCEPT);
        test("readOp=", getReadOp(ops), SelectionKey.OP_READ);
        test("connectOp=", getConnectOp(ops), SelectionKey.OP_CONNECT);
        test("writeOp=", getWriteOp(ops), SelectionKey.OP_WRITE);

        System.out.println("\n----\n");

        ops = SelectionKey.OP_READ | SelectionKey.OP_WRITE;
        test("hasAccept=", hasAcceptOp(ops), false);
        test("hasRead=", hasReadOp(ops), true);
        test("hasConnect=", hasConnectOp(ops), false);
        test("hasWrite=", hasWriteOp(ops), false);
        test("acceptOp=", getAcceptOp(ops), 0);
        test("readOp=", getReadOp(ops), SelectionKey.OP_READ);
        test("connectOp=", getConnectOp(ops), 0);
        test("writeOp=", getWriteOp(ops), SelectionKey.OP_WRITE);

        System.out.println("\n----\n");

        ops = SelectionKey.OP_WRITE;
        test("hasAccept=", hasAcceptOp(ops), false);
        test("hasRead=", hasReadOp(ops), false);
        test("hasConnect=", hasConnectOp(ops), false);
        test("hasWrite=", hasWriteOp(ops), false);
        test("acceptOp=", getAcceptOp(ops), 0);
        test("readOp=", getReadOp(ops), 0);
        test("connectOp=", getConnectOp(ops), 0);
        test("writeOp=", getWriteOp(ops), SelectionKey.OP_WRITE);

        System.out.println("\n----\n");

        ops = SelectionKey.OP_READ;
        test("hasAccept=", hasAcceptOp(ops), false);
        test("hasRead=", hasReadOp(ops), true);
        test("hasConnect=", hasConnectOp(ops), false);
        test("hasWrite=", hasWriteOp(ops), false);
        test("acceptOp=", getAcceptOp(ops), 0);
        test("readOp=", getReadOp(ops), SelectionKey.OP_READ);
        test("connectOp=", getConnectOp(ops), 0);
        test("writeOp=", getWriteOp(ops), 0);
    }

    /**
     * Prints the message, the actual value and whether it equals the expected value.
     */
    private static void test(String msg, boolean value, boolean expected) {
        System.out.println(msg + value + ": " + ((value == expected) ? "passed" : "FAILED"));
    }

    private static void test(String msg, int value, int expected) {
        System.out.println(msg + value + ": " + ((value == expected) ? "passed" : "FAILED"));
    }
}
