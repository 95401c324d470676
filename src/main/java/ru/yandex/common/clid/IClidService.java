package ru.yandex.common.clid;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import unnamed.Clid;

public interface IClidService extends IInterface
{
    List<Clid> getClids() throws RemoteException; 
}
