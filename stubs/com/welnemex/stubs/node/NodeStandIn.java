package com.welnemex.stubs.node;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/**
 * Stand-in for the NODE device, which cannot be had here. It pairs one NODE with Robolectric's Bluetooth adapter and
 * plays the device's end of the RFCOMM socket the app opens to it (Robolectric's one shared shadow socket, whose input
 * feeder and output sink are the two directions of the link). It reads the {@code $...$} commands the app sends and
 * answers {@code $VER$}, {@code $STATALLMODS$}, {@code $BATT$}, {@code $KORE,...$} and {@code $AHRS,...$} in the
 * node's packet formats; other commands are ignored. The streams carry a slow turn about z: gravity along z, a
 * constant turn rate, and the earth's field turning with the device. When the app closes the link, the next connect
 * finds it waiting again.
 */
public final class NodeStandIn implements Runnable {
    public static final String NAME = "NODE";
    public static final String ADDRESS = "00:06:66:4E:0D:E1";
    /** Turn rate about z, degrees per second. */
    public static final double TURN_RATE = 90;
    /** The earth's field in gauss, horizontal (towards north) and vertical. */
    public static final double FIELD_H = 0.2, FIELD_V = -0.4;
    /** Firmware 21.0: a motion model above 20.9, so fixed scales of 16 g, 2000 deg/s and 1100/980 counts per gauss. */
    private static final int MAJOR = 21, MINOR = 0;
    /** Raw counts per g, per degree per second, per gauss (x and y, then z). */
    private static final double ACCEL_COUNTS = 32767 / 16.0, GYRO_COUNTS = 32767 / 2000.0, MAG_XY = 1100, MAG_Z = 980;
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final Thread thread;
    private volatile boolean on = true;
    /** The socket the app connects next, or has connected; commands come from the app, replies go to it. */
    private BluetoothSocket socket;
    private InputStream commands;
    private OutputStream replies;
    /** Whether the app has connected the socket. */
    private boolean linked;
    private final StringBuilder command = new StringBuilder();
    private boolean inCommand;
    /** What streams: the KORE sensor bits (1 accel, 2 gyro, 4 mag), timed or not, and quaternions. */
    private int sensors;
    private boolean timed, quaternions;
    private int periodMs = 20;
    private long nextPacket;
    /** Seconds of motion streamed so far. */
    private double time;

    /** Pairs a NODE named {@link #NAME} at {@link #ADDRESS} and switches it on. */
    public static NodeStandIn pair() throws IOException {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        return new NodeStandIn(device);
    }

    private NodeStandIn(BluetoothDevice device) throws IOException {
        this.device = device;
        wire();
        thread = new Thread(this, "NodeStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** Switches the NODE off: an open link ends and connecting fails. */
    public void switchOff() throws IOException, InterruptedException {
        on = false;
        thread.join();
        shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
        socket.close();
        replies.close();
    }

    private void wire() throws IOException {
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        commands = shadowOf(socket).getOutputStreamSink();
        replies = shadowOf(socket).getInputStreamFeeder();
        linked = inCommand = quaternions = false;
        sensors = 0;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            while (on) {
                if (socket.isConnected()) {
                    linked = true;
                } else if (linked) {
                    // the app closed the link: a fresh socket waits for the next connect
                    ShadowBluetoothDevice.reset();
                    wire();
                }
                int count = commands.read(buffer, 0, Math.min(commands.available(), buffer.length));
                for (int i = 0; i < count; i++) {
                    take((char) buffer[i]);
                }
                if ((sensors != 0 || quaternions) && System.nanoTime() >= nextPacket) {
                    stream();
                }
                Thread.sleep(1);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void take(char c) {
        if (c != '$') {
            command.append(c);
            return;
        }
        if (inCommand) {
            try {
                answer(command.toString().split(","));
            } catch (IOException e) {
                // the app is gone mid-answer; its link closes
            }
        }
        command.setLength(0);
        inCommand = !inCommand;
    }

    private void answer(String[] command) throws IOException {
        boolean wasStreaming = sensors != 0 || quaternions;
        switch (command[0]) {
            case "VER":
                send(ByteBuffer.allocate(4).put(new byte[] {5, 18, MAJOR, MINOR}));
                break;
            case "STATALLMODS":
                // both ports empty (type, subtype and firmware 0, serials 0), then the motion serial
                send(ByteBuffer.allocate(26).put(new byte[] {5, 11, 0, 0, 0, 0, 0, 0, 0x4D, 0x4F, 0x54, 0x00, 0x0E, 0x21}).position(26));
                break;
            case "BATT":
                send(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {5, 0}).putFloat(4.1f));
                break;
            case "KORE": // $KORE,accel,gyro,mag,period ms (0: 20 ms),packets per event,timed$
                sensors = Integer.parseInt(command[1]) + 2 * Integer.parseInt(command[2]) + 4 * Integer.parseInt(command[3]);
                periodMs = Integer.parseInt(command[4]) > 0 ? Integer.parseInt(command[4]) : 20;
                timed = command[6].equals("1");
                break;
            case "AHRS": // $AHRS,mode,..$: mode bit 2 streams quaternions
                quaternions = (Integer.parseInt(command[1]) & 2) != 0;
                break;
            default:
                break;
        }
        if (!wasStreaming) {
            nextPacket = System.nanoTime();
        }
    }

    /** Sends the motion at the next sample: the raw sensors asked for, then a quaternion when asked. */
    private void stream() throws IOException {
        time += periodMs / 1000.0;
        nextPacket += periodMs * 1_000_000L;
        double yaw = Math.toRadians(TURN_RATE * time);
        ByteBuffer packets = ByteBuffer.allocate(42);
        if (sensors != 0) {
            packets.put((byte) 1).put((byte) (timed ? sensors + 8 : sensors));
            if ((sensors & 1) != 0) {
                axes(packets, 0, 0, ACCEL_COUNTS);
            }
            if ((sensors & 2) != 0) {
                axes(packets, 0, 0, TURN_RATE * GYRO_COUNTS);
            }
            if ((sensors & 4) != 0) {
                axes(packets, FIELD_H * Math.cos(yaw) * MAG_XY, -FIELD_H * Math.sin(yaw) * MAG_XY, FIELD_V * MAG_Z);
            }
            if (timed) {
                packets.order(ByteOrder.LITTLE_ENDIAN).putShort((short) periodMs).order(ByteOrder.BIG_ENDIAN);
            }
        }
        if (quaternions) {
            packets.put((byte) 1).put((byte) 45).order(ByteOrder.LITTLE_ENDIAN).putFloat((float) Math.cos(yaw / 2))
                    .putFloat(0).putFloat(0).putFloat((float) Math.sin(yaw / 2)).putShort((short) 0).order(ByteOrder.BIG_ENDIAN);
        }
        try {
            send(packets);
        } catch (IOException e) {
            sensors = 0;
            quaternions = false;
        }
    }

    /** Puts one raw reading: three signed 16-bit big-endian counts. */
    private static void axes(ByteBuffer packet, double x, double y, double z) {
        packet.putShort((short) Math.round(x)).putShort((short) Math.round(y)).putShort((short) Math.round(z));
    }

    private void send(ByteBuffer packets) throws IOException {
        replies.write(packets.array(), 0, packets.position());
        replies.flush();
    }
}
