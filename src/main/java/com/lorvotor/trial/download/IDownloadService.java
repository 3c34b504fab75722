/*
 * Defines the Binder contract of the download service and implements both ends of it by hand. A
 * caller in another process gets a proxy, which writes the interface token and each argument into
 * a Parcel and sends a numbered transaction. The service extends the stub, whose onTransact checks
 * the token, reads the arguments back in the same order and calls the matching method. Each reply
 * carries an exception marker first and, for isDownloading only, an int after it. Codes, argument
 * order and the descriptor must match on both sides, or calls are rejected or misread.
 */
package com.lorvotor.trial.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadService extends IInterface {
	
	void registerListener(DownloadClient listener) throws RemoteException;

	void resumeDownload(int downloadType, String url) throws RemoteException;

	void pauseDownload(int downloadType, String url) throws RemoteException;

	void startDownload(int downloadType, String file_name, String url, String file_md5) throws RemoteException;

	void registerCallback(DownloadInfo callback) throws RemoteException;

	boolean isDownloading(String url) throws RemoteException;
	
	void cancelDownload(int downloadType, String url) throws RemoteException;
	
	public static abstract class DownloadServiceStub extends Binder implements IDownloadService {
		/**
		 * Names the interface: the proxy sends it as the token, onTransact enforces it, and the
		 * stub registers itself under it for local lookup.
		 */
		private static final String DESCRIPTOR = "com.lorvotor.trial.download.DownloadService";
		
		/**
		 * The codes are FIRST_CALL_TRANSACTION plus 0 to 6; changing one on only one side sends a
		 * call to the wrong method.
		 */
		static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_resumeDownload = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_pauseDownload = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_startDownload = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_cancelDownload = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_isDownloading = IBinder.FIRST_CALL_TRANSACTION + 6;
		
		public DownloadServiceStub() {
			// Registers this object so that queryLocalInterface with DESCRIPTOR returns it to
			// callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder gives null. A binder living in this process gives the object itself, so
		 * its calls skip parceling. Any other binder is wrapped in a proxy.
		 */
		public static IDownloadService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iInterface != null && (iInterface instanceof IDownloadService)) {
				return ((IDownloadService) iInterface);
			}
			return new DownloadServiceProxy(binder);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// The standard query for the interface name, answered without checking a token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerListener: {
				data.enforceInterface(DESCRIPTOR);
				IBinder binder = data.readStrongBinder();
				// The listener arrives as a raw binder and is wrapped on this side through its own
				// asInterface, so the service can call back into the client.
				DownloadClient listener = DownloadClient.DownloadClientStub.asInterface(binder);
				registerListener(listener);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_resumeDownload: {
				data.enforceInterface(DESCRIPTOR);
				int type = data.readInt();
				String url = data.readString();
				resumeDownload(type, url);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_pauseDownload: {
				data.enforceInterface(DESCRIPTOR);
				int downloadType = data.readInt();
				String url = data.readString();
				pauseDownload(downloadType, url);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startDownload: {
				// Reads the int and then the three strings in exactly the order the proxy wrote
				// them, and passes them on in that order.
				data.enforceInterface(DESCRIPTOR);
				int downloadType = data.readInt();
				String url = data.readString();
				String file_name = data.readString();
				String file_md5 = data.readString();
				startDownload(downloadType, url, file_name, file_md5);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_cancelDownload: {
				data.enforceInterface(DESCRIPTOR);
				int downloadType = data.readInt();
				String url = data.readString();
				cancelDownload(downloadType, url);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				IBinder binder = data.readStrongBinder();
				DownloadInfo callback = DownloadInfo.CallbackStub.asInterface(binder);
				registerCallback(callback);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isDownloading: {
				data.enforceInterface(DESCRIPTOR);
				String url = data.readString();
				boolean result = isDownloading(url);
				reply.writeNoException();
				// The boolean travels as an int, 1 for true and 0 for false, and the proxy reads
				// any nonzero value as true.
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			}			
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
	
		/**
		 * Used only for binders from another process; it holds the remote binder and forwards each
		 * call as one transaction.
		 */
		private static class DownloadServiceProxy implements IDownloadService {
			
			private IBinder remote;
			
			DownloadServiceProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void registerListener(DownloadClient listener) throws RemoteException {
				// Every proxy method follows this pattern. It obtains two parcels and sends
				// synchronously with flags 0. It then calls readException, which rethrows an
				// exception reported by the service side. The finally block returns both parcels
				// to the pool even when transact throws.
				Parcel request = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					request.writeInterfaceToken(DownloadServiceStub.DESCRIPTOR);
					// A null listener is sent as a null binder, and the stub turns that back into
					// a null listener through asInterface.
					request.writeStrongBinder(listener != null ? listener.asBinder() : null);
					remote.transact(DownloadServiceStub.TRANSACTION_registerListener, request, reply, 0);
					reply.readException();			
				} finally {
					reply.recycle();
					request.recycle();
				}
			}

			@Override
			public void resumeDownload(int downloadType, String url) throws RemoteException {
				Parcel request = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					request.writeInterfaceToken(DownloadServiceStub.DESCRIPTOR);
					request.writeInt(downloadType);
					request.writeString(url);
					remote.transact(DownloadServiceStub.TRANSACTION_resumeDownload, request, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					request.recycle();
				}
			}

			@Override
			public void pauseDownload(int downloadType, String url) throws RemoteException {
				Parcel request = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					request.writeInterfaceToken(DownloadServiceStub.DESCRIPTOR);
					request.writeInt(downloadType);
					request.writeString(url);
					remote.transact(DownloadServiceStub.TRANSACTION_pauseDownload, request, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					request.recycle();
				}
			}

			@Override
			public void startDownload(int downloadType, String url, String file_name, String file_md5) throws RemoteException {
				Parcel request = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					request.writeInterfaceToken(DownloadServiceStub.DESCRIPTOR);
					request.writeInt(downloadType);
					request.writeString(url);
					request.writeString(file_name);
					request.writeString(file_md5);
					remote.transact(DownloadServiceStub.TRANSACTION_startDownload, request, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					request.recycle();
				}
			}
			
			@Override
			public void cancelDownload(int downloadType, String url) throws RemoteException {
				Parcel request = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					request.writeInterfaceToken(DownloadServiceStub.DESCRIPTOR);
					request.writeInt(downloadType);
					request.writeString(url);
					remote.transact(DownloadServiceStub.TRANSACTION_cancelDownload, request, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					request.recycle();
				}
			}

			@Override
			public void registerCallback(DownloadInfo callback) throws RemoteException {
				Parcel request = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					request.writeInterfaceToken(DownloadServiceStub.DESCRIPTOR);
					request.writeStrongBinder(callback != null ? callback.asBinder() : null);
					remote.transact(DownloadServiceStub.TRANSACTION_registerCallback, request, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					request.recycle();
				}
			}

			@Override
			public boolean isDownloading(String url) throws RemoteException {
				Parcel request = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					request.writeInterfaceToken(DownloadServiceStub.DESCRIPTOR);
					request.writeString(url);
					remote.transact(DownloadServiceStub.TRANSACTION_isDownloading, request, reply, 0);
					reply.readException();
					// Read only after readException, matching the stub, which writes the
					// no-exception marker before the result.
					int result = reply.readInt();
					return result != 0;
				} finally {
					reply.recycle();
					request.recycle();
				}
			}

			/**
			 * Not part of IDownloadService; returns the same name the proxy writes as its token.
			 */
			public String getInterfaceDescriptor() {
				return DownloadServiceStub.DESCRIPTOR;
			}
			
		}
	}
}
