/*
 * Tests that XML elements are turned into objects by parsers chosen by tag name: either `fromXml`
 * methods marked with `Tag`, or `Runnable`s added by hand to a builder. The parsers share a stack
 * through static calls. The shelf parser pushes a `Shelf`, `ParseChilds` hands each child element
 * to the parser for its tag, and book parsers reach that `Shelf` with `PEEK`. Unknown tags and
 * throwing parsers must surface as `RuntimeException`, and `register` must refuse badly shaped
 * `fromXml` methods.
 */
package mirevel;

import static mirevel.FromXML.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mirevel.annotations.Tag;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class FromXMLTest {
	public static class Shelf {
		String name;
		List<String> books = new ArrayList<String>();

		Shelf(String name) {
			this.name = name;
		}
	}

	public static class ShelfParser {
		@Tag("shelf")
		public void fromXml() {
			// The `Shelf` has to be on the stack before `ParseChilds` runs, or `BookParser`'s
			// `PEEK` would find nothing to add titles to.
			PUSH(new Shelf(ATTR("name")));
			ParseChilds();
			// Called only after all children are parsed, so each book has already been added to
			// this shelf.
			POP();
		}
	}

	public static class BookParser {
		@Tag("book")
		public void fromXml() {
			((Shelf) PEEK()).books.add(ATTR("title") + ":" + TEXT());
		}
	}

	public static class FailingParser {
		@Tag("book")
		public void fromXml() {
			throw new IllegalStateException("bad book");
		}
	}

	public static class WithParameter {
		@Tag("x")
		public void fromXml(String s) {
		}
	}

	public static class WithoutTag {
		public void fromXml() {
		}
	}

	static Element element(String xml) throws Exception {
		return DocumentHelper.parseText(xml).getRootElement();
	}

	@Test
	public void buildParsesTaggedMethods() throws Exception {
		// `parse` is expected to return the object the top-level parser created, here the `Shelf`.
		// The text `" one "` is expected back as `"one"`, so surrounding whitespace must be
		// dropped.
		Shelf shelf = (Shelf) BUILD(new ShelfParser(), new BookParser()).parse(
				element("<shelf name=\"s\"><book title=\"A\"> one </book><book title=\"B\">two</book></shelf>"));
		assertEquals("s", shelf.name);
		assertEquals(Arrays.asList("A:one", "B:two"), shelf.books);
	}

	@Test
	public void builderParsesHandAddedParsers() throws Exception {
		// Unlike `ShelfParser`, this parser never calls `POP`, yet `ROOT` is still expected to
		// return the `Shelf`.
		Runnable parser = BUILDER().addParser("shelf", new Runnable() {
			public void run() {
				PUSH(new Shelf(ATTR("name")));
				ParseChilds();
			}
		}).addParser("book", new Runnable() {
			public void run() {
				((Shelf) PEEK()).books.add(TEXT());
			}
		}).build();
		// `BEGIN` must install the parser before `PARSE`, and `ROOT` is read only after parsing
		// finishes.
		BEGIN(parser);
		PARSE(element("<shelf name=\"s\"><book>one</book></shelf>"));
		Shelf shelf = (Shelf) ROOT();
		assertEquals("s", shelf.name);
		assertEquals(Arrays.asList("one"), shelf.books);
	}

	@Test
	public void errorsAreReported() throws Exception {
		// an unknown tag, then a parser that throws
		try {
			BUILD(new ShelfParser(), new BookParser()).parse(
					element("<shelf><box/><book title=\"A\">one</book></shelf>"));
			fail();
		} catch (RuntimeException e) {
			// `<box/>` has no parser, so parsing must fail before the book is reached, with a
			// message containing the tag name `box`.
			assertTrue(e.getMessage().contains("没有配置XMLParser:box"));
		}
		try {
			// Only the exception type is checked; the parser's own message need not appear.
			BUILD(new ShelfParser(), new FailingParser()).parse(element("<shelf><book/></shelf>"));
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void registerRefusesBadFromXml() {
		// `WithParameter` has a `Tag` but takes an argument, and `WithoutTag` takes none but lacks
		// `Tag`; each must be refused.
		for (Object creator : new Object[] { new WithParameter(), new WithoutTag() }) {
			try {
				BUILDER().register(creator);
				fail();
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
