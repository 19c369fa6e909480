/*
 * Exposes a binder whose only method, printLog, runs GRobot.printLog inside this service's
 * process, so clients in other processes that bind to it can log through it.
 */
package com.tencent.grobot.api.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.tencent.grobot.api.GRobot;

public class MultiProcessService extends Service {

    private final IMultiProcessService.Stub mBinder = new IMultiProcessService.Stub() {
        @Override
        public void printLog(int level, String tag, String content) throws RemoteException {
            GRobot.printLog(level, tag, content);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
