/*
 * Client calls run through Stub.Proxy, which writes the interface token and then each argument
 * into a Parcel and sends it under a fixed transaction code. On the service side, Stub.onTransact
 * reads the arguments back in the same order and calls the implementation. Stub.asInterface
 * chooses between the two: the service object itself when it lives in the caller's process, a
 * Proxy around the binder otherwise. subscribe and getMultiple block for a reply that carries an
 * exception slot and a result; the two exposure calls are one-way and get no reply.
 */
package com.facebook.mobileconfigservice.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The config service's binder interface, called by MobileConfigBaseClient.
 *
 * getMultiple answers with a Bundle holding, for each query answered, one Bundle under the param
 * name "config:param" (not under the query), with the KEY_* entries below.
 */
public interface IMobileConfigService extends IInterface {
  /** int: 1 boolean, 2 long, 3 string, 4 double. */
  String KEY_TYPE = "type";
  /** boolean, long, String or double, as KEY_TYPE says. */
  String KEY_VALUE = "value";
  /** boolean. */
  String KEY_IS_SESSIONLESS = "is_sessionless";
  /** String, absent when the value has no logging id. */
  String KEY_LOGGING_ID = "logging_id";
  /** String: the query answered, as it was sent. */
  String KEY_QUERY = "query";
  /** int: MobileConfigValueSource.getSource(). */
  String KEY_VALUE_SOURCE = "value_source";
  /** long: when the server evaluated the value, in seconds. */
  String KEY_SERVER_EVAL_TIMESTAMP = "server_eval_timestamp";

  /**
   * Registers the caller's params maps. Any argument but pid may be null: what an older API version
   * does not send stays null. Returns whether the service accepted the subscribe. A caller that
   * passes a callback gets the result through it instead, and later the configs that changed.
   */
  boolean subscribe(
      @Nullable ParamsMapWrapper baseParamsMap,
      @Nullable ParamsMapWrapper addedParamsMap,
      @Nullable Map<String, String> sessionInfo,
      @Nullable String processName,
      int pid,
      @Nullable IMobileConfigSubscribeCallback callback) throws RemoteException;

  /**
   * Each query is "config:param" or "config:param:default"; the default is all text after the
   * second ':'.
   */
  Bundle getMultiple(String[] queries, @Nullable Map<String, String> sessionInfo)
      throws RemoteException;

  /**
   * Sent one-way, so this returns once the call is queued, and an exception thrown by the service
   * never reaches the caller.
   */
  void logExposure(String loggingId, boolean isSessionless) throws RemoteException;

  /** Each id is prefixed "sv:" (session based) or "sl:" (sessionless). */
  void logMultipleExposures(String[] prefixedLoggingIds) throws RemoteException;

  abstract class Stub extends Binder implements IMobileConfigService {
    /**
     * Proxy writes this as the interface token and onTransact checks it, so client and service
     * must carry the same string.
     */
    private static final String DESCRIPTOR = "com.facebook.mobileconfigservice.service.IMobileConfigService";
    public Stub() {
      // attachInterface lets queryLocalInterface hand back this object, so asInterface in the same
      // process skips the Parcel round trip.
      this.attachInterface(this, DESCRIPTOR);
    }
    @Nullable
    public static IMobileConfigService asInterface(@Nullable IBinder obj) {
      if ((obj==null)) {
        return null;
      }
      // A local object makes calls direct Java calls, with arguments passed as references rather
      // than copied through a Parcel.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IMobileConfigService))) {
        return ((IMobileConfigService)iin);
      }
      return new IMobileConfigService.Stub.Proxy(obj);
    }
    @Override
    public IBinder asBinder() {
      return this;
    }
    @Override
    @SuppressWarnings("unchecked")
    public boolean onTransact(int code, Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
      // Only user transaction codes carry an interface token; system codes such as
      // INTERFACE_TRANSACTION come without one, so checking them would fail.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_subscribe:
        {
          // Each wrapper is preceded by a flag int, 1 when present and 0 for null, as
          // writeParamsMap writes it. Fields must be read in exactly the order Proxy writes them:
          // base map, added map, session info, process name, pid, callback.
          ParamsMapWrapper baseParamsMap = data.readInt() != 0 ? ParamsMapWrapper.CREATOR.createFromParcel(data) : null;
          ParamsMapWrapper addedParamsMap = data.readInt() != 0 ? ParamsMapWrapper.CREATOR.createFromParcel(data) : null;
          Map<String, String> sessionInfo = data.readHashMap(getClass().getClassLoader());
          String processName = data.readString();
          int pid = data.readInt();
          // A null binder gives a null callback, so a service must allow for a subscribe without
          // one.
          IMobileConfigSubscribeCallback callback = IMobileConfigSubscribeCallback.Stub.asInterface(data.readStrongBinder());
          boolean result = subscribe(baseParamsMap, addedParamsMap, sessionInfo, processName, pid, callback);
          // The exception slot comes before the result because Proxy calls readException first,
          // which rethrows any exception written there.
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        }
        case TRANSACTION_getMultiple:
        {
          String[] queries = data.createStringArray();
          Map<String, String> sessionInfo = data.readHashMap(getClass().getClassLoader());
          Bundle result = getMultiple(queries, sessionInfo);
          reply.writeNoException();
          reply.writeBundle(result);
          return true;
        }
        // One-way calls: no reply to fill.
        case TRANSACTION_logExposure:
        {
          String loggingId = data.readString();
          // The boolean travels as an int: Proxy writes 1 for true and 0 for false, and any
          // nonzero value reads as true.
          boolean isSessionless = data.readInt() != 0;
          logExposure(loggingId, isSessionless);
          return true;
        }
        case TRANSACTION_logMultipleExposures:
        {
          String[] prefixedLoggingIds = data.createStringArray();
          logMultipleExposures(prefixedLoggingIds);
          return true;
        }
      }
      // Codes not handled above, including unknown ones, fall back to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
    static final class Proxy implements IMobileConfigService {

      private IBinder mRemote;
      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public final IBinder asBinder() {
        return mRemote;
      }

      @Override
      public final boolean subscribe(
          @Nullable ParamsMapWrapper baseParamsMap,
          @Nullable ParamsMapWrapper addedParamsMap,
          @Nullable Map<String, String> sessionInfo,
          @Nullable String processName,
          int pid,
          @Nullable IMobileConfigSubscribeCallback callback) throws RemoteException {
        // Parcels come from a shared pool; the finally block returns both even when transact
        // throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          // For example, a null base map writes just 0, while a present one writes 1 followed by
          // the wrapper's own fields.
          writeParamsMap(data, baseParamsMap);
          writeParamsMap(data, addedParamsMap);
          data.writeMap(sessionInfo);
          data.writeString(processName);
          data.writeInt(pid);
          // The callback travels as its binder; the service rebuilds it through
          // IMobileConfigSubscribeCallback.Stub.asInterface.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Flags 0 make the call synchronous, so this blocks until the service's onTransact
          // returns.
          mRemote.transact(TRANSACTION_subscribe, data, reply, 0);
          reply.readException();
          // The service writes 1 for accepted, so any nonzero value means true.
          return reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      private static void writeParamsMap(Parcel data, @Nullable ParamsMapWrapper paramsMap) {
        if (paramsMap != null) {
          data.writeInt(1);
          paramsMap.writeToParcel(data, 0);
        } else {
          data.writeInt(0);
        }
      }

      @Override
      public final Bundle getMultiple(String[] queries, @Nullable Map<String, String> sessionInfo)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          data.writeStringArray(queries);
          data.writeMap(sessionInfo);
          mRemote.transact(TRANSACTION_getMultiple, data, reply, 0);
          reply.readException();
          // The proxy's class loader is used to unparcel the values in the answer Bundle.
          return reply.readBundle(getClass().getClassLoader());
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final void logExposure(String loggingId, boolean isSessionless) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          data.writeString(loggingId);
          data.writeInt(isSessionless ? 1 : 0);
          // With FLAG_ONEWAY and no reply Parcel there is nothing to read, so only the request
          // Parcel is recycled.
          mRemote.transact(TRANSACTION_logExposure, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public final void logMultipleExposures(String[] prefixedLoggingIds) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          data.writeStringArray(prefixedLoggingIds);
          mRemote.transact(TRANSACTION_logMultipleExposures, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
    /**
     * The codes count up from FIRST_CALL_TRANSACTION, so getMultiple is FIRST_CALL_TRANSACTION+1.
     * Stub and Proxy dispatch on the same numbers, and changing one without the other sends a call
     * to the wrong method.
     */
    static final int TRANSACTION_subscribe = (IBinder.FIRST_CALL_TRANSACTION);
    static final int TRANSACTION_getMultiple = (IBinder.FIRST_CALL_TRANSACTION+1);
    static final int TRANSACTION_logExposure = (IBinder.FIRST_CALL_TRANSACTION+2);
    static final int TRANSACTION_logMultipleExposures = (IBinder.FIRST_CALL_TRANSACTION+3);
  }
}
