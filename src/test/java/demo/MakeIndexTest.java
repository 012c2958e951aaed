/*
 * Checks that MakeIndex reads the five quarterly dumps under E:\web, splits them into <doc>
 * records and indexes url, title, keywords and content into E:\web/files. It also checks that
 * process_one_file adds documents to a writer the caller supplies. The first test reads the
 * on-disk index with exact term queries, and the second captures standard output to check the
 * debug trace.
 */
package demo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.lucene.index.*;
import org.apache.lucene.search.*;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;
import org.wltea.analyzer.lucene.IKAnalyzer;

// Runs with target/ as working directory (see pom.xml), so E:\web is made there.
public class MakeIndexTest {
	/**
	 * Marker placed before each record's body text; the expected content values start right after
	 * it.
	 */
	private static final String META = "<meta name=jspreload content=\"jspreload\">";

	private static Path write(String name, String text) throws Exception {
		Files.createDirectories(Paths.get("E:\\web"));
		return Files.write(Paths.get("E:\\web", name), text.getBytes("UTF-8"));
	}

	private static TopDocs search(IndexSearcher searcher, String field, String text) throws Exception {
		return searcher.search(new TermQuery(new Term(field, text)), 10);
	}

	@Test
	public void mainIndexesEachRecordOfTheFiveDumps() throws Exception {
		// Deletes leftover index files so the document count reflects only this run; listFiles
		// returns null when the folder does not exist yet.
		File[] old = new File("E:\\web/files").listFiles();
		for (int i = 0; old != null && i < old.length; ++i) old[i].delete();
		write("2012.q1.txt", "<doc>\n<url>http://x.cn/1</url>\n<title>中华人民共和国成立六十周年</title>\n"
				+ "<meta name=keywords content=\"国庆\">\n" + META + "今天<strong>北京</strong><a href=\"http://x.com\">链接</a>\n"
				+ "<span class=\"c\">红色</span><abbr>缩写</abbr>\n</doc>\n"
				+ "<doc>\n<url>http://x.cn/2</url>\n" + META + "上证指数上涨百分之三</doc>\n");
		// Empty quarters must add no documents and must not stop the run.
		write("2012.q2.txt", "");
		write("2012.q3.txt", "");
		write("2012.q4.txt", "");
		// A record with no closing </doc> is still expected to be indexed.
		write("2013.q1.txt", "<doc>\n<url>http://x.cn/3</url>\n" + META + "没有结尾");

		MakeIndex.main(new String[0]);

		IndexSearcher searcher = new IndexSearcher(DirectoryReader.open(FSDirectory.open(new File("E:\\web/files"))));
		assertEquals(3, searcher.getIndexReader().numDocs());
		assertEquals(1, search(searcher, "title", "中华人民共和国").totalHits);
		assertEquals(0, search(searcher, "title", "人民").totalHits); // smart mode keeps the longest word
		// In the expected bodies, strong, a and span tags and newlines are dropped, while abbr is
		// kept.
		String[] contents = {"今天北京链接红色<abbr>缩写</abbr>", "上证指数上涨百分之三", "没有结尾"};
		for (int i = 0; i < 3; ++i) {
			TopDocs hit = search(searcher, "url", "http://x.cn/" + (i + 1));
			assertEquals(1, hit.totalHits);
			org.apache.lucene.document.Document document = searcher.doc(hit.scoreDocs[0].doc);
			assertEquals(contents[i], document.get("content"));
			// Records without a keywords meta tag store the literal Not Match.
			assertEquals(i == 0 ? "国庆" : "Not Match", document.get("keywords"));
		}
		assertEquals(1, search(searcher, "content", "上涨").totalHits);
		searcher.getIndexReader().close();
	}

	@Test
	public void processOneFileIndexesIntoTheCallersWriterAndDebugPrintsEachValue() throws Exception {
		Path dump = write("one.txt", "<doc><url>u</url><title>春天</title>" + META + "花开</doc>");
		IndexWriter writer = new IndexWriter(new RAMDirectory(), new IndexWriterConfig(Version.LUCENE_44, new IKAnalyzer(true)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Uses UTF-8 so the Chinese text decodes intact; the finally block restores stdout and the
		// debug flag even if indexing throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		MakeIndex.debug = true;
		try {
			new MakeIndex().process_one_file(writer, dump.toString());
		} finally {
			MakeIndex.debug = false;
			System.setOut(stdout);
		}
		assertEquals(1, writer.numDocs());
		writer.close();
		String n = System.lineSeparator(), m = "Not Match" + n;
		// Debug output has one line per value: url, title, four values this record lacks printed
		// as Not Match, then content.
		assertEquals("u" + n + "春天" + n + m + m + m + m + "花开" + n, out.toString("UTF-8"));
	}
}
