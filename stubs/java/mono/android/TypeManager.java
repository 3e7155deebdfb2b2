/*
 * Stand-in for mono.android.TypeManager of the Mono for Android runtime (the managed host, not part
 * of this code): it records each activation of a managed type instead of building the managed
 * object.
 */
package mono.android;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TypeManager {
	/** One activation: the managed type, its constructor signature, the Java peer and arguments. */
	public static final class Activation {
		public final String typeName, signature;
		public final Object instance;
		public final Object[] args;

		Activation(String typeName, String signature, Object instance, Object[] args) {
			this.typeName = typeName;
			this.signature = signature;
			this.instance = instance;
			this.args = args;
		}

		@Override
		public String toString() {
			return typeName + " (" + signature + ") " + Arrays.toString(args);
		}
	}

	/** Every activation, in order. */
	public static final List<Activation> activations = new CopyOnWriteArrayList<Activation>();

	private TypeManager() {
	}

	public static void Activate(String typeName, String signature, Object instance, Object[] args) {
		activations.add(new Activation(typeName, signature, instance, args));
	}
}
