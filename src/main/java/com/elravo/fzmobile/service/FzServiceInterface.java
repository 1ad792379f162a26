/*
 * Hand-written Binder interface in the form AIDL generates. Stub is the service-side Binder that
 * receives resetCookies transactions. Proxy is the client side: it writes the interface token,
 * transacts and rethrows any exception the reply carries. asInterface returns the object itself
 * within one process, or a Proxy across processes.
 */
package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What a bound FzService offers its clients.
 */
public interface FzServiceInterface extends IInterface {

	/** Drops the SDK session's cookies; the next session init starts a new session. */
	void resetCookies() throws RemoteException;

	abstract class Stub extends Binder implements FzServiceInterface {

		/**
		 * Both sides must use the same descriptor; enforceInterface rejects a transaction whose
		 * token differs.
		 */
		private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceInterface";
		/**
		 * The only transaction code; the Proxy and the Stub must agree on it.
		 */
		static final int TRANSACTION_RESET_COOKIES = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			// Registering the descriptor is what lets queryLocalInterface return this object
			// within the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service itself when it runs in this process, otherwise a proxy that calls it
		 * through the binder; null for a null binder.
		 */
		public static FzServiceInterface asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof FzServiceInterface) {
				return (FzServiceInterface) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_RESET_COOKIES) {
				// Checks the token that Proxy wrote with writeInterfaceToken before doing any
				// work.
				data.enforceInterface(DESCRIPTOR);
				resetCookies();
				// Writes the no-exception marker that Proxy's readException expects.
				reply.writeNoException();
				return true;
			}
			// Any other code gets Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements FzServiceInterface {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void resetCookies() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_RESET_COOKIES, data, reply, 0);
					reply.readException();
				} finally {
					// Parcels come from a pool and are returned in finally, even when transact
					// throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
