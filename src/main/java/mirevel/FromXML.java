/*
 * Turns a dom4j element tree into objects by sending each element, chosen by its tag name, to a
 * registered Runnable that reads the current element through the static helpers. A thread-local
 * Context holds a stack of elements being parsed, a stack of objects built by the parsers, the
 * first object pushed (root) and any recorded errors. parse runs BEGIN, PARSE and ROOT in that
 * order, and ROOT clears the context before returning root or throwing on errors. A parser can
 * call ParseChilds to recurse, sending each child through PARSE and the same dispatch. BUILD
 * collects public no-argument fromXml methods that carry a Tag annotation.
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

import org.dom4j.Element;

public final class FromXML {
	/**
	 * Per-run state for one parse on one thread; root is the first object ever pushed in the run.
	 */
	private static final class Context {
		private Stack objects;
		private Stack<Element> elements;
		Object root;
		List<Exception> errors;
		Runnable parser;

		Context(Runnable parser) {
			errors = Lists.newArrayList();
			this.parser = parser;
			objects = new Stack();
			elements = new Stack<Element>();
		}

		public Element currentElement() {
			return elements.peek();
		}

		public Object currentObject() {
			return objects.peek();
		}

		public void pushObject(Object object) {
			// Only the first push sets root, so later child objects never replace it, and popping
			// never clears it.
			if (root == null) {
				root = object;
			}
			objects.push(object);
		}

		public Object popObject() {
			// An empty object stack yields null here, while currentObject, OBJECT and PEEK call
			// peek, which throws EmptyStackException when the stack is empty.
			if (objects.isEmpty())
				return null;
			return objects.pop();
		}

		public void pushElement(Element element) {
			elements.push(element);
		}

		public Element popElement() {
			return elements.pop();
		}
	}

	public interface XMLParserBuilder {
		XMLParserBuilder addParser(String tag, Runnable parser);

		XMLParserBuilder register(Object creator);

		Runnable build();
	}

	/**
	 * Being thread-local, parses on different threads keep separate stacks; any helper called
	 * outside BEGIN..ROOT gets a null context and fails with NullPointerException.
	 */
	private static final ThreadLocal<Context> ctx = new ThreadLocal<FromXML.Context>();

	static Context ctx() {
		return ctx.get();
	}

	public static void BEGIN(Runnable runnable) {
		ctx.set(new Context(runnable));
	}

	public static Object ROOT() {
		// Both fields are read before remove, because ctx() returns null afterwards.
		Object root = ctx().root;
		List<Exception> errors = ctx().errors;
		ctx.remove();
		// Errors recorded during the run are reported here, once the context is cleared.
		if (!errors.isEmpty())
			throw new RuntimeException(errors.toString(), errors.get(0));
		return root;
	}

	public static Object OBJECT() {
		return ctx().objects.peek();
	}

	@SuppressWarnings("unchecked")
	public static void PUSH(Object o) {
		ctx().pushObject(o);
	}

	public static Object POP() {
		return ctx().popObject();
	}

	public static Object PEEK() {
		return ctx().objects.peek();
	}

	public static void PushElement(Element element) {
		ctx().pushElement(element);
	}

	public static void PopElement() {
		ctx().popElement();
	}

	public static String ATTR(String s) {
		return ctx().currentElement().attributeValue(s);
	}

	public static String TEXT() {
		return ctx().currentElement().getTextTrim();
	}

	public static void PARSE(Element element) {
		PushElement(element);
		try {
			ctx().parser.run();
		} finally {
			PopElement();
		}
	}

	public static void ParseChilds() {
		for (Element element : ctx().currentElement().elements()) {
			PARSE(element);
		}
	}

	public static void ERROR(Exception e) {
		ctx().errors.add(e);
	}

	@SuppressWarnings("rawtypes")
	static Runnable methodParser(final Object target, final Method method) {
		return new Runnable() {
			@Override
			public void run() {
				// InvocationTargetException wraps anything the fromXml method throws, so its
				// failures are recorded and parsing goes on with the next element instead of
				// stopping.
				try {
					// Failures of the invoked method are recorded in errors.
					method.invoke(target);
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

	@SuppressWarnings({ "unchecked" })
	public static <T> XMLParserBuilder BUILDER() {
		HashMap<String, Runnable> parsers = Maps.newHashMap();
		// The parsers map is captured per BUILDER call, so each builder has its own table, and
		// adding an existing tag replaces the earlier parser.
		final class ParserBuilderImpl implements Runnable, XMLParserBuilder {
			@Override
			public void run() {
				String name = ctx().currentElement().getName();
				// An unknown tag records an error and skips the element, so none of its children
				// are parsed.
				if (parsers.containsKey(name)) {
					parsers.get(name).run();
				} else {
					ERROR(new RuntimeException("没有配置XMLParser:" + name));
				}
			}

			@Override
			public XMLParserBuilder addParser(String tag, Runnable parser) {
				parsers.put(tag, parser);
				return this;
			}

			@Override
			public Runnable build() {
				return this;
			}

			@Override
			public XMLParserBuilder register(Object creator) {
				// getDeclaredMethods covers only methods declared on the creator's own class, not
				// inherited ones.
				for (Method method : creator.getClass().getDeclaredMethods()) {
					if (Modifier.isPublic(method.getModifiers())
							&& method.getName().equals("fromXml")) {
						if (method.getParameterTypes().length != 0)
							throw new IllegalArgumentException(
									"fromXml不允许有参数!");
						Runnable runnable = methodParser(creator, method);
						mirevel.annotations.Tag ann = method
								.getAnnotation(mirevel.annotations.Tag.class);
						if (ann == null)
							throw new IllegalArgumentException("fromXml缺少Tag注释!");
						addParser(ann.value(), runnable);
					}
				}
				return this;
			}
		}
		return new ParserBuilderImpl();
	}

	public static FromXML BUILD(Object... creator) {
		XMLParserBuilder builder = BUILDER();
		// Creators register in argument order, so for a tag used by two creators the later one
		// wins.
		for (Object object : creator) {
			builder.register(object);
		}
		return new FromXML(builder.build());
	}

	private FromXML(Runnable parser) {
		this.parser = parser;
	}

	private final Runnable parser;

	public Object parse(Element element) {
		BEGIN(parser);
		PARSE(element);
		return ROOT();
	}
}
