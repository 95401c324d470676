package com.yandex.promolib.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import unnamed.ClientCallback;

/**
 * What an application that shows promo campaigns asks of the promo service.
 */
public interface IYPLService extends IInterface {

    void startUp(ClientCallback callback, Bundle parameters) throws RemoteException;

    void report(ClientCallback callback, Bundle parameters) throws RemoteException;

    abstract class Stub extends Binder implements IYPLService {
        public static final String DESCRIPTOR = "com.yandex.promolib.service.IYPLService";
        static final int TRANSACTION_START_UP = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_REPORT = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_START_UP:
                case TRANSACTION_REPORT:
                    data.enforceInterface(DESCRIPTOR);
                    final IBinder callbackBinder = data.readStrongBinder();
                    ClientCallback callback = callbackBinder == null ? null : new ClientCallback() {
                        @Override
                        public IBinder asBinder() {
                            return callbackBinder;
                        }
                    };
                    Bundle parameters = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
                    if (code == TRANSACTION_START_UP) {
                        startUp(callback, parameters);
                    } else {
                        report(callback, parameters);
                    }
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
