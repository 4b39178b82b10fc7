package com.welnemex.framework.node;

import java.util.ArrayList;
import java.util.List;

/** A node whose link is a list: commands it sends are kept in {@link #sent}, bytes are fed by the test. */
public class FedNode extends NodeDevice {
    public final List<String> sent;

    public FedNode() {
        this(new ArrayList<>());
    }

    private FedNode(List<String> sent) {
        super(sent::add, "00:11:22:33:44:55");
        this.sent = sent;
    }

    /** Feeds the given byte values, as received from the node. */
    public void feed(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        processBytes(bytes);
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean sendBytes(byte[] input, int offset, int length) {
        return sent.add(new String(input, offset, length));
    }
}
