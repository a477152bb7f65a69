/*
 * Defines a Binder callback through which subscription results and config-change notices are
 * passed between processes. On the sending side, Proxy packs each call into a Parcel and sends it
 * one-way. On the receiving side, Stub.onTransact reads the Parcel and calls the matching method
 * on the local implementation. Both sides share the transaction codes and the argument order, so a
 * change to either must be made on both sides together.
 */
package com.facebook.mobileconfigservice.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IMobileConfigSubscribeCallback extends IInterface {
  void onMobileConfigSubscribeSuccess() throws RemoteException;
  void onMobileConfigSubscribeFailure(String error) throws RemoteException;
  void onConfigsChanged(List<String> configs) throws RemoteException;

  abstract class Stub extends Binder implements IMobileConfigSubscribeCallback {
    private static final String DESCRIPTOR = "com.facebook.mobileconfigservice.service.IMobileConfigSubscribeCallback";
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Returns the local object itself when the binder lives in the same process, so no marshalling
     * happens. Otherwise it wraps the binder in a Proxy, and a null binder gives null.
     */
    public static IMobileConfigSubscribeCallback asInterface(IBinder obj) {
      if ((obj==null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IMobileConfigSubscribeCallback))) {
        return ((IMobileConfigSubscribeCallback)iin);
      }
      return new IMobileConfigSubscribeCallback.Stub.Proxy(obj);
    }
    @Override
    public IBinder asBinder() {
      return this;
    }
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only user call codes carry an interface token, so the token is checked only for them.
      // System codes such as INTERFACE_TRANSACTION reach the switch without this check.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      // None of the callback cases writes to reply, which matches the one-way calls made by Proxy.
      switch (code) {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onMobileConfigSubscribeSuccess:
        {
          onMobileConfigSubscribeSuccess();
          return true;
        }
        case TRANSACTION_onMobileConfigSubscribeFailure:
        {
          String error = data.readString();
          onMobileConfigSubscribeFailure(error);
          return true;
        }
        case TRANSACTION_onConfigsChanged: {
          List<String> configs = data.createStringArrayList();
          onConfigsChanged(configs);
          return true;
        }
      }
      // Unknown codes go to the default Binder handling instead of being treated as an error here.
      return super.onTransact(code, data, reply, flags);
    }
    static final class Proxy implements IMobileConfigSubscribeCallback {

      private IBinder mRemote;
      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public final IBinder asBinder() {
        return mRemote;
      }

      @Override
      public final void onMobileConfigSubscribeSuccess() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          // With FLAG_ONEWAY and a null reply, the call returns without waiting for the receiver
          // to run. The finally block recycles the Parcel even if transact throws.
          mRemote.transact(TRANSACTION_onMobileConfigSubscribeSuccess, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public final void onMobileConfigSubscribeFailure(String error) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          data.writeString(error);
          mRemote.transact(TRANSACTION_onMobileConfigSubscribeFailure, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public final void onConfigsChanged(List<String> configs) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          // Pairs with createStringArrayList in onTransact, so the list is read back as strings in
          // the same order.
          data.writeStringList(configs);
          mRemote.transact(TRANSACTION_onConfigsChanged, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
    /**
     * The codes are fixed offsets from FIRST_CALL_TRANSACTION. Reordering them would send calls to
     * the wrong method between builds that disagree.
     */
    static final int TRANSACTION_onMobileConfigSubscribeSuccess = (IBinder.FIRST_CALL_TRANSACTION);
    static final int TRANSACTION_onMobileConfigSubscribeFailure = (IBinder.FIRST_CALL_TRANSACTION+1);
    static final int TRANSACTION_onConfigsChanged = (IBinder.FIRST_CALL_TRANSACTION+2);
  }
}
