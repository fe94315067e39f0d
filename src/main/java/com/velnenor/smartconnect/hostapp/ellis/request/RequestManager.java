package com.velnenor.smartconnect.hostapp.ellis.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A class Using Observer pattern to queue the request and handle them one by one on every
 * {@link com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService} cycle
 */
public class RequestManager extends Observable {

    /**
     * One shared instance holds the queue, services and notification callbacks for every client
     * thread; observers are woken on each successful enqueue.
     */
    private static final RequestManager INSTANCE = new RequestManager();
    private ConcurrentLinkedQueue<Request> mRequestQueue = new ConcurrentLinkedQueue<>();
    private List<BluetoothGattService> mServiceList = Collections
            .synchronizedList(new ArrayList<BluetoothGattService>());
    private ConcurrentHashMap<UUID, NotificationCallback> mNotificationMap
            = new ConcurrentHashMap<>();

    /**
     * empty private constructor for singleton
     */
    private RequestManager() {
        // Empty private constructor for singleton.
    }

    /**
     * get the singleton instance for {@link RequestManager}
     *
     * @return {@link RequestManager} instance
     */
    public static RequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * register for characteristic notifications without a callback before register.
     *
     * @param chara            {@link BluetoothGattCharacteristic} to register for notification
     * @param notificationCall {@link NotificationCallback}
     * @return Register notification status
     */
    public synchronized boolean registerNotification(BluetoothGattCharacteristic chara,
            NotificationCallback notificationCall) {
        return registerNotification(chara, notificationCall, null);
    }

    /**
     * register for characteristic notifications.
     *
     * @param chara            {@link BluetoothGattCharacteristic} to register for notification
     * @param notificationCall {@link NotificationCallback}
     * @param requestCallback  {@link RequestCallback}
     * @return Register notification status
     */
    public synchronized boolean registerNotification(BluetoothGattCharacteristic chara,
            NotificationCallback notificationCall, RequestCallback requestCallback) {
        boolean added = false;

        if (chara != null && notificationCall != null) {
            // The callback is stored only after the request is queued, so a failed enqueue leaves
            // no stale callback behind.
            added = addRequest(chara, requestCallback, Request.REQUEST_TYPE.REG_NOTIFY);

            if (added) {
                // Keyed by characteristic UUID alone, so a second registration for the same UUID
                // replaces the earlier callback.
                mNotificationMap.put(chara.getUuid(), notificationCall);
            }
        }
        return added;
    }

    /**
     * Unregister notification a characteristic.
     *
     * @param characteristic {@link BluetoothGattCharacteristic} need to be Unregister
     */
    public synchronized void unregisterNotification(BluetoothGattCharacteristic characteristic) {
        // Only unregister notifications if notifications have been registered
        if (characteristic != null) {
            // An unregister request is queued only when a callback was present, so repeating the
            // call or calling it for a never-registered characteristic queues nothing.
            if (mNotificationMap.remove(characteristic.getUuid()) != null) {
                addRequest(characteristic, null, Request.REQUEST_TYPE.UNREG_NOTIFY);
            }
        }
    }

    /**
     * Unregister notification all the characteristic.
     *
     * @param gatt {@link BluetoothGatt}
     */
    public synchronized void unregisterAllNotifications(BluetoothGatt gatt) {
        // Works directly on the GATT object instead of queuing requests, and only over services
        // last passed to updateServiceList; an empty list disables nothing but still clears the
        // callbacks.
        for (BluetoothGattService bgs : mServiceList) {
            for (BluetoothGattCharacteristic characteristic : bgs.getCharacteristics()) {
                boolean canNotify = (characteristic.getProperties()
                        & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
                boolean canIndicate = (characteristic.getProperties()
                        & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0;

                // Characteristics that support neither notify nor indicate are skipped.
                if (canNotify || canIndicate) {
                    gatt.setCharacteristicNotification(characteristic, false);
                }
            }
        }
        mNotificationMap.clear();
    }

    /**
     * clear all the request in the queue.
     */
    public synchronized void clearRequestQueue() {
        mRequestQueue.clear();
    }

    /**
     * add requests to the request queue with request callback
     *
     * @param characteristic {@link BluetoothGattCharacteristic} need to be added
     * @param callback {@link RequestCallback}
     * @param req_type {@link com.velnenor.smartconnect.hostapp.ellis.request.Request.REQUEST_TYPE}
     * @return request addition status
     */
    public synchronized boolean addRequest(BluetoothGattCharacteristic characteristic,
            RequestCallback callback, Request.REQUEST_TYPE req_type) {
        boolean added = false;

        if (characteristic != null && req_type != null) {
            // A null callback is allowed here; unregister requests are queued that way.
            added = mRequestQueue.offer(new Request(characteristic, req_type, callback));
            if (added) {
                // setChanged must precede notifyObservers, or Observable sends nothing.
                setChanged();
                notifyObservers();
            }
        }
        return added;
    }

    /**
     * get the respective {@link BluetoothGattCharacteristic}.
     *
     * @param serviceUUID service {@link UUID}
     * @param charaUUID   characteristic {@link UUID}
     * @return required {@link BluetoothGattCharacteristic}
     */
    public synchronized BluetoothGattCharacteristic getGattChara(UUID serviceUUID,
            UUID charaUUID) {
        // Returns on the first service whose UUID matches, even if it lacks the characteristic, so
        // later services with the same UUID are never searched.
        for (BluetoothGattService bgs : mServiceList) {
            if (bgs.getUuid().equals(serviceUUID)) {
                return bgs.getCharacteristic(charaUUID);
            }
        }
        return null;
    }

    /**
     * Update the list of services with the given list
     *
     * @param services the services to keep instead of the current ones.
     */
    public synchronized void updateServiceList(List<BluetoothGattService> services) {
        // Replaces the whole list; callers pass the full current set of services.
        mServiceList.clear();
        mServiceList.addAll(services);
    }

    /**
     * check for requests available in the queue
     *
     * @return true if requests available
     */
    public synchronized boolean requestsAvailable() {
        return !mRequestQueue.isEmpty();
    }

    /**
     * fetch the {@link Request} request from the queue.
     *
     * @return {@link Request}
     */
    public synchronized Request fetchRequest() {
        // Returns null when the queue is empty.
        return mRequestQueue.poll();
    }

    /**
     * on a new notification this is up to be called with the {@link BluetoothGattCharacteristic}
     *
     * @param characteristic new {@link BluetoothGattCharacteristic} for which notification received
     */
    public synchronized void newNotification(BluetoothGattCharacteristic characteristic) {
        // A notification for a UUID with no registered callback is dropped.
        final NotificationCallback notificationCallback = mNotificationMap
                .get(characteristic.getUuid());
        if (notificationCallback != null) {
            notificationCallback.onNotification(characteristic);
        }
    }
}
