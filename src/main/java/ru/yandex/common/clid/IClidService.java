/*
 * Defines the binder contract through which another process fetches a list of Clid objects. A
 * client wraps the IBinder it receives with Stub.asInterface. Across processes that gives a Proxy,
 * which writes the interface token, sends FIRST_CALL_TRANSACTION and reads back a typed list.
 * Stub.onTransact on the serving side checks the token, writes a no-exception marker and then the
 * list. Both sides must keep the same descriptor and write order.
 */
package ru.yandex.common.clid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import unnamed.Clid;

public interface IClidService extends IInterface
{
    List<Clid> getClids() throws RemoteException; 

    /**
     * The binder side of IClidService: it answers the proxy's call with this process's clids.
     */
    abstract class Stub extends Binder implements IClidService {

        /**
         * Both the proxy's token and the stub's check use this string, so changing it breaks
         * callers built against the old value.
         */
        static final String DESCRIPTOR = "ru.yandex.common.clid.IClidService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service itself, or a proxy that calls a remote one. */
        public static IClidService asInterface(IBinder binder) {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process the stub is returned directly and no parceling happens.
            return local instanceof IClidService ? (IClidService) local : new Proxy(binder);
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
                case FIRST_CALL_TRANSACTION:
                    // Throws if the caller's token is not this descriptor, so a transaction meant
                    // for another interface is rejected.
                    data.enforceInterface(DESCRIPTOR);
                    // The marker must come before the list, because the proxy calls readException
                    // before reading the payload.
                    reply.writeNoException();
                    reply.writeTypedList(getClids());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IClidService
        {
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return this.remote;
            }

            @Override
            public List<Clid> getClids() throws RemoteException
            {
                Parcel pData = Parcel.obtain();
                Parcel pReply = Parcel.obtain();
                List<Clid> result;

                try
                {
                    pData.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, pData, pReply, 0);
                    // Rethrows an exception the serving side wrote into the reply, before any list
                    // bytes are read.
                    pReply.readException();
                    result = pReply.createTypedArrayList(Clid.CREATOR);
                }
                finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // the read throws.
                    pReply.recycle();
                    pData.recycle();
                }
                return result;
            }
        }
    }
}
