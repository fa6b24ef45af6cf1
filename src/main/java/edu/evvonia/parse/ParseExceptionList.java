/*
 * Matches the crash cause against an XML catalogue of known exceptions and records the first hit
 * in StaticData. parseExceptionList loads the catalogue through parse and turns each entry's
 * message into a regex. It tests that regex against StaticData.causedByBody, which must already be
 * set. On a match it copies the entry's id, identifier, category, description and solutions into
 * StaticData and starts the Soot run on the APK. If no entry matches, it writes a
 * no-such-exception report instead.
 */
package edu.evvonia.parse;

import edu.evvonia.soot.ExceptionAnalyzer;
import edu.evvonia.soot.SootStaticAnalyzer;
import edu.evvonia.url.StaticData;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParseExceptionList {
	SootStaticAnalyzer soot = new SootStaticAnalyzer();

	DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

	ExceptionAnalyzer analyzer = new ExceptionAnalyzer();

	/**
	 * Returns null after printing the stack trace on any configuration, parse or I/O failure, so
	 * callers receive no exception.
	 */
	public Document parse(String filePath) {
		Document document = null;
		try {
			// Do not resolve external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			document = builder.parse(new File(filePath));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return document;
	}

	public void parseExceptionList(String causedByBody) {
		Document doc = parse(StaticData.exceptionList_url);
		doc.getDocumentElement().normalize();

		NodeList nList = doc.getElementsByTagName("Exception");
		int flag = 0;

		for (int temp = 0; temp < nList.getLength(); temp++) {
			int index = 0;

			Node nNode = nList.item(temp);

			if (nNode.getNodeType() == Node.ELEMENT_NODE) {

				Element eElement = (Element) nNode;
				// Each space becomes \s, so the pattern also matches any single whitespace
				// character; "null object reference" becomes null\sobject\sreference. Other regex
				// characters in the message stay active.
				String pattern = eElement.getElementsByTagName("message").item(0).getTextContent().replace(" ", "\\s");
				Pattern r = Pattern.compile(pattern);

				// Now create matcher object.
				Matcher m = r.matcher(StaticData.causedByBody);
				// 如果存在
				if (m.find()) {
					// Records that some entry matched, which suppresses the no-such-exception
					// report below.
					flag = 1;
					System.out.println("-----------The exception type is in our Android crash list.-----------");

					System.out.println("Exception: " + m.group());
					StaticData.stackExceptionMsg = m.group();

					System.out.println("Exception id: " + eElement.getAttribute("id"));
					StaticData.exception_id = eElement.getAttribute("id");

					System.out.println("identifier: " + eElement.getElementsByTagName("identifier").item(0).getTextContent());
					StaticData.identifier = eElement.getElementsByTagName("identifier").item(0).getTextContent();

					System.out.println("category: " + eElement.getElementsByTagName("category").item(0).getTextContent());
					StaticData.category = eElement.getElementsByTagName("category").item(0).getTextContent();

					System.out.println(
							"description: " + eElement.getElementsByTagName("description").item(0).getTextContent());
					StaticData.description = eElement.getElementsByTagName("description").item(0).getTextContent();

					// Solutions are appended to the shared StaticData.solution list, which is not
					// cleared here, so repeated calls accumulate entries.
					for (int i = 0; i < eElement.getElementsByTagName("solution").getLength(); i++) {

						System.out.println("solution " + (i + 1) + ": "
								+ eElement.getElementsByTagName("solution").item(i).getTextContent());

						StaticData.solution.add(eElement.getElementsByTagName("solution").item(i).getTextContent());
					}
					// Runs only after all metadata for the match has been stored in StaticData.
					soot.run(StaticData.apk_url);

					// Only the first matching entry in document order is used.
					break;

				}

			}

		}

		if (flag == 0) {

			// write to file
			try {
				analyzer.writeToNosuchExceptionReport();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
