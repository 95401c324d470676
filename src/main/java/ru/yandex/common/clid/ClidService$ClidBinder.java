package ru.yandex.common.clid;

import java.util.List;

import unnamed.Clid;
import unnamed.ClidRegistry;
import unnamed.ClidSettings;

public class ClidService$ClidBinder extends IClidService$Stub
{
    public ClidService$ClidBinder(ClidService srv)
    {
    }
    
    @Override
    public List<Clid> getClids()
    {
        ClidSettings.getInstance().update();
        return ClidRegistry.getInstance().getClids();
    }
}
