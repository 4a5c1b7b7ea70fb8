/*
 * Stand-in for the inuker BluetoothKit library's BluetoothClient (com.inuker.bluetooth.library, not
 * served by the registries here), on Android's BLE API: connects to a sensor by MAC (connectGatt and
 * service discovery) and runs its GATT requests one at a time (read, write, notify and unnotify through
 * the client configuration descriptor). Every answer and notification comes on the main thread; codes
 * are 0 for success and -1 for failure.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothClient {
    /** Request kinds, for clearRequest. */
    public static final int REQUEST_READ = 1;
    public static final int REQUEST_WRITE = 2;
    public static final int REQUEST_NOTIFY = 4;
    /** getConnectStatus: 0 disconnected, 1 connecting, 2 connected. */
    public static final int STATUS_DEVICE_CONNECTED = 2;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Map<String, Link> links = new HashMap<>();

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void connect(String mac, BleConnectResponse response) {
        Link link = links.get(mac);
        if (link != null && link.state == STATUS_DEVICE_CONNECTED) {
            main(() -> response.onResponse(0));
            return;
        }
        if (link != null) {
            link.drop();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            main(() -> response.onResponse(-1));
            return;
        }
        link = new Link(mac, response);
        links.put(mac, link);
        link.gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, link);
        if (link.gatt == null) {
            link.drop();
        }
    }

    public void disconnect(String mac) {
        Link link = links.get(mac);
        if (link != null) {
            link.drop();
        }
    }

    public int getConnectStatus(String mac) {
        Link link = links.get(mac);
        return link == null ? 0 : link.state;
    }

    public void read(String mac, UUID service, UUID character, BleReadResponse response) {
        request(mac, REQUEST_READ, gatt -> {
            BluetoothGattCharacteristic c = find(gatt, service, character);
            return c != null && gatt.readCharacteristic(c);
        }, response::onResponse);
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        request(mac, REQUEST_WRITE, gatt -> {
            BluetoothGattCharacteristic c = find(gatt, service, character);
            return c != null && c.setValue(value) && gatt.writeCharacteristic(c);
        }, (code, data) -> response.onResponse(code));
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        request(mac, REQUEST_NOTIFY, gatt -> subscribe(gatt, service, character, true), (code, data) -> {
            Link link = links.get(mac);
            if (code == 0 && link != null) {
                link.notifies.put(character, response);
            }
            response.onResponse(code);
        });
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        Link link = links.get(mac);
        if (link != null) {
            link.notifies.remove(character);
        }
        request(mac, REQUEST_NOTIFY, gatt -> subscribe(gatt, service, character, false), (code, data) -> response.onResponse(code));
    }

    /** Drops the requests of that kind still waiting their turn. */
    public void clearRequest(String mac, int type) {
        Link link = links.get(mac);
        if (link != null) {
            link.queue.removeIf(r -> r.type == type);
        }
    }

    private void request(String mac, int type, Step step, Answer answer) {
        Link link = links.get(mac);
        if (link == null || link.state != STATUS_DEVICE_CONNECTED) {
            main(() -> answer.onResponse(-1, null));
            return;
        }
        link.queue.add(new Request(type, step, answer));
        link.next();
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID character) {
        BluetoothGattService s = gatt.getService(service);
        return s == null ? null : s.getCharacteristic(character);
    }

    private static boolean subscribe(BluetoothGatt gatt, UUID service, UUID character, boolean on) {
        BluetoothGattCharacteristic c = find(gatt, service, character);
        BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CLIENT_CONFIG);
        if (d == null || !gatt.setCharacteristicNotification(c, on)) {
            return false;
        }
        d.setValue(on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(d);
    }

    private static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private interface Step {
        boolean start(BluetoothGatt gatt);
    }

    private interface Answer {
        void onResponse(int code, byte[] data);
    }

    private static final class Request {
        final int type;
        final Step step;
        final Answer answer;

        Request(int type, Step step, Answer answer) {
            this.type = type;
            this.step = step;
            this.answer = answer;
        }
    }

    /** One sensor's connection; the GATT callbacks are handled on the main thread. */
    private class Link extends BluetoothGattCallback {
        final String mac;
        final Map<UUID, BleNotifyResponse> notifies = new HashMap<>();
        final ArrayDeque<Request> queue = new ArrayDeque<>();
        BleConnectResponse connectResponse;
        BluetoothGatt gatt;
        Request current;
        int state = 1;

        Link(String mac, BleConnectResponse connectResponse) {
            this.mac = mac;
            this.connectResponse = connectResponse;
        }

        /**
         * A request holds the queue until its GATT callback arrives, and this stub sets no timer
         * for it, unlike BluetoothKit, which fails a request that gets no answer in time. A lost
         * callback here stalls every later request on that MAC until the link is dropped.
         */
        void next() {
            if (current != null || queue.isEmpty()) {
                return;
            }
            current = queue.poll();
            if (!current.step.start(gatt)) {
                on(() -> finish(-1, null));
            }
        }

        void finish(int code, byte[] data) {
            Request done = current;
            current = null;
            if (done != null) {
                done.answer.onResponse(code, data);
            }
            next();
        }

        void drop() {
            links.remove(mac);
            state = 0;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            if (connectResponse != null) {
                connectResponse.onResponse(-1);
                connectResponse = null;
            }
            if (current != null) {
                queue.addFirst(current);
                current = null;
            }
            for (Request r : queue) {
                r.answer.onResponse(-1, null);
            }
            queue.clear();
        }

        /** Runs on the main thread while this is still the MAC's connection. */
        private void on(Runnable r) {
            main(() -> {
                if (links.get(mac) == this) {
                    r.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            on(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                    drop();
                } else if (state != STATUS_DEVICE_CONNECTED && !g.discoverServices()) {
                    drop();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            on(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    drop();
                } else if (connectResponse != null) {
                    state = STATUS_DEVICE_CONNECTED;
                    BleConnectResponse response = connectResponse;
                    connectResponse = null;
                    response.onResponse(0);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = copy(c.getValue());
            on(() -> finish(status == BluetoothGatt.GATT_SUCCESS ? 0 : -1, value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            on(() -> finish(status == BluetoothGatt.GATT_SUCCESS ? 0 : -1, null));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            on(() -> finish(status == BluetoothGatt.GATT_SUCCESS ? 0 : -1, null));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = copy(c.getValue());
            UUID service = c.getService().getUuid();
            UUID character = c.getUuid();
            on(() -> {
                BleNotifyResponse response = notifies.get(character);
                if (response != null) {
                    response.onNotify(service, character, value);
                }
            });
        }
    }

    private static byte[] copy(byte[] value) {
        return value == null ? null : value.clone();
    }
}
