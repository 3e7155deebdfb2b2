/*
 * Stand-in for mono.android.Runtime of the Mono for Android runtime (the managed host, not part of
 * this code). It records each registration and binds the n_ methods of each registered table
 * through the JNI library stubs/native/monodroid.c. A bound n_ method acts as a managed type that
 * adds nothing to its Java base: the call is recorded, then the base class's own method runs;
 * where the base has none (an abstract or interface method) the call gets Java's empty answer.
 */
package mono.android;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Runtime {
	/** One registration: the managed type name, its Java peer class and its method table. */
	public static final class Registration {
		public final String managedName;
		public final Class<?> type;
		public final String methods;

		Registration(String managedName, Class<?> type, String methods) {
			this.managedName = managedName;
			this.type = type;
			this.methods = methods;
		}

		@Override
		public String toString() {
			return type.getName() + " = " + managedName + ", " + (methods.split("\n", -1).length - 1) + " method(s)";
		}
	}

	/** One call of a bound n_ method on a peer. */
	public static final class Call {
		public final Object peer;
		public final String method;
		public final Object[] args;

		Call(Object peer, String method, Object[] args) {
			this.peer = peer;
			this.method = method;
			this.args = args;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder(peer.getClass().getSimpleName()).append('.').append(method).append('(');
			for (int i = 0; i < args.length; i++) {
				Object a = args[i];
				String shown = a == null || a instanceof String ? String.valueOf(a) : a.getClass().getName().replaceAll(".*\\.", "");
				b.append(i > 0 ? ", " : "").append(shown);
			}
			return b.append(')').toString();
		}
	}

	public static final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();
	public static final List<Call> calls = new CopyOnWriteArrayList<Call>();

	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	static {
		load();
	}

	private Runtime() {
	}

	public static void register(String managedName, Class<?> type, String methods) {
		registrations.add(new Registration(managedName, type, methods));
		for (String entry : methods.split("\n")) {
			if (entry.isEmpty())
				continue;
			String[] f = entry.split(":");
			try {
				// The shape keeps only the kinds of the signature (L for any reference).
				bind(type, f[0], f[1], f[1].replaceAll("\\[*L[^;]*;|\\[+.", "L"));
			} catch (NoSuchMethodError e) {
				// an entry without a matching native method stays unbound
			}
		}
	}

	private static native void bind(Class<?> type, String name, String signature, String shape);

	/** Called by the native library inside a bound n_ method, which is the caller's frame. */
	static Object invoke(Object peer, Object[] args) throws Throwable {
		StackWalker.StackFrame f = WALKER.walk(s -> s.skip(1).findFirst()).get();
		calls.add(new Call(peer, f.getMethodName(), args));
		Class<?> type = f.getDeclaringClass(), base = type.getSuperclass();
		String name = f.getMethodName().substring(2);
		MethodType mt = f.getMethodType();
		Method m = null;
		for (Class<?> c = base; m == null && c != null; c = c.getSuperclass()) {
			try {
				m = c.getDeclaredMethod(name, mt.parameterArray());
			} catch (NoSuchMethodException e) {
				// not declared here: look further up
			}
		}
		if (m == null || Modifier.isAbstract(m.getModifiers()))
			return null;
		return MethodHandles.privateLookupIn(type, MethodHandles.lookup()).findSpecial(base, name, mt, type)
				.bindTo(peer).invokeWithArguments(args);
	}

	/** A primitive answer for the native library: 0 for null, 1 or 0 for a boolean. */
	static long unbox(Object value) {
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		return value == null ? 0 : ((Number) value).longValue();
	}

	/**
	 * A JNI library belongs to one class loader, and Robolectric gives each sandbox its own: a
	 * loader after the first gets its own copy of the library.
	 */
	private static void load() {
		try {
			System.loadLibrary("monodroid");
		} catch (UnsatisfiedLinkError e) {
			String lib = System.mapLibraryName("monodroid");
			for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
				File src = new File(dir, lib);
				if (!src.isFile())
					continue;
				try {
					Path copy = Files.createTempFile("monodroid", ".so");
					copy.toFile().deleteOnExit();
					Files.copy(src.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
					System.load(copy.toString());
					return;
				} catch (java.io.IOException io) {
					e.addSuppressed(io);
				}
			}
			throw e;
		}
	}
}
