/*
 * Stand-in for the AXMLPrinter2 tool, which no registry serves: decodes an Android binary XML
 * file with the axml library and prints it as XML text, one attribute a line, as GetPackageName
 * reads it.
 * Usage: java -jar libs/AXMLPrinter2.jar <binary xml file>
 */

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.NodeVisitor;

public class AXMLPrinter2 extends AxmlVisitor {
	public static void main(String[] args) throws IOException {
		System.out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		new AxmlReader(Files.readAllBytes(Paths.get(args[0]))).accept(new AXMLPrinter2());
	}

	@Override
	public NodeVisitor child(String ns, String name) {
		return new Element(name(ns, name), "");
	}

	/**
	 * The namespace's prefix is the last segment of its URI, "android" for the Android namespace:
	 * the axml reader hands ns() no URI, so the declared prefixes can't be matched to theirs.
	 */
	static String name(String ns, String name) {
		return ns == null || ns.isEmpty() ? name : ns.substring(ns.lastIndexOf('/') + 1) + ":" + name;
	}

	/** Prints its start tag when the first child, text or end comes, so attributes go inside it. */
	class Element extends NodeVisitor {
		final String tag;
		final String indent;
		final StringBuilder start = new StringBuilder();
		boolean open = true;
		boolean empty = true;

		Element(String tag, String indent) {
			this.tag = tag;
			this.indent = indent;
			start.append(indent).append("<").append(tag);
		}

		@Override
		public void attr(String ns, String name, int resourceId, int type, Object obj) {
			String value = type == TYPE_REFERENCE ? String.format("@%08X", obj) : String.valueOf(obj);
			start.append("\n").append(indent).append("\t").append(name(ns, name)).append("=\"").append(value).append("\"");
		}

		void close() {
			if (open) {
				open = false;
				System.out.println(start + "\n" + indent + "\t>");
			}
		}

		@Override
		public NodeVisitor child(String ns, String name) {
			close();
			empty = false;
			return new Element(name(ns, name), indent + "\t");
		}

		@Override
		public void text(int lineNumber, String value) {
			close();
			empty = false;
			System.out.println(indent + "\t" + value);
		}

		@Override
		public void end() {
			if (empty) {
				System.out.println(start + "\n" + indent + "\t/>");
			} else {
				close();
				System.out.println(indent + "</" + tag + ">");
			}
		}
	}
}
