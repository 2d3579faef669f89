/*
 * Tests that objects are written as XML by writers looked up by the object's class: either `toXml`
 * methods on a writer object, whose `Tag` names the element, or `XMLWriter` instances added to a
 * builder. Writers build output through static calls. `ATTR` and `TEXT` fill the current element,
 * `WRITE` and `WRITEALL` hand nested objects to their own writers, and `PUSH`/`POP` open and close
 * elements by hand. Lookup through a superclass, self-writing objects and untagged methods are
 * covered, as are errors for missing writers, throwing writers and a `toXml` with two parameters.
 */
package mirevel;

import static mirevel.ToXML.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import mirevel.annotations.Tag;

import org.junit.Test;

public class ToXMLTest {
	public static class Book {
		String title;
		Author author;
		List<Object> chapters;

		Book(String title, Author author, Object... chapters) {
			this.title = title;
			this.author = author;
			this.chapters = Arrays.asList(chapters);
		}
	}

	public static class Author {
		String name;

		Author(String name) {
			this.name = name;
		}
	}

	public static class Chapter {
		int no;
		String name;

		Chapter(int no, String name) {
			this.no = no;
			this.name = name;
		}
	}

	public static class Appendix extends Chapter {
		Appendix(int no, String name) {
			super(no, name);
		}
	}

	public static class Note implements XMLWriter<Object> {
		public void toXml(Object obj) {
			// `Note` writes itself and has no `Tag`, so it opens its own element; `POP` closes it
			// empty, giving `<note/>`.
			PUSH("note");
			POP();
		}
	}

	public static class Remark {
	}

	public static class Writers {
		@Tag("book")
		public void toXml(Book book) {
			ATTR("title", book.title);
			WRITE(book.author);
			// Each list entry is looked up separately, so one list can mix `Chapter`, `Appendix`,
			// `Note` and `Remark`.
			WRITEALL(book.chapters);
		}

		@Tag("author")
		public void toXml(Author author) {
			TEXT(author.name);
		}

		@Tag("chapter")
		public void toXml(Chapter chapter) {
			ATTR("no", String.valueOf(chapter.no));
			TEXT(chapter.name);
		}

		/**
		 * Without a `Tag` no element is opened for this method, so it pushes `remark` itself.
		 */
		public void toXml(Remark remark) {
			PUSH("remark");
			POP();
		}
	}

	public static class Failing {
		@Tag("failing")
		public void toXml(Author author) {
			throw new IllegalStateException("bad author");
		}
	}

	public static class TwoParameters {
		public void toXml(Object a, Object b) {
		}
	}

	@Test
	public void buildWritesTaggedMethods() {
		Book book = new Book("Java", new Author("Ann"), new Chapter(1, "Start"),
				new Chapter(2, "End"));
		// Traced: the book tag gives `<book>`, `title` becomes an attribute, the author becomes
		// `<author>Ann</author>`, and each chapter becomes a `chapter` element with `no` as an
		// attribute.
		assertEquals("<book title=\"Java\"><author>Ann</author>"
				+ "<chapter no=\"1\">Start</chapter><chapter no=\"2\">End</chapter></book>",
				BUILD(new Writers()).toXml(book));
	}

	@Test
	public void builderWritesHandAddedWriters() {
		// The book writer is given the tag `book`; the `Chapter` writer gets none and pushes `ch`
		// itself.
		XMLWriter writer = BUILDER()
				.addWriter("book", Book.class, new XMLWriter<Book>() {
					public void toXml(Book book) {
						WRITEALL(book.chapters);
					}
				}).addWriter(Chapter.class, new XMLWriter<Chapter>() {
					public void toXml(Chapter chapter) {
						PUSH("ch");
						ATTR("no", String.valueOf(chapter.no));
						POP();
					}
				}).build();
		BEGIN(writer);
		// The author is `null`, but this book writer never writes the author, so it is never
		// passed to `WRITE`.
		WRITE(new Book("Java", null, new Chapter(1, "Start")));
		// The chapter name `Start` is absent because the hand-added writer writes only `no`.
		assertEquals("<book><ch no=\"1\"/></book>", ROOT().asXML());
	}

	@Test
	public void writerLookupRules() {
		// superclass writer, a self-writing object, an untagged method
		Book book = new Book("Java", new Author("Ann"), new Appendix(3, "A"),
				new Note(), new Remark());
		// `Appendix` has no writer of its own and is expected to use `Chapter`'s writer, so it is
		// written as `chapter`.
		assertEquals("<book title=\"Java\"><author>Ann</author>"
				+ "<chapter no=\"3\">A</chapter><note/><remark/></book>",
				BUILD(new Writers()).toXml(book));
	}

	@Test
	public void errorsAreReported() {
		// a nested object with no writer, then a writer that throws
		try {
			// The `Integer` in the chapter list has no writer, so writing fails partway, with a
			// message containing the expected text.
			BUILD(new Writers()).toXml(new Book("Java", new Author("Ann"), Integer.valueOf(7)));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("没有配置XMLWriter"));
		}
		try {
			BUILD(new Failing()).toXml(new Author("Ann"));
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void registerRefusesToXmlWithoutOneParameter() {
		try {
			// `toXml` must take exactly one parameter, so a two-parameter method is rejected at
			// registration.
			BUILDER().register(new TwoParameters());
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
