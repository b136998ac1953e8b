/*
 * Stand-in for the card reader hardware (not the real device), on Robolectric's Bluetooth shadows:
 * it answers ../shared/PROTOCOL.md from the card, PIN, keys and data it is given, on one thread.
 */
package com.zaldalia.p27.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.zaldalia.p27.lib.util.DCPackageOrder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.zaldalia.p27.lib.util.DCCharUtils.hexString2ByteArray;
import static com.zaldalia.p27.lib.util.DCCharUtils.showResult16Str;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a card reader over Robolectric's Bluetooth shadows: a classic device talks through the
 * shadow socket's streams, while an LE device gets a GATT service whose characteristic writes are
 * queued before reaching the app's callback. A daemon thread polls every 5 ms, cuts whole frames
 * out of a buffer and answers each by command code, whole to the socket or as 20-byte
 * notifications; a frame with a bad STX, ETX or LRC gets the unknown-command state. One pending
 * card or PIN wait ends on present, typePin, pressCancel or its timeout. Keys are set only by
 * command A501.
 */
public class ReaderStandIn {

    /** type 1 magstripe, 2 IC, 3 contactless; chip: a swiped chip card; result: DF75; icData: its own field 55 data */
    public static class Card {
        final int type;
        final String pan;
        final String expiry;
        final String track2;
        final String track3;
        public boolean chip = false;
        public boolean unreadable = false;
        public String result = "09";
        public String icData = "";

        public Card(int type, String pan, String expiry, String track2, String track3) {
            this.type = type;
            this.pan = pan;
            this.expiry = expiry;
            this.track2 = track2;
            this.track3 = track3;
        }
    }

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final String serialNumber;
    private final String ksn;
    public volatile int battery = 3;

    private volatile Card presented;
    private volatile Card card;
    private volatile String typedPin;
    private volatile boolean cancelKey;
    private volatile boolean corruptNext;
    private byte[] pinKey;
    private byte[] macKey;

    private BluetoothSocket socket;
    private InputStream sink;
    private OutputStream feeder;
    private final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<byte[]>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    private byte[] waiting;
    private long waitEnd;
    private volatile boolean running = true;

    public ReaderStandIn(String name, String address, int type, String serialNumber, String ksn) throws IOException {
        this.serialNumber = serialNumber;
        this.ksn = ksn;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        if (type == BluetoothDevice.DEVICE_TYPE_LE) {
            shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
        } else {
            socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
            sink = shadowOf(socket).getOutputStreamSink();
            feeder = shadowOf(socket).getInputStreamFeeder();
        }
        Thread thread = new Thread(this::run, "reader " + name);
        thread.setDaemon(true);
        thread.start();
    }

    public void found(short rssi) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    /** Out of reach: a classic connect fails. */
    public void switchOff() throws IOException {
        socket.close();
    }

    public void present(Card card) {
        presented = card;
    }

    public void typePin(String pin) {
        typedPin = pin;
    }

    public void pressCancel() {
        cancelKey = true;
    }

    public void corruptNextReply() {
        corruptNext = true;
    }

    public void close() {
        running = false;
    }

    private void onGattConnection(BluetoothGatt connected) {
        gatt = connected;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(connected);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        // the written bytes go to the reader on their way to the manager's callback
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.offer(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    private void run() {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        while (running) {
            try {
                byte[] in = written.poll();
                if (in == null && sink != null && sink.available() > 0) {
                    in = new byte[sink.available()];
                    in = Arrays.copyOf(in, sink.read(in));
                }
                if (in == null) {
                    Thread.sleep(5);
                } else {
                    received.write(in);
                    byte[] request;
                    while ((request = nextRequest(received)) != null) {
                        answer(request);
                    }
                }
                serveWait();
            } catch (IOException | InterruptedException | GeneralSecurityException e) {
                System.err.println("reader stand-in: " + e);
            }
        }
    }

    /** The body (CMD and parameters) of the next whole request with a good LRC, or null. */
    private static byte[] nextRequest(ByteArrayOutputStream received) {
        byte[] data = received.toByteArray();
        if (data.length < 3) {
            return null;
        }
        int len = ((data[1] & 0xff) << 8) | (data[2] & 0xff);
        if (data.length < len + 5) {
            return null;
        }
        received.reset();
        received.write(data, len + 5, data.length - len - 5);
        byte lrc = 0;
        for (int i = 1; i < len + 4; i++) {
            lrc ^= data[i];
        }
        return data[0] == DCPackageOrder.STX && data[len + 3] == DCPackageOrder.ETX && lrc == data[len + 4]
                ? Arrays.copyOfRange(data, 3, len + 3) : new byte[2];
    }

    private void answer(byte[] request) throws IOException, GeneralSecurityException {
        byte[] p = Arrays.copyOfRange(request, 2, request.length);
        switch (((request[0] & 0xff) << 8) | (request[1] & 0xff)) {
            case 0xA101:
                reply(request, 0, tlv(0x01, hexString2ByteArray(serialNumber)), tlv(0x06, hexString2ByteArray(ksn)));
                break;
            case 0xA102:
                reply(request, 0, tlv(0x01, new byte[]{0, (byte) battery}));
                break;
            case 0xA201:
            case 0xA401:
                waiting = request;
                waitEnd = System.currentTimeMillis() + 1000L * (request[0] == (byte) 0xA2 ? p[1] : p[0]);
                break;
            case 0xA202:
                readMagstripe(request);
                break;
            case 0xA301:
            case 0xA302:
                readChip(request, p);
                break;
            case 0xA402:
                reply(request, pinKey == null ? 1 : 0, pinKey == null ? new byte[0]
                        : tlv(0x01, encrypt(pinKey, Arrays.copyOfRange(p, 1, p.length), false)));
                break;
            case 0xA501:
                int n = (p.length - 1) / 3;
                boolean good = (p.length - 1) % 3 == 0 && (n == 8 || n == 16 || n == 24);
                if (good) {
                    pinKey = Arrays.copyOfRange(p, 1, 1 + n);
                    macKey = Arrays.copyOfRange(p, 1 + n, 1 + 2 * n);
                }
                reply(request, good ? 0 : 1);
                break;
            case 0xA502:
                reply(request, macKey == null ? 1 : 0, macKey == null ? new byte[0]
                        : tlv(0x01, mac(macKey, Arrays.copyOfRange(p, 2, p.length))));
                break;
            case 0xA601:
                if (waiting != null) {
                    reply(waiting, 1);
                    waiting = null;
                }
                break;
            default:
                reply(request, 1);
        }
    }

    /** Ends the wait for a card or a PIN: what was presented, typed or pressed, or the timeout. */
    private void serveWait() throws IOException, GeneralSecurityException {
        if (waiting == null) {
            return;
        }
        byte[] request = waiting;
        boolean swipe = request[0] == (byte) 0xA2;
        if (cancelKey) {
            cancelKey = false;
            reply(request, 0, tlv(0x01, new byte[]{(byte) (swipe ? 4 : 0)}));
        } else if (swipe && presented != null) {
            card = presented;
            presented = null;
            reply(request, 0, tlv(0x01, new byte[]{(byte) card.type}));
        } else if (!swipe && typedPin != null) {
            String block = DCPackageOrder.getPinBlockNoPan(typedPin);
            typedPin = null;
            reply(request, pinKey == null ? 1 : 0, tlv(0x01, new byte[]{1}),
                    pinKey == null ? new byte[0] : tlv(0x02, encrypt(pinKey, hexString2ByteArray(block), false)));
        } else if (System.currentTimeMillis() > waitEnd) {
            reply(request, 2);
        } else {
            return;
        }
        waiting = null;
    }

    private void readMagstripe(byte[] request) throws IOException {
        if (card == null || card.unreadable) {
            reply(request, 3);
        } else if (card.chip) {
            reply(request, 5);
        } else {
            byte[] random = new byte[4];
            new SecureRandom().nextBytes(random);
            reply(request, 0, tlv(0x01, new byte[1]), tlv(0x04, random), tlv(0x05, bcd(card.pan)),
                    tlv(0x06, hexString2ByteArray(card.expiry)), tlv(0x08, new byte[]{(byte) card.track2.length()}),
                    tlv(0x09, new byte[]{(byte) card.track3.length()}), tlv(0x0A, bcd(card.track2)),
                    card.track3.isEmpty() ? new byte[0] : tlv(0x0B, bcd(card.track3)));
        }
    }

    private void readChip(byte[] request, byte[] p) throws IOException {
        if (card == null || card.unreadable) {
            reply(request, 3);
            return;
        }
        byte[] field55 = concat(tlv(0x9F02, Arrays.copyOfRange(p, 1, 7)), tlv(0x9C, new byte[]{p[0]}),
                hexString2ByteArray(card.icData));
        reply(request, 0, tlv(0x57, bcd(card.track2)), tlv(0x5A, bcd(card.pan)), tlv(0x5F34, new byte[]{1}),
                tlv(0x5F24, hexString2ByteArray(card.expiry)), tlv(0xDF75, hexString2ByteArray(card.result)), tlv(0x55, field55));
    }

    /** Sends CMD | STATE | TLVs in one frame: to the socket, or as 20-byte notifications. */
    private void reply(byte[] request, int state, byte[]... tlvs) throws IOException {
        byte[] frame = DCPackageOrder.getOrder(new byte[]{request[0], request[1], 0, (byte) state}, tlvs);
        if (corruptNext) {
            corruptNext = false;
            frame[frame.length - 1] ^= 0x55;
        }
        if (feeder != null) {
            feeder.write(frame);
            feeder.flush();
        } else {
            for (int i = 0; i < frame.length; i += 20) {
                app.onCharacteristicChanged(gatt, notify, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            }
        }
    }

    /** DES (8-byte key) or DESede (16 or 24 bytes), ECB or CBC with a zero IV, no padding. */
    public static byte[] encrypt(byte[] key, byte[] data, boolean cbc) throws GeneralSecurityException {
        if (key.length == 16) {
            key = concat(key, Arrays.copyOf(key, 8));
        }
        String algorithm = key.length == 8 ? "DES" : "DESede";
        Cipher cipher = Cipher.getInstance(algorithm + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
        SecretKeySpec spec = new SecretKeySpec(key, algorithm);
        if (cbc) {
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[8]));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, spec);
        }
        return cipher.doFinal(data);
    }

    /** The MAC: CBC over the data padded with zeros; the first 4 bytes of the last block, as 8 hex characters. */
    public static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] cbc = encrypt(key, Arrays.copyOf(data, (data.length + 7) / 8 * 8), true);
        return showResult16Str(Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length - 4)).getBytes();
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] t = tag > 0xff ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
        byte[] l = value.length > 127 ? new byte[]{(byte) 0x81, (byte) value.length} : new byte[]{(byte) value.length};
        return concat(t, concat(l, value));
    }

    private static byte[] bcd(String digits) {
        return hexString2ByteArray(digits.length() % 2 == 0 ? digits : digits + "F");
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
