// Stand-in for the device's GL under Robolectric (the Android host here): GLSurfaceView's GL
// thread gets a GL10 that does nothing, as the game draws through GLES20 (Robolectric's, which
// draws nothing). The framework's own path, EGLContext.getGL(), can't link here: Robolectric
// loads javax.microedition.khronos.opengles.GL inside its sandbox and the rest of
// javax.microedition outside it.
package com.pelrolia.rif.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class DeviceEglHelper {
    @Implementation
    protected GL createGL() {
        return (GL) Proxy.newProxyInstance(DeviceEglHelper.class.getClassLoader(), new Class<?>[] {GL.class, GL10.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) {
                            return method.getName().equals("equals") && args[0] == proxy;
                        }
                        return type == int.class ? 0 : type == String.class ? "" : null;
                    }
                });
    }
}
