/*
 * Checks the dynamic constant from Condy and the private helper class Condy$Linkage behind it. The
 * first two tests call Condy directly. The rest reach the helper's constant, failure and get
 * methods through invoke, which unwraps InvocationTargetException so each assertion sees the
 * thrown value itself. The constant helper passes a lookup, the name myCondy and a requested type
 * as bootstrap arguments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

public class CondyTest {

	@Test
	public void condyGivesTheConstantLinkedOnce() {
		Object first = Condy.condy();
		assertEquals("hello", first);
		// assertSame checks that the second call returns the very object linked on the first call,
		// not an equal copy.
		assertSame(first, Condy.condy());
	}

	@Test
	public void bsmGivesTheConstantsValue() {
		assertEquals("hello", Condy.bsm(MethodHandles.lookup(), "myCondy", Object.class));
	}

	@Test
	public void constantRefusesABootstrapWithoutLookupAndName() {
		MethodHandle value = MethodHandles.constant(Object.class, "hello");
		// Refused before the call, so the error has no cause.
		assertNull(constant(BootstrapMethodError.class, MethodHandles.dropArguments(value, 0, MethodHandles.Lookup.class), Object.class).getCause());
		// Three parameters with a String where the Lookup belongs are refused in the same way.
		assertNull(constant(BootstrapMethodError.class, MethodHandles.dropArguments(value, 0, String.class, String.class, Class.class), Object.class).getCause());
	}

	@Test
	public void constantWrapsWhatTheBootstrapGetsWrong() {
		MethodHandle value = MethodHandles.dropArguments(MethodHandles.constant(Object.class, "hello"), 0, MethodHandles.Lookup.class, String.class, Class.class);
		// The bootstrap returns a String while Integer is asked for, so the cast fails and that
		// ClassCastException becomes the cause.
		assertEquals(ClassCastException.class, constant(BootstrapMethodError.class, value, Integer.class).getCause().getClass());

		Exception checked = new Exception("checked");
		assertSame(checked, constant(BootstrapMethodError.class, throwing(checked), Object.class).getCause());

		Error error = new OutOfMemoryError("error");
		// An Error escapes unwrapped, so the same object is thrown.
		assertSame(error, constant(OutOfMemoryError.class, throwing(error), Object.class));
	}

	@Test
	public void failureGivesTheMatchingLinkageError() throws Throwable {
		assertFailure(NoSuchMethodError.class, new NoSuchMethodException("m"));
		assertFailure(NoSuchFieldError.class, new NoSuchFieldException("f"));
		assertFailure(IllegalAccessError.class, new IllegalAccessException("a"));
		assertFailure(IncompatibleClassChangeError.class, new InstantiationException("i"));

		RuntimeException cause = new RuntimeException("cause");
		// The InvocationTargetException is unwrapped: the result's cause is its target, not the
		// wrapper.
		assertSame(cause, failure(new InvocationTargetException(cause)).getCause());

		LinkageError linkage = new LinkageError("linkage");
		// A LinkageError cause is returned as it is, not wrapped again.
		assertSame(linkage, failure(new ReflectiveOperationException(linkage)));
	}

	@Test
	public void aKeptErrorIsRethrownOnEveryGet() throws Exception {
		Constructor<?> constructor = Class.forName("Condy$Linkage").getDeclaredConstructor(Object.class, LinkageError.class);
		constructor.setAccessible(true);
		LinkageError error = new LinkageError("kept");
		// The two get calls check that the same kept error object is thrown each time.
		Object kept = constructor.newInstance(null, error);
		assertSame(error, assertThrows(LinkageError.class, () -> invoke(kept, "get")));
		assertSame(error, assertThrows(LinkageError.class, () -> invoke(kept, "get")));
	}

	private static void assertFailure(Class<?> expected, ReflectiveOperationException thrown) throws Throwable {
		Throwable result = failure(thrown);
		assertEquals(expected, result.getClass());
		assertEquals(thrown.getMessage(), result.getMessage());
		assertSame(thrown, result.getCause());
	}

	private static Throwable failure(ReflectiveOperationException thrown) throws Throwable {
		return (Throwable) invoke(null, "failure", thrown);
	}

	private static MethodHandle throwing(Throwable thrown) {
		// insertArguments binds the throwable, leaving a handle with no arguments that throws it.
		MethodHandle thrower = MethodHandles.insertArguments(MethodHandles.throwException(Object.class, Throwable.class), 0, thrown);
		return MethodHandles.dropArguments(thrower, 0, MethodHandles.Lookup.class, String.class, Class.class);
	}

	private static <T extends Throwable> T constant(Class<T> expected, MethodHandle bootstrap, Class<?> type) {
		// Varargs makes bootstrap and the array two arguments, so constant receives the bootstrap
		// arguments as one Object array.
		return assertThrows(expected, () -> invoke(null, "constant", bootstrap, new Object[] { MethodHandles.lookup(), "myCondy", type }));
	}

	// Calls a member of the private class Condy$Linkage and throws what it throws.
	private static Object invoke(Object target, String name, Object... arguments) throws Throwable {
		// Methods are matched by name only, and the first one found is called, so overloads are
		// not told apart.
		for (Method method : Class.forName("Condy$Linkage").getDeclaredMethods()) {
			if (!method.getName().equals(name)) continue;
			method.setAccessible(true);
			try {
				return method.invoke(target, arguments);
			} catch (InvocationTargetException thrown) {
				throw thrown.getCause();
			}
		}
		throw new NoSuchMethodException(name);
	}
}
