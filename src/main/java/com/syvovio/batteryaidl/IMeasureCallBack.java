/*
 * Defines a one-method Binder callback that carries a measurement result string between processes,
 * in the shape AIDL produces. A receiver subclasses Stub and implements measuredComplited. A
 * caller turns an IBinder into the interface with asInterface, which returns the Stub itself when
 * it lives in the same process and otherwise wraps the binder in a Proxy. Proxy writes the
 * descriptor token and the string under TRANSACTION_measuredComplited; Stub.onTransact checks the
 * token, reads the string back and calls the implementation, so both sides must agree on
 * DESCRIPTOR and the transaction code.
 */
package com.syvovio.batteryaidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMeasureCallBack extends IInterface  
{   
	public void measuredComplited(String result) throws RemoteException;  
  
    public static abstract class Stub extends Binder implements IMeasureCallBack  
    {  
    	/**
    	 * Interface token that Proxy writes and enforceInterface checks; if the two processes
    	 * disagree on it, the call fails.
    	 */
    	private static final String DESCRIPTOR = "com.syvovio.batteryaidl.IMeasureCallBack";
    	/**
    	 * The only custom transaction code; Proxy and onTransact must use the same value.
    	 */
    	static final int TRANSACTION_measuredComplited = Stub.FIRST_CALL_TRANSACTION;
  
        public Stub()  //when the stub instance create,attach the desciptor.
        {  
            this.attachInterface(this, DESCRIPTOR);  
        }  
  
        // return the local object or a proxy for the remote binder
        public static IMeasureCallBack asInterface(IBinder obj)  
        {  
            if (obj == null) 
            {  
                return null;  
            }  
            // queryLocalInterface returns non-null only when the binder is in this process and has
            // attached this descriptor, as the constructor does.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);  
            // the desciptor is same, so the obj is instance of IMeasureCallBack
            if (iin != null && iin instanceof IMeasureCallBack) 
            {  
                return (IMeasureCallBack) iin; 
            }  
            // Remote binder: calls go through a Proxy that marshals them into Parcels.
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
                // INTERFACE_TRANSACTION is the system's descriptor query; answering with
                // DESCRIPTOR tells the remote side which interface this binder implements.
                case INTERFACE_TRANSACTION:  
                {  
                    reply.writeString(DESCRIPTOR);  
                    return true;  
                }  
                case TRANSACTION_measuredComplited:  
                {  
                    // Reads must mirror Proxy's writes: token first, then the single string.
                    data.enforceInterface(DESCRIPTOR);  
                    String _arg0;  
                    _arg0 = data.readString();  
                    this.measuredComplited(_arg0); 
                    // Written before returning so the caller's readException finds no error
                    // marker.
                    reply.writeNoException(); 
                    return true;  
                }  
            }  
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);  
        }  
  
        private static class Proxy implements IMeasureCallBack  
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
            public void measuredComplited(String result) throws RemoteException   
            {  
            	//obtain the request and reply parcels.
                Parcel _data = Parcel.obtain();  
                Parcel _reply = Parcel.obtain();  
                try  
                {  
                    _data.writeInterfaceToken(DESCRIPTOR);  
                    _data.writeString(result);
                    // Flags 0 makes this a blocking two-way call: the calling thread waits until
                    // the remote onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_measuredComplited, _data, _reply, 0);  
                    _reply.readException();  //rethrows an exception raised by the remote side
                } 
                finally  
                {  
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();  
                    _data.recycle();  
                }  
            }  
        }  
    }  
  
}
