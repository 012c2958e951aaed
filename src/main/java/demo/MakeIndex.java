/*
 * Builds a Lucene index from text files holding records that each end at a line containing </doc>.
 * main opens one IndexWriter on an on-disk directory with the IK analyzer and passes it to
 * process_one_file for each input file. That method joins each record's lines into one string and
 * hands it to process_one_piece, which pulls one value per field with its regex and adds a
 * Document. The one writer is shared by all files and closed only after the last, so every record
 * lands in the same index.
 */
package demo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class MakeIndex {
	//StringField is used for url, others use TextField; inline html tags are stripped from content before indexing.

	public static String[] fields = {"url", "title", "keywords", "description", "publishid", "subjectid", "content"};
	/**
	 * Paired with fields by position, so both arrays must keep the same length and order; group 1
	 * of the first match becomes that field's value.
	 */
	public static String[] patterns = {"<url>(.*?)</url>", "<title>(.*?)</title>", "<meta name=keywords content=\"(.*?)\">", "<meta name=description content=\"(.*?)\">", "<meta name=\"publishid\"  content=\"(.*?)\">", "<meta name=\"mediaid\" content=\"(.*?)\">", "<meta name=jspreload content=\"jspreload\">(.*?)</doc>"};
	/**
	 * Entries are regex fragments: "<span>" becomes "<span(\s[^>]*)?>", so "<span class=x>" goes
	 * too, and "&nbsp;?" removes the entity with or without its semicolon.
	 */
	public static String[] to_strip = {"<strong>", "</strong>", "<a>", "</a>", "&nbsp;?", "<span>", "</span>", "<em>", "</em>", "<iframe>", "</iframe>"}; 
	public static boolean debug = false;
	private static final File dataDir = new File("E:\\web/files"); 

	String strip_html_element(String text)
	{
		for(int i = 0; i < MakeIndex.to_strip.length; ++ i)
		{
			// Each entry is used as a regex; a tag also goes when it carries attributes.
			text = text.replaceAll(MakeIndex.to_strip[i].replace(">", "(\\s[^>]*)?>"), "");
		}
		return text;
	}
	void process_one_piece(IndexWriter index_writer, String item) throws  IOException
	{
		Document document = new Document();
		for(int i = 0; i < MakeIndex.patterns.length; ++ i)
		{
			Pattern r = Pattern.compile(MakeIndex.patterns[i]);
			Matcher m = r.matcher(item); 

			String matched_string;
			// A missing field gets the placeholder "Not Match", so each document still gets all
			// seven fields.
			if(m.find())
			{   
				matched_string = m.group(1);
			}else
			{
				matched_string = "Not Match";
			}

			if(MakeIndex.fields[i] == "content")
			{
				matched_string = strip_html_element(matched_string);
			}
			// The url is kept as one untokenized term for exact lookup; other fields go through
			// the analyzer.
			if(MakeIndex.fields[i] == "url") document.add(new StringField(MakeIndex.fields[i], matched_string, Field.Store.YES));
			else document.add(new TextField(MakeIndex.fields[i], matched_string, Field.Store.YES));
			if(MakeIndex.debug)System.out.println(matched_string);
		}
		index_writer.addDocument(document);
	}

	public void process_one_file(IndexWriter index_writer, String filename)throws IOException, InterruptedException       
	{
		InputStream fs = new FileInputStream(filename);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fs, "UTF-8"), 512);
		String line;
		while((line = reader.readLine()) != null)
		{
			// collect lines up to the one holding </doc> into one record
			String item = "";
			// The line holding </doc> ends item. readLine strips newlines, so a record becomes one
			// line and the non-DOTALL patterns can still match across its original lines.
			while(line != null && line.indexOf("</doc>") < 0)
			{
				item += line;
				line = reader.readLine();
			}
			
			if(MakeIndex.debug) Thread.sleep(2000);
			// If the file ends before a </doc> line, line is null and a closing tag is added so
			// the content pattern can still match.
			process_one_piece(index_writer, item + (line == null ? "</doc>" : line));
		}
		reader.close();
		fs.close();
	}
	public static void main(String[] argv) throws IOException, InterruptedException
	{
	    String[] files = {"2012.q1.txt", "2012.q2.txt", "2012.q3.txt", "2012.q4.txt", "2013.q1.txt"};
		String path = "E:\\web/files";
		Directory directory = FSDirectory.open(MakeIndex.dataDir);
		Analyzer ik_analyzer = new IKAnalyzer(true);
		IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_44, ik_analyzer);
		IndexWriter index_writer = new IndexWriter(directory, indexWriterConfig);

		MakeIndex indexer = new MakeIndex();	
		for(int i=0; i < files.length; ++i)
		{
			System.out.format("Start making indexs of file:%s...\n", files[i]);
			// Input files are read from the parent of path.
			indexer.process_one_file(index_writer, path + "/../" + files[i]);
			System.out.format("Finish making indexs of file: %s\n", files[i]);
		}

		// Closing commits the added documents to the index.
		index_writer.close();
		System.out.println("Over making index!");

	}

}
