/*
 * Binder interface with one call that checks a package name and returns a boolean result, possibly
 * throwing RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 校验接口
 */
public interface RemoteVerifier extends IInterface {
    boolean verify(String pkg) throws RemoteException;
}
