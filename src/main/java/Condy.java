/*
 * Supplies a constant produced by a bootstrap method and links it once. The public `condy` call
 * goes through `loadConstant`, which looks up the `bsm` handle via `bootstrapHandle`, runs it
 * through `Linkage.constant` and stores the outcome in a shared two-slot array. Slot 0 holds the
 * constant and slot 1 the handle. A recorded `LinkageError` is rethrown on every later call
 * instead of retrying.
 */
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Condy {

	private Condy() { }

	/**
	 * Ignores all three arguments and returns the same string on every call.
	 */
	public static Object bsm(MethodHandles.Lookup caller, String name, Class<?> type) {
		return "hello";
	}

	public static Object condy() {
		return loadConstant();
	}

	/**
	 * A `LinkageError` from linking is cached like a value, so later calls rethrow that same error
	 * instance. Any other `Error` propagates without being stored, and the next call tries again.
	 */
	private static Object loadConstant() {
		Linkage result = Linkage.cells.get(0);
		if (result == null) {
			try {
				// The arguments follow the order lookup, name, type. `constant` reads index 2,
				// here `Object.class`, as the type the result must have.
				result = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "myCondy", Object.class), null);
			} catch (LinkageError thrown) {
				result = Linkage.keep(0, null, thrown);
			}
		}
		return result.get();
	}

	private static MethodHandle bootstrapHandle() {
		Linkage result = Linkage.cells.get(1);
		if (result == null) {
			try {
				// Failed lookups are turned into `LinkageError`s so they can be cached and
				// rethrown from slot 1.
				result = Linkage.keep(1, MethodHandles.lookup().findStatic(Condy.class, "bsm", bootstrapType()), null);
			} catch (ReflectiveOperationException thrown) {
				result = Linkage.keep(1, null, Linkage.failure(thrown));
			} catch (LinkageError thrown) {
				result = Linkage.keep(1, null, thrown);
			}
		}
		return (MethodHandle) result.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class);
	}

	// Caches the outcome of each linkage step, either the linked value or the error it raised.
	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

		final Object target;
		final LinkageError error;

		Linkage(Object target, LinkageError error) {
			this.target = target;
			this.error = error;
		}

		// The first outcome stored in a cell wins; later callers get that one.
		static Linkage keep(int index, Object target, LinkageError error) {
			// Racing threads may each build an outcome, but the compare-and-set stores only the
			// first. Re-reading the slot hands every caller that stored one.
			cells.compareAndSet(index, null, new Linkage(target, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) throw error;
			return target;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return result;
			} catch (Error thrown) {
				throw thrown;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The handle must take at least two parameters, with a `Lookup` first, before it
				// is invoked.
				if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
				if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();

				// The identity handle for the requested type casts the bootstrap result to it.
				// With `Object.class`, any result passes.
				MethodHandle boxer = MethodHandles.identity((Class<?>) arguments[2]);
				return boxer.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error thrown) {
				throw thrown;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// For example, a bare `NoSuchMethodException` becomes a `NoSuchMethodError` with the
			// same message, and the exception itself is attached as the cause.
			if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
			LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) result = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException) result = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException) result = new NoSuchFieldError(thrown.getMessage());
			result.initCause(thrown.getCause() == null? thrown : thrown.getCause());
			return result;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
