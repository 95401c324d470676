package ru.yandex.common.clid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import unnamed.Clid;

class IClidService$Stub$Proxy implements IClidService
{
    private IBinder remote;
    
    IClidService$Stub$Proxy(IBinder remote)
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
            pData.writeInterfaceToken("ru.yandex.common.clid.IClidService");
            this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, pData, pReply, 0);
            pReply.readException();
            result = pReply.createTypedArrayList(Clid.CREATOR);
        }
        finally
        {
            pReply.recycle();
            pData.recycle();
        }
        return result;
    }
}
