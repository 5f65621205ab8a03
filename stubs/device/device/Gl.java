// Stand-in for the phone's GPU (stubs/device): OpenGL ES 2.0 calls that draw nothing. Shaders compile and
// programs link, every glGen/glCreate/location query hands out a fresh id, and the version is "OpenGL ES 2.0".
package device;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

import com.badlogic.gdx.graphics.GL20;

public class Gl implements InvocationHandler {
    private final AtomicInteger ids = new AtomicInteger(1);

    public static GL20 gl20() {
        return (GL20) Proxy.newProxyInstance(Gl.class.getClassLoader(), new Class<?>[]{GL20.class}, new Gl());
    }

    public static GL10 gl10() {
        return (GL10) Proxy.newProxyInstance(Gl.class.getClassLoader(), new Class<?>[]{GL10.class}, new Gl());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
            // A real GPU reports each shader's or program's own status; here compiling and linking
            // always pass and every other query, info log lengths among them, gives 0, while
            // glGetIntegerv below gives 4096 whatever it is asked.
            int query = (Integer) args[1];
            // compile and link status, and the lengths of empty info logs
            ((IntBuffer) args[2]).put(0, query == GL20.GL_COMPILE_STATUS || query == GL20.GL_LINK_STATUS ? 1 : 0);
        } else if (name.equals("glGetIntegerv")) {
            ((IntBuffer) args[1]).put(0, 4096);
        } else if (name.startsWith("glGen") && args != null && args.length == 2 && args[1] instanceof IntBuffer) {
            IntBuffer buffer = (IntBuffer) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                buffer.put(buffer.position() + i, ids.getAndIncrement());
            }
        }
        if (type == int.class) {
            if (name.equals("glGetError")) {
                return GL20.GL_NO_ERROR;
            }
            if (name.equals("glCheckFramebufferStatus")) {
                return GL20.GL_FRAMEBUFFER_COMPLETE;
            }
            return ids.getAndIncrement();
        }
        if (type == String.class) {
            return name.equals("glGetString") && (Integer) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0" : "";
        }
        if (type == boolean.class) {
            // Every glIs* query answers false here, whatever was generated.
            return false;
        }
        if (type == float.class) {
            return 0f;
        }
        if (method.getDeclaringClass() == Object.class) {
            return name.equals("hashCode") ? System.identityHashCode(proxy) : name.equals("equals") ? proxy == args[0] : "Gl";
        }
        return null;
    }
}
