/*
 * Marshals one call, showResult, between processes over Binder, carrying two strings and an int.
 * Stub is the receiving side: onTransact checks the interface token, reads the arguments and hands
 * them to the subclass's showResult. Proxy is the sending side: it writes the token and the same
 * three values in the same order, makes a blocking transact and rethrows any exception sent back.
 */
package com.syvovio.batteryaidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The battery service app calls back through this interface to bring an activity back.
 */
public interface IBatCallback extends IInterface
{
    public void showResult(String pkgname, String clsname, int mCounter) throws RemoteException;

    public static abstract class Stub extends Binder implements IBatCallback
    {
        private static final String DESCRIPTOR = "com.syvovio.batteryaidl.IBatCallback";
        /**
         * FIRST_CALL_TRANSACTION is 1, so showResult travels as code 1; Proxy and onTransact must
         * use this same constant or the call falls through to Binder's default handling.
         */
        static final int TRANSACTION_showResult = Stub.FIRST_CALL_TRANSACTION;

        public Stub()  //when the stub instance create,attach the desciptor.
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        // return the local object or a proxy for the remote binder
        public static IBatCallback asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            // queryLocalInterface finds the Stub only when the binder lives in this process, so
            // local callers get the object itself and skip all Parcel work; a binder from another
            // process yields null here and gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IBatCallback)
            {
                return (IBatCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_showResult:
                {
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // if it is not DESCRIPTOR, so a parcel built for another interface is rejected
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads run in the order Proxy
                    // wrote them; swapping them would hand clsname in as pkgname.
                    this.showResult(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBatCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void showResult(String pkgname, String clsname, int mCounter) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgname);
                    _data.writeString(clsname);
                    _data.writeInt(mCounter);
                    // Flags 0 makes this a synchronous call that blocks until showResult has run
                    // on the other side and a reply exists.
                    mRemote.transact(Stub.TRANSACTION_showResult, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    // Being in finally, the recycling happens even when transact or readException
                    // throws, so neither pooled parcel is left unreturned.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
