/*
 * Binder interface through which the download service reports a task's changes to a listener.
 * DownloadClientStub runs on the receiving side and turns each transaction back into a call.
 * DownloadClientProxy, used when the listener lives in another process, writes the same calls into
 * parcels. Both sides must agree on the layout: the interface token, then the state int and title
 * string for every call except cancelAll, then that call's numbers. Calls are told apart only by
 * transaction code, so the code list and the read order in onTransact must match the proxy's
 * writes.
 */
package com.lorvotor.trial.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the download service reports a task's changes to (registered through
 * IDownloadService.registerListener). Each call names the task by its type (state argument) and
 * title, as DownloadManagerService passes DownloadData.getStatus() and getTitle().
 */
public interface DownloadClient extends IInterface {

	/** Progress in tenths of a percent (0 to 1000). */
	void setPriority(int state, String title, int priority) throws RemoteException;

	/** Bytes received so far and the total length. */
	void setRange(int state, String title, long offset, long length) throws RemoteException;

	void setOffset(int state, String title, long offset) throws RemoteException;

	/** The task was removed (cancelled and deleted) or has completed. */
	void pause(int state, String title) throws RemoteException;

	/** The task was paused, or has failed through retry(). */
	void resume(int state, String title) throws RemoteException;

	/** The task's connection is built and it is now downloading. */
	void cancel(int state, String title) throws RemoteException;

	/** The task gave way to another and is queued again. */
	void remove(int state, String title) throws RemoteException;

	/** The task failed. */
	void retry(int state, String title) throws RemoteException;

	void cancelAll() throws RemoteException;

	/**
	 * Client side: subclasses implement the calls, this class unpacks incoming parcels, in the same
	 * way as IDownloadService.DownloadServiceStub.
	 */
	public static abstract class DownloadClientStub extends Binder implements DownloadClient {
		private static final String DESCRIPTOR = "com.lorvotor.trial.download.DownloadClient";

		/**
		 * The codes run without gaps from FIRST_CALL_TRANSACTION, with setPriority first and
		 * cancelAll last. The range check in onTransact depends on that order, so a new call must
		 * fit inside it.
		 */
		static final int TRANSACTION_setPriority = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_setRange = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_setOffset = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_remove = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_retry = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_cancelAll = IBinder.FIRST_CALL_TRANSACTION + 8;

		public DownloadClientStub() {
			// Registers this object under the descriptor, so queryLocalInterface in the same
			// process returns it and asInterface skips the proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself when it lives in this process, and
		 * otherwise a proxy that parcels each call.
		 */
		public static DownloadClient asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iInterface instanceof DownloadClient) {
				return (DownloadClient) iInterface;
			}
			return new DownloadClientProxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the framework's descriptor query without touching the arguments.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_setPriority || code > TRANSACTION_cancelAll) {
				return super.onTransact(code, data, reply, flags);
			}
			// Reads and checks the token the proxy wrote with writeInterfaceToken, before any
			// argument is read.
			data.enforceInterface(DESCRIPTOR);
			if (code == TRANSACTION_cancelAll) {
				cancelAll();
			} else {
				// Every call except cancelAll starts with these two values, read in the order
				// send() wrote them.
				int state = data.readInt();
				String title = data.readString();
				switch (code) {
				case TRANSACTION_setPriority:
					// Priority travels as an int because the proxy casts its long back, so 750
					// arrives as 750.
					setPriority(state, title, data.readInt());
					break;
				case TRANSACTION_setRange:
					// Java evaluates arguments left to right, so the first long read is the offset
					// and the second is the length, matching the write order.
					setRange(state, title, data.readLong(), data.readLong());
					break;
				case TRANSACTION_setOffset:
					setOffset(state, title, data.readLong());
					break;
				case TRANSACTION_pause:
					pause(state, title);
					break;
				case TRANSACTION_resume:
					resume(state, title);
					break;
				case TRANSACTION_cancel:
					cancel(state, title);
					break;
				case TRANSACTION_remove:
					remove(state, title);
					break;
				case TRANSACTION_retry:
					retry(state, title);
					break;
				}
			}
			reply.writeNoException();
			return true;
		}

		/** Service side for a client in another process. */
		private static class DownloadClientProxy implements DownloadClient {
			private final IBinder remote;

			DownloadClientProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Writes one call: the token, then state and title when hasTask is set, then the
			 * numbers. Flag 0 makes the call wait for the reply, and both parcels go back to the
			 * pool even when transact throws.
			 */
			private void send(int code, int state, String title, long[] longs, boolean hasTask) throws RemoteException {
				Parcel request = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					request.writeInterfaceToken(DESCRIPTOR);
					if (hasTask) {
						request.writeInt(state);
						request.writeString(title);
					}
					if (code == TRANSACTION_setPriority) {
						// Only setPriority sends an int, matching the stub's readInt; the other
						// calls send each long in array order.
						request.writeInt((int) longs[0]);
					} else if (longs != null) {
						for (long l : longs) {
							request.writeLong(l);
						}
					}
					remote.transact(code, request, reply, 0);
					// Rethrows here any exception the other side reported in the reply.
					reply.readException();
				} finally {
					reply.recycle();
					request.recycle();
				}
			}

			@Override
			public void setPriority(int state, String title, int priority) throws RemoteException {
				send(TRANSACTION_setPriority, state, title, new long[] { priority }, true);
			}

			@Override
			public void setRange(int state, String title, long offset, long length) throws RemoteException {
				send(TRANSACTION_setRange, state, title, new long[] { offset, length }, true);
			}

			@Override
			public void setOffset(int state, String title, long offset) throws RemoteException {
				send(TRANSACTION_setOffset, state, title, new long[] { offset }, true);
			}

			@Override
			public void pause(int state, String title) throws RemoteException {
				send(TRANSACTION_pause, state, title, null, true);
			}

			@Override
			public void resume(int state, String title) throws RemoteException {
				send(TRANSACTION_resume, state, title, null, true);
			}

			@Override
			public void cancel(int state, String title) throws RemoteException {
				send(TRANSACTION_cancel, state, title, null, true);
			}

			@Override
			public void remove(int state, String title) throws RemoteException {
				send(TRANSACTION_remove, state, title, null, true);
			}

			@Override
			public void retry(int state, String title) throws RemoteException {
				send(TRANSACTION_retry, state, title, null, true);
			}

			@Override
			public void cancelAll() throws RemoteException {
				// Only the token is sent, since the stub calls cancelAll before reading any state
				// or title.
				send(TRANSACTION_cancelAll, 0, null, null, false);
			}
		}
	}
}
