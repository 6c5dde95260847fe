/*
 * Marshals 31 calls over Binder between a client and a process that implements them, passing
 * strings, ints, a long, floats, booleans, a string list, an int array, a byte array and a typed
 * list of RecentTaskInfo. Stub is the serving side: onTransact maps each transaction code to one
 * method, checks the interface token, reads arguments in a fixed order, calls the subclass and
 * writes a no-exception header followed by any result. Proxy is the calling side: each method
 * writes the token and the arguments in that same order, makes a blocking transact, rethrows a
 * remote exception and then reads the result. The two sides share nothing but DESCRIPTOR and the
 * code table, so a change to argument order, types or numbering has to be made on both.
 */
package com.syvovio.batteryaidl;

import android.app.ActivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The battery service app's interface: the privileged work that BatteryClient hands over.
 */
public interface IBatteryService extends IInterface
{
    public int getBatteryPercent() throws RemoteException;
    public void setComponentEnabledSetting(String pkgName, String clsName, int newState, int flags) throws RemoteException;
    /**
     * On the wire isEnable and isFirstOn are sent as ints 1 or 0, placed after newState.
     */
    public void setComponentEnabledSettingStatus(String pkgName, String clsName, int newState, boolean isEnable, boolean isFirstOn) throws RemoteException;
    public void deleteCacheFiles(List<String> pkgNameList) throws RemoteException;
    public long getLastTime() throws RemoteException;
    public String getCpuCurGovernor() throws RemoteException;
    public boolean writeCpuGovernor(String governor) throws RemoteException;
    public int getNumCores() throws RemoteException;
    public String getMaxFreq() throws RemoteException;
    public int[] getCpuStatus() throws RemoteException;
    public void changeAirPlaneMode(boolean enable) throws RemoteException;
    public void disableStatusBar(int status) throws RemoteException;
    public void setPowerSaveMode(boolean enable) throws RemoteException;
    public List<ActivityManager.RecentTaskInfo> getRecentTasks() throws RemoteException;
    public void cancelNotification() throws RemoteException;
    public void setNfcEnabled(boolean enable) throws RemoteException;
    public int hasShortcut(String title) throws RemoteException;
    public void enableGrayScreen(boolean enable) throws RemoteException;
    public boolean getGpsStatus() throws RemoteException;
    public void setGpsStatus(boolean enable) throws RemoteException;
    public byte[] getStatistics() throws RemoteException;
    public void removeTask(int taskId) throws RemoteException;
    public void writeSettingsSecure() throws RemoteException;
    public String getUsageStatsService() throws RemoteException;
    public int setNotificationEnabled(String pkgName, boolean isDisplay) throws RemoteException;
    public void setPowerSaveTool(boolean enable) throws RemoteException;
    public void setDataEnabled(boolean enable) throws RemoteException;
    public void trashClean() throws RemoteException;
    public void setFontSize(float size) throws RemoteException;
    public void forceStopPackage(String pkgName) throws RemoteException;
    public float getFontSize() throws RemoteException;

    public static abstract class Stub extends Binder implements IBatteryService
    {
        /**
         * Every request carries this string as its token, and attachInterface registers the stub
         * under the same key that queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.syvovio.batteryaidl.IBatteryService";
        /**
         * Codes run from FIRST_CALL_TRANSACTION + 0 to + 30; since FIRST_CALL_TRANSACTION is 1,
         * getBatteryPercent is code 1 and getFontSize code 31. Inserting or reordering an entry
         * shifts every later code, so a peer built from the old table would run the wrong method.
         */
        static final int TRANSACTION_getBatteryPercent = Stub.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setComponentEnabledSetting = Stub.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setComponentEnabledSettingStatus = Stub.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_deleteCacheFiles = Stub.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getLastTime = Stub.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCpuCurGovernor = Stub.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_writeCpuGovernor = Stub.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getNumCores = Stub.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getMaxFreq = Stub.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getCpuStatus = Stub.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_changeAirPlaneMode = Stub.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_disableStatusBar = Stub.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setPowerSaveMode = Stub.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getRecentTasks = Stub.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_cancelNotification = Stub.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setNfcEnabled = Stub.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_hasShortcut = Stub.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_enableGrayScreen = Stub.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_getGpsStatus = Stub.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_setGpsStatus = Stub.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_getStatistics = Stub.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_removeTask = Stub.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_writeSettingsSecure = Stub.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_getUsageStatsService = Stub.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_setNotificationEnabled = Stub.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_setPowerSaveTool = Stub.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setDataEnabled = Stub.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_trashClean = Stub.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_setFontSize = Stub.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_forceStopPackage = Stub.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_getFontSize = Stub.FIRST_CALL_TRANSACTION + 30;

        public Stub()  //when the stub instance create,attach the desciptor.
        {
            // Without this registration queryLocalInterface would return null for the stub's own
            // binder and asInterface would wrap a local object in a Proxy, sending in-process
            // calls through Parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        // return the local object or a proxy for the remote binder
        public static IBatteryService asInterface(IBinder obj)
        {
            // A null binder gives null rather than a Proxy, so callers must check the result
            // before calling through it.
            if (obj == null)
            {
                return null;
            }
            // Only an object registered under this exact DESCRIPTOR and implementing
            // IBatteryService is returned directly; anything else is treated as remote.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IBatteryService)
            {
                return (IBatteryService) iin;
            }
            // A new Proxy is built on each call with nothing cached, and every Proxy method sends
            // a transaction.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            // The stub is its own binder, which is what gets handed to other processes.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                // This query is answered with no token check, so a remote caller can learn the
                // descriptor before sending calls.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getBatteryPercent:
                {
                    // Every method case starts with this check; a parcel whose token is not
                    // DESCRIPTOR throws here before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getBatteryPercent();
                    // The no-exception header must come before the result, because Proxy calls
                    // readException first and only then reads the int.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setComponentEnabledSetting:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The four reads run left to right in Java, matching Proxy's write order:
                    // package name, class name, newState, then flags.
                    this.setComponentEnabledSetting(data.readString(), data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setComponentEnabledSettingStatus:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The last two reads turn ints into booleans with != 0, so any nonzero value
                    // counts as true, not only 1; for ("a", "b", 2, true, false) the parcel holds
                    // token, "a", "b", 2, 1, 0.
                    this.setComponentEnabledSettingStatus(data.readString(), data.readString(), data.readInt(), data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteCacheFiles:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArrayList returns null when the Proxy wrote a null list, so the
                    // implementation may be handed null as well as an empty list.
                    this.deleteCacheFiles(data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getLastTime:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The result goes out as a full 64-bit long, and Proxy reads it back with
                    // readLong; reading it as an int would misalign the reply.
                    long _result = this.getLastTime();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getCpuCurGovernor:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCpuCurGovernor();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_writeCpuGovernor:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // A boolean result is sent as 1 or 0, and Proxy decodes it with != 0.
                    boolean _result = this.writeCpuGovernor(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getNumCores:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getNumCores();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getMaxFreq:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getMaxFreq();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCpuStatus:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // writeIntArray writes a length then the elements; a null array is written as
                    // length -1 and comes back as null through createIntArray.
                    int[] _result = this.getCpuStatus();
                    reply.writeNoException();
                    reply.writeIntArray(_result);
                    return true;
                }
                case TRANSACTION_changeAirPlaneMode:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag arrives as an int; zero means false and any other value true.
                    this.changeAirPlaneMode(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disableStatusBar:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is passed through unchanged, with no range check on this side.
                    this.disableStatusBar(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPowerSaveMode:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.setPowerSaveMode(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRecentTasks:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // writeTypedList flattens each RecentTaskInfo with its own writeToParcel; the
                    // Proxy rebuilds them through RecentTaskInfo.CREATOR, so both sides need the
                    // same field layout for that class.
                    List<ActivityManager.RecentTaskInfo> _result = this.getRecentTasks();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_cancelNotification:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Even with no arguments the token check runs, so a call with a foreign token
                    // is still rejected.
                    this.cancelNotification();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setNfcEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.setNfcEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasShortcut:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The title may arrive as null if the caller passed null, since readString
                    // returns null for a null written string.
                    int _result = this.hasShortcut(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_enableGrayScreen:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.enableGrayScreen(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getGpsStatus:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Written as 1 or 0 after the header, matching the int the Proxy converts back
                    // with != 0.
                    boolean _result = this.getGpsStatus();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setGpsStatus:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.setGpsStatus(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStatistics:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Like the int array, a null byte array is written with length -1 and returns
                    // as null on the Proxy side.
                    byte[] _result = this.getStatistics();
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_removeTask:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is read exactly as written, so the caller's value reaches the
                    // implementation without conversion.
                    this.removeTask(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_writeSettingsSecure:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.writeSettingsSecure();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUsageStatsService:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // A null string result is written as null and the Proxy's readString returns
                    // null, so callers must allow for it.
                    String _result = this.getUsageStatsService();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setNotificationEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The string is read before the int, matching the Proxy's order; the int
                    // result follows the no-exception header.
                    int _result = this.setNotificationEnabled(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setPowerSaveTool:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.setPowerSaveTool(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDataEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.setDataEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_trashClean:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.trashClean();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setFontSize:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The float is read with readFloat, matching the writeFloat in the Proxy;
                    // reading it as an int would reinterpret its bits.
                    this.setFontSize(data.readFloat());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forceStopPackage:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The package name comes through readString and is passed on as received, null
                    // included.
                    this.forceStopPackage(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getFontSize:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Written as a float after the header, matching the Proxy's readFloat.
                    float _result = this.getFontSize();
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                }
            }
            // Codes not in the table, and none of the standard ones handled above, go to Binder's
            // default handling instead of reaching a method.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBatteryService
        {
            /**
             * The remote binder every transaction is sent through; it is set once in the
             * constructor and never replaced.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                // Returning the remote binder rather than the proxy lets the interface be passed
                // on in another Binder call, where the receiver can wrap it again.
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                // Answered from the local constant with no transaction, unlike every other method
                // here.
                return DESCRIPTOR;
            }

            @Override
            public int getBatteryPercent() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking call; the thread waits until the remote side
                    // has written its reply.
                    mRemote.transact(Stub.TRANSACTION_getBatteryPercent, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // The int is read only after readException, because the reply begins with the
                    // exception header written by writeNoException.
                    return _reply.readInt();
                }
                finally
                {
                    // Recycling in finally returns both pooled parcels even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setComponentEnabledSetting(String pkgName, String clsName, int newState, int flags) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The four writes must stay in the order onTransact reads them: package name,
                    // class name, newState, flags.
                    _data.writeString(pkgName);
                    _data.writeString(clsName);
                    _data.writeInt(newState);
                    _data.writeInt(flags);
                    mRemote.transact(Stub.TRANSACTION_setComponentEnabledSetting, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setComponentEnabledSettingStatus(String pkgName, String clsName, int newState, boolean isEnable, boolean isFirstOn) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeString(clsName);
                    _data.writeInt(newState);
                    // Booleans travel as ints, 1 for true and 0 for false, and onTransact decodes
                    // them with != 0.
                    _data.writeInt(isEnable ? 1 : 0);
                    _data.writeInt(isFirstOn ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setComponentEnabledSettingStatus, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteCacheFiles(List<String> pkgNameList) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStringList writes a length then each string; a null list is written as
                    // length -1 and arrives as null.
                    _data.writeStringList(pkgNameList);
                    mRemote.transact(Stub.TRANSACTION_deleteCacheFiles, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getLastTime() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLastTime, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // A long is read to match the writeLong on the serving side; any other read
                    // width would misalign the reply.
                    return _reply.readLong();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getCpuCurGovernor() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCpuCurGovernor, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // readString can return null when the implementation returned null, so callers
                    // must check.
                    return _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean writeCpuGovernor(String governor) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(governor);
                    mRemote.transact(Stub.TRANSACTION_writeCpuGovernor, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // The int from the reply is turned back into a boolean, nonzero meaning true.
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getNumCores() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getNumCores, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // The int is returned exactly as the implementation produced it.
                    return _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getMaxFreq() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMaxFreq, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // As with the other string results, null comes back as null.
                    return _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int[] getCpuStatus() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCpuStatus, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // createIntArray reads the length first and returns null for length -1.
                    return _reply.createIntArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void changeAirPlaneMode(boolean enable) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag is sent as 1 or 0 after the token.
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_changeAirPlaneMode, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disableStatusBar(int status) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int is sent as given; this side does no checking of the value.
                    _data.writeInt(status);
                    mRemote.transact(Stub.TRANSACTION_disableStatusBar, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setPowerSaveMode(boolean enable) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as 1 or 0, the same encoding as the other boolean arguments.
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setPowerSaveMode, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<ActivityManager.RecentTaskInfo> getRecentTasks() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRecentTasks, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // createTypedArrayList rebuilds each element through RecentTaskInfo.CREATOR
                    // and returns null if the implementation returned a null list.
                    return _reply.createTypedArrayList(ActivityManager.RecentTaskInfo.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelNotification() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A call with no arguments still sends the token, because onTransact checks it
                    // before running the method.
                    mRemote.transact(Stub.TRANSACTION_cancelNotification, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setNfcEnabled(boolean enable) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean becomes an int here; onTransact reads it back with != 0.
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setNfcEnabled, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int hasShortcut(String title) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null title is written as a null string and arrives as null on the serving
                    // side.
                    _data.writeString(title);
                    mRemote.transact(Stub.TRANSACTION_hasShortcut, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    return _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void enableGrayScreen(boolean enable) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same 1 or 0 encoding as the other flags, written right after the token.
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_enableGrayScreen, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getGpsStatus() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getGpsStatus, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // The reply holds the header and then one int; nonzero is returned as true.
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setGpsStatus(boolean enable) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag is the only argument written after the token.
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setGpsStatus, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getStatistics() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getStatistics, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // createByteArray returns null when the serving side wrote a null array, so
                    // callers must allow for that.
                    return _reply.createByteArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeTask(int taskId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int is written unchanged for onTransact to read with readInt.
                    _data.writeInt(taskId);
                    mRemote.transact(Stub.TRANSACTION_removeTask, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void writeSettingsSecure() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Nothing follows the token; the reply carries only the exception header.
                    mRemote.transact(Stub.TRANSACTION_writeSettingsSecure, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getUsageStatsService() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUsageStatsService, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // readString returns null when the implementation returned null.
                    return _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setNotificationEnabled(String pkgName, boolean isDisplay) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string goes first and the flag second, matching onTransact's read order;
                    // the int result is read after the header.
                    _data.writeString(pkgName);
                    _data.writeInt(isDisplay ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setNotificationEnabled, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    return _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setPowerSaveTool(boolean enable) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0, like every boolean argument in this interface.
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setPowerSaveTool, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setDataEnabled(boolean enable) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag is written as an int right after the token.
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setDataEnabled, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void trashClean() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the reply is checked for an exception and nothing
                    // more is read.
                    mRemote.transact(Stub.TRANSACTION_trashClean, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setFontSize(float size) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeFloat pairs with readFloat in onTransact; writing it as an int would
                    // change how the value is read.
                    _data.writeFloat(size);
                    mRemote.transact(Stub.TRANSACTION_setFontSize, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void forceStopPackage(String pkgName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The package name is written as given, null included; onTransact passes it on
                    // unchanged.
                    _data.writeString(pkgName);
                    mRemote.transact(Stub.TRANSACTION_forceStopPackage, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public float getFontSize() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getFontSize, _data, _reply, 0);
                    _reply.readException();  //rethrows an exception raised by the remote side
                    // The float follows the exception header and is read with readFloat to match
                    // writeFloat on the serving side.
                    return _reply.readFloat();
                }
                finally
                {
                    // Both parcels came from the pool through obtain, so they are handed back here
                    // whether the call succeeded or threw.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
