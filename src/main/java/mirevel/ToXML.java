/*
 * Turns objects into a dom4j element tree by sending each object, chosen by its class or nearest
 * registered superclass, to an XMLWriter that builds elements through the static helpers. A
 * thread-local Context holds the writer, a stack of open elements, the root element and any
 * recorded errors. toXml runs BEGIN, WRITE and ROOT in that order, then serializes the root with
 * asXML. A writer can open an element with PUSH, set ATTR or TEXT on the top element, recurse with
 * WRITE or WRITEALL and close with POP. Writers registered with a tag get that PUSH and POP
 * wrapped around them by withTag.
 */
package mirevel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class ToXML {
	/**
	 * Per-run state for one conversion on one thread; elements holds the currently open elements,
	 * innermost on top.
	 */
	private static final class Context {
		XMLWriter writer;
		Element root;
		List<Exception> errors;
		Stack<Element> elements;

		Context(XMLWriter writer) {
			errors = Lists.newArrayList();
			this.writer = writer;
			elements = new Stack<Element>();
		}
	}

	public interface XMLWriter<T> {
		void toXml(T obj);
	}

	public interface XMLWriterBuilder {
		<T> XMLWriterBuilder addWriter(Class<T> clz, XMLWriter<? super T> writer);

		<T> XMLWriterBuilder addWriter(String tag, Class<T> clz,
		XMLWriter<? super T> writer);

		XMLWriterBuilder register(Object creator);

		XMLWriter build();
	}

	private static final ThreadLocal<Context> ctx = new ThreadLocal<Context>();

	static Context ctx() {
		return ctx.get();
	}

	public static void BEGIN(XMLWriter writer) {
		ctx.set(new Context(writer));
	}

	public static Element ROOT() {
		// Both fields are read before remove, because ctx() returns null afterwards.
		Element root = ctx().root;
		List<Exception> errors = ctx().errors;
		ctx.remove();
		// Errors recorded during the run are reported here, once the context is cleared.
		if (!errors.isEmpty())
			throw new RuntimeException(errors.toString(), errors.get(0));
		return root;
	}

	public static void PUSH(String s) {
		Element element;
		// With no open element, a detached element is created and becomes root; otherwise the new
		// element is added as a child of the top one, so PUSH("a") then PUSH("b") yields a b
		// inside a.
		if (ctx().elements.isEmpty()) {
			element = DocumentHelper.createElement(s);
		} else {
			element = ctx().elements.peek().addElement(s);
		}
		ToXML.PUSH(element);
	}

	public static void PUSH(Element element) {
		// Root is set whenever the stack is empty, so an element pushed after every earlier one
		// has been popped replaces root.
		if (ctx().elements.isEmpty()) {
			ctx().root = element;
		}
		ctx().elements.push(element);
	}

	/**
	 * Each PUSH needs a matching POP; popping an empty stack throws EmptyStackException.
	 */
	public static void POP() {
		ctx().elements.pop();
	}

	public static Element PEEK() {
		return ctx().elements.peek();
	}

	public static void ATTR(String name, String value) {
		PEEK().addAttribute(name, value);
	}

	public static void TEXT(String text) {
		PEEK().setText(text);
	}

	@SuppressWarnings("unchecked")
	public static void WRITE(Object o) {
		ctx().writer.toXml(o);
	}

	public static void WRITEALL(Iterable e) {
		// Each item is dispatched separately through the run's writer, so each item's own class
		// chooses its writer.
		for (Object object : e) {
			WRITE(object);
		}
	}

	public static void ERROR(Exception e) {
		ctx().errors.add(e);
	}

	@SuppressWarnings("unchecked")
	static <T> XMLWriter<T> withTag(final String tag,
			final XMLWriter<T> writer) {
		return new XMLWriter<T>() {
			@Override
			public void toXml(T obj) {
				PUSH(tag);
				// The finally closes the element even if the inner writer throws, and a null
				// writer yields an element with only its tag.
				try {
					if (writer != null) {
						writer.toXml(obj);
					}
				} finally {
					POP();
				}
			}
		};
	}

	@SuppressWarnings("rawtypes")
	static XMLWriter methodWriter(final Object target, final Method method) {
		return new XMLWriter() {
			@Override
			public void toXml(Object obj) {
				try {
					// Failures of the invoked method are recorded in errors.
					method.invoke(target, obj);
				} catch (IllegalArgumentException e) {
					ERROR(e);
				} catch (IllegalAccessException e) {
					ERROR(e);
				} catch (InvocationTargetException e) {
					ERROR(e);
				}
			}
		};
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> XMLWriterBuilder BUILDER() {
		HashMap<Class, XMLWriter> writers = Maps.newHashMap();
		final class WriterBuilderImpl implements XMLWriter, XMLWriterBuilder {
			@Override
			public void toXml(Object obj) {
				// Walk up the class hierarchy to find a registered writer
				Class clz = obj.getClass();
				while (clz != null && !writers.containsKey(clz))
					clz = clz.getSuperclass();
				if (clz != null)
					writers.get(clz).toXml(obj);
				else {
					// When no class in the chain is registered, an object that is itself an
					// XMLWriter writes itself.
					if (obj instanceof XMLWriter)
						((XMLWriter) obj).toXml(obj);
					else
						ERROR(new RuntimeException("没有配置XMLWriter:"
								+ obj.getClass().toString()));
				}
			}

			public <T> XMLWriterBuilder addWriter(Class<T> clz,
					XMLWriter<? super T> writer) {
				// Registering the same class again replaces its earlier writer.
				writers.put(clz, writer);
				return this;
			}

			@Override
			public <T> XMLWriterBuilder addWriter(String tag, Class<T> clz,
					XMLWriter<? super T> writer) {
				return addWriter(clz, withTag(tag, writer));
			}

			@Override
			public XMLWriter build() {
				return this;
			}

			@Override
			public XMLWriterBuilder register(Object creator) {
				for (Method method : creator.getClass().getDeclaredMethods()) {
					if (Modifier.isPublic(method.getModifiers())
							&& method.getName().equals("toXml")) {
						Class[] ps = method.getParameterTypes();
						if (ps.length != 1)
							throw new IllegalArgumentException(
									"toXml只能有一个参数!");
						XMLWriter writer = methodWriter(creator, method);
						mirevel.annotations.Tag ann = method
								.getAnnotation(mirevel.annotations.Tag.class);
						if (ann != null)
							addWriter(ann.value(), ps[0], writer);
						else
							addWriter(ps[0], writer);
					}
				}

				return this;
			}
		}
		return new WriterBuilderImpl();
	}

	public static ToXML BUILD(Object... creator) {
		XMLWriterBuilder builder = BUILDER();
		// Creators register in argument order, so for a class used by two creators the later one
		// wins.
		for (Object object : creator) {
			builder.register(object);
		}
		return new ToXML(builder.build());
	}

	private ToXML(XMLWriter writer) {
		this.writer = writer;
	}

	private final XMLWriter writer;

	public String toXml(Object o) {
		BEGIN(writer);
		WRITE(o);
		return ROOT().asXML();
	}
}
